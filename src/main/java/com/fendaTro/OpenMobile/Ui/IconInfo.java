/*
 * Holds an icon drawable with its accessibility description. The setters are package-private, so
 * only this package fills it in; the getters are public.
 */
package com.fendaTro.OpenMobile.Ui;

import android.graphics.drawable.Drawable;

public class IconInfo {
	private Drawable icon;
	private String iconContentDescription;

	void setIcon (Drawable icon) {
		this.icon = icon;
	}

	void setIconContentDescription (String iconContentDescription) {
		this.iconContentDescription = iconContentDescription;
	}

	public Drawable getIcon () {
		return icon;
	}

	public String getIconContentDescription () {
		return iconContentDescription;
	}
}
