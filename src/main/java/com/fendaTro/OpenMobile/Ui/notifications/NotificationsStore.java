/*
 * Holds the notifications parsed from configuration files and the localized string stores their
 * texts come from. loadFileSafely parses a NotificationFile with NotificationConfigParser, whose
 * callback fills the notifications map keyed by NotificationKey.toKey and records version info
 * from the default file. get and getResourceValue resolve a ResourceStore for the current system
 * locale, chained to a cached en-US default store, and drop non-US stores when the locale changes.
 * Both maps are plain HashMaps with no locking.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import app.util.Logger;
import app.util.StringConcat;
import app.profile.XmlParserBase;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notifications.ResourceStore.StringResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

class NotificationsStore {

    private static String TAG = "OM.NotificationsStore";
    /**
     * Keyed by ResourceStore.keyFor(source, locale): one default en-US entry per source, plus
     * entries for the current locale.
     */
    private Map<String, ResourceStore> stores = new HashMap<>();
    /**
     * A later file overwrites entries with the same key, and a Notification without a display
     * element in a later file removes the entry.
     */
    private Map<String, NotificationBuilder> notifications = new HashMap<>();
    private Locale currentLocale = null;
    /**
     * Set only from a default file's NotificationConfig header and null until then.
     */
    protected StringConcat versionInfo = null;

    @SuppressWarnings("EmptyMethod")
    private void closeQuietly(InputStream inputStream) {
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.error(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Created and loaded once per source, then reused. removeStaleStores keeps it because it uses
     * the US locale.
     */
    private ResourceStore getDefaultStore(NotificationSource storeSource) {
        ResourceStore result;
        String key;
        Locale defaultLocale = Locale.US;


        key = ResourceStore.keyFor(storeSource, defaultLocale);

        if (!stores.containsKey(key)) {
            result = new ResourceStore(storeSource, defaultLocale);
            result.loadStrings(App.getContext());
            stores.put(key, result);
            Logger.info(TAG, "Added default store to resources table... Store = " + storeSource);
        } else {
            result = stores.get(key);
        }

        return result;
    }

    private ResourceStore getLocalizedStore(NotificationSource storeSource) {

        Locale locale = Locale.getDefault();
        String theLocaleString = locale.toString();

        // Chinese locales that carry a script are mapped to the region constants. For example,
        // zh_CN_#Hans contains Hans and becomes Locale.SIMPLIFIED_CHINESE; plain zh is used as is.
        if (theLocaleString.contains("zh")) {
            if (theLocaleString.contains("Hans")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else if (theLocaleString.contains("Hant")) {
                locale = Locale.TRADITIONAL_CHINESE;
            }
        }

        // Compares Locale objects by identity. On a change, every non-US store is dropped so
        // strings reload for the new locale, while default stores survive.
        if ((currentLocale == null) || (currentLocale != locale)) {
            removeStaleStores();
            currentLocale = locale;
        }

        // Makes sure the default store exists before the localized store is linked to it as
        // parent.
        ResourceStore defaultStore = getDefaultStore(storeSource);

        ResourceStore result;
        String key;

        key = ResourceStore.keyFor(storeSource, locale);
        result = stores.get(key);
        // For en-US the key equals the default store's key, so the default store itself is
        // returned and no parent is set.
        if (result == null) {
            result = new ResourceStore(storeSource, locale);
            result.loadStrings(App.getContext());
            result.setParent(defaultStore);
            stores.put(key, result);
            Logger.info(TAG, "Added resources for locale=" + locale.toString() + " Store = " + storeSource);
        }

        return result;

    }

    private void loadFile(NotificationFile messageFile) throws FileNotFoundException {
        FileInputStream inputStream = null;

        final NotificationSource source = messageFile.getStore();
        // Each file gets its own parser; createNotificationId stamps every key with this file's
        // source.
        XmlParserBase parser = new NotificationConfigParser(new NotificationConfigParser.ConfigCallback() {
            @Override
            public void addNotification(NotificationBuilder notification) {
                String id = notification.getNotificationId().toKey();
                notifications.put(id, notification);
            }

            @Override
            public void removeNotification(NotificationKey id) {
                String key = id.toKey();
                notifications.remove(key);
            }

            @Override
            public void setVersionInfo(String fileName, String delimiter, String version) {
                // Only default files set version info, and a later default file replaces the
                // earlier value.
                if (messageFile.isDefault()) {
                    versionInfo = new StringConcat(fileName, delimiter, version);
                }
            }

            @Override
            public NotificationKey createNotificationId(String stringId) {
                return new NotificationKey(source, stringId);
            }

            @Override
            public MessageKey createStringId(String stringId) {
                return new MessageKey(stringId);
            }
        });


        try {
            inputStream = new FileInputStream(messageFile);

            parser.readXML(inputStream);

        } catch (Exception e) {
            Logger.error(TAG, "Exception:", e.getMessage());

        } finally {
            closeQuietly(inputStream);

        }
    }


    private void removeStaleStores() {
        // Removes through the iterator so the map can change while it is being walked; only stores
        // that use the US locale are kept.
        for (Iterator<Map.Entry<String, ResourceStore>> it = stores.entrySet().iterator(); it.hasNext(); ) {
            if (!(it.next().getValue()).usesUsLocale()) {
                it.remove();
            }
        }
    }

    /**
     * Leaves versionInfo and currentLocale untouched; stores are rebuilt lazily on the next
     * lookup.
     */
    void clearAll() {
        notifications.clear();
        stores.clear();
    }

    /**
     * Returns false for a missing file or for a FileNotFoundException raised between the exists
     * check and opening. Returns true once loadFile returns, even if parsing failed inside it.
     */
    boolean loadFileSafely(NotificationFile file) {
        try {
            if (!file.exists()) {
                return false;
            }
            loadFile(file);
            return true;

        } catch (FileNotFoundException e) {
            Logger.info(TAG, "File not found: " + file.getPath());
        } catch (Exception ex) {
            Logger.info(TAG, "Exception occured while processing file: " + file.getPath());
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns null for unknown ids. Otherwise it attaches the current locale's store to the map's
     * own builder instance on every call and returns that instance.
     */
    public NotificationBuilder get(NotificationKey id) {
        NotificationBuilder result = notifications.get(id.toKey());

        if (result != null) {
            result.setStore(getLocalizedStore(result.getNotificationId().getSource()));
        }

        return result;
    }

    /**
     * Returns an empty string when the key is absent from the store and its parent chain, or when
     * it resolves to a null resource.
     */
    public String getResourceValue(NotificationSource source, String key) {
        String result = "";
        ResourceStore store = getLocalizedStore(source);

        if (store != null && store.hasStringOrParent(key, true)) {
            StringResource str = store.getString(key);
            result = (str != null) ? str.getValue() : "";
        }
        return result;
    }

    public String getVersion() {
        return (versionInfo != null) ? versionInfo.getString() : "";

    }

    /**
     * A File tagged with the source its notifications belong to and with whether it is the default
     * file that may set version info.
     */
    static class NotificationFile extends File {

        private final boolean isDefault;
        private final NotificationSource store;

        NotificationFile(NotificationSource store, String path, boolean isDefault) {
            super(path);
            this.store = store;
            this.isDefault = isDefault;
        }

        boolean isDefault() {
            return isDefault;
        }

        NotificationSource getStore() {
            return store;
        }

    }

}
