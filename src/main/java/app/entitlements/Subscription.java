/*
 * Holds an expiry date string and a title, set by the constructor and only read afterwards.
 */
package app.entitlements;

public class Subscription {

    private String expiryDate;
    private String title;

    public Subscription(String date, String title) {
        this.expiryDate = date;
        this.title = title;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getTitle() {
        return title;
    }
}
