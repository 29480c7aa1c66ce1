/*
 * Registers Wi-Fi network suggestions with the platform WifiManager and keeps a local database
 * record of what the app has suggested, so networks can be deduplicated, evicted when the per-app
 * limit would be exceeded, and withdrawn later. getInstance returns one shared instance, which
 * picks a handler once: on Android R and newer ModernSuggestionHandler reads the platform's own
 * suggestion list, while below R LegacySuggestionHandler keeps an in-memory cache seeded from the
 * DAO. The open, WPA2 and bulk add paths build WifiNetworkSuggestion objects from WifiSuggestion
 * records, drop the ones the handler already knows, free room with removeLeastConnected, submit
 * the rest, and in most cases store the records. The shared enabled flag blocks open and WPA2
 * adds, sets initial autojoin on R+ adds, and is part of the EAP and Passpoint match tests. An
 * app-op watcher reacts to the user revoking or granting the Wi-Fi change permission, and a
 * post-connection receiver logs connection notices.
 */
package app.wifi;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.WifiNetworkSuggestion.Builder;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.os.Build;
import android.os.Process;

import app.core.ResourceIds;
import app.util.CoreUtil;
import app.util.Logger;

import com.sollevel.conn.sdk.NotificationFactory;
import com.sollevel.conn.wlan.data.WifiSuggestion;
import com.sollevel.conn.wlan.data.WifiSuggestionDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Public add and remove methods return 0 on success, 1 when the platform rejects the call or a
 * builder cannot be made, 2 when there is nothing to submit, and 3 when suggestions are disabled.
 */
@TargetApi(Build.VERSION_CODES.Q)
class WifiSuggestionManager {
   /**
    * Holds a single listener, and registering again replaces it; it may stay null, so every call
    * site checks it first.
    */
   private app.wifi.WifiSuggestionManager.SuggestionChangeListener listener;
   private static String TAG = "SMC.WifiSuggestionsManager";
   /**
    * Created lazily by getInstance and shared by all callers; the Context passed on later calls is
    * ignored.
    */
   private static WifiSuggestionManager instance;
   private Context context;
   /**
    * Read once in initialize from the platform limit; removeLeastConnected compares the current
    * count plus new entries against it.
    */
   private int maxSuggestionsPerApp;
   private AppOpsManager appOpsManager;
   private WifiManager wifiManager;
   /**
    * Chosen once in initialize by SDK level, and every lookup, filter and store call goes through
    * it.
    */
   private BaseSuggestionHandler handler;
   /**
    * Starts true; besides gating adds, it is copied into the initial autojoin setting and is
    * compared against that setting when matching EAP and Passpoint suggestions.
    */
   private boolean enabled = true;
   /**
    * Static, so the body of initialize runs at most once per process even if initialize were
    * reached again.
    */
   private static boolean initialized = false;

   @TargetApi(Build.VERSION_CODES.Q)
   private Set<WifiNetworkSuggestion> buildWpa2Suggestions(WifiSuggestion sug, String password) {

      // The set holds at most one suggestion; an SSID that fails isValidSSID yields an empty set,
      // which addWifiSuggestionWPA2 then reports as 2 after filtering.
      Set<WifiNetworkSuggestion> wifiSugs = new HashSet();
      String ssid = sug.getSSID();
      if(WifiUtil.isValidSSID(ssid)) {
         WifiNetworkSuggestion suggestion = (new Builder()).
                 setSsid(ssid).
                 setIsAppInteractionRequired(sug.isAppInteractionRequired()).
                 setIsUserInteractionRequired(sug.isUserInteractionRequired()).
                 setIsMetered(sug.isMetered()).
                 setWpa2Passphrase(password).
                 build();
         wifiSugs.add(suggestion);
      }


      return wifiSugs;
   }

   public static WifiSuggestionManager getInstance(Context context) {
      // The first call creates the instance and runs initialize with that context; later calls
      // skip both steps and return the same object.
      if (instance == null) {
         instance = new WifiSuggestionManager();
         instance.initialize(context);
      }
      return instance;
   }


   /**
    * Add WiFi Network Suggestions to system.
    * @param wifiSuggestions List of WiFi suggestion networks
    */
   private int addSuggestionList(List<WifiNetworkSuggestion> wifiSuggestions) {
      // A null or empty list returns 2 without calling the platform.
      if (wifiSuggestions != null && wifiSuggestions.size() > 0) {
         // The platform returns 0 for success; any other status is collapsed to 1 here, and its
         // exact value appears only in the log.
         int status = this.wifiManager.addNetworkSuggestions(wifiSuggestions);
         if (status != 0) {
            Logger.info(TAG, new Object[]{"addNetworkSuggestions returned status:", status});
            return 1;
         }

         Logger.info(TAG, new Object[]{"addNetworkSuggestions returned success for:", wifiSuggestions.toString()});
         return 0;
      } else {
         return 2;
      }
   }

