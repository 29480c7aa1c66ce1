package com.fendaTro.OpenMobile.Ui;

import app.events2.EventCenter;
import app.util.AppConfig;

import com.fendaTro.OpenMobile.App;

import java.lang.reflect.Field;

/**
 * The app's Application for the screen tests: App itself with only the context, the event center
 * and the app config of its start, so that the screens run without the whole back end being started.
 */
public class UiTestApp extends App {

    @Override
    public void onCreate() {
        try {
            Field instance = App.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EventCenter.getInstance().initialize(this);
        AppConfig.setcontext(this);
    }
}
