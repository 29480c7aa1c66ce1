package app.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {

    /**
     * Determines if we are running in television mode.
     *
     * @return true if we are running in television mode.
     */
    private boolean isTelevisionMode() {
        // Assumes the UI mode service exists; a null service would throw here.
        UiModeManager modeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return false;
    }

    /**
     * Called when the activity is created.
     *
     * Requests a window feature when running in television mode.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate().
        if (isTelevisionMode()) {
            // Window features must be requested before content is set, which super.onCreate may
            // trigger.
            requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        }
        super.onCreate(savedInstanceState);
    }
}
