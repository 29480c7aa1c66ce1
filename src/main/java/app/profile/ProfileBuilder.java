/*
 * Holds the server configuration parsed from a bundled raw resource and answers URL and ID queries
 * from it, preferring an override configuration and caller-set IDs when they are present. The
 * constructor loads the default configuration at once; a failure is logged and leaves
 * defaultConfig with whatever it read before the failure. setOverrideConfig and the two ID setters
 * may be called at any time afterwards and affect only later getter calls.
 */
package app.profile;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import app.core.ConfigFileIds;
import app.util.Logger;
import app.util.TextUtil;

class ProfileBuilder {
  private String TAG = "OM.ProfileBuilder";

  private ServerConfigParser defaultConfig = new ServerConfigParser();
  private ServerConfigParser overrideConfig = null;
  private String companyId;
  private String profileId;

  public ProfileBuilder(Context context) {
    loadConfig(context);
  }

  private void closeQuietly(InputStream is) {
    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
        Logger.error(TAG, "IOException: ", e.getMessage());
      }
    }
  }

  private void loadConfig(Context context) {
    try {
      readServerConfig(context);
      Logger.verbose(TAG, describeConfig());
    } catch (Exception ex) {
      ex.printStackTrace();
      Logger.error(TAG, "Exception : "+ex.getMessage());
    }
  }

  private String describeConfig() {
    return " ProfileID = " + defaultConfig.getDefaultProfileID() + " CompanyID = " + defaultConfig.getDefaultCompanyID();
  }

  /**
   * The stream is closed in finally even when readXML throws, and the exception is logged rather
   * than rethrown, so a read failure does not reach the constructor.
   */
  private void readServerConfig(Context context) {
    InputStream is = null;
    try {
      is = context.getResources().openRawResource(ConfigFileIds.serverconfig);
      this.defaultConfig.readXML(is);
    } catch (Exception e) {
      Logger.error(TAG, "Exception: ", e.getMessage());
    } finally {
      closeQuietly(is);
    }
  }

  void setOverrideConfig(ServerConfigParser overrideConfig) {
    this.overrideConfig = overrideConfig;
  }

  /**
   * An override URL is used only when it is non-empty; otherwise the default is returned after
   * TextUtil.null2Empty, so an override with an empty CNC ack URL falls back to the default.
   */
  public String getCncAckUrl() {
    String defaultUrl = TextUtil.null2Empty(defaultConfig.getCncAckURL());
    if (overrideConfig != null && !TextUtil.isNullOrEmpty(overrideConfig.getCncAckURL())) {
      return overrideConfig.getCncAckURL();
    }
    return defaultUrl;
  }

  public String getCncHelloUrl() {
    String defaultUrl = TextUtil.null2Empty(defaultConfig.getCncHelloURL());

    if (overrideConfig != null && !TextUtil.isNullOrEmpty(overrideConfig.getCncHelloURL())) {
      return overrideConfig.getCncHelloURL();
    }
    return defaultUrl;
  }

  /**
   * A company ID set through setCompanyId takes precedence even when empty; only null falls back
   * to the configuration's default.
   */
  public String getCompanyID() {
    return companyId != null ? companyId :  defaultConfig.getDefaultCompanyID();
  }

  /**
   * Unlike the CNC URLs, the default log service URL is returned as the default parser gives it,
   * without passing through TextUtil.null2Empty.
   */
  public String getLogServiceUrl() {
    String defaultUrl = defaultConfig.getLogServiceURL();

    if (overrideConfig != null && !TextUtil.isNullOrEmpty(overrideConfig.getLogServiceURL())) {
      return overrideConfig.getLogServiceURL();
    }
    return defaultUrl;
  }

  public String getProfileID() {
    return profileId != null ? profileId : defaultConfig.getDefaultProfileID();
  }

  public void setCompanyId(String companyId) {
    this.companyId = companyId;
  }

  public void setProfileId(String profileId) {
    this.profileId = profileId;
  }
}
