/*
 * Marks an outcome code as coming from FLT1 activation or logout; all behaviour is in the base
 * class.
 */
package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthNotification;

/**
 * Result of an FLT1 (or FLT3) device activation or logout.
 */
public class FLT1AuthNotification extends AuthNotification
{
    public FLT1AuthNotification(int responseCode)
    {
        super(responseCode);
    }
}
