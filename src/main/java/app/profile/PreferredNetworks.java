/*
 * Keeps the process-wide list of preferred SSIDs. The single instance, created through
 * getInstance, loads the list from ApplicationPrefs, then replaces it whenever an
 * OMPreferredNetworksEvent arrives through EventCenter. isNetworkPreferred checks an SSID against
 * whichever list is current.
 */
package app.profile;

import android.content.Context;

import com.sollevel.events.OMPreferredNetworksEvent;

import java.util.List;

import app.events.OMEventReceiver;
import app.events2.EventCenter;

public class PreferredNetworks {
    private List<String> preferredNetworks;
    private static PreferredNetworks instance;

    private PreferredNetworks(Context context) {
        preferredNetworks = ApplicationPrefs.getInstance(context).getPreferredNetworks();
        OMEventReceiver<OMPreferredNetworksEvent> preferredNetworkSubscriber = new
                PreferredNetworkSubscriber();
        EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class,
                preferredNetworkSubscriber);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context is used
     * only on that first call.
     */
    public static synchronized PreferredNetworks getInstance(Context context) {
        if (instance == null) {
            instance = new PreferredNetworks(context);
        }
        return instance;
    }

    public boolean isNetworkPreferred(String ssid) {
        return (preferredNetworks != null && preferredNetworks.contains(ssid));
    }

    private class PreferredNetworkSubscriber extends
            OMEventReceiver<OMPreferredNetworksEvent> {
        @Override
        public void onEvent(OMPreferredNetworksEvent event) {
            if (event != null) {
                // Replaces the whole list. If an event carries a null list, every lookup returns
                // false until the next event.
                preferredNetworks = event.getPreferredList();
            }
        }
    }
}
