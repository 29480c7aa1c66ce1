/*
 * Edits the mobile data cap: the limit value, its unit, whether warnings are on, and the day usage
 * counting starts. onResume loads these from UserPref into the widgets, and the day picker writes
 * the chosen day into the start-date button's text. saveDetails reads the widgets back, stores
 * them, passes the resulting cap to UsageHelper and broadcasts an OMUsageLimitSetEvent.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.events2.EventCenter;
import app.profile.UserPref;
import app.usage.UsageHelper;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.view.DayPicker;
import com.sollevel.events.OMUsageLimitSetEvent;

import java.util.ArrayList;
import java.util.List;

public class UsageLimitActivity extends BaseActivity implements
		View.OnClickListener, DayPicker.OnSelectedListener {
	private String logTag = "Om.UsageLimitActivity";
	private EditText limitInput;
	private CheckBox limitCheckBox;
	private Spinner unitSpinner;
	private Button saveButton;
	private Button cancelButton;
	private Button startDateButton;
	private DayPicker dayPicker;

	// bytes per megabyte, gigabyte and terabyte
	private final long[] unitMultipliers = {
		1048576L,
		1073741824L,
		1099511627776L
	};
	
	/**
	 * Maps a spinner position to bytes per unit; a position outside the table, such as -1 when
	 * nothing is selected, gives 0.
	 */
	private long getUnitMultiplier(int unitIndex) {
		if (unitIndex < 0 || unitIndex >= unitMultipliers.length) {
			return 0;
		}
		return unitMultipliers[unitIndex];
	}
	
	/**
	 * Inverse of getUnitMultiplier for a stored unit; a value that matches no entry exactly falls
	 * back to index 0, megabytes.
	 */
	private int getUnitIndex(long unitMultiplier) {
		for (int i = 0; i < unitMultipliers.length; i++) {
			if (unitMultiplier == unitMultipliers[i]) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLimitCancel:
			Logger.ui(logTag, "cancel");
			finish();
			break;
		case R.id.btnLimitSave:
			// finish still runs when saveDetails returns early on a non-positive limit, so the
			// toast is then the only feedback and nothing is stored.
			saveDetails();
			finish();
			UsageHelper.getInstance(getApplicationContext()).cleaDataCache();
			break;
		case R.id.start_date_button:
			dayPicker.show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.usage_limit_lbl);
		setContentView(R.layout.usage_limit_activity);
		
		startDateButton = (Button) findViewById(R.id.start_date_button);
		startDateButton.setOnClickListener(this);
		dayPicker = new DayPicker(this);
		dayPicker.setOnSelectedListener(this);
		
		// Only megabytes and gigabytes are offered, so spinner positions 0 and 1 map to the first
		// two multipliers.
		String[] unitItems = new String[] {"", ""};
		unitItems[0] = getResources().getString(R.string.megabyte);
		unitItems[1] = getResources().getString(R.string.gigabyte);
		
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < unitItems.length; i++) {
			// Each unit label is given a trailing space.
			items.add(unitItems[i] + " ");
		}
		
		limitCheckBox = (CheckBox)findViewById(R.id.mds_limit_checkbox);
		limitInput = (EditText)findViewById(R.id.mds_limit);
		unitSpinner = (Spinner)findViewById(R.id.mds_unit);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_items, items);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_items);
		unitSpinner.setAdapter(adapter);
		
		saveButton = (Button)findViewById(R.id.btnLimitSave);
		saveButton.setOnClickListener(this);
		
		cancelButton = (Button)findViewById(R.id.btnLimitCancel);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onItemSelected(int index) {
		// The button text holds the chosen day, which saveDetails parses back as an integer, so it
		// must stay a plain number.
		startDateButton.setText(dayPicker.getItemText(index));
	}
	
	/**
	 * Reloads every field from UserPref on each resume, so unsaved edits are replaced when the
	 * activity returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UserPref userPref = UserPref.getInstance(getApplicationContext());	
		startDateButton.setText("" + userPref.getMdsUsageStartDate());
		dayPicker.setSelectedDay(userPref.getMdsUsageStartDate());	
		limitCheckBox.setChecked(userPref.isMdsUsageWarningEnabled());
		limitInput.setText(Float.toString(userPref.getMdsUsageLimit()));
		unitSpinner.setSelection(getUnitIndex(userPref.getMdsUsageUnit()));
	}
	
	public void saveDetails() {
		// Stays 1 when the text cannot be parsed as a float, so an unparsable entry is saved as a
		// limit of 1.
		float mdsLimitValueFloat = 1;
		try {
			mdsLimitValueFloat = Float.parseFloat(limitInput.getText().toString());
			if (mdsLimitValueFloat <= 0) {
				SimpleToast toast = new SimpleToast();
				toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_usage_limit), Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		} catch (NumberFormatException e) {
			Logger.i(logTag, "Exception Occurred :" + e.toString());
		}
		// All preferences are written before setMdsCapParams, which reads the cap bytes back from
		// UserPref so they reflect the new limit and unit together.
		UserPref userPref = UserPref.getInstance(App.getContext());
        userPref.setUsageStartDate(Integer.valueOf(startDateButton.getText().toString()));
        userPref.setMdsUsageWarningEnabled(limitCheckBox.isChecked());
        userPref.setMdsUsageLimit(mdsLimitValueFloat);
        userPref.setMdsUsageUnit(getUnitMultiplier(unitSpinner.getSelectedItemPosition()));
        UsageHelper usageHelper = UsageHelper.getInstance(App.getContext());
        usageHelper.setMdsCapParams(userPref.isMdsUsageWarningEnabled(),
					                userPref.getMdsUsageLimitBytes(),
					                userPref.getMdsUsageStartDate(),
					                true);
    
        Logger.ui(logTag, String.format("save limit=%d warn=%s startDate=%d", userPref.getMdsUsageLimitBytes(), userPref.isMdsUsageWarningEnabled(), userPref.getMdsUsageStartDate()));
        // The event carries the entered value in the chosen unit, not the byte count.
        EventCenter.getInstance().broadcast(new OMUsageLimitSetEvent(mdsLimitValueFloat));
	}

}
