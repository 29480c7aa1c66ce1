/*
 * Pairs one Wi-Fi usage counter and one cellular usage counter, both built from the same Context.
 * Cell figures are exposed directly and Wi-Fi session figures through the WifiTrafficCounter
 * interface. Resets and incremental updates of either counter run while holding this instance's
 * monitor, so they are serialized with each other; the getters take no lock.
 */
package com.sollevel.demeter;

import android.content.Context;

import app.usage2.CellUsageCounter;
import app.usage2.WifiUsageCounter;

public class DualTrafficCounter implements WifiTrafficCounter {

    private WifiUsageCounter wifiCounter;
    private CellUsageCounter cellCounter;

    public DualTrafficCounter (Context context) {
        wifiCounter = new WifiUsageCounter(context);
        cellCounter = new CellUsageCounter(context);
    }

    /**
     * Returns whatever cellCounter.updateBytesRx() returns, which is a different call from the
     * plain counter read in getCellRxCounter.
     */
    public long getCellBytesRx() {
        return cellCounter.updateBytesRx();
    }

    /**
     * Same pattern as getCellBytesRx, through updateBytesTx().
     */
    public long getCellBytesTx() {
        return cellCounter.updateBytesTx();
    }

    public long getCellEndTimeStamp() {
         return cellCounter.getEndTimeStamp();
    }

    public long getCellRxCounter() {
        return cellCounter.getRxCounter();
    }

    public long getCellStartTimeStamp() {
        return cellCounter.getStartTimeStamp();
    }

    public long getCellTxCounter() {
        return cellCounter.getTxCounter();
    }

    @Override
    public long getWifiSessionRx() {
        return wifiCounter.getBytesRx();
    }

    @Override
    public long getWifiSessionTx() {
        return wifiCounter.getBytesTx();
    }

    public void resetCellCounter() {
        synchronized (this) {
            cellCounter.reset();
        }
    }

    @Override
    public void resetWiFiCounter() {
        synchronized (this) {
            wifiCounter.reset();
        }
    }

    public void updateCellTrafficCounter() {
        synchronized (this) {
            cellCounter.updateIncremental();
        }
    }

    @Override
    public void updateWifiTrafficCounter() {
        synchronized (this) {
            wifiCounter.updateIncremental();
        }
    }
}
