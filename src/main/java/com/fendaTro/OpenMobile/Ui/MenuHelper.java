/*
 * Holder for the localized navigation and help menu labels, with the mapping from a chosen label
 * to the screen or action it starts. The singleton caches label strings, loaded in the constructor
 * and reloaded on each locale event. getMenuItems rebuilds grouped menu sections in a shared
 * SparseArray: 0 is main, 1 is secondary, 2 is legal. getHelpMenuItems rebuilds the help list.
 * onMenuSelected and onHelpSelected map an index back to a label by comparing it with the cached
 * strings, so the lists they read must have been built first.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.LocaleHelper;
import com.fendaTro.OpenMobile.LogSender;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.SpeedTestUtil;
import com.fendaTro.OpenMobile.database.HotspotUtils2;
import com.fendaTro.OpenMobile.metrics.ConnectionQualityEvaluator;
import com.fendaTro.OpenMobile.support.ImprintPrivacyData;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.Logger;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMLocaleEvent;

import java.util.ArrayList;
import java.util.List;

public class MenuHelper
{
    private static String TAG = "OM.MenuHelper";
    private static MenuHelper instance;
    /**
     * Keyed by section, 0 main, 1 secondary, 2 legal. The instance is reused and returned to
     * callers across calls.
     */
    private SparseArray< ArrayList<String> > menuItems = new SparseArray< ArrayList<String> >();
    /**
     * Rebuilt by getHelpMenuItems and read by onHelpSelected, so selection indexes refer to the
     * most recently built list.
     */
    private ArrayList<String> helpItems = new ArrayList<String>();
    private String homeLabel = "";
    private String activateLabel = "";
    private String hotspotLabel = "";
    private String usageLabel = "";
    private String speedTestLabel = "";
    private String settingsLabel = "";
    private String aboutLabel = "";
    private String helpLabel = "";
    private String subscriptionLabel = "";

    private String serviceOverviewLabel = "";
    private String interfaceHelpLabel = "";
    private String faqLabel = "";
    private String reportProblemLabel = "";

    private String imprintLabel = "";
    private String dataPrivacyLabel = "";
    private LocaleChangedListener localeListener = new LocaleChangedListener();


    /**
     * The locale listener is subscribed before the labels are first loaded.
     */
    private MenuHelper(Context context)
    {
        EventCenter.getInstance().subscribe(OMLocaleEvent.class, localeListener);
        loadLabels(context);
    }

    /**
     * Every label is read from the given context's resources. Menu lists built before a reload
     * still hold the old strings until they are rebuilt.
     */
    private void loadLabels(Context context)
    {
        Resources resources = context.getResources();
        homeLabel = resources.getString(R.string.option_home);
        activateLabel = resources.getString(R.string.option_activate_settings);
        hotspotLabel = resources.getString(R.string.option_hotspot_finder);
        usageLabel = resources.getString(R.string.option_usage_meter);
        speedTestLabel = resources.getString(R.string.speedtest);
        settingsLabel = resources.getString(R.string.settings);
        aboutLabel = resources.getString(R.string.option_about);
        helpLabel = resources.getString(R.string.option_help);
        subscriptionLabel = resources.getString(R.string.option_network_subscription);
        serviceOverviewLabel = resources.getString(R.string.help_service_overview);
        interfaceHelpLabel = resources.getString(R.string.help_interface_help);
        faqLabel = resources.getString(R.string.help_faq);
        reportProblemLabel = resources.getString(R.string.help_report_problem);
        imprintLabel = resources.getString(R.string.option_imprint);
        dataPrivacyLabel = resources.getString(R.string.option_data_privacy);
    }

    /**
     * Lazily creates the single instance using the application context from App.
     */
    public static MenuHelper getInstance()
    {
        if (instance == null)
        {
            Context context = App.getContext();


            instance = new MenuHelper(context);
        }

        return instance;
    }


    /**
     * Matching is by label text. Only home, activate, hotspot, speed test and usage labels have
     * icons; any other text returns null, as does a null context.
     */
    public Drawable getDrawable(Context context, String menuText)
    {
        if (context != null)
        {
            Resources resources = context.getResources();

            int resourceId = -1;

            // map the menu text to its icon
            if (menuText.equals(homeLabel))
                resourceId = R.drawable.ic_home;
            else if (menuText.equals(activateLabel))
                resourceId = R.drawable.ic_action_activate;
            else if(menuText.equals(hotspotLabel))
                resourceId = R.drawable.ic_action_hsf;
            else if (menuText.equals(speedTestLabel))
                resourceId = R.drawable.ic_action_speedtest;
            else if (menuText.equals(usageLabel))
                resourceId = R.drawable.ic_action_usage;
            else
                return null;
            Drawable drawable = resources.getDrawable(resourceId);
            
            return drawable;
        }

        return null;
    }
    
    /**
     * Clears and refills the shared list rather than creating a new one. For example, a branded
     * app with no help file yields [interface help, report problem].
     */
    public List<String> getHelpMenuItems(Context context)
    {
        helpItems.clear();

        if(!App.isBranded()) // show service overview if OM shell app
            helpItems.add(serviceOverviewLabel);


        helpItems.add(interfaceHelpLabel);

        if (ConfigManager.getInstance(context).helpFileExists())
            helpItems.add(faqLabel);

        helpItems.add(reportProblemLabel);

        return helpItems;
    }

    public SparseArray<ArrayList<String>> getMenuItems()
    {
        ArrayList<String> mainItems = new ArrayList<String>();
        ArrayList<String> secondaryItems = new ArrayList<String>();
        ArrayList<String> legalItems = new ArrayList<String>();

        Context context = App.getContext();

        // The activation state picks both the secondary items and the main items below. A state of
        // 2 is treated as post-signup.
        int state = ApplicationPrefs.getInstance(context).getAppActivatedState();

        boolean isPostSignup = (state == 2);

        // Subscription and settings entries appear only in state 2, with subscription also
        // requiring entitlement to be enabled. Help and about are added in every state.
        if(isPostSignup)
        {
            if(ConfigManager.getInstance(context).isEntitlementEnabled())
                secondaryItems.add(subscriptionLabel);

            secondaryItems.add(settingsLabel);
        }

        secondaryItems.add(helpLabel);
        secondaryItems.add(aboutLabel);

        boolean supportsHSF = HotspotUtils2.isHSFSupported(context);
        if (!supportsHSF) {
            Logger.info(TAG, "Hotspot Finder isn't supported");
        }

        // States 2 and 3 produce the same main list, and state 1 adds the activate entry. Any
        // other state leaves the main list empty. For example, state 1 with hotspot finder
        // supported and speed test not allowed gives [home, activate, hotspot, usage].
        switch (state)
        {
            case 2:
            case 3:

                mainItems.add(homeLabel);

                if (supportsHSF)
                {
                    mainItems.add(hotspotLabel);
                }

                mainItems.add(usageLabel);

                if(SpeedTestUtil.isSpeedTestAllowed(context))
                {
                    mainItems.add(speedTestLabel);
                }
                break;

            case 1:

                mainItems.add(homeLabel);
                mainItems.add(activateLabel);

                if (supportsHSF)
                {
                    mainItems.add(hotspotLabel);
                }

                mainItems.add(usageLabel);

                if (SpeedTestUtil.isSpeedTestAllowed(context))
                {
                    mainItems.add(speedTestLabel);
                }

                break;
        }

        // SparseArray.append falls back to put when the key is not larger than existing keys, so
        // repeated calls replace sections 0 and 1 rather than adding duplicates.
        menuItems.append(0, mainItems);
        menuItems.append(1, secondaryItems);

        if(ImprintPrivacyData.isImprintFilePresent())
            legalItems.add(imprintLabel);

        if(ImprintPrivacyData.isDataPrivacyFilePresent())
            legalItems.add(dataPrivacyLabel);

        // Section 2 is added only when at least one legal file exists. Otherwise any stale section
        // 2 from an earlier call is removed.
        if(legalItems.size() > 0)
            menuItems.append(2, legalItems);
        else if(menuItems.get(2) != null)
            menuItems.delete(2);

        return menuItems;
    }

    /**
     * The index refers to the list most recently returned by getHelpMenuItems. Report problem
     * starts no activity; it broadcasts an event and hands off to LogSender.
     */
    public void onHelpSelected(int index, Context context)
    {
        if(helpItems == null || index >= helpItems.size()) return;

        Intent intent = null;

        String selectedItem = helpItems.get(index);
        if(selectedItem.equals(serviceOverviewLabel))
        {
            intent = new Intent(context, TakeATourActivity.class);

            // broadcast the event
            // when the user taps on service overview button
            OMButtonTappedEvent event = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonType.TAKE_A_TOUR);
            EventCenter.getInstance().broadcast(event);

        }
        else if(selectedItem.equals(interfaceHelpLabel))
        {
            intent = new Intent(context, CoachScreenActivity.class);
        }
        else if(selectedItem.equals(faqLabel))
        {
            intent = new Intent(context, FAQActivity.class);
        }
        else if(selectedItem.equals(reportProblemLabel))
        {
            // broadcast the event
            EventCenter.getInstance().broadcast(new OMButtonTappedEvent(OMButtonTappedEvent.ButtonType.SENDLOG));
            new LogSender().sendLog(context);
        }

        if(intent != null)
        {
            // CLEAR_TOP brings an existing instance forward instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * parent is checked against the number of sections. That number equals the highest key plus
     * one only while the keys stay contiguous from 0, which getMenuItems keeps.
     */
    public void onMenuSelected(Context context, int parent, int position)
    {
        if(menuItems == null || parent >= menuItems.size()) return;

        ArrayList<String> expandedValues = menuItems.get(parent);
        if(expandedValues == null || expandedValues.size() <= 0) return;

        Intent intent = null;

        // Labels are compared in a fixed order, so if two labels resolve to the same localized
        // text, the earlier branch wins.
        String selectedItem = expandedValues.get(position);
        boolean startActivity = false;

        if (selectedItem.equals(homeLabel))
        {
            intent = new Intent(context, NetworksActivity.class);
            startActivity = true;
        }
        else if(selectedItem.equals(activateLabel))
        {
            // The activate entry delegates to WelcomeLauncher and returns without the shared
            // startActivity step.
            new WelcomeLauncher().startActivity(context);
            return;
        }
        else if (selectedItem.equals(usageLabel))
        {
            OMButtonTappedEvent event = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonType.USAGEMETER);
            EventCenter.getInstance().broadcast(event);

            startActivity = true;
            intent = new Intent(context, UsageDashboard.class);

            // broadcast the event
            // when the user taps the usage meter button
        }
        else if(selectedItem.equals(speedTestLabel))
        {
            // broadcast the event
            // when the user taps on speed test button
            OMButtonTappedEvent event = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonType.SPEED_TEST);
            EventCenter.getInstance().broadcast(event);

            startActivity = true;

            intent = new Intent(ConnectionQualityEvaluator.CONNECTION_QUALITY_TEST_ACTION);
            intent.setClass(context, SpeedTestActivity.class);
        }
        else if(selectedItem.equals(settingsLabel))
        {
            startActivity = true;
            intent = new Intent(context, SettingsPreferenceActivity.class);
        }
        else if(selectedItem.equals(helpLabel))
        {
            startActivity = true;
            intent = new Intent(context, HelpActivity.class);
        }
        else if(selectedItem.equals(hotspotLabel))
        {
            // Hotspot support is rechecked at tap time, because the menu may have been built when
            // it was still supported.
            if(HotspotUtils2.isHSFSupported(context))
            {
                // means we are supposed to launch MAPS
                Logger.ui(TAG, "hotspot finder");

                // broadcast the event
                // when the user taps on HSF button
                OMButtonTappedEvent event = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonType.HOTSPOT_FINDER);
                EventCenter.getInstance().broadcast(event);

                intent = new Intent(context, IpassMapsActivity.class);
                startActivity = true;

            }
            // When Hotspot Finder is no longer supported, nothing is started.
        }
        else if(selectedItem.equals(aboutLabel))
        {
            startActivity = true;
            intent = new Intent(context, AboutActivity.class);
        }
        else if(selectedItem.equals(subscriptionLabel))
        {
            startActivity = true;
            intent = new Intent(context, SubscriptionActivity.class);
        }
        else if(selectedItem.equals(imprintLabel))
        {
            startActivity = true;
            intent = new Intent(context, ImprintDataPrivacyActivity.class);
            // The "Pageview" extra selects which page ImprintDataPrivacyActivity shows: 1 for
            // imprint, 2 for data privacy.
            intent.putExtra("Pageview", 1);
        }
        else if(selectedItem.equals(dataPrivacyLabel))
        {
            startActivity = true;
            intent = new Intent(context, ImprintDataPrivacyActivity.class);
            intent.putExtra("Pageview", 2);
        }

        // An unmatched label leaves startActivity false, so nothing is started.
        if(startActivity)
            context.startActivity(intent);

    }

    /**
     * On a locale change, the app locale is adjusted first so that loadLabels reads the strings
     * for the new locale.
     */
    private class LocaleChangedListener extends OMEventReceiver<OMLocaleEvent>
    {
        @Override
        public void onEvent(OMLocaleEvent event)
        {
            Logger.debug(TAG, "Received locale changed event");
            LocaleHelper.adjustLocale(true, App.getContext());
            loadLabels(App.getContext());
        }
    }

}
