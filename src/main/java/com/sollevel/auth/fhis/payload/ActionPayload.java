/*
 * Immutable payload holding an action id and FHIS data; FhisAuthenticateState casts its payload to
 * this type to choose and run one action.
 */
package com.sollevel.auth.fhis.payload;

import com.sollevel.auth.fhis.db.FhisDataBase;
import com.sollevel.statemachine.Payload;

public class ActionPayload extends Payload
{
    private final String actionId;
    private final FhisDataBase fhisData;

    public ActionPayload(String actionId, FhisDataBase fhisData)
    {
        this.actionId = actionId;
        this.fhisData = fhisData;
    }

    public String getActionId()
    {
        return actionId;
    }

    public FhisDataBase getFhisData() {
        return fhisData;
    }
}
