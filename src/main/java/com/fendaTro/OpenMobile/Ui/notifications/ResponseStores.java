/*
 * Persists a user's answer to a notification in one of two SharedPreferences files, agreements and
 * do-not-ask-again. Each entry is keyed by the notification's source:name key and holds the
 * response type's name. findStoredResponse reads the agreements store first and the other store
 * second, then maps the stored type back to one of the notification's buttons. Store objects are
 * small wrappers created per call, and only the two known names yield a store.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notifications.Response2.ResponseType;

public class ResponseStores
{
    static Response2 findStoredResponse(NotificationBuilder notification)
    {
        ResponseStore[] storeList = {
                new ResponseStore("AgreementsStore"),
                new ResponseStore("DonotAskAgainStore")
        };

        ResponseType storedResponseType = ResponseType.Uninitialized;
        Response2 retval = null;

        // The first store holding a type other than Uninitialized wins, so an agreement answer
        // overrides a do-not-ask-again answer for the same key.
        for (int i = 0; i < storeList.length; i++)
        {
            storedResponseType = storeList[i].loadResponse(notification);
            if (ResponseType.Uninitialized != storedResponseType)
                break;
        }

        if (ResponseType.Uninitialized != storedResponseType)
        {
            // Returns null when nothing is stored or no button has the stored type. If two buttons
            // share the type, the first one is returned.
            for (Response2 response : notification.getButtons())
            {
                if (response.getType() == storedResponseType)
                {
                    retval = response;
                    break;
                }
            }
        }

        return retval;
    }

    static boolean isResponseStoreName(String name)
    {
        // Uses an exact, case-sensitive match. Null gives false.
        return (name != null && (name.compareTo("DonotAskAgainStore") == 0 || name.compareTo("AgreementsStore") == 0));
    }

    public static ResponseStore getResponseStore(String storeName)
    {
        if (isResponseStoreName(storeName))
            return new ResponseStore(storeName);
        else
            return null;
    }

    public static class ResponseStore
    {
        private String storeName = null;

        private ResponseStore(String storeName)
        {
            this.storeName = storeName;
        }

        private SharedPreferences getPreferences()
        {
            return App.getContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
        }

        /**
         * A missing entry defaults to Uninitialized. A stored name that is not a ResponseType
         * constant makes valueOf throw IllegalArgumentException.
         */
        private ResponseType loadResponse(NotificationBuilder notification)
        {
            ResponseType responseType = ResponseType.Uninitialized;
            NotificationKey key = notification.getNotificationId();
            SharedPreferences settings = getPreferences();

            responseType = ResponseType.valueOf(settings.getString(key.toKey(), ResponseType.Uninitialized.toString()));
            return responseType;
        }

        boolean saveResponse(NotificationKey key, Response2 response)
        {
            boolean result = false;
            // A null response writes nothing and returns false. Otherwise the result is commit's
            // synchronous success flag.
            if (null != response)
            {
                SharedPreferences settings = getPreferences();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(key.toKey(), response.getType().toString());
                result = editor.commit();
            }

            return result;
        }

        /**
         * Clears every entry in this store's file, not just one notification's.
         */
        public void deleteStoredResponse()
        {
            SharedPreferences settings = getPreferences();
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();
        }
    }
}