   @TargetApi(Build.VERSION_CODES.Q)
   private int addDataNetworks(List<WifiSuggestion> suggestions) {

      // Used only by removeSuggestionEAPNetworks to put non-EAP records back as open networks
      // after every suggestion has been removed.
      if (suggestions != null && suggestions.size() != 0) {
         // The open builder forces app interaction on and user interaction off, whatever the
         // stored record says.
         Set<WifiNetworkSuggestion> wifiSuggestions = this.buildOpenSuggestions(suggestions);
         Set<WifiNetworkSuggestion> filteredList = this.filterNewSuggestions(wifiSuggestions);
         if (filteredList.size() > 0) {
            // The count uses the new suggestions after duplicate filtering, not the size of the
            // request.
            this.removeLeastConnected(filteredList.size());

            List<WifiNetworkSuggestion> list = new ArrayList(filteredList);
            int status = this.wifiManager.addNetworkSuggestions(list);
            if (status != 0) {
               Logger.info(TAG, new Object[]{"addNetworkSuggestions returned status:", status});
               return 1;
            } else {
               Logger.info(TAG, new Object[]{"addNetworkSuggestions returned success for:", filteredList.toString()});
               Set<WifiSuggestion> storageList = new HashSet();
               // Every input record is passed on, not only the filtered ones; storeNetworks skips
               // records it already holds.
               storageList.addAll(suggestions);
               this.handler.storeNetworks(storageList);
               return 0;
            }
         } else {

            Logger.debug(TAG, new Object[]{"Empty list of network suggestions. Ignoring"});
            return 2;
         }
      } else {
         Logger.debug(TAG, new Object[]{"Empty list of WiFi networks. Ignoring"});
         return 2;
      }
   }

   @TargetApi(Build.VERSION_CODES.Q)
   private WifiNetworkSuggestion.Builder createBuilder(WifiSuggestion data) {
      // The result carries the priority but no security setting; addWifiSuggestion attaches the
      // enterprise config afterwards. setSsid throws IllegalArgumentException for an SSID the
      // platform rejects.
      try {
         return  (new Builder()).
                 setSsid(data.getSSID()).
                 setIsAppInteractionRequired(data.isAppInteractionRequired()).
                 setIsUserInteractionRequired(data.isUserInteractionRequired()).
                 setPriority(data.getPriority()).
                 setIsMetered(data.isMetered());

      } catch (IllegalArgumentException iae) {
         Logger.error(TAG, "IllegalArgumentException:" + iae.getMessage());
         // A null builder is returned when any setter rejects its input. addWifiSuggestion checks
         // the result and rejects such a record.
         return  null;
      }


   }

   @TargetApi(Build.VERSION_CODES.Q)
   private Set<WifiNetworkSuggestion> buildSuggestions(Collection<WifiSuggestion> suggestions) {

      // Copies the interaction and metered flags but sets no priority or security. Records with an
      // invalid SSID are skipped silently, and suggestions that compare equal collapse in the set,
      // so the result can be smaller than the input.
      Set<WifiNetworkSuggestion> wifiSugs = new HashSet();
      Iterator iterator = suggestions.iterator();

      while(iterator.hasNext()) {
         WifiSuggestion sug = (WifiSuggestion)iterator.next();
         String ssid = sug.getSSID();
         if(WifiUtil.isValidSSID(ssid)) {
            WifiNetworkSuggestion suggestion = (new Builder()).
                    setSsid(ssid).
                    setIsAppInteractionRequired(sug.isAppInteractionRequired()).
                    setIsUserInteractionRequired(sug.isUserInteractionRequired()).
                    setIsMetered(sug.isMetered()).
                    build();
            wifiSugs.add(suggestion);
         }
      }

      return wifiSugs;
   }

   /**
    * Create open network suggestions that require app interaction but no user interaction.
    */
   @TargetApi(Build.VERSION_CODES.Q)
   private Set<WifiNetworkSuggestion> buildOpenSuggestions(Collection<WifiSuggestion> suggestions) {
      // Only the metered flag is taken from each record. Requiring app interaction is what makes
      // the platform send this app the post-connection broadcast handled by
      // postConnectionReceiver.
      Set<WifiNetworkSuggestion> wifiSugs = new HashSet();
      Iterator iterator = suggestions.iterator();

      while(iterator.hasNext()) {
         WifiSuggestion sug = (WifiSuggestion)iterator.next();
         String ssid = sug.getSSID();
         if(WifiUtil.isValidSSID(ssid)) {
            WifiNetworkSuggestion suggestion = (new Builder()).
                    setSsid(ssid).
                    setIsAppInteractionRequired(true).
                    setIsUserInteractionRequired(false).
                    setIsMetered(sug.isMetered()).
                    build();
            wifiSugs.add(suggestion);
         }
      }

      return wifiSugs;
   }

   private Set<WifiNetworkSuggestion> filterNewSuggestions(Set<WifiNetworkSuggestion> suggestions) {
      // Depending on the handler, the argument set may be changed in place and returned as the
      // result.
      return this.handler.getNewWifiSuggestions(suggestions);
   }

