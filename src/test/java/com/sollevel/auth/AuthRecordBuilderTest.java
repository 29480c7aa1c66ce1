/*
 * Builds auth records from directory-sourced WifiNetworkRecords and asks the single resulting
 * NaiCredentialBuilder for the user's credentials. getAuthCreds writes the password and NAI into a
 * map the test supplies. The first case is a GIS record that carries a prefix of its own. The
 * second is an 802.1X record whose EAP config names no inner format. Both pass the same
 * Credentials of prefix, user name, password and domain.
 */
package com.sollevel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.connect.model.AuthMethod;
import app.network.Credentials;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.profile.WifiNetworkRecord;
import app.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The NAI and password that the auth records of a directory network give for the user's
 * credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthRecordBuilderTest {

    @Test
    public void directoryRecordGivesNaiAndPassword() {
        Application app = RuntimeEnvironment.getApplication();
        // AppConfig is given the context before ConfigManager is fetched and the records are
        // built.
        AppConfig.setcontext(app);
        ConfigManager cm = ConfigManager.getInstance(app);
        // The record's second argument, IPASS/, is the prefix that leads the expected NAI.
        WifiNetworkRecord record = new WifiNetworkRecord("GisNet", "IPASS/", "", "GIS", null, "Open", null,
                WifiNetworkRecord.ProfileSource.DIRECTORY, 1, "dir1", null, null);

        // One network record yields exactly one auth record here, and its method must be GIS.
        AuthRecordList records = AuthRecordBuilder.getInstance().buildAuthRecords(app, record);
        assertEquals(1, records.size());
        NaiCredentialBuilder builder = records.get(0);
        assertEquals(AuthMethod.GIS, builder.getAuthMethod());

        // getAuthCreds fills this map; the keys read back are PASSWORD, NAI and OUTER_NAI.
        Map<String, String> creds = new HashMap<>();
        // The NAI is built from the credential prefix acme/ and the user name bob; example.com
        // never appears in it.
        Credentials credentials = new Credentials("acme/", "bob", "secret", "example.com", false);
        // The credentials object is the source here; the three empty strings and the null
        // arguments supply nothing else.
        assertTrue(builder.getAuthCreds(null, app, cm, UserPref.getInstance(app), "", "", "", credentials,
                false, creds, null, null, null));
        assertEquals("secret", creds.get("PASSWORD"));
        // the accounts config has no domain, so "%a%u@%d" drops the "@domain"
        assertEquals("IPASS/acme/bob", creds.get("NAI"));
        // For this record the outer NAI is the same as the inner one.
        assertEquals(creds.get("NAI"), creds.get("OUTER_NAI"));
    }

    @Test
    public void campusEapRecordWithoutInnerFormatGivesNaiAndPassword() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.setcontext(app);
        ConfigManager cm = ConfigManager.getInstance(app);
        // an 802.1X network whose EAP config names a campus account but no inner tunnel format
        WifiNetworkRecord record = new WifiNetworkRecord("CampusNet", "", "", "8021X", null, "4", null,
                WifiNetworkRecord.ProfileSource.DIRECTORY, 1, "dir1", null, null);
        // The EAP config names the campus account with PEAP and MSCHAPV2; the inner-format slot
        // and the later ones are null.
        record.setEapConfig(new WifiNetworkRecord.EapConfig("campus", "PEAP", "MSCHAPV2", null, null,
                null, null, null, false));

        AuthRecordList records = AuthRecordBuilder.getInstance().buildAuthRecords(app, record);
        assertEquals(1, records.size());
        NaiCredentialBuilder builder = records.get(0);
        assertEquals(AuthMethod.X8021, builder.getAuthMethod());

        Map<String, String> creds = new HashMap<>();
        Credentials credentials = new Credentials("acme/", "bob", "secret", "example.com", false);
        assertTrue(builder.getAuthCreds(null, app, cm, UserPref.getInstance(app), "", "", "", credentials,
                false, creds, null, null, null));
        assertEquals("secret", creds.get("PASSWORD"));
        // With an empty record prefix and no inner format, the NAI is the credential prefix
        // followed by the user name, acme/bob, with no domain.
        assertEquals("acme/bob", creds.get("NAI"));
    }
}
