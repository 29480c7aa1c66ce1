/*
 * Loads a list of manufacturers and device models excluded from probing from the GlobalCMPolicy
 * XML in the app profile location. The constructor only stores the context. initialize creates an
 * ExcludeModelsParser and reads the file into it, and getProbeExcludedManufacturers then returns
 * what that parser collected. Manufacturer and Model are plain holders that the parser fills, with
 * toString used for logging.
 */
package app.policy;

import android.content.Context;

import app.util.Logger;
import app.profile.ConfigManager;
import app.profile.ExcludeModelsParser;
import app.profile.FileNameWithExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbePolicy
{
    /**************************************
     * Nested class, enums
     **************************************/
    public static class Manufacturer {
        public static class Model {
            private String name;
            private int maxOsVersion;
            private int minOsVersion;

            public int getMaxOsVersion() {
                return this.maxOsVersion;
            }

            public int getMinOsVersion() {
                return this.minOsVersion;
            }

            public String getName() {
                return this.name;
            }

            public void setMaxOsVersion(int maxOsVersion) {
                this.maxOsVersion = maxOsVersion;
            }

            public void setMinOsVersion(int minOsVersion) {
                this.minOsVersion = minOsVersion;
            }

            public void setName(String name) {
                this.name = name;
            }

            /**
             * Version parts are left out when they are 0. For example, name "X1", min 21 and max 0
             * give "[Name:X1, MinSdkVersion:21]".
             */
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("[Name:");
                builder.append(this.name);
                if (this.minOsVersion != 0) {
                    builder.append(", ");
                    builder.append("MinSdkVersion:");
                    builder.append(this.minOsVersion);
                }
                if (this.maxOsVersion != 0) {
                    builder.append(", ");
                    builder.append("MaxSdkVersion:");
                    builder.append(this.maxOsVersion);
                }
                builder.append("]");
                return builder.toString();
            }
        }



        /**
         * Kept alongside the model list. The shown code only reports it and does not combine it
         * with the models.
         */
        private final boolean excludeAll;
        private final String name;
        private List<Model> models = new ArrayList<Model>();

        public Manufacturer(String name, boolean excludeAll) {
            this.name = name;
            this.excludeAll = excludeAll;
        }

        public void addModels(List<Model> nodesCol) {
            this.models.addAll(nodesCol);
        }

        /**
         * Returns the live list, not a copy, so callers that change it change this manufacturer.
         */
        public List<Model> getModels() {
            return this.models;
        }

        public String getName() {
            return this.name;
        }

        public boolean isExcludeAll() {
            return this.excludeAll;
        }

        /**
         * Every part ends with ", ", so the result always has a trailing separator, and the models
         * part appears only for a non-empty list.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Name:");
            builder.append(this.name);
            builder.append(", ");
            builder.append("ExcludeAll:");
            builder.append(this.excludeAll);
            builder.append(", ");
            List<Model> list = this.models;
            if (list != null && list.size() > 0) {
                builder.append("Models:{");
                for (Model model : models) {
                    builder.append(model.toString());
                    builder.append(" ");
                }
                builder.append("}, ");
            }
            return builder.toString();
        }
    }


    /**************************************
     * Private member variables
     **************************************/
    private static final FileNameWithExtension policyFile = new FileNameWithExtension("GlobalCMPolicy", "XML");
    /**
     * Null until initialize runs; the getter checks for this.
     */
    private ExcludeModelsParser manufacturerPolicy;
    private Context context;


    /**************************************
     * Constructor, initializer
     **************************************/
    public ProbePolicy(Context context) {
        this.context = context;
    }

    /**
     * Must be called before getProbeExcludedManufacturers returns anything from the file. Each
     * call replaces the parser and reloads.
     */
    public void initialize() {
        manufacturerPolicy = new ExcludeModelsParser();
        loadPolicy(context);
    }


    /**************************************
     * Public methods
     **************************************/
    public List<Manufacturer> getProbeExcludedManufacturers() {
        List<Manufacturer> manufacturers;
        ExcludeModelsParser excludeModelsParser = manufacturerPolicy;
        if (excludeModelsParser != null) {
            manufacturers = excludeModelsParser.getManufacturers();
        } else {
            manufacturers = new ArrayList<>();
        }
        return manufacturers;
    }


    /**************************************
     * Private methods
     **************************************/
    private void loadPolicy(Context context) {
        // Only the app profile location is searched, unlike the partner policy.
        ConfigManager.ConfigLocation[] configLocationArr = {ConfigManager.ConfigLocation.AppProfile};
        File findConfigFile = ConfigManager.getInstance(context).findConfigFile(configLocationArr, policyFile);

        if (findConfigFile != null && findConfigFile.exists()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(findConfigFile);
                manufacturerPolicy.readXML(fileInputStream);
            } catch (Exception e) {
                Logger.error("SMC.ProbePolicy", "Exception:", e.getMessage());
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Logger.error("SMC.ProbePolicy", "IOException:", e.getMessage());
                    }
                }
            }
        }
    }
}
