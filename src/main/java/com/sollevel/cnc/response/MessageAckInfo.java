/*
 * View of a message acknowledgement exposing only its status text.
 */
package com.sollevel.cnc.response;

public interface MessageAckInfo
{
    public String getStatus();
}
