/*
 * Runs ProvisionManager.loadFromBundle on a background thread, then logs the result and passes it
 * to an optional TaskCallback on the main thread.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.AsyncTask;

import app.activation.ProvisionManager;
import app.util.Logger;

class DatabaseTask extends AsyncTask<ProvisionManager, Integer, Boolean> {

    private TaskCallback<Boolean> callback;

    DatabaseTask(TaskCallback<Boolean> callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(ProvisionManager... params) {
        // Only the first argument is used, so execute must be given at least one ProvisionManager.
        params[0].loadFromBundle();
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        Logger.error("OM.DatabaseTask", "Result: " + aBoolean.toString());
        // With a null callback the result is only logged.
        if (callback != null) {
            callback.onTaskComplete(aBoolean);
        }
    }
}
