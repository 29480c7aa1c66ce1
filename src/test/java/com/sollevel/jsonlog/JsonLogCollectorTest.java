/*
 * Checks that a synchronous connection-log collection zips both troubleshoot log files found in
 * the app's private LOG directory. The test writes two known files, runs the collector once, then
 * opens the single zip left in the send folder and compares each entry's text with what was
 * written.
 */
package com.sollevel.jsonlog;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import app.util.AppConfig;
import app.util.CoreUtil;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class JsonLogCollectorTest {

    @Test
    public void bothTroubleshootLogsGoIntoTheZip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the data directory with Robolectric as 100000 blocks, 50000 free and 50000
        // available, so any free-space check the collector makes finds room to write the zip.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        Logger.createInstance(context, false);
        AppConfig.setcontext(context);
        File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
        // Each file gets a distinct text so the entry assertions can tell the two files apart.
        try (FileWriter out = new FileWriter(new File(logDir, Logger.troubleshootFileName1))) {
            out.write("newer lines");
        }
        try (FileWriter out = new FileWriter(new File(logDir, Logger.troubleshootFileName2))) {
            out.write("older lines");
        }

        // The zip is read right after this returns, so the call has to finish writing before it
        // comes back.
        JsonLogCollector.getInstance(context).collectConnectionLogsInSync("1", "Cafe", "", null, false);

        File[] zips = CoreUtil.getSubDirectory(context, "JsonLogs", "send").listFiles();
        // Exactly one zip is expected; a second file here would mean the collector wrote more than
        // one archive for one call.
        assertEquals(1, zips.length);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // ZipInputStream reads only the current entry's data, so transferTo copies one
                // file's bytes per loop pass.
                zip.transferTo(bytes);
                entries.put(entry.getName(), bytes.toString("UTF-8"));
            }
        }
        // Both logs sit under the "other/" folder inside the zip, with their file names unchanged.
        assertEquals("newer lines", entries.get("other/" + Logger.troubleshootFileName1));
        assertEquals("older lines", entries.get("other/" + Logger.troubleshootFileName2));
    }
}
