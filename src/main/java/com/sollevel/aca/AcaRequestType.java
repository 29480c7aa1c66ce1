/*
 * Kinds of ACA request; a new AcaRequest starts as Undefined.
 */
package com.sollevel.aca;

public enum AcaRequestType {
    Undefined,
    AcaCredRequest,
    SendEmail,
    AcaCredReissueRequest,
    RsUserRetry
};
