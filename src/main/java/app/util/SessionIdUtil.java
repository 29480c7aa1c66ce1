/*
 * Pulls the JSESSIONID value out of a cached cookie header string, returning an empty string when
 * there is nothing to find.
 */
package app.util;

public class SessionIdUtil {
    private static String cachedSessionCookie = "";

    /**
     * Splits on ';' and takes the text after the first "jsessionid=", matched in any case; 11 is
     * that token's length. For example, "Path=/; JSESSIONID=abc123" gives "abc123". No match, or
     * an error, gives "".
     */
    private static String extractJsessionId(String cookie) {
        String jSessionId = "";

        try {
            String[] cookieArray = cookie.split(";");
            for (String cookie1 : cookieArray) {
                if (cookie1.toLowerCase().contains("jsessionid=")) {
                    jSessionId = cookie1.substring(cookie1.toLowerCase().indexOf("jsessionid=") + 11, cookie1.length());
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error("OM.JsessionIdUtil", e.getMessage());
        }

        return jSessionId;
    }

    public static String getJsessionId() {
        // An empty cache is returned as is, without parsing.
        if(!cachedSessionCookie.isEmpty()){
            return extractJsessionId(cachedSessionCookie);
        }
        return cachedSessionCookie;
    }
}
