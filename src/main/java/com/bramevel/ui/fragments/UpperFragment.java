package com.bramevel.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramevel.LSHotspot;
import com.bramevel.ui.R;
import com.bramevel.ui.adapter.RecyclerViewAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.List;

/**
 * LSHotspot List view fragment
 */
public class UpperFragment extends Fragment {

    /**
     * This {@link RecyclerView} to display the cards
     */
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerViewAdapter mAdapter;
    private Context mContext;

    /**
     * {@link TextView}s for the hotspot count, the nearby context and the offline message
     */
    private TextView mHotspotText, mNearByHsfContext, mOfflineMsg;
    private ImageView mErrorImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.upper_frag, container, false);
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mHotspotText = (TextView) rootView.findViewById(R.id.hotspot_count_text);
        mNearByHsfContext = (TextView) rootView.findViewById(R.id.hotspot_near);
        mOfflineMsg = (TextView) rootView.findViewById(R.id.offline_msg);
        mErrorImage = (ImageView) rootView.findViewById(R.id.offline_image);
        // The adapter exists only if setContext ran before this view was created; otherwise the
        // list has no adapter.
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Passes a touch event on to the list.
     *
     * @param event touch
     */
    public void onTouchEvent(MotionEvent event) {
        mRecyclerView.onTouchEvent(event);

    }

    /**
     * This method is to set the context from where these fragment
     * invoked
     *
     * @param context {@link Context}
     */
    public void setContext(Context context) {
        mContext = context;
        // Each call makes a fresh adapter, so a listener set earlier is lost; setContext must come
        // before setGetDirectionListener.
        mAdapter = new RecyclerViewAdapter(mContext);
    }

    /**
     * This method is to handle on click listener on cards item
     */
    public void setGetDirectionListener(RecyclerViewAdapter.ILocationInfoHandler listener) {
        mAdapter.setGetDirectionListener(listener);
    }

    /**
     * This method is update dataset of list and update the ui.
     *
     * @param data     {@link LSHotspot}'s
     * @param location {@link Location}
     */
    public void updateDataSet(List<LSHotspot> data, Location location) {
        // Updates that arrive after the fragment is detached are dropped so that no views or
        // resources are used.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // A null list leaves the current rows and visibility unchanged, while an empty list clears
        // the rows.
        if (data == null) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        if (mAdapter != null) {
            mAdapter.updateDataSet(data, location);
        }

        if (mOfflineMsg != null) {
            mOfflineMsg.setVisibility(View.GONE);
        }
        if (mErrorImage != null) {
            mErrorImage.setVisibility(View.GONE);
        }
    }

    /**
     * update hotspot count in list text
     */
    public void updateSize(int size) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // A negative count leaves the previous text in place.
        if (size < 0) {
            return;
        }
        String hotspots = getString(R.string.ls_hotspots_placeholder);
        // For a size of 5 the text reads "5 " followed by the placeholder string.
        mHotspotText.setText(String.format("%d ", size) + hotspots);
    }
    /**
     * this will  update context text
     */
    public void updateNearbyHotspotContext(String context) {
        // Throws if called before onCreateView has found the view.
        mNearByHsfContext.setText(context);
    }


    /**
     * Hides the list and shows the message and error image; updateDataSet reverses this.
     */
    public void setOfflineMsg(String msg) {
        if(mRecyclerView != null){
            mRecyclerView.setVisibility(View.GONE);
        }
        if (mOfflineMsg != null) {
            mOfflineMsg.setVisibility(View.VISIBLE);
            mOfflineMsg.setText(msg);
        }
        if (mErrorImage != null) {
            mErrorImage.setVisibility(View.VISIBLE);
        }
    }

}
