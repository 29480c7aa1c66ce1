/*
 * Reads a features JSON stream and keeps one result from it, the auto speed test flag, which
 * isAutoSpeedEnabled returns. parseFeatures walks the activationMethods, features and
 * rogueHotspotDetect objects by key. It logs any failure instead of throwing and always closes the
 * stream it was given. featuresFile names a file called features with the extension json.
 */
package app.profile;

import app.util.Logger;
import app.util.TextUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *  Class to hold Features Configuration
 */
public class FeaturesConfig {
    private String logTag = "OM.FeaturesConfig";
    public static final FileNameWithExtension featuresFile = new FileNameWithExtension("features", "json");
    /**
     * Stays false until a parse finds features.autospd.enabled. A later parse without that key
     * keeps the earlier value.
     */
    private boolean autoSpeedEnabled = false;

    /**
     * Close failures are only logged, so callers never see them.
     */
    private void closeStream(InputStream stream)
    {
        if(stream != null) try {
            stream.close();
        } catch (IOException e) {
            Logger.error(logTag, "IOException: ", e.getMessage());
        }
    }

    boolean isAutoSpeedEnabled() {
        return autoSpeedEnabled;
    }

    /**
     * Takes over the stream: it is closed in finally whether parsing succeeds or fails, so the
     * caller must not read it afterwards. A null stream does nothing.
     */
    void parseFeatures(InputStream stream) {

        if(stream != null) {
            try {
                JsonParser parser = new JsonParser();
                // The bytes are decoded as UTF-8. A top-level value that is not a JSON object
                // fails the cast and goes to the catch below, leaving autoSpeedEnabled unchanged.
                JsonObject json = (JsonObject) parser.parse(new InputStreamReader(stream, "UTF-8"));

                if(json == null) {
                	return;
                }

                //activationMethods.mid.domain
                if (json.has("activationMethods")) {
                    JsonObject activationMethods = json.get("activationMethods").getAsJsonObject();
                    if (activationMethods != null && activationMethods.has("mid")) {
                        JsonObject midObj = activationMethods.get("mid").getAsJsonObject();
                        if (midObj != null && midObj.has("domain")) {
                            String domain = midObj.get("domain").getAsString();
                            TextUtil.isNullOrEmpty(domain);
                        }
                    }
                }

                //Feature Configuration
                if (json.has("features")) {
                    JsonObject features = json.get("features").getAsJsonObject();

                    if(features != null) {

                        //Hot Spot Finder
                        if (features.has("hsf")) {
                            JsonObject hsf = features.get("hsf").getAsJsonObject();
                            if (hsf != null && hsf.has("enabled")) {
                                Boolean enabled = hsf.get("enabled").getAsBoolean();
                            }
                        }

                        //Speed Detect
                        if (features.has("spd")) {
                            JsonObject spd = features.get("spd").getAsJsonObject();
                            if (spd != null && spd.has("enabled")) {
                                Boolean enabled = spd.get("enabled").getAsBoolean();
                            }
                        }

                        //User Guide
                        if (features.has("usg")) {
                            JsonObject usg = features.get("usg").getAsJsonObject();
                            if (usg != null && usg.has("enabled")) {
                                Boolean enabled = usg.get("enabled").getAsBoolean();
                            }
                        }

                        //Auto Speed Detect
                        if (features.has("autospd")) {
                            JsonObject autospd = features.get("autospd").getAsJsonObject();
                            if (autospd != null && autospd.has("enabled")) {
                                // For example, {"features":{"autospd":{"enabled":true}}} sets
                                // autoSpeedEnabled to true.
                                autoSpeedEnabled = autospd.get("enabled").getAsBoolean();
                                Logger.info(logTag, "auto speed test is:", autoSpeedEnabled);
                            }
                        }

                    }
                }

                if (json.has("rogueHotspotDetect")) {
                    JsonObject rogueHotspot = json.get("rogueHotspotDetect").getAsJsonObject();
                    if(rogueHotspot != null && rogueHotspot.has("enabled")) {
                        Boolean rHSenabled = rogueHotspot.get("enabled").getAsBoolean();
                        String action = rogueHotspot.get("action").getAsString();

                    }
                }

            } catch (Exception e) {
                // Any failure, such as getAsJsonObject on a key holding a non-object, stops the
                // parse here; values set before that point are kept.
                Logger.error("Exception:", e.getMessage());
            }
            finally {
                closeStream(stream);
            }
        }
    }
}
