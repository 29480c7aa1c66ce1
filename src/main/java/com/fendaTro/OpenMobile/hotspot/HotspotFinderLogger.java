/*
 * Each ILSLogger level maps to the same-named Logger method, with tag and message passed through
 * unchanged.
 */
package com.fendaTro.OpenMobile.hotspot;

import app.util.Logger;

import com.bramevel.util.ILSLogger;

/**
 * Hands the hotspot finder's log lines to the app's log.
 */
public class HotspotFinderLogger implements ILSLogger {
    @Override
    public void d(String aTag, String aMessage) {
        Logger.d(aTag, aMessage);
    }

    @Override
    public void e(String aTag, String aMessage) {
        Logger.e(aTag, aMessage);
    }

    @Override
    public void i(String aTag, String aMessage) {
        Logger.i(aTag, aMessage);
    }

    @Override
    public void v(String aTag, String aMessage) {
        Logger.v(aTag, aMessage);
    }
}
