/*
 * Configures logback from a resource file when init is called. A JoranException is printed and
 * otherwise ignored.
 */
package app.logging;

import android.content.Context;

import app.core.ConfigFileIds;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * The logger is activated here
 */
public class LoggingSetup {

    public static void init(Context context) {
        //logback setup
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        // The context must be set before doConfigure so that the configuration applies to the
        // LoggerContext of slf4j. The cast assumes logback is the bound slf4j implementation.
        configurator.setContext(lc);
        // load the configuration from the raw resource
        try {
            InputStream inputStream = context.getResources().openRawResource(ConfigFileIds.logback);
            configurator.doConfigure(inputStream);
        } catch (JoranException je) {
            je.printStackTrace();
        }
    }
}
