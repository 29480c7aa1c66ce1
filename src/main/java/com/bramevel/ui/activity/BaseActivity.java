/*
 * Gives activities helpers that set up whichever action bar is present, trying the platform
 * ActionBar first and falling back to the AppCompat support action bar. The title is recoloured by
 * wrapping all of its current text in one ForegroundColorSpan.
 */
package com.bramevel.ui.activity;

import android.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AppCompatActivity;

import com.bramevel.ui.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The platform and AppCompat ActionBar classes are unrelated types, so this method and the
     * next repeat the same steps. A null title is left as it is.
     */
    private void setActionbarTextColor(ActionBar actionBar, int color) {
        CharSequence titleText = actionBar.getTitle();
        if (titleText != null) {
            String title = titleText.toString();
            Spannable spannableTitle = new SpannableString(title);
            // The span runs from 0 to the text length, so the whole title takes the colour. A
            // title set later as plain text loses it.
            spannableTitle.setSpan(new ForegroundColorSpan(color), 0,
                    spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(spannableTitle);
        }
    }

    private void setSupportActionBarTextColor(androidx.appcompat.app.ActionBar actionBar, int color) {
        CharSequence titleText = actionBar.getTitle();
        if (titleText != null) {
            String title = titleText.toString();
            Spannable spannableTitle = new SpannableString(title);
            spannableTitle.setSpan(new ForegroundColorSpan(color), 0,
                    spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(spannableTitle);
        }
    }

    /**
     * Changes only the first bar found. If neither bar exists, nothing happens.
     */
    protected void setHomeAsUp(boolean isHome) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isHome);
        } else {
            androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(isHome);
            }
        }
    }

    /**
     * Also turns on the up arrow on either bar. The colour comes from lsPrimaryTextColor.
     */
    protected void setTitleColor() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setActionbarTextColor(actionBar, getResources().getColor(R.color.lsPrimaryTextColor));
        } else {
            androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                setSupportActionBarTextColor(supportActionBar, getResources().getColor(R.color.lsPrimaryTextColor));
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
