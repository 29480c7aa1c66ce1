/*
 * Battery event built in one of two shapes, told apart by getUpdateType: POWER_SAVE_MODE carries
 * only the power-save flag, while STATUS_UPDATE carries charge state, percentage, health, charge
 * type, temperature and voltage. A getter for a field that the chosen constructor does not set
 * returns the Java default, false or zero.
 */
package com.sollevel.events;

public class OMBatteryStatusEvent extends OMEvent {

    public enum BatteryUpdateType {
        STATUS_UPDATE, POWER_SAVE_MODE
    }

    /**
     * The only final field, fixed by whichever constructor runs; check it before relying on the
     * other getters.
     */
    private final OMBatteryStatusEvent.BatteryUpdateType updateType;
    private boolean charging;
    private float batteryPercent;
    private int batteryHealth;
    private int temperature;
    private int voltageLevel;
    private int chargeType;
    private boolean powerSaveModeEnabled;

    public OMBatteryStatusEvent(boolean powerSaveModeEnabled) {
        this.powerSaveModeEnabled = powerSaveModeEnabled;
        updateType = OMBatteryStatusEvent.BatteryUpdateType.POWER_SAVE_MODE;
    }

    /**
     * The parameters put chargeType before temperature and voltageLevel, which differs from the
     * field order, so callers must pass values in the order listed here.
     */
    public OMBatteryStatusEvent(boolean charging, float batteryPercent, int batteryHealth, int chargeType, int temperature, int voltageLevel) {
        this.charging = charging;
        this.batteryPercent = batteryPercent;
        this.batteryHealth = batteryHealth;
        this.temperature = temperature;
        this.voltageLevel = voltageLevel;
        this.chargeType = chargeType;
        updateType = OMBatteryStatusEvent.BatteryUpdateType.STATUS_UPDATE;
    }

    public int getBatteryHealth() {
        return batteryHealth;
    }

    public float getBatteryPercent() {
        return batteryPercent;
    }

    public int getChargeType() {
        return chargeType;
    }

    public int getTemperature() {
        return temperature;
    }

    public OMBatteryStatusEvent.BatteryUpdateType getUpdateType() {
        return updateType;
    }

    public int getVoltageLevel() {
        return voltageLevel;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isPowerSaveModeEnabled() {
        return powerSaveModeEnabled;
    }

}
