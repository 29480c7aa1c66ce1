/*
 * Shows one or two action buttons, labels each from an ActionType, and reports clicks to the
 * hosting activity, which must implement ActionClickListener. The owner calls setAction or
 * setActions after onCreateView has inflated the buttons. Both go through applyAction, which shows
 * the fragment again if it is hidden, makes the button visible, paints its background and sets its
 * label. A click forwards the stored type; in single-action mode the clicked button then hides
 * itself. clear undoes this by emptying labels, dropping backgrounds and hiding the fragment.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;

public class ActionButtonsFragment extends Fragment implements View.OnClickListener {
    /**
     * Tag passed to Logger in every error message written by this class.
     */
    public static String TAG = "ActionFragment";
    /**
     * Set by setAction (false) and setActions (true); onClick reads it to decide whether the
     * clicked button hides itself.
     */
    private boolean hasTwoActions;
    private LinearLayout actionLayout;
    private ActionClickListener listener;
    private Button action1Button;
    private Button action2Button;
    /**
     * Kept so onClick can report the action without reading the button label back.
     */
    private ActionType action1Type;
    private ActionType action2Type;

    public enum ActionType {
        UNKNOWN,
        LOGIN,
        LAUNCH_BROWSER,
        DISCONNECT,
        LOGOUT
    }

    public interface ActionClickListener {
        void OnActionClickedListener(ActionType actionType);
    }

    /**
     * Commits a hide only when the fragment is not already hidden, so repeated clear calls do not
     * queue redundant transactions.
     */
    private void hideFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (ft != null && !isHidden()) {
            ft.hide(this);
            ft.commit();
        }
    }

    public static ActionButtonsFragment newInstance() {
        return new ActionButtonsFragment();
    }

    /**
     * If this runs before onCreateView has set the buttons, the exception is logged and swallowed
     * instead of thrown.
     */
    public void clear() {
        try {
            String label1 = (String) this.action1Button.getText();
            String label2 = (String) this.action2Button.getText();
            if (!TextUtil.isNullOrEmpty(label1)) {
                this.action1Button.setText("");
            }
            if (!TextUtil.isNullOrEmpty(label2)) {
                this.action2Button.setText("");
            }
            // A null drawable removes the background; applyAction paints a solid colour again on
            // the next setup.
            setButtonBackground(this.action1Button, null);
            setButtonBackground(this.action2Button, null);
            hideFragment();
        } catch (Exception e) {
            Logger.error(TAG, "Exception: ", e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ActionClickListener, or attaching fails with a
            // ClassCastException that names the activity.
            this.listener = (ActionClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUserClickedListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.equals(this.action1Button)) {
                this.listener.OnActionClickedListener(this.action1Type);
            } else if (v.equals(this.action2Button)) {
                this.listener.OnActionClickedListener(this.action2Type);
            }
            // In single-action mode the button becomes INVISIBLE, which keeps its layout space,
            // and loses its background; the next setAction brings it back through applyAction.
            if (!this.hasTwoActions) {
                v.setVisibility(View.INVISIBLE);
                setButtonBackground((Button) v, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        this.actionLayout = (LinearLayout) inflater.inflate(R.layout.button_layout, container, false);
        this.action1Button = (Button) this.actionLayout.findViewById(R.id.button_action1);
        this.action2Button = (Button) this.actionLayout.findViewById(R.id.button_action2);
        this.action1Button.setOnClickListener(this);
        this.action2Button.setOnClickListener(this);
        return this.actionLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clicks arriving after the fragment is detached would hit a null listener here.
        this.listener = null;
    }

    /**
     * Single-action mode: the second button is set GONE so it takes no space, and action2Type
     * keeps its old value. The buttons must already exist.
     */
    public void setAction(Resources resources, ActionType actionType) {
        this.action1Type = actionType;
        applyAction(resources, this.action1Button, actionType);
        this.action2Button.setVisibility(View.GONE);
        this.hasTwoActions = false;
    }

    /**
     * Two-action mode. If an earlier setAction left the second button GONE, applyAction makes it
     * VISIBLE again.
     */
    public void setActions(Resources resources, ActionType action1Type, ActionType action2Type) {
        this.action1Type = action1Type;
        this.action2Type = action2Type;
        applyAction(resources, this.action1Button, action1Type);
        applyAction(resources, this.action2Button, action2Type);
        this.hasTwoActions = true;
    }

    private void applyAction(Resources resources, Button button, ActionType actionType) {
        FragmentTransaction ft = null;
        try {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                ft = fm.beginTransaction();
            }
            // Undoes the hide committed by clear; nothing is committed when the fragment is
            // already shown.
            if (ft != null && isHidden()) {
                ft.show(this);
                ft.commit();
            }
            // Showing the button again undoes an earlier hide from a single-action click.
            if (button != null && button.getVisibility() != View.VISIBLE) {
                button.setVisibility(View.VISIBLE);
            }
            // The colour is set on every call because clear and single-action clicks strip the
            // background.
            button.setBackgroundColor(resources.getColor(R.color.action_btn_background_color));
            switch (actionType) {
                case LOGIN:
                    button.setText(R.string.nl_login);
                    break;
                case LAUNCH_BROWSER:
                    button.setText(R.string.action_launch_browser);
                    break;
                case DISCONNECT:
                    button.setText(R.string.nl_disconnect);
                    break;
                case LOGOUT:
                    button.setText(R.string.nl_logout);
                    break;
                // UNKNOWN lands here; the type is logged and the button keeps whatever text it
                // had.
                default:
                    Logger.error(TAG, "unhandled type:", actionType);
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Reference comparison skips redundant sets. SDK 16 and later use setBackground and older
     * devices use setBackgroundDrawable; TargetApi silences lint for the call the runtime check
     * guards.
     */
    @TargetApi(16)
    private void setButtonBackground(Button button, Drawable drawable) {
        if (button.getBackground() != drawable) {
            if (DeviceIdentifier.getAndroidSdkVersion() >= 16) {
                button.setBackground(drawable);
            } else {
                button.setBackgroundDrawable(drawable);
            }
        }
    }
}
