/*
 * Reads per-key SSL error rules from the GlobalCMPolicy XML in the app profile location into a map
 * from key to a list of SslErrorRule. The parser field's listener fills the map as the file is
 * read, and initialize clears the map before each load. Callers then ask getSslConfig for the
 * rules of one SSID, each saying whether an error type should be ignored.
 */
package app.policy;

import android.content.Context;

import app.util.Logger;
import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.profile.SslErrorPolicyParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SslPolicy {
    /**************************************
     * Nested class, enums
     **************************************/
    public class SslErrorRule {
        private SslErrorType errorType;
        private boolean ignore;

        SslErrorRule(SslErrorType sslErrorType, boolean ignore) {
            this.errorType = sslErrorType;
            this.ignore = ignore;
        }

        public SslErrorType getErrorType() {
            return this.errorType;
        }

        public boolean shouldIgnore() {
            return this.ignore;
        }
    }

    public enum SslErrorType {
        NONE,
        UNTRUSTED,
        EXPIRED,
        INVALID
    }


    /**************************************
     * Private member variables
     **************************************/
    private static final FileNameWithExtension policyFile = new FileNameWithExtension("GlobalCMPolicy", "XML");
    private String tag = SslPolicy.class.getName();
    private HashMap<String, List<SslErrorRule>> sslErrors = new HashMap<>();
    /**
     * Each callback appends to the list for its key, so several entries with the same key build up
     * in file order instead of replacing one another.
     */
    public SslErrorPolicyParser parser = new SslErrorPolicyParser(new SslErrorPolicyParser.SslErrorListener() {
        @Override
        public void addSslError(SslErrorType sslErrorType, String key, boolean ignore) {
            List<SslErrorRule> list = sslErrors.get(key);

            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(new SslErrorRule(sslErrorType, ignore));
            sslErrors.put(key, list);
        }
    });

    private void closeStream(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.error(tag, "IOException:", e.getMessage());
            }
        }
    }

    private void loadPolicy(Context context) {
        ConfigManager.ConfigLocation[] configLocationArr = {ConfigManager.ConfigLocation.AppProfile};
        File findConfigFile = ConfigManager.getInstance(context).findConfigFile(configLocationArr, policyFile);

        // A missing file leaves the map empty. A parse exception is logged and swallowed, keeping
        // any rules already added, and the stream is closed in both cases.
        if (findConfigFile != null && findConfigFile.exists()) {
            FileInputStream stream = null;
            try {
                try {
                    stream = new FileInputStream(findConfigFile);
                    this.parser.readXML(stream);
                } catch (Exception e) {
                    Logger.error(tag, "Exception:", e.getMessage());
                }
            } finally {
                closeStream(stream);
            }
        }
    }


    /**************************************
     * Public methods
     **************************************/
    public List<SslErrorRule> getSslConfig(String ssid) {
        return this.sslErrors.get(ssid);
    }

    /**
     * The map is cleared first, so a reload replaces the old rules instead of adding to them.
     */
    public void initialize(Context context) {
        this.sslErrors.clear();
        loadPolicy(context);
    }
}
