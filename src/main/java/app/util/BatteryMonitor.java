/*
 * Keeps one shared BatteryStatus up to date from battery events delivered through the EventCenter.
 * init must run first: it creates the listener and subscribes it to OMBatteryStatusEvent, and
 * until then the status keeps its defaults. Each event is either a status update, copied field by
 * field onto the shared object, or a power-save change. getCurrentBatteryStatus hands out that
 * same mutable instance.
 */
package app.util;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import com.sollevel.events.OMBatteryStatusEvent;

public class BatteryMonitor{
    private static BatteryEventListener listener;
    private static BatteryStatus status = new BatteryStatus();

    public static BatteryStatus getCurrentBatteryStatus(){

        return status;
    }

    public static void init(){

        listener = new BatteryEventListener();
        EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, listener);
    }

    private static class BatteryEventListener extends OMEventReceiver<OMBatteryStatusEvent>{

        @Override
        public void onEvent(OMBatteryStatusEvent aEvent) {

            // Event types other than STATUS_UPDATE and POWER_SAVE_MODE are ignored.
            if(aEvent.getUpdateType() == OMBatteryStatusEvent.BatteryUpdateType.STATUS_UPDATE)
                applyStatus(aEvent);
            else if(aEvent.getUpdateType() == OMBatteryStatusEvent.BatteryUpdateType.POWER_SAVE_MODE)
                status.setPowerSaveMode(aEvent.isPowerSaveModeEnabled());
        }

        private void applyStatus(OMBatteryStatusEvent aEvent) {

            status.setBatteryHealth(aEvent.getBatteryHealth());
            status.setBatteryPercent(aEvent.getBatteryPercent());
            status.setChargeType(aEvent.getChargeType());
            status.setIsCharging(aEvent.isCharging());
            status.setTemperature(aEvent.getTemperature());
            status.setVoltageLevel(aEvent.getVoltageLevel());

        }
    }
}
