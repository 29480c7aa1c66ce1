/*
 * Opens WelcomeActivityEx from the given context with the task_to_back extra set to false.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;

public class WelcomeLauncher {
    public void startActivity(Context ctxt) {
        Intent intent = new Intent(ctxt, WelcomeActivityEx.class);
        intent.putExtra("task_to_back", false);
        ctxt.startActivity(intent);
    }
}
