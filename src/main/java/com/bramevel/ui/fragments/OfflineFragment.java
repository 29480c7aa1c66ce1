/*
 * Shows a plain text message in an inflated offline layout. The caller passes the text in through
 * setMessage, which must run before the view is created, because the text is read only then.
 */
package com.bramevel.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bramevel.ui.R;

public class OfflineFragment extends Fragment {

    private TextView mTextView;
    private String mMessage;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View offlineView = inflater.inflate(R.layout.offline_fragment, container, false);
        mTextView = (TextView) offlineView.findViewById(R.id.message);
        // A trailing space is added, and a message that was never set prints as "null ".
        mTextView.setText(String.format("%s ", mMessage));
        return offlineView;
    }

    public void setMessage(String message){
        this.mMessage = message;
    }
}
