/*
 * Prompts the user to rate the app. showNotification posts a notification whose pending intent
 * opens this app's market page. showDialogIfNeeded starts this activity only when a static flag is
 * set and that pending intent still exists. onCreate builds a yes/no dialog: yes opens the market
 * page, and either button finishes the activity. The flag is a static field, so it is shared
 * across the process and lasts only as long as the process.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Class showing the rating dialog
 * @hide
 */
public class HotspotRatingActivity extends Activity
{
  private static final String TAG = HotspotRatingActivity.class.getSimpleName();

  /** Notification id */
  public static final int RATING_NOTIFICATION_ID = 12473;

  private static boolean mDialogSetToBeShown = false;

  private static AlertDialog mRatingDialog = null;


  /**
   * @return true if the dialog is set to be shown
   */
  public static boolean isDialogSetToBeShown()
  {
    return mDialogSetToBeShown;
  }


  /**
   * Looks up the PendingIntent that showNotification builds. FLAG_NO_CREATE makes the lookup
   * return null rather than create one, so a non-null result means a matching intent (same request
   * code, action and market URI) still exists.
   */
  private static boolean isNotificationVisible(Context aContext)
  {
    String market = "market://details?id=" + aContext.getPackageName();
    Uri uri = Uri.parse(market);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

    PendingIntent notificationIntent = PendingIntent.getActivity(aContext, RATING_NOTIFICATION_ID,
        intent, PendingIntent.FLAG_NO_CREATE);
    return notificationIntent != null;
  }


  /**
   * Opens this app's market page. When no installed activity handles the market URI, a toast is
   * shown instead of letting ActivityNotFoundException escape.
   */
  final void launchMarket()
  {
    String market = "market://details?id=" + getPackageName();
    Uri uri = Uri.parse(market);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

    try
    {
      startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      Toast.makeText(this, "Could not launch market", Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Set whether to show dialog
   * @param aFlag true to have the dialog shown.
   */
  public static void setDialogToBeShown(boolean aFlag)
  {
    mDialogSetToBeShown = aFlag;
  }


  /**
   * Called with an arbitrary context, which may not be an activity, so FLAG_ACTIVITY_NEW_TASK is
   * needed to start an activity from it. The other two flags put the dialog in its own task and
   * keep it out of the recents list.
   */
  private static void showDialog(Context aContext)
  {
    Intent intent = new Intent(aContext, HotspotRatingActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
      Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    aContext.startActivity(intent);
  }


  /**
   * Shows the dialog if it is set to be shown and the rating notification is present.
   * @param aContext context used to start the dialog
   */
  public static void showDialogIfNeeded(Context aContext)
  {
    // Both conditions must hold. Once the notification's pending intent is gone, setting the flag
    // alone does not show the dialog.
    if (mDialogSetToBeShown && isNotificationVisible(aContext))
    {
      showDialog(aContext);
    }
  }


  /**
   * Posts the rating notification that opens the market page.
   * @param aContext context used to build the notification
   */
  public static void showNotification(Context aContext)
  {
    NotificationManager notificationManager =
      (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);

    String market = "market://details?id=" + aContext.getPackageName();
    Uri uri = Uri.parse(market);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

    // The request code and intent here must stay equal to those in isNotificationVisible, or that
    // lookup will no longer find this PendingIntent and the dialog will never be shown.
    PendingIntent notificationIntent = PendingIntent.getActivity(aContext, RATING_NOTIFICATION_ID,
        intent, 0);

    String notificationTitle = ResourceHelper.getString(aContext,
        "rating_notification_title");
    String msg = ResourceHelper.getString(aContext, "rating_notification_message");

    HotspotNotificationManager.getInstance().sendDisplayIntent(RATING_NOTIFICATION_ID,
        notificationTitle,
        android.R.drawable.star_big_on,
        msg,
        market,
        System.currentTimeMillis(),
        notificationIntent,
        null,
        Boolean.valueOf(false),
        Boolean.valueOf(true));

  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    String title = ResourceHelper.getString(this, "rating_dialog_title");
    String message = ResourceHelper.getString(this, "rating_dialog_message");
    int icon = ResourceHelper.getId(this, "easywifi");
    // The dialog is this activity's only content. Each button finishes the activity, so it closes
    // after either answer.
    new AlertDialog.Builder(this).setTitle(title)
        .setMessage(message)
        .setIcon(icon)
        .setPositiveButton(android.R.string.yes,
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog,
                  int sumthin)
              {
                // The market is launched before finish, so the intent is started while the
                // activity is still running.
                launchMarket();
                finish();
              }
            })

        .setNegativeButton(android.R.string.no,
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog,
                  int sumthin)
              {
                finish();
              }
            })
        .create()
        .show();
  }
}
