package com.fendaTro.OpenMobile.Ui;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
class EmptyClickListener implements DialogInterface.OnClickListener {

	/**
	 * Dialog buttons that have nothing to do beyond closing the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
