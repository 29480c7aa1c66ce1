/*
 * Exposes the generated layout resource ids as constants, one per layout, in the app.core package.
 */
package app.core;

import com.fendaTro.OpenMobile.R;

/**
 * Layout resource ids, keyed by the name the layout has in resources.
 */
public final class LayoutIds
{
	public static final int captcha_view = R.layout.captcha_view;
	public static final int fhis_webview = R.layout.fhis_webview;
}
