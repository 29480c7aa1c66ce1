/*
 * Holds a resource's file name, id and default value, plus a flag saying whether the default is
 * used. The strings start empty and the flag starts false. The package-private constructor means
 * only this package creates instances.
 */
package app.profile;

/**
 * Encapsulate resource metadata
 */
public class ResourceSetting {
    private String resourceFileName = "";
    private String resourceId = "";
    private String defaultValue = "";
    private boolean useDefault = false;

    //Default access
    ResourceSetting() {
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getResourceFileName() {
        return resourceFileName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setResourceFileName(String resourceFileName) {
        this.resourceFileName = resourceFileName;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }

    /**
     * Returns the flag stored by setUseDefault, false until it is set.
     */
    public boolean useDefault() {
        return useDefault;
    }
}
