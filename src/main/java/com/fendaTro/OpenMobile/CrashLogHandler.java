package com.fendaTro.OpenMobile;

import android.content.Context;
import android.util.Log;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorManager;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.RecursiveFile;
import app.util.StorageUtil;
import app.util.TextUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Catch the unhandle exception and write it to log file.
 *
 */

class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The context is static, so a later handler instance replaces it for all of them.
     */
    private static Context appContext;
    private Thread.UncaughtExceptionHandler defaultHandler;

    CrashLogHandler(Context pContext, Thread.UncaughtExceptionHandler uncaughtHandler)
    {
        this.defaultHandler = uncaughtHandler;
        appContext = pContext;
    }

    /**
     * Convert the stack trace to string with formatted.
     *
     * @return crash log info
     */
    private static String getStackTraceString(Throwable exception) {
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        exception.printStackTrace(pWriter);
        String stackTrace = sWriter.toString();
        pWriter.close();
        return stackTrace;
    }

    /**
     * Capture exception from the runtime and log in to the existing or new file.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // Without external storage nothing is written, but the default handler still runs
            // below.
            String root = StorageUtil.getDefaultExternalFilesDir(appContext);
            if (TextUtil.isNullOrEmpty(root)) {
                return;
            }

            // serialize accumulator for CI if exists
            AccumulatorGroup accIP = AccumulatorManager.getInstance().getAccumulator("ConnectionInfo");
          
            if (accIP != null) {

                // The ConnectionInfo accumulator is serialized synchronously, since the process is
                // about to die, and then removed so it is not written twice.
                AccumulatorManager.getInstance().serializeSync(appContext, accIP);
              
                AccumulatorManager.getInstance().removeAccumulator("ConnectionInfo");
            }

            // The logger is closed before writing, so nothing below may log through Logger;
            // failures go to android.util.Log instead.
            Logger.close();

            // get exception stack trace and save device info when it threw
            String stackTrace = CrashLogHandler.getStackTraceString(e);
           
            File exceptionDir = new File(root + File.separator + appContext.getString(R.string.entity_name));

            if (!exceptionDir.exists()) {
              
                exceptionDir.mkdirs();
            }

            File exceptionFile = new RecursiveFile(exceptionDir.getAbsolutePath() + File.separator + "stacktrace_" + "1" + ".txt");
            // Appends to stacktrace_1.txt so several crashes build up in one file.
            FileWriter fWriter = new FileWriter(exceptionFile, true);
            fWriter.write(new Date() + "\n");
            fWriter.write(String.format("version=%s pid=%d thread=%d\n",
                    App.getProductVersion(appContext), android.os.Process.myPid(), Thread.currentThread().getId()));
            fWriter.write(DeviceIdentifier.getDescription() + "\n");
            fWriter.write(stackTrace);
            fWriter.close();
            // roll over the crash file when over 50K
            if (exceptionFile.length() > 50000) {
                exceptionFile.renameTo(new File(exceptionDir.getAbsolutePath() + File.separator + "stacktrace_" + "2" + ".txt"));
               
            }
        } catch (Exception ignore) {
            // Any failure while writing is swallowed so the default handler below still runs.
            Log.e("OM.AppExceptionHandler", String.valueOf(ignore.getMessage()));
        } finally {
            // execute the saved default uncaught exception handler
            defaultHandler.uncaughtException(t, e);

            t.getThreadGroup().destroy();
        }
    }

}
