/*
 * Base class that the tour page fragments extend; its lifecycle overrides defer to Fragment.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseTourFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getClass().getSimpleName();
        getActivity().getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
