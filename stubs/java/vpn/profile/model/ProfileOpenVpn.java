/*
 * Stand-in for the OpenVPN app's profile model (vpn.profile.model.ProfileOpenVpn), which is outside
 * code that is not served. It holds only what the app's code uses: the profile's name.
 */
package vpn.profile.model;

public class ProfileOpenVpn {

    private final String name;

    public ProfileOpenVpn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
