/*
 * Named configuration record whose nested ConfigEntry holds a type, key and value; each record
 * starts with its own empty entry.
 */
package app.model;

public class ConfigRecord {

    public String                       name;

    public ConfigEntry                  entry = new ConfigEntry();

    /**
     * Inner rather than static, so each ConfigEntry needs an enclosing ConfigRecord instance to
     * exist.
     */
    public class ConfigEntry {
        public String                   type;
        public String                   key;
        public String                   value;
    }
}