   private void initialize(Context context) {
      // The static flag, not the instance, decides whether setup runs.
      if(!initialized) {
         Logger.info(TAG, new Object[]{"initialize called"});
         // The context must be set before the handler is created, because the
         // BaseSuggestionHandler constructor reads it to open the database.
         this.context = context;
         this.wifiManager = (WifiManager)context.getSystemService(
                 Context.WIFI_SERVICE);


         IntentFilter postConnFilter = new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);

         // The receiver is registered at runtime on the context given to the first getInstance
         // call.
         this.context.registerReceiver(this.postConnectionReceiver, postConnFilter);
         this.maxSuggestionsPerApp = this.wifiManager.getMaxNumberOfNetworkSuggestionsPerApp();
         // R and newer can query the platform's suggestion list, so ModernSuggestionHandler uses
         // it; older releases rely on LegacySuggestionHandler's local cache.
         this.handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new ModernSuggestionHandler(): new LegacySuggestionHandler();
         // Runs last because it needs the context and the handler that the op listener clears.
         this.watchWifiStateOp();
         initialized = true;
      } else {
         Logger.debug(TAG, new Object[]{"initialize already called"});
      }

   }

   /**
    * When the new suggestions would take the app over its limit, stored open networks are evicted
    * first, as many as the excess. For example, with a limit of 50, 49 current entries and 3 new
    * ones, the 2 least connected are removed. If fewer are stored, fewer are removed and the add
    * may still be rejected.
    */
   private void removeLeastConnected(int newSuggestions) {
      // The handler's count is the platform list size on R+ and the legacy cache size below R, so
      // the excess is measured against different sources on each.
      int numItems = this.handler.getSuggestionCount() + newSuggestions - this.maxSuggestionsPerApp;
      if(numItems <= 0) {
         return;
      }
      List<WifiSuggestion> leastConnected = this.handler.getLeastConnected();
      int count = leastConnected.size();
      List<WifiNetworkSuggestion> toRemoveList = new ArrayList();

      // The loop runs numItems times but uses only the first count records; for example, an excess
      // of 5 with 3 stored records removes 3.
      for(int i = 0; i < numItems; ++i) {
         if(i < count) {
            WifiSuggestion s = leastConnected.get(i);
            toRemoveList.add((new Builder())
                    .setSsid(s.getSSID())
                    .setIsUserInteractionRequired(s.isUserInteractionRequired())
                    .setIsAppInteractionRequired(s.isAppInteractionRequired())
                    .setIsMetered(s.isMetered())
                    .setIsHiddenSsid(s.isHidden())
                    .build());

            // The record is marked removed in the DAO as it is queued, before the platform removal
            // result is known; a failed status is only logged.
            this.handler.markRemoved(s.getSSID());
         }
      }

      if(toRemoveList.size() > 0) {
         int status = this.removeWifiSuggestions(toRemoveList);
         if(status != 0) {
            Logger.info(TAG, new Object[]{"removeWifiSuggestions returned status:", status});
         } else {
            Logger.info(TAG, new Object[]{"removeWifiSuggestions returned success for:", toRemoveList.toString()});
         }
      }

   }

   private void removeNonEapSuggestions() {
      // Each non-EAP record from the DAO is rebuilt as a suggestion so the platform can match and
      // drop it, and it is marked removed whatever the platform returns.
      List<WifiSuggestion> list = this.handler.getNonEapNetworks();
      List<WifiNetworkSuggestion> toRemoveList = new ArrayList();

      for(int i = 0; i < list.size(); ++i) {
         WifiSuggestion s = list.get(i);
         toRemoveList.add((new Builder())
                 .setSsid(s.getSSID())
                 .setIsUserInteractionRequired(s.isUserInteractionRequired())
                 .setIsAppInteractionRequired(s.isAppInteractionRequired())
                 .setIsMetered(s.isMetered())
                 .setIsHiddenSsid(s.isHidden())
                 .build());
         this.handler.markRemoved(s.getSSID());
      }

      if(toRemoveList.size() > 0) {
         int status = this.removeWifiSuggestions(toRemoveList);
         if(status != 0) {
            Logger.info(TAG, new Object[]{"removeOpenNetworkSuggestions returned status:", status});
         } else {
            Logger.info(TAG, new Object[]{"removeOpenNetworkSuggestions returned success for:", toRemoveList.toString()});
         }
      }

   }

   private void watchWifiStateOp() {
      this.appOpsManager = (AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE);
      // The watcher fires for this op on this app's package; WifiOpChangeListener filters again
      // because the callback carries the op and package.
      this.appOpsManager.startWatchingMode("android:change_wifi_state", this.context.getPackageName(), new app.wifi.WifiSuggestionManager.WifiOpChangeListener());
   }

   @TargetApi(Build.VERSION_CODES.R)
   public int addPasspointSuggestions(List<PasspointConfiguration> passpointConfigurations) {

      List<WifiNetworkSuggestion> wifiSuggestions = new ArrayList();
      Iterator iterator = passpointConfigurations.iterator();

      while(iterator.hasNext()) {
         PasspointConfiguration config = (PasspointConfiguration)iterator.next();
         WifiNetworkSuggestion suggestion = null;
         // A config whose realm and HomeSp match an existing suggestion with the same autojoin
         // state is skipped. The base handler answers true for every config, so with
         // LegacySuggestionHandler nothing is added and the method returns 2.
         boolean state = this.isSuggestedPasspoint(config);
         if(state) {
            Logger.info(TAG, new Object[]{"passpoint config is already in suggestion"});
         } else {
            // Passpoint suggestions always use metered on, priority 1, app interaction required
            // and no user interaction.
            Builder builder = (new Builder())
                    .setPasspointConfig(config)
                    .setIsMetered(true)
                    .setPriority(1)
                    .setIsAppInteractionRequired(true)
                    .setIsUserInteractionRequired(false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
               // New Passpoint suggestions autojoin only while suggestions are enabled, so
               // isSuggestedPasspoint stops matching them after the flag changes.
               builder.setIsInitialAutojoinEnabled(this.enabled);
               builder.setCredentialSharedWithUser(true);
            }

            builder.setPasspointConfig(config);
            suggestion = builder.build();
            wifiSuggestions.add(suggestion);
         }
      }

      // Passpoint configs are not written to the DAO, so removal later depends on the platform
      // list through getPasspointSuggestions.
      return this.addSuggestionList(wifiSuggestions);
   }

   @TargetApi(Build.VERSION_CODES.Q)
   public int addWifiSuggestion(WifiSuggestion suggestion, WifiEnterpriseConfig config) {
      // Unlike the WPA2 and bulk paths, this one does not check the enabled flag and does not
      // filter out existing suggestions.
      if(suggestion == null) {
         Logger.error(TAG, "Empty list of WiFi suggestion data. Ignoring");
         return 2;
      } else {
         Builder builder = this.createBuilder(suggestion);
         if(builder == null) {
            // A null builder means createBuilder caught an invalid setter argument.
            return 1;
         }
         // This build runs before the enterprise config is attached. The base handler ignores it,
         // while LegacySuggestionHandler caches it, so the cache holds a copy without the
         // enterprise config.
         this.handler.addWifiSuggestion(builder.build());
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setIsInitialAutojoinEnabled(this.enabled);
            builder.setCredentialSharedWithUser(true);
         }

         // The same builder is reused, so the build below includes the autojoin, sharing and
         // enterprise settings added after the earlier build.
         builder.setWpa2EnterpriseConfig(config);
         Set<WifiNetworkSuggestion> filteredList = new HashSet();
         filteredList.add(builder.build());
         int status = this.addSuggestionList(new ArrayList(filteredList));
         // The record is stored only when the platform accepted the suggestion.
         if(status == 0) {
            Set<WifiSuggestion> storageList = new HashSet();
            storageList.add(suggestion);
            this.handler.storeNetworks(new HashSet(storageList));
         }

         return status;
      }
   }

   @TargetApi(Build.VERSION_CODES.Q)
   public int addWifiSuggestionWPA2(WifiSuggestion suggestion, String password) {
      // The disabled check comes first, so a null suggestion still returns 3 while suggestions are
      // disabled.
      if(!this.enabled) {
         Logger.info(TAG, new Object[]{"network suggestions is disabled"});
         return 3;
      } else if(suggestion == null) {
         Logger.debug(TAG, new Object[]{"Suggested network is empty. Ignoring"});
         return 2;
      } else {
         Set<WifiNetworkSuggestion> wifiSuggestions = this.buildWpa2Suggestions(suggestion, password);
         // On the legacy handler, this filter also adds the surviving suggestion to the cache
         // before the platform call.
         Set<WifiNetworkSuggestion> filteredList = this.filterNewSuggestions(wifiSuggestions);
         if(filteredList.size() > 0) {
            this.removeLeastConnected(filteredList.size());

            // On success nothing is written to the DAO here, unlike in addWifiSuggestions.
            int status = this.addSuggestionList(new ArrayList(filteredList));
            if(status == 0) {
               Logger.info(TAG, new Object[]{"network suggestion success"});
            }

            return status;
         } else {
            Logger.debug(TAG, new Object[]{"Empty list of network suggestions. Ignoring"});
            return 2;
         }
      }
   }

   @TargetApi(Build.VERSION_CODES.Q)
   public int addWifiSuggestions(Set<WifiSuggestion> suggestions) {
      if(!this.enabled) {
         Logger.info(TAG, new Object[]{"network suggestions is disabled"});
         return 3;
      } else if(suggestions != null && suggestions.size() != 0) {
         // An input set whose SSIDs are all invalid turns into an empty set and ends in the return
         // of 2 below.
         Set<WifiNetworkSuggestion> wifiSuggestions = this.buildSuggestions(suggestions);
         Set<WifiNetworkSuggestion> filteredList = this.filterNewSuggestions(wifiSuggestions);
         if(filteredList.size() > 0) {
            this.removeLeastConnected(filteredList.size());

            int status = this.addSuggestionList(new ArrayList(filteredList));
            if(status == 0) {
               // The caller's own set goes to storeNetworks, which removes already-known records
               // from it, so the caller's set can shrink.
               this.handler.storeNetworks(suggestions);
            }

            return status;
         } else {
            Logger.debug(TAG, new Object[]{"Empty list of network suggestions. Ignoring"});
            return 2;
         }
      } else {
         Logger.debug(TAG, new Object[]{"Empty list of WiFi suggestion networks. Ignoring"});
         return 2;
      }
   }

   public void enableWifiSuggestions(boolean enable) {
      this.enabled = enable;
      // Disabling withdraws every non-EAP record from the platform; enabling again re-adds
      // nothing, so callers must submit networks anew.
      if(!enable) {
         this.removeNonEapSuggestions();
      }

   }

   public WifiSuggestion getWifiSuggestionData(String ssid) {
      // Reads straight from the DAO by SSID, so records marked removed may still be returned.
      return this.handler.getRecord(ssid);
   }

   public boolean isSuggestedEAPNetwork(WifiNetwork wifiNetwork) {
      if(wifiNetwork == null) {
         Logger.info(TAG, new Object[]{"WiFi network is not valid. Ignoring"});
         return false;
      } else {
         // On R+ the match also needs the suggestion's autojoin flag to equal enabled: an EAP
         // network added while enabled stops matching once suggestions are disabled.
         return this.handler.hasEapSuggestion(wifiNetwork);
      }
   }

   public boolean isSuggestedPasspoint(PasspointConfiguration apPasspointConfig) {
      if(apPasspointConfig == null) {
         Logger.info(TAG, new Object[]{"passpoint config is not valid. Ignoring"});
         return false;
      } else {
         // On the legacy handler this is always true for a non-null config.
         return this.handler.hasPasspointSuggestion(apPasspointConfig);
      }
   }

   public void registerSuggestionChangeListener(app.wifi.WifiSuggestionManager.SuggestionChangeListener listener) {
      this.listener = listener;
   }

   @TargetApi(Build.VERSION_CODES.R)
   public void removeAllSuggestionPasspoint() {
      Logger.info(TAG, new Object[]{"removeAllSuggestionPasspoint"});
      // The base handler returns null, so below R this method removes nothing; on R+ it removes
      // the platform's Passpoint suggestions without touching DAO records.
      List<WifiNetworkSuggestion> passpointNetworks = this.handler.getPasspointSuggestions();
      if(passpointNetworks != null && passpointNetworks.size() > 0) {
         this.removeWifiSuggestions(passpointNetworks);
      }

   }

   public int removeAllWifiSuggestions() {
      // An empty list tells the platform to remove every suggestion this app has made.
      int status = this.wifiManager.removeNetworkSuggestions(new ArrayList());
      if(status != 0) {
         Logger.error(TAG, "removeNetworkSuggestions returned: " + status);
         return 1;
      } else {
         // Local records are cleared only after the platform accepts, so a failure leaves both
         // sides unchanged.
         this.handler.clearAll();
         Logger.info(TAG, new Object[]{"removeNetworkSuggestions returned success"});
         return 0;
      }
   }

   @TargetApi(Build.VERSION_CODES.Q)
   public void removeSuggestionEAPNetworks() {
      Logger.info(TAG, new Object[]{"removeSuggestionEAPNetworks"});
      List<WifiNetworkSuggestion> toRemoveList = this.handler.getEAPSuggestions();

      // Null comes only from the base handler, used below R, where EAP suggestions cannot be
      // listed. It removes everything and re-adds the stored non-EAP networks as open suggestions.
      // On R+ an empty list skips both branches.
      if(toRemoveList == null) {
         List<WifiSuggestion> openNetworks = this.handler.getNonEapNetworks();
         if(openNetworks != null && openNetworks.size() > 0) {
            this.removeAllWifiSuggestions();
            this.addDataNetworks(openNetworks);
         }
      } else if(toRemoveList.size() > 0) {
         int status = this.removeWifiSuggestions(toRemoveList);
         if(status == 0) {
            Logger.info(TAG, new Object[]{"removeWifiSuggestions returned success for ", toRemoveList.toString()});
            Iterator iterator = toRemoveList.iterator();

            while(iterator.hasNext()) {
               WifiNetworkSuggestion suggestion = (WifiNetworkSuggestion)iterator.next();
               // Records are marked removed by SSID only after the platform accepted the removal.
               this.handler.markRemoved(suggestion.getSsid());
            }
         }
      }

   }

   public int removeWifiSuggestions(List<WifiNetworkSuggestion> wifiSuggestions) {
      if(wifiSuggestions != null && wifiSuggestions.size() != 0) {
         // The list is copied before the platform call.
         List<WifiNetworkSuggestion> list = new ArrayList(wifiSuggestions);
         int status = this.wifiManager.removeNetworkSuggestions(list);
         if(status != 0) {
            Logger.error(TAG, "removeNetworkSuggestions returned: " + status);
            return 1;
         } else {
            Logger.info(TAG, new Object[]{"removeNetworkSuggestions returned success for:", list.toString()});
            return 0;
         }
      } else {
         Logger.warn(TAG, "Empty list of remove WiFi networks. Ignoring");
         return 2;
      }
   }

   public void updateConnected(String ssid) {
      // Stores the current time for the SSID through the DAO.
      this.handler.markConnected(ssid);
   }

   final BroadcastReceiver postConnectionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         Logger.info(WifiSuggestionManager.TAG, new Object[]{"onReceive:" + intent.getAction()});
         // The received suggestion is only logged; no state in this class changes.
         if(intent.getAction().equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
            Logger.info(WifiSuggestionManager.TAG, new Object[]{"received wifi suggestion intent: ", intent.toString()});
            WifiNetworkSuggestion wifiNetworkSuggestion = (WifiNetworkSuggestion)intent.getParcelableExtra("android.net.wifi.extra.NETWORK_SUGGESTION");
            Logger.info(WifiSuggestionManager.TAG, new Object[]{"notified wifi suggestion: " + wifiNetworkSuggestion});
         }
      }
   };

   /**
    * Called with false when the user blocks the Wi-Fi change op, and with true for any other mode.
    */
   interface SuggestionChangeListener {
      void onSuggestionChangeState(boolean enabled);
   }

   /**
    * Treats the platform's suggestion list as the source of truth for counts, EAP and Passpoint
    * matching and duplicate filtering, while storage and eviction come from the base class.
    */
   private class ModernSuggestionHandler extends app.wifi.WifiSuggestionManager.BaseSuggestionHandler {
      private boolean isSameHomeSp(HomeSp obj1, HomeSp obj2) {
         // Two nulls count as the same HomeSp, while one null against a value does not; other
         // values are compared with HomeSp.equals.
         if(obj1 == obj2) {
            return true;
         } else {
            return obj1 == null || obj2 == null? false : obj1.equals(obj2);
         }
      }

      @Override
      int getSuggestionCount() {
         List<WifiNetworkSuggestion> list = WifiSuggestionManager.this.wifiManager.getNetworkSuggestions();
         // A null platform list counts as zero suggestions.
         return list != null?list.size():0;
      }

      @Override
      @TargetApi(Build.VERSION_CODES.R)
      boolean hasEapSuggestion(WifiNetwork network) {
         List<WifiNetworkSuggestion> wifiSuggestions = WifiSuggestionManager.this.wifiManager.getNetworkSuggestions();
         if(wifiSuggestions != null) {
            Iterator iterator = wifiSuggestions.iterator();

            while(iterator.hasNext()) {
               WifiNetworkSuggestion suggestion = (WifiNetworkSuggestion)iterator.next();
               String ssid = network.getSSID();
               // A suggestion matches only when its SSID equals the network's SSID, it has an
               // enterprise config, and its initial autojoin flag equals the current enabled flag.
               if(ssid != null && ssid.equals(suggestion.getSsid()) && suggestion.getEnterpriseConfig() != null && suggestion.isInitialAutojoinEnabled() == WifiSuggestionManager.this.enabled) {
                  Logger.info(WifiSuggestionManager.TAG, new Object[]{ssid, "is a suggestion EAP network"});
                  return true;
               }
            }
         }

         return false;
      }

      @Override
      @TargetApi(Build.VERSION_CODES.R)
      boolean hasPasspointSuggestion(PasspointConfiguration passpointConfiguration) {
         List<WifiNetworkSuggestion> wifiSuggestions = WifiSuggestionManager.this.wifiManager.getNetworkSuggestions();
         if(wifiSuggestions != null) {
            Iterator iterator = wifiSuggestions.iterator();

            while(iterator.hasNext()) {
               WifiNetworkSuggestion suggestion = (WifiNetworkSuggestion)iterator.next();
               PasspointConfiguration config = suggestion.getPasspointConfig();
               // The stored config is compared to the given one by realm and HomeSp, not by full
               // equality.
               if(config != null && this.isPasspointConfigurationExists(config, passpointConfiguration) && suggestion.isInitialAutojoinEnabled() == WifiSuggestionManager.this.enabled) {
                  Logger.info(WifiSuggestionManager.TAG, new Object[]{"passpoint config match found"});
                  return true;
               }
            }
         }

         return false;
      }

      @Override
      protected List<WifiNetworkSuggestion> getEAPSuggestions() {
         List<WifiNetworkSuggestion> wifiSuggestions = WifiSuggestionManager.this.wifiManager.getNetworkSuggestions();
         List<WifiNetworkSuggestion> toRemoveList = new ArrayList();
         if(wifiSuggestions != null) {
            Iterator iterator = wifiSuggestions.iterator();

            while(true) {
               WifiNetworkSuggestion suggestion;
               WifiEnterpriseConfig enterpriseConfig;
               PasspointConfiguration config;
               // The do-while skips every suggestion that has no enterprise config or has a
               // Passpoint config, so only non-Passpoint enterprise suggestions are collected.
               do {
                  if(!iterator.hasNext()) {
                     return toRemoveList;
                  }

                  suggestion = (WifiNetworkSuggestion)iterator.next();
                  enterpriseConfig = suggestion.getEnterpriseConfig();
                  config = suggestion.getPasspointConfig();
               } while(enterpriseConfig == null || config != null);

               toRemoveList.add(suggestion);
            }
         } else {
            return toRemoveList;
         }
      }

      @Override
      @TargetApi(Build.VERSION_CODES.R)
      public Set<WifiNetworkSuggestion> getNewWifiSuggestions(Set<WifiNetworkSuggestion> set) {
         List<WifiNetworkSuggestion> existingSuggestions = WifiSuggestionManager.this.wifiManager.getNetworkSuggestions();
         if(set != null && set.size() > 0) {
            // Relies on WifiNetworkSuggestion equality; the argument set itself is reduced and
            // returned.
            set.removeAll(existingSuggestions);
         }

         return set;
      }

      @Override
      protected List<WifiNetworkSuggestion> getPasspointSuggestions() {
         List<WifiNetworkSuggestion> wifiSuggestions = WifiSuggestionManager.this.wifiManager.getNetworkSuggestions();
         List<WifiNetworkSuggestion> toRemoveList = new ArrayList();
         if(wifiSuggestions != null) {
            Iterator iterator = wifiSuggestions.iterator();

            while(iterator.hasNext()) {
               WifiNetworkSuggestion suggestion = (WifiNetworkSuggestion)iterator.next();
               // Any suggestion carrying a Passpoint config is collected, whatever its autojoin
               // state.
               if(suggestion.getPasspointConfig() != null) {
                  toRemoveList.add(suggestion);
               }
            }
         }

         return toRemoveList;
      }

      public boolean isPasspointConfigurationExists(PasspointConfiguration currentPasspointConfiguration, PasspointConfiguration newPasspointConfiguration) {
         if(currentPasspointConfiguration != null && newPasspointConfiguration != null) {
            Credential currentCredential = currentPasspointConfiguration.getCredential();
            Credential newCredential = newPasspointConfiguration.getCredential();
            boolean realmMatch = false;
            // The new config must have a realm. For example, two configs with realm R and equal
            // HomeSp objects match, while equal realms with different HomeSp objects, or a null
            // realm on the new config, do not.
            if(currentCredential != null && newCredential != null && newCredential.getRealm() != null) {
               String realm = currentCredential.getRealm();
               if(realm != null && realm.equals(newCredential.getRealm())) {
                  realmMatch = true;
               }
            }

            boolean homeSpMatch = false;
            if(realmMatch && this.isSameHomeSp(currentPasspointConfiguration.getHomeSp(), newPasspointConfiguration.getHomeSp())) {
               homeSpMatch = true;
            }

            if(homeSpMatch) {
               Logger.info(WifiSuggestionManager.TAG, new Object[]{"found matching realm and HomeSp"});
               return true;
            }
         } else {
            Logger.error("passpoint config doesn\'t exist");
         }

         return false;
      }

      ModernSuggestionHandler() {
         super();
      }

   }

   /**
    * Below R the platform list is not read, so duplicates are tracked in cachedSuggestions and EAP
    * checks use the stored records.
    */
   private class LegacySuggestionHandler extends app.wifi.WifiSuggestionManager.BaseSuggestionHandler {
      @Override
      void addWifiSuggestion(WifiNetworkSuggestion suggestion) {
         if(suggestion != null) {
            // Only non-null suggestions are cached, and the cache is never trimmed except by
            // clearAll.
            this.cachedSuggestions.add(suggestion);
         }

      }

      @Override
      boolean hasEapSuggestion(WifiNetwork wifiNetwork) {
         // Records marked removed are skipped, and a network is EAP only when its stored security
         // type string equals "EAP".
         Iterator iterator = this.networkRecords.iterator();

         while(iterator.hasNext()) {
            WifiSuggestion suggestion = (WifiSuggestion)iterator.next();
            if(!suggestion.isRemoved()) {
               String ssid = wifiNetwork.getSSID();
               String securityType = suggestion.getSecurityType();
               if(ssid != null && ssid.equals(suggestion.getSSID()) && securityType != null && securityType.equals("EAP")) {
                  Logger.info(WifiSuggestionManager.TAG, new Object[]{ssid, "is a suggestion EAP network"});
                  return true;
               }
            }
         }

         return false;
      }

      @Override
      public Set<WifiNetworkSuggestion> getNewWifiSuggestions(Set<WifiNetworkSuggestion> set) {
         if(set != null && set.size() > 0) {
            // Duplicates are judged against the cache, not against the platform.
            set.removeAll(this.cachedSuggestions);
         }

         if(set.size() > 0) {
            // The remaining suggestions are cached before the platform call is made, so the cache
            // holds what was requested even if the add then fails.
            this.cachedSuggestions.addAll(set);
         }

         return set;
      }

      LegacySuggestionHandler() {
         super();
      }
   }

   /**
    * Shared storage layer: dao persists the records, networkRecords mirrors the records this
    * instance knows, and cachedSuggestions serves as the suggestion cache for the legacy subclass.
    */
   private abstract class BaseSuggestionHandler {
      protected WifiSuggestionDao dao;
      protected Set<WifiSuggestion> networkRecords = new HashSet();
      private boolean loaded = false;
      /**
       * Filled only by the legacy subclass; on R+ it stays empty and is unused for counts.
       */
      protected HashSet<WifiNetworkSuggestion> cachedSuggestions = new HashSet();

      BaseSuggestionHandler() {
         // Needs the outer context set first; the constructor also loads all stored records at
         // once.
         this.dao = SuggestionDatabaseHolder.getInstance(WifiSuggestionManager.this.context).getDB().getWifiSuggestionDao();
         this.loadSuggestionList(this.dao);
      }

      List<WifiSuggestion> getLeastConnected() {
         // The DAO's ordering decides eviction order: removeLeastConnected takes entries from the
         // start of this list.
         return this.dao.getLeastConnectedOpenNetworks();
      }

      void addWifiSuggestion(WifiNetworkSuggestion suggestion) {
      }

      List<WifiSuggestion> getNonEapNetworks() {
         return this.dao.getNonEAPNetworks();
      }

      int getSuggestionCount() {
         // Overridden on R+; below R the count is the cache size.
         return this.cachedSuggestions.size();
      }

      WifiSuggestion getRecord(String ssid) {
         return this.dao.getWifiSuggestion(ssid);
      }

      abstract boolean hasEapSuggestion(WifiNetwork network);

      boolean hasPasspointSuggestion(PasspointConfiguration apPasspointConfig) {
         // Default for handlers that cannot inspect Passpoint suggestions; callers treat true as
         // already present.
         return true;
      }

      abstract Set<WifiNetworkSuggestion> getNewWifiSuggestions(Set<WifiNetworkSuggestion> suggestions);

      /**
       * Clears the DAO, the record set and the cache; it does not remove anything from the
       * platform.
       */
      void clearAll() {
         if(this.dao != null) {
            int deleteCount = this.dao.clear();
            Logger.info("removed: " + deleteCount, new Object[]{"records"});
         }

         if(this.networkRecords != null) {
            this.networkRecords.clear();
         }

         if(this.cachedSuggestions != null) {
            this.cachedSuggestions.clear();
         }

      }

      protected List<WifiNetworkSuggestion> getEAPSuggestions() {
         // Null, not an empty list, signals that EAP suggestions cannot be listed;
         // removeSuggestionEAPNetworks branches on it.
         return null;
      }

      protected List<WifiNetworkSuggestion> getPasspointSuggestions() {
         return null;
      }

      void storeNetworks(Set<WifiSuggestion> suggestions) {
         if(suggestions != null && suggestions.size() != 0) {
            // The caller's set is changed: known records are removed so only new ones are
            // inserted; this relies on WifiSuggestion equality.
            suggestions.removeAll(this.networkRecords);
            if(suggestions.size() > 0) {
               Iterator iterator = suggestions.iterator();

               while(iterator.hasNext()) {
                  WifiSuggestion suggestion = (WifiSuggestion)iterator.next();
                  this.dao.insertSSID(suggestion);
               }

               this.networkRecords.addAll(suggestions);
            }

         } else {
            Logger.info(WifiSuggestionManager.TAG, new Object[]{"Empty list of suggestion list. Ignoring"});
         }
      }

      void markConnected(String ssid) {
         // The connection time is stored in milliseconds since the epoch.
         this.dao.updateConnected(ssid, System.currentTimeMillis());
      }

      void markRemoved(String ssid) {
         // Only sets the removed flag; the row stays in the DAO.
         this.dao.setRemoved(ssid, true);
      }

      protected void loadSuggestionList(WifiSuggestionDao dao) {
         List<WifiSuggestion> list = dao.getAll();
         // All stored rows are loaded, including those marked removed.
         this.networkRecords.addAll(list);
         // Only the legacy handler seeds its cache from storage; the loaded flag stops the rows
         // being added twice if this runs again.
         if(this instanceof app.wifi.WifiSuggestionManager.LegacySuggestionHandler && !this.loaded) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
               WifiSuggestion suggestion = (WifiSuggestion)iterator.next();
               WifiNetworkSuggestion s = (new Builder()).
                       setSsid(suggestion.getSSID()).
                       setIsAppInteractionRequired(suggestion.isAppInteractionRequired()).
                       setIsUserInteractionRequired(suggestion.isUserInteractionRequired()).
                       setIsMetered(suggestion.isMetered()).
                       setPriority(suggestion.getPriority()).
                       build();
               this.cachedSuggestions.add(s);
            }

            this.loaded = true;
         }

      }
   }

   private final class WifiOpChangeListener implements AppOpsManager.OnOpChangedListener {
      @Override
      public void onOpChanged(String op, String packageName) {
         // Callbacks for other packages or other ops are ignored.
         if(!WifiSuggestionManager.this.context.getPackageName().equals(packageName)) {
            return;
         }

         if(!"android:change_wifi_state".equals(op)) {
            return;
         }

         // Any mode other than MODE_IGNORED, including default or errored, takes the allowed
         // branch below.
         int currentMode = WifiSuggestionManager.this.appOpsManager.unsafeCheckOpNoThrow("android:change_wifi_state", Process.myUid(), WifiSuggestionManager.this.context.getPackageName());
         // Only local records are cleared because the platform call could not succeed in this
         // state.
         if(currentMode == AppOpsManager.MODE_IGNORED) {
            Logger.info(WifiSuggestionManager.TAG, new Object[]{"User disallowed network suggestions"});
            WifiSuggestionManager.this.handler.clearAll();
            if(WifiSuggestionManager.this.listener != null) {
               WifiSuggestionManager.this.listener.onSuggestionChangeState(false);
            }

            NotificationFactory instance = NotificationFactory.getInstance();
            // The denied notice is posted only when the factory reports it has not been shown, and
            // after posting it records that it has.
            if(!instance.isOneTimeSuggestionNotificationShown(WifiSuggestionManager.this.context)) {
               NotificationManager notMgr = (NotificationManager)WifiSuggestionManager.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
               String productName = CoreUtil.getProductName(WifiSuggestionManager.this.context);
               String message = String.format(WifiSuggestionManager.this.context.getString(ResourceIds.suggestion_denied_message), new Object[]{productName});
               // Id 202 is shared with the cancel call in the allowed branch, so granting the op
               // again dismisses this notice.
               notMgr.notify(202, NotificationFactory.getInstance().getSuggestionNotification(WifiSuggestionManager.this.context, WifiSuggestionManager.this.context.getString(ResourceIds.suggestion_denied_title), message));
               instance.setEnableSuggestionNotificationShown(WifiSuggestionManager.this.context, true);
            }
         } else {
            Logger.info(WifiSuggestionManager.TAG, new Object[]{"User allowed network suggestions"});
            NotificationManager notifyMgr = (NotificationManager)WifiSuggestionManager.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling an id that is not posted does nothing, so this runs on every allowed
            // change.
            notifyMgr.cancel(202);
            if(WifiSuggestionManager.this.listener != null) {
               WifiSuggestionManager.this.listener.onSuggestionChangeState(true);
            }
         }

      }

      private WifiOpChangeListener() {
      }
   }
}
