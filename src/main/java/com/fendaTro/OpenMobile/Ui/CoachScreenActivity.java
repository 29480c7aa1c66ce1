package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;

public class CoachScreenActivity extends BaseActivity {

	/**
	 * Application context rather than the activity, used for the icon and strings.
	 */
	private Context context;
	private ImageView bitmapView;

	private void loadCoachBitmap() {
		Bitmap bit = UiUtil.loadBrandIcon(context);
		bitmapView.setImageBitmap(bit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this.getApplicationContext();
		// The window flags and the no-title feature are set before super.onCreate and
		// setContentView, because Android rejects requestFeature once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach_screen);
		bitmapView = (ImageView) findViewById(R.id.imageView3);
		loadCoachBitmap();
		String message = String.format(context.getString(R.string.high_confidence_networks), context.getResources().getString(R.string.entity_name));

		// The null checks let layout variants that lack any of these views still load without a
		// crash.
		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {
			LinearLayout layout =(LinearLayout) findViewById(R.id.layout_signalstrength);
			if(layout != null)
				layout.setVisibility(View.GONE);

			layout =(LinearLayout) findViewById(R.id.layout_lowconfidence);
			if(layout != null)
				layout.setVisibility(View.GONE);

			RobotoTextView que_how_do_i_connect = (RobotoTextView) findViewById(R.id.que_how_do_i_connect);
			if(que_how_do_i_connect != null) {
				que_how_do_i_connect.setVisibility(View.GONE);
			}
		}

		TextView textView = (TextView) findViewById(R.id.textView2);
		textView.setText(message);

		Button closeButton = (Button) findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
