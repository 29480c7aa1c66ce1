/*
 * Mutable description of one network group, with addresses kept unique and in insertion order by a
 * LinkedHashSet. clone makes an independent copy of the set, and toString and getLogString render
 * groups for logging.
 */
package app.themis;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One network to rate: its SSID (label), whether it is open (enabled) and its stripped BSSIDs.
 */
public class AddressGroup {
    public String label;
    public boolean enabled;
    public Set<String> addresses = new LinkedHashSet<String>();

    /**
     * Copies by hand rather than through super.clone and gives the copy its own set, so changing
     * one group's addresses does not change the other's.
     */
    public AddressGroup clone() {
        AddressGroup copy = new AddressGroup();
        copy.label = label;
        copy.enabled = enabled;
        copy.addresses.addAll(addresses);
        return copy;
    }

    @Override
    public String toString() {
        // For example, label "Cafe", open, with the one address "aabb" prints "Cafe(open)[aabb]".
        return label + (enabled ? "(open)" : "") + addresses;
    }

    public static String getLogString(List<AddressGroup> groups) {
        StringBuilder builder = new StringBuilder();
        // A null list gives an empty string rather than throwing.
        if (groups != null) {
            for (AddressGroup group : groups) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(group);
            }
        }
        return builder.toString();
    }
}
