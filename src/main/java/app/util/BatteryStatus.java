/*
 * Holds battery readings set by BatteryMonitor and translates Android BatteryManager integer codes
 * into the PlugType and BatteryHealth enums. The percent and charging flag are stored directly and
 * read back through getters. Health and plug codes pass through private switch-based converters.
 * Before any update the percent is 0 and charging is false.
 */
package app.util;

import android.os.BatteryManager;

public class BatteryStatus {
    private float batteryPercent;
    private boolean charging = false;

    public enum PlugType {
        BATTERY_PLUGGED_AC,
        BATTERY_PLUGGED_USB,
        BATTERY_PLUGGED_WIRELESS,
        BATTERY_PLUGGED_STATUS_UNKNOWN
    };


    public enum BatteryHealth {
        BATTERY_HEALTH_UNKNOWN,
        BATTERY_HEALTH_GOOD,
        BATTERY_HEALTH_OVERHEAT,
        BATTERY_HEALTH_DEAD,
        BATTERY_HEALTH_OVER_VOLTAGE,
        BATTERY_HEALTH_UNSPECIFIED_FAILURE,
        BATTERY_HEALTH_COLD
    };

    /**
     * Maps a BatteryManager BATTERY_HEALTH_* code to the matching enum value; any code not listed
     * falls to BATTERY_HEALTH_UNKNOWN, so the result is never null.
     */
    private BatteryHealth toBatteryHealth(int batteryHealth){

        switch (batteryHealth){

            case BatteryManager.BATTERY_HEALTH_COLD:
                return BatteryHealth.BATTERY_HEALTH_COLD;

            case BatteryManager.BATTERY_HEALTH_DEAD:
                return BatteryHealth.BATTERY_HEALTH_DEAD;

            case BatteryManager.BATTERY_HEALTH_GOOD:
                return BatteryHealth.BATTERY_HEALTH_GOOD;

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return BatteryHealth.BATTERY_HEALTH_OVERHEAT;

            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return BatteryHealth.BATTERY_HEALTH_OVER_VOLTAGE;

            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                return BatteryHealth.BATTERY_HEALTH_UNKNOWN;

            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return BatteryHealth.BATTERY_HEALTH_UNSPECIFIED_FAILURE;

            default:
                return BatteryHealth.BATTERY_HEALTH_UNKNOWN;

        }

    }

    /**
     * AC, USB and wireless each get their own value; every other code, including 0 when the device
     * runs on battery, becomes BATTERY_PLUGGED_STATUS_UNKNOWN.
     */
    private PlugType toChargeType(int batteryChargeType) {

        switch (batteryChargeType){

            case BatteryManager.BATTERY_PLUGGED_AC:
                return  PlugType.BATTERY_PLUGGED_AC;

            case BatteryManager.BATTERY_PLUGGED_USB:
                return  PlugType.BATTERY_PLUGGED_USB;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return  PlugType.BATTERY_PLUGGED_WIRELESS;

            default:
                return  PlugType.BATTERY_PLUGGED_STATUS_UNKNOWN;
        }

    }

    public float getBatteryPercent(){
        return batteryPercent;
    }

    public boolean isCharging(){
        return charging;
    }

    public void setBatteryHealth(int batteryHealth){

        toBatteryHealth(batteryHealth);

    }

    /**
     * Stored as given, with no clamping to any range.
     */
    public void setBatteryPercent(float batteryPercent){
        this.batteryPercent = batteryPercent;
    }

    public void setChargeType(int batteryChargeType) {

        toChargeType(batteryChargeType);

    }

    public void setIsCharging(boolean isCharging) {

        this.charging = isCharging;

    }

    public void setPowerSaveMode(boolean powerSaveModeEnabled) {

    }

    public void setTemperature(int batteryTemp) {

    }

    public void setVoltageLevel(int batteryHealth) {


    }
}
