package com.bramevel.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramevel.LSHotspot;
import com.bramevel.ui.R;
import com.bramevel.ui.activity.HotspotUtils;
import com.bramevel.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows at most the configured number of hotspots and binds each row with its name, address, type
 * icon and, once a location is known, its distance from that location.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.DataObjectHolder> {
    private List<LSHotspot> mDataset = new ArrayList<>();


    /**
     * Interface to pass the clicked hotspot's location info on
     */
    public interface ILocationInfoHandler {
        public void onShowLocationInformation(LSHotspot hotspot);
    }

    private ILocationInfoHandler mLocationInfoHandler;

    private Location mCurrentLocation;
    private Context mContext;

    public RecyclerViewAdapter(Context context) {
        mContext = context;
    }

    /**
     * ViewHolder class that holds the UI of a list item
     */
    class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text1;
        TextView text2;
        TextView text3;
        ImageView siteImage;
        View parent;
        LSHotspot hotspot;

        DataObjectHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(R.id.text2);
            text3 = (TextView) itemView.findViewById(R.id.text3);
            siteImage = (ImageView) itemView.findViewById(R.id.item_icon);
            parent = itemView;
            parent.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Throws if no handler has been set through setGetDirectionListener before a row is
            // tapped.
            mLocationInfoHandler.onShowLocationInformation(hotspot);
        }
    }

    /**
     * This method is to convert the distance in miles
     *
     * @param meters distance in meters
     * @return distance in miles
     */
    private double getMilesFromMeter(float meters) {
        // One meter is 0.000621371 miles, so 1609 m gives about 1.0 mile.
        return meters * 0.000621371;
    }

    /**
     * This method loads the data on UI
     *
     * @param holder   ViewHolder for UI controller
     * @param position item position
     */
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // The hotspot is kept on the holder so that a later click reports the row as it was last
        // bound.
        holder.hotspot = mDataset.get(position);
        holder.text1.setText(holder.hotspot.getSiteName());
        String address = holder.hotspot.getSiteAddress();
        // Throws if the site type is null; only community sites get the "near" wording around the
        // address.
        if(holder.hotspot.getSiteType().equalsIgnoreCase("community")){
            address = String.format(Locale.US, mContext.getString(R.string.ls_near_text), holder.hotspot.getSiteAddress());
        }

        holder.text2.setText(address);
        holder.siteImage.setImageResource(Utils.getSiteTypeIcon(holder.hotspot.getSiteType()));
        // Without a location the distance text is left as it was, so a recycled row can still show
        // a distance bound for another hotspot.
        if (mCurrentLocation != null) {
            Location location = new Location("");
            location.setLatitude(holder.hotspot.getLatitude());
            location.setLongitude(holder.hotspot.getLongitude());
            // The distance is always handed over in miles; the kilometer flag below picks the unit
            // used for display.
            double miles = getMilesFromMeter(mCurrentLocation.distanceTo(location));
            HotspotUtils.setmContext(mContext);
            holder.text3.setText(HotspotUtils.getDistanceString(miles, isHotspotDistanceKMUnit()));

        }
    }

    /**
     * Get the size of list
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * This method is to update pass the mLocationInfoHandler
     */
    public void setGetDirectionListener(ILocationInfoHandler iLocationInfoHandler) {
        mLocationInfoHandler = iLocationInfoHandler;
    }

    /**
     * updates the location (latitude/longitude) and adds new data to the
     * datasource.
     *
     * @param data        {@link LSHotspot} list of new hotspots
     * @param newLocation Latitude/longitude for calculating distance
     */
    public void updateDataSet(List<LSHotspot> data, Location newLocation) {
        mCurrentLocation = newLocation;
        mDataset.clear();
        // An empty list leaves the dataset cleared, so the list shows no rows.
        if (data.size() > 0) {
            int size = getMinCount(data.size());
            // subList is copied by addAll, so later changes to the caller's list do not reach the
            // adapter.
            mDataset.addAll(data.subList(0, size));
        }
        notifyDataSetChanged();
    }

    /**
     * this method is to get the actual list size the should be displayed on screen,
     * the smaller of the configured number of list items and the number of sites received.
     */
    private int getMinCount(int size) {
        int configNumber = mContext.getResources().getInteger(R.integer.number_of_list_items);
        // If the list has 30 sites and the configured limit is 20, 20 rows are shown.
        return size > configNumber ? configNumber : size;
    }

    /**
     * this method is called to inflate the xml for each item
     *
     * @param parent   any parent view group
     * @param viewType if you have multiple type of list item layout this will indicate which type.
     */
    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);

        return new DataObjectHolder(view);
    }

    public boolean isHotspotDistanceKMUnit() {
        boolean isKilometer = false;
        Resources res = mContext.getApplicationContext().getResources();
        Configuration conf = res.getConfiguration();
        // Only the exact US locale uses miles; every other locale, including other English ones,
        // uses kilometers.
        if (!conf.locale.equals(Locale.US))
        {
            isKilometer = true;
        }
        return isKilometer;


    }

    /**
     * Adds an item to the list.
     * @param index item position
     * @param site {@link LSHotspot}
     */
    public void addItem( LSHotspot site, int index) {
        // The site is inserted at the passed index, which is also the notified index.
        mDataset.add(index, site);
        notifyItemInserted(index);
    }

    /**
     * Deletes an item from the list.
     * @param index item position
     */
    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

}
