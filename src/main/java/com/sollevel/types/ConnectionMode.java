/*
 * Plain enum with no fields, in the order DIRECT, then VPN.
 */
package com.sollevel.types;

/**
 * How a connection is made: directly, or through a VPN.
 */
public enum ConnectionMode {
    DIRECT,
    VPN
}
