/*
 * Shows two editable lists of Wi-Fi network names: a preferred table and a recent table, each
 * under its own header. A subclass calls initLayout once with both lists and the header titles;
 * every later helper reads the tables and headers that call caches. Rows come from
 * inflateandAddRow. The add-network dialog adds a typed name to the preferred table and hides any
 * recent row with the same name, ignoring case. The remove handlers take a row's button view and
 * remove its parent row from one table, then refresh the headers.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.autoconnect.selector.NetworkState;
import app.autoconnect.selector.WifiNetwork;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;

import java.util.ArrayList;
import java.util.List;

public class BaseNetworksPrefActivity extends BaseActivity {
	private static String logTag = "OM.BaseNetworksPrefActivity";

	protected LayoutInflater layoutInflater;
	/**
	 * Filled from the layout in initLayout; every helper below dereferences these tables, so they
	 * must not run before it.
	 */
	protected TableLayout preferredTable;
	protected TableLayout recentTable;
	/**
	 * Parent passed to the inflater so new rows get layout params from it; rows are never attached
	 * to it directly.
	 */
	protected ViewGroup tableParent;

	protected RobotoTextView preferredHeader;
	protected RobotoTextView recentHeader;

	private String recentTitle;

	/**
	 * Lets updateRecentHeader set the recent title only once per non-empty period; it is reset to
	 * false only when the recent table is empty.
	 */
	private boolean recentHeaderShown = false;

	/**
	 * Compares each preferred row's text1 label with ssid, ignoring case, and returns true if any
	 * row matches; a null ssid gives false.
	 */
	private boolean containsPreferredSsid(String ssid) {
		boolean rval = false;
		if (ssid != null) {
			int count = preferredTable.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = preferredTable.getChildAt(i);
				if (view != null && view instanceof TableRow) {
					TableRow row = (TableRow) view;
					RobotoTextView tv = (RobotoTextView) row.findViewById(R.id.text1);
					if (tv != null) {
						String networkName = (String) tv.getText();
						if (networkName != null && networkName.equalsIgnoreCase(ssid)) {
							Logger.info(BaseNetworksPrefActivity.logTag, ssid, "already exists in preferred list");
							rval = true;
						}
					}
				}
			}
		}
		return rval;
	}

	/**
	 * Hides matching rows with GONE instead of removing them, so they still count in recentTable's
	 * child count.
	 */
	private void removeFromRecent(String ssid) {
		Logger.info(BaseNetworksPrefActivity.logTag, "removeFromRecent");
		int count = recentTable.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = recentTable.getChildAt(i);
			if (view != null && view instanceof TableRow) {
				TableRow row = (TableRow) view;
				RobotoTextView tv = (RobotoTextView) row.findViewById(R.id.text1);
				if (tv != null) {
					String networkName = (String) tv.getText();
					if (networkName != null && networkName.equalsIgnoreCase(ssid)) {
						row.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Empty table: shows the "no recent networks" text and clears the flag. Non-empty and flag
	 * false: shows recentTitle and sets the flag. Non-empty and flag true: returns with nothing
	 * changed.
	 */
	private void updateRecentHeader() {
		boolean shown = false;
		if (recentTable.getChildCount() == 0) {
			recentHeader.setText(R.string.no_recent_networks);
		} else {
			if (!recentHeaderShown) {
				recentHeader.setText(recentTitle);
				shown = true;
			} else {
				return;
			}
		}
		recentHeaderShown = shown;
	}

	protected List<String> getAuthSSIDList() {
		List<String> authList = new ArrayList<String>();
		NetworkState networkList = ConnectionUtil2.getNetworkList();
		if (networkList != null) {
			List<WifiNetwork> lst = networkList.getNetworkList();
			// The active network is appended to the list returned by getNetworkList. That list is
			// held by a fresh copy of the network state on each call (ConnectionManager.getNetworks
			// clones it), so each call adds it once.
			if (networkList.getActiveNetwork() instanceof WifiNetwork) {
				lst.add((WifiNetwork) networkList.getActiveNetwork());
			}
			for (WifiNetwork aList : lst) {
				if (aList.requiresAuthentication()) {
					authList.add(aList.getSsid());
				}
			}
		}
		return authList;
	}

	/**
	 * Same as getAuthSSIDList but keeps the networks that do not require authentication, including
	 * the active Wi-Fi network when it qualifies.
	 */
	protected List<String> getPersonalSSIDList() {
		List<String> authList = new ArrayList<String>();
		NetworkState networkList = ConnectionUtil2.getNetworkList();
		if (networkList != null) {
			List<WifiNetwork> lst = networkList.getNetworkList();
			if (networkList.getActiveNetwork() instanceof WifiNetwork) {
				lst.add((WifiNetwork) networkList.getActiveNetwork());
			}
			for (WifiNetwork aList : lst) {
				if (!aList.requiresAuthentication()) {
					authList.add(aList.getSsid());
				}
			}
		}
		return authList;
	}

	/**
	 * The inflater is looked up lazily on the first call. The row is inflated for every call, but
	 * it is added at the end of tbllayout only when ssid is non-empty. The button's tag holds the
	 * SSID.
	 */
	protected void inflateandAddRow(int rowId, ViewGroup parent, String ssid, TableLayout tbllayout) {
		Logger.debug(logTag, "inflateandAddRow");
		if (layoutInflater == null) {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		View networkrow = layoutInflater.inflate(rowId, parent, false);
		TextView textView = (TextView) networkrow.findViewById(R.id.text1);
		ImageButton img = (ImageButton) networkrow.findViewById(R.id.button1);
		if (!TextUtil.isNullOrEmpty(ssid)) {
			textView.setText(ssid);
			img.setTag(ssid);
			tbllayout.addView(networkrow, tbllayout.getChildCount());
		}
	}

	/**
	 * A null preferredlist or recentlist means that table gets no rows.
	 */
	protected void initLayout(List<String> preferredlist, String preferredTitle, List<String> recentlist,
			String recentTitle) {
		show(MENU_ADD);
		preferredHeader = (RobotoTextView) findViewById(R.id.tv_preferred);
		preferredHeader.setText(preferredTitle);
		recentHeader = (RobotoTextView) findViewById(R.id.tv_recent);
		this.recentTitle = recentTitle;
		preferredTable = (TableLayout) findViewById(R.id.tbllayout1);
		recentTable = (TableLayout) findViewById(R.id.tbllayout2);
		tableParent = (ViewGroup) preferredTable.getParent();

		if (preferredlist != null) {
			for (String ssid : preferredlist) {
				inflateandAddRow(R.layout.preferred_ssid_item, tableParent, ssid, preferredTable);
			}
		}
		// Runs after the preferred rows are added, so the preferred header is hidden only when no
		// preferred row was added.
		updatePreferredNetworkStatus();

		if (preferredlist != null && recentlist != null && preferredlist.size() > 0) {
			// Changes the caller's list in place, and matching is case-sensitive. For example,
			// preferred [Home] and recent [Home, Cafe] give recent rows for Cafe only.
			recentlist.removeAll(preferredlist);
		}
		if (recentlist != null) {
			for (String ssid : recentlist) {
				inflateandAddRow(R.layout.recent_ssid_item, tableParent, ssid, recentTable);
			}
		}
		
		updateRecentHeader();
	}

	/**
	 * v is the row's button, so its parent is the row that gets removed; the header then switches
	 * to the empty text if no rows remain.
	 */
	protected void onAddPreferred(View v) {
		ViewParent parentv = v.getParent();
		recentTable.removeView((View) parentv);
		updateRecentHeader();
	}

	protected void onAddSsid(String ssid) {
		if (!TextUtil.isNullOrEmpty(ssid)) {
			Logger.debug(logTag, "onAddSsid:", ssid);
			inflateandAddRow(R.layout.preferred_ssid_item, tableParent, ssid, preferredTable);
			// Shows the header again, because updatePreferredNetworkStatus may have hidden it when
			// the table was last empty.
			ViewUtil.setVisibility(preferredHeader, View.VISIBLE);
		}
	}
	
	@Override
	protected void onMenuAdd() {
		super.onMenuAdd();
		LayoutInflater factory = getLayoutInflater();
		LinearLayout textEntryView = (LinearLayout) factory.inflate(R.layout.layout_edit_text, null);
		final EditText input = (EditText) textEntryView.findViewById(R.id.textEdit);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_network));
		builder.setView(textEntryView);
		builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String ssid = input.getText().toString();
				// Duplicates are checked here, not in onAddSsid; an existing preferred name, in
				// any case, adds nothing and hides nothing.
				if (!containsPreferredSsid(ssid)) {
					onAddSsid(ssid);
					removeFromRecent(ssid);
				}
			}
		});
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.create();
		final AlertDialog dlg = builder.show();

		if (dlg != null) {
			// The button can be fetched only after show(), which is why the watcher is attached
			// after the dialog is displayed.
			final Button positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			input.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (positiveButton != null) {
						// Enables Add only while the field holds text.
						positiveButton.setEnabled(!TextUtils.isEmpty(s));
					}
				}
			});
			Editable s = input.getText();
			// afterTextChanged fires only on edits, so the starting empty state is applied here to
			// keep Add disabled until something is typed.
			if (positiveButton != null && TextUtils.isEmpty(s)) {
				positiveButton.setEnabled(false);
			}
		}

	}

	protected void onRemovePreferred(View v) {
		ViewParent parentv = v.getParent();
		preferredTable.removeView((View) parentv);
		updateRecentHeader();
		// Hides the preferred header if this removed the last preferred row.
		updatePreferredNetworkStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only ever hides the header; showing it again is left to onAddSsid.
	 */
	protected void updatePreferredNetworkStatus() {
		if (preferredTable.getChildCount() == 0) {
			ViewUtil.setVisibility(preferredHeader, View.GONE);
		}

	}
}
