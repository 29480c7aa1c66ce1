/*
 * Holds one authentication provider's settings: its auth method, an enabled flag, API endpoints
 * keyed by ServiceCategory, and portals keyed by string. Both maps are LinkedHashMap instances, so
 * iteration follows insertion order. clone builds a new config with its own maps; ApiInfo values
 * are copied, while PortalInfo values stay shared with the original.
 */
package app.passpoint.policy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProviderConfig {
    public final String authMethod;
    public boolean enabled;
    /**
     * Package-private: code in this package writes it directly, and outside code goes through
     * addApiService.
     */
    HashMap<ServiceCategory, ApiInfo> apis = new LinkedHashMap<ServiceCategory, ApiInfo>();
    HashMap<String, PortalInfo> portals = new LinkedHashMap<String, PortalInfo>();

    public ProviderConfig(String authMethod) {
        this.authMethod = authMethod;
    }

    public ProviderConfig(String authMethod, boolean enabled) {
        this.authMethod = authMethod;
        this.enabled = enabled;
    }

    public void addApiService(ServiceCategory service, ApiInfo info) {
        apis.put(service, info);
    }

    @Override
    public ProviderConfig clone() {
        ProviderConfig cloned = new ProviderConfig(this.authMethod, this.enabled);

        for(Map.Entry<ServiceCategory, ApiInfo> entry : apis.entrySet()) {
            // Each ApiInfo is cloned, but both copies keep the same headers map.
            cloned.apis.put(entry.getKey(), entry.getValue().clone());
        }

        for (Map.Entry<String, PortalInfo> entry : portals.entrySet()) {
            // PortalInfo objects are stored by reference, so editing a portal through the clone
            // also changes it in the original.
            cloned.portals.put(entry.getKey(), entry.getValue());
        }

        return cloned;
    }

    public ApiInfo getApi(ServiceCategory category) {
        return apis.get(category);
    }

    public static class PortalInfo  {
        public String airlineCode;
        public String userVisible;
        public String url;
        public String userAgent;

        @Override
        public PortalInfo clone() {
            PortalInfo copy = new PortalInfo();
            copy.airlineCode = airlineCode;
            copy.userVisible = userVisible;
            copy.url = url;
            copy.userAgent = userAgent;
            return copy;
        }

        @Override
        public String toString() {
            // Prints only airlineCode and userVisible; url and userAgent are left out.
            return "Portal{airlineCode=\"" +airlineCode+ "\", userVisible=" + userVisible + "\"}";
        }
    }


    public static class ApiInfo {
        public String url;
        public String userAgent;
        public int retryInterval;
        public Map<String, String> headers;

        @Override
        public ApiInfo clone() {
            ApiInfo copy = new ApiInfo();
            copy.url = url;
            copy.userAgent = userAgent;
            copy.retryInterval = retryInterval;
            copy.headers = headers;
            return copy;
        }

        @Override
        public String toString() {
            return "Api{url=\"" +url+ "\", userAgent=\"" + userAgent + "\", retryInterval=" + retryInterval + "}";
        }
    }

}
