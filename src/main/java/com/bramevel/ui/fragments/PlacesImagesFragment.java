package com.bramevel.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bramevel.ui.R;

/**
 * Shows only its inflated layout and binds no data.
 */
public class PlacesImagesFragment extends Fragment {

    public PlacesImagesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // Not attached to the container because the fragment manager attaches it.
        return inflater.inflate(R.layout.fragment_places_images, container, false);
    }
}
