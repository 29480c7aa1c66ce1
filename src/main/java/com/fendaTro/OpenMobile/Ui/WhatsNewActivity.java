/*
 * Shows the what's-new screen: the profile logo, a feature line built from the entity name, and a
 * Continue button. The launch preference that decides whether this screen shows again is written
 * in several lifecycle steps. onStop always writes false, and onDestroy then writes the final
 * value from the backPressed and continuePressed flags. Continue and back also update the App's
 * what's-new flags.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.profile.AcaPreferences;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.sollevel.aca.AcaMigrationManager;

public class WhatsNewActivity extends BaseActivity {

    private static final String LOG_TAG = "OM.WhatsNewActivity";

    private ImageView logoImageView;
    private Button continueButton;
    private Context appContext;
    /**
     * These flags record how the user left the screen; onDestroy reads them to decide the final
     * preference value.
     */
    private boolean backPressed = false;
    private boolean continuePressed = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        // Marks the screen as entered before any layout work.
        App.setEnteredWhatsNewDisplayed(true);
            setContentView(R.layout.whats_new);
            logoImageView =  (ImageView)findViewById(R.id.logoimage);
            loadLogoImage();

            // new_features_text_line1 is a format string that receives the entity name.
            String newFeatureTextLine1 = String.format(appContext.getString(R.string.new_features_text_line1),
                appContext.getResources().getString(R.string.entity_name));
            TextView newFeature1 = (TextView)findViewById(R.id.new_feature1);
            newFeature1.setText(newFeatureTextLine1);
            continueButton = (Button)findViewById(R.id.btn_continue);
            continueButton.setOnClickListener(continueClickListener);

    }



    private void loadLogoImage() {
        // A non-empty logo name is decoded from the app's private Profile directory. If decoding
        // fails, the image set by the layout stays. With no logo name, the launcher icon is used.
        if (ConfigManager.getInstance(getApplicationContext()).getLogoImage().length() > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            String logoPathname =
                    getDir("Profile", Context.MODE_PRIVATE) + "/" + ConfigManager.getInstance(getApplicationContext()).getLogoImage();
            Bitmap logoImage = BitmapFactory.decodeFile(logoPathname, options);
            if (logoImage != null) {
                logoImageView.setImageBitmap(logoImage);
            }

        } else {
            logoImageView.setImageResource(R.drawable.launcher_icon);
        }
    }

    private View.OnClickListener continueClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Logger.info(LOG_TAG,"Clicking continue button. Finish displaying whats new for this upgrade");
            // Clears the preference first, then finishes this screen and opens the networks
            // screen, then clears the displayed flag.
            UserPref.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(false);
            continuePressed = true;
            WhatsNewActivity.this.finish();
            launchNetworksActivity();

            Logger.info(LOG_TAG, "setting whats new to false");
            App.setWhatsNewDisplayed(false);

        }
    };


    @Override
    public void onBackPressed()
    {
        Logger.error(LOG_TAG , "BACK key pressed");
        UserPref.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(false);
        backPressed = true;
        // The displayed flag is cleared on back only when the ACA UI state is something other than
        // NONE; in the NONE state it stays set.
        int state =  AcaPreferences.getAcaUIState(appContext);
        if(state != AcaMigrationManager.AcaUiState.NONE.ordinal())
        {
            Logger.info(LOG_TAG, "setting whats new to false, acaState:" , state );
            App.setWhatsNewDisplayed(false);
        }

        super.onBackPressed();

    }
    @Override
    protected void onDestroy() {
        Logger.debug(LOG_TAG, "onDestroy()");
        super.onDestroy();
        // Leaving by back or Continue keeps the preference false. Any other teardown, such as a
        // system kill, sets it true, which overrides the false written in onStop.
        if(backPressed || continuePressed) {
            UserPref.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(false);
        } else {
            UserPref.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(true);
        }

    }



    @Override
    protected void onResume() {
        // Set before super.onResume(), so the value is already in place when BaseActivity's resume
        // logic runs.
        refreshAcaOnResume = false;
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(LOG_TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info(LOG_TAG, "onStop()");
        // Runs on every stop, but a later onDestroy overwrites it.
        UserPref.getInstance(App.getContext()).setWhatsNewDisplayLaunchPreference(false);
    }



}
