/*
 * Adds a network terms-and-conditions acceptance call to AuthController.
 */
package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthController;

public interface NetworkTermsAcceptor extends AuthController {
    void setNetworkTCAcceptance();
}
