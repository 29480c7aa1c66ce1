/*
 * Fills a list of app usage rows from a fixed list of usage entries. Each row shows the entry's
 * name, its share of the total usage as a whole percent, and a meter bar scaled against the first
 * entry. The list, the activity used for inflation and the total are taken at construction, and
 * the row count is fixed then too. Rows report themselves as disabled, and every position uses one
 * view type.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.usage.UsageEntry;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;

import java.util.ArrayList;

public class UsageAppAdapter implements ListAdapter {
	ArrayList<UsageEntry> entries;
	Activity activity;
	int count;
	long totalUsage;

	public UsageAppAdapter(ArrayList<UsageEntry> entries, Activity activity, long totalUsage) {
		this.entries = entries;
		this.activity = activity;
		this.totalUsage = totalUsage;
		// The count is read once here, so later changes to the list are not reflected in getCount.
		count = entries.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		// A fresh row is inflated on each call, and convertView is not reused.
		View row = activity.getLayoutInflater().inflate(R.layout.usage_activity_item, null);

		TextView tv = (TextView) row.findViewById(R.id.app_name);
		UsageEntry current = entries.get(pos);
		tv.setText(current.getName());

		RobotoTextView usage = (RobotoTextView) row.findViewById(R.id.app_usage_amount);		
		// This is the integer percent of totalUsage, truncated. Usage 333 of a total of 1000 gives
		// 33300/1000 = 33, shown as "33%". A total of zero shows "0%".
		usage.setText(String.format("%d%%", (totalUsage > 0) ? (int)((current.getUsage() * 100)/totalUsage) : (0)));
		
		UsageMeterView meter = (UsageMeterView) row.findViewById(R.id.app_usage);
		meter.setShowAlert(false);
		double percentage = 0;
		if (entries.size() > 0) {
			// Bar length is relative to the first entry, which gets a full bar. Usage 50 against a
			// first entry of 200 gives 0.25. The double cast keeps the fraction.
			percentage = current.getUsage() / (double)entries.get(0).getUsage();
		}
		
		// Passing false for colorize makes the meter use its default fill color, so the alert
		// thresholds do not apply.
		meter.setPercentage(percentage, false);
		
		return row;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int pos) {
		return entries.get(pos);
	}

	@Override
	public long getItemId(int id) {
		// The position doubles as the item id.
		return (id);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getItemViewType(int id) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
}
