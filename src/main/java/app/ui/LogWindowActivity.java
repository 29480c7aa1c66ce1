/*
 * Activity that shows a LogFragment inside its layout's container, with an up button in the action
 * bar.
 */
package app.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.fendaTro.OpenMobile.R;

import app.log.LogFragment;

public class LogWindowActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_window);

        // Configure a back button
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Adds the fragment only on first creation; after a recreate the fragment manager restores
        // the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager()
                .beginTransaction()
                .add(R.id.container, new LogFragment())
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled here, so the up button falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
