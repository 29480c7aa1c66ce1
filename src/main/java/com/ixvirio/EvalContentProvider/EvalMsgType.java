/*
 * Gives the two kinds of evaluation update fixed integer codes, read through getValue: 1 for a
 * decision and 2 for a system change.
 */
package com.ixvirio.EvalContentProvider;

/**
 * Kinds of evaluation-mode update that EVAL_UPDATE broadcasts carry ("eval-msg-type").
 */
public enum EvalMsgType {
    EVAL_TYPE_DECISION(1),
    EVAL_TYPE_SYSTEM_CHANGE(2);

    private final int mValue;

    EvalMsgType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
