/*
 * Keeps at most one AuthController per AuthMethod in a static map. getAuthenticator creates and
 * initializes the matching authenticator on first request and returns the cached one afterwards.
 * closeAuthenticators uninitializes every cached authenticator and empties the map, so the next
 * getAuthenticator for any type builds a fresh instance. Lookup and creation run under a lock on
 * the map.
 */
package app.network;

import android.content.Context;

import app.connect.model.AuthMethod;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.captcha.CgCaptchaAuthenticator;
import com.sollevel.auth.captcha2.GCAuthenticator;
import com.sollevel.auth.ixvirio.DSAuthenticator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.auth.fhis2.FHIS2Authenticator;
import com.sollevel.auth.flt1.Flt1Authenticator;
import com.sollevel.auth.flt1reference.Flt1ReferenceAuthenticator;
import com.sollevel.auth.flt2.Flt2Authenticator;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.prp.PRP1Authenticator;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorFactory {

    /**
     * Cache keyed by auth type, filled only by getAuthenticator.
     */
    private static Map<AuthMethod, AuthController> authenticators = new HashMap<>();

    /**
     * Does nothing for a type that has no cached authenticator.
     */
    private static void closeAuthenticator(AuthMethod authType) {
        AuthController authenticator = authenticators.get(authType);
        if (authenticator != null) {
            authenticator.uninitialize();
            ConnectionLog.info("OM.AuthenticatorFactory", new Object[]{String.format("closed %s authenticator", authType)} );
        }
    }

    public static void closeAuthenticators() {
        for (AuthMethod authType : authenticators.keySet()) {
            closeAuthenticator(authType);
        }
        // The map is cleared only after the loop, so it is not modified while its key set is being
        // iterated.
        authenticators.clear();
    }

    public static AuthController getAuthenticator(AuthMethod authType, Context context) {

        // one cached authenticator per auth type
        synchronized (authenticators) {
            // A cached instance is returned as is, so the context passed on later calls for an
            // existing type is ignored.
            AuthController authenticator = authenticators.get(authType);
            if (authenticator != null)
                return authenticator;

            // FLT3 is served by the reference variant of the FLT1 authenticator. Any type not
            // listed leaves authenticator null.
            switch (authType) {
                case GIS:
                    authenticator = new GisAuthenticator(context);
                    break;
                case CG:
                    authenticator = new CgCaptchaAuthenticator(context);
                    break;
                case GC:
                    authenticator = new GCAuthenticator(context);
                    break;
                case FLT2:
                    authenticator = new Flt2Authenticator(context);
                    break;
                case FHIS:
                    authenticator = new FHISAuthenticator(context);
                    break;
                case FHIS2:
                    authenticator = new FHIS2Authenticator(context);
                    break;
                case DS:
                    authenticator = new DSAuthenticator(context);
                    break;
                case FLT1:
                    authenticator = new Flt1Authenticator(context);
                    break;
                case PRP1:
                    authenticator = new PRP1Authenticator(context);
                    break;
                case FLT3:
                    authenticator = new Flt1ReferenceAuthenticator(context);
                    break;
            }

            // A null result is neither cached nor initialized, so the caller gets null and a later
            // call tries again. The authenticator is placed in the map before initialize runs.
            if (authenticator != null) {
                authenticators.put(authType, authenticator);
                authenticator.initialize();
            }

            return authenticator;
        }
    }
}
