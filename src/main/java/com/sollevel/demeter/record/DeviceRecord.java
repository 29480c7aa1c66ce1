/*
 * Builds the description of the device sent with the other records. It covers the install, maker,
 * model, app and OS details, language, profiles and preference profiles, network and carrier, plus
 * two integer status fields. The object is flat: every setter puts one key, and none nests another
 * record. ActiveStartRecord's builder nests the result under deviceRecord.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

/**
 * The device, app and profile that the records come from.
 */
public class DeviceRecord extends JsonRecord {

    DeviceRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addTimeStamp(long value) {
            put("timeStamp", value);
            return this;
        }

        /**
         * A null id leaves installId out, and a later call with null removes an id given before.
         */
        public Builder addInstallId(String value) {
            put("installId", value);
            return this;
        }

        public Builder addManufacturerName(String value) {
            put("manufacturerName", value);
            return this;
        }

        public Builder addModelName(String value) {
            put("modelName", value);
            return this;
        }

        public Builder addProductName(String value) {
            put("productName", value);
            return this;
        }

        public Builder addProductVersion(String value) {
            put("productVersion", value);
            return this;
        }

        public Builder addLanguage(String value) {
            put("language", value);
            return this;
        }

        public Builder addOS(String value) {
            put("os", value);
            return this;
        }

        public Builder addOSVersion(String value) {
            put("osVersion", value);
            return this;
        }

        /**
         * profileId and preferenceProfileId are separate keys, so setting one does not fill the
         * other.
         */
        public Builder addProfileId(String value) {
            put("profileId", value);
            return this;
        }

        public Builder addProfileVersion(String value) {
            put("profileVersion", value);
            return this;
        }

        public Builder addNetworkName(String value) {
            put("networkName", value);
            return this;
        }

        public Builder addMobileCarrierNumber(String value) {
            put("mobileCarrierNumber", value);
            return this;
        }

        public Builder addSdkVersion(String value) {
            put("sdkVersion", value);
            return this;
        }

        public Builder addApplicationId(String value) {
            put("applicationId", value);
            return this;
        }

        public Builder addPreferenceProfileId(String value) {
            put("preferenceProfileId", value);
            return this;
        }

        public Builder addPreferenceProfileVersion(String value) {
            put("preferenceProfileVersion", value);
            return this;
        }

        public Builder addPreferenceProfileName(String value) {
            put("preferenceProfileName", value);
            return this;
        }

        public Builder addPreferenceProfileType(String value) {
            put("preferenceProfileType", value);
            return this;
        }

        public Builder addHotspotUUID(String value) {
            put("hotspotUUID", value);
            return this;
        }

        /**
         * Stored as the int given; its meaning comes from the caller and isn't checked here.
         */
        public Builder addLocationPermissionInfo(int value) {
            put("locationPermissionInfo", value);
            return this;
        }

        public Builder addWhiteBatteryInfo(int value) {
            put("whiteBatteryInfo", value);
            return this;
        }

        @Override
        public DeviceRecord build() {
            // Each build takes a fresh copy, so one builder can produce several records that
            // differ only in what changed between builds.
            return new DeviceRecord(copy());
        }
    }
}
