package com.fendaTro.OpenMobile;

import android.animation.ObjectAnimator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.util.Logger;

import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;

public class ViewUtil
{
	private static String TAG = "OM.ViewUtil";
	public static int pxFromDip(int dip)
	{
		final float scale = App.getContext().getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest: 125 dip at density 2.625 gives 328.625,
		// which becomes 328.
		return (int) (dip * scale + 0.5f);
	}

	public static void rotate(View view, boolean startAnimation)
	{
		if (view == null)
		{
			return;
		}

		try
		{
			if (startAnimation == true)
			{
				Animation rotation = AnimationUtils.loadAnimation(view.getContext(),
				R.anim.clockwise_refresh);
				rotation.setRepeatCount(Animation.INFINITE);
				view.startAnimation(rotation);
			}
			else
			{
				// Clearing with a null animation removes the repeating rotation set above without
				// calling cancel on it.
				view.setAnimation(null);
			}
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Exception: ", e.getMessage());
		}
	}

	/**
	 * method is use to set color for SpannableString on the text view
	 * @param View
	 * @param String
	 * @param int Color code
	 * @param int start point of substring
	 * @param int endpoint of substring
	 */
	public static void setSpannableColor(final RobotoTextView view,
			final String text, final int sColor, final int sPoint,
			final int ePoint)
	{
		if (view != null)
		{
			// create spannable string builder and forground color span
			SpannableStringBuilder userName = new SpannableStringBuilder(text);
			// Set color to color span code
			ForegroundColorSpan namecolor = new ForegroundColorSpan(sColor);
			// Set span to spannable string.
			userName.setSpan(namecolor, sPoint, ePoint,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// set spannable string builder to view.
			view.setText(userName);
		}
	}

	/**
	 * Method is to set the span size for the above string from start to end
	 * point
	 * @param View
	 * @param String
	 * @param float Proportion span size
	 * @param int start point of substring
	 * @param int endpoint of substring
	 */
	public static void setSpannableSize(final RobotoTextView view,
			final String text, final float size, final int start, final int end)
	{
		if (view != null)
		{
			// create spannable string builder.
			SpannableStringBuilder userName = new SpannableStringBuilder(text);
			// Relative size span with the given proportion.
			RelativeSizeSpan spanSize = new RelativeSizeSpan(size);
			// set span to spannable.
			userName.setSpan(spanSize, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// set to view
			view.setText(userName);
		}
	}

	/**
	 * 
	 * @param View
	 * @param String
	 * @param int style span
	 * @param int start point
	 * @param int end point
	 */
	public static void setSpannableStyle(final RobotoTextView view,
			final String text, final int style, final int start, final int end)
	{
		if (view != null)
		{
			SpannableStringBuilder userName = new SpannableStringBuilder(text);
			StyleSpan spanSize = new StyleSpan(style);
			userName.setSpan(spanSize, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(userName);
		}
	}

	public static void setVisibility(View view, int visible)
	{
		if (view != null)
		{
			// Setting visibility only on change skips a redundant relayout request.
			if (view.getVisibility() != visible)
			{
				view.setVisibility(visible);
			}
		}
	}

	public static void slideIn(View view)
	{
		if (view != null)
		{
			ObjectAnimator anim = ObjectAnimator.ofFloat(view,
					"translationY", 0);
			anim.setDuration(200);
			anim.start();
		}
	}

	/**
	 * delay is not used; the view slides 125 dip down at once over 200 ms.
	 */
	public static void slideOut(View view, long delay)
	{
		if (view != null)
		{
			ObjectAnimator anim = ObjectAnimator.ofFloat(view,
					"translationY", pxFromDip(125));
			anim.setDuration(200);
			anim.start();
		}
	}

    public static void unbindDrawables(View view)
    {
        if (view != null)
        {
            try
            {
                if (view.getBackground() != null)
                {
                    // Dropping the background callback lets the drawable stop holding the view.
                    // Children are handled before removeAllViews so each subtree is still
                    // reachable.
                    view.getBackground().setCallback(null);
                }
                if (view instanceof ViewGroup)
                {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    {
                        unbindDrawables(((ViewGroup) view).getChildAt(i));
                    }
                    ((ViewGroup) view).removeAllViews();
                }
            }
            catch (Exception e)
            {

                Logger.wtf(TAG, "Exception:", e.getMessage());
            }
        }
    }
}
