package com.sollevel.data.BrownList;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sollevel.database.BlackListDb;
import com.sollevel.database.WhiteListDb;
import com.sollevel.eventbus.EventBus;
import com.sollevel.events.OMBlackListAvailableEvent;
import com.sollevel.events.OMWhiteListAvailableEvent;
import com.sollevel.util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

/**
 * a IntentService which handles the extracting .db to the app's databases
 * directory or parsing the .txt files to respective tables; if all went well
 * it will broadcast OMBlackListAvailableEvent or OMWhiteListAvailableEvent
 * respectively
 */
public class ExtractService extends IntentService {
    private static final String TAG = "OM.ExtractService";
    private String databaseDir;
    private String lines[];

    public ExtractService() {
        super("ExtractService");
    }

    /**
     * single method which handles both .db or .txt files
     */
    private synchronized void extractFile(String filePath, String contentType, String filename, boolean dbType) {
        boolean isSuccessful = false;
        if (contentType.equals("sql/db")) {
            isSuccessful = copyDatabase(filePath, filename);
        } else if (contentType.equals("sql/text")) {
            isSuccessful = processTextFile(filePath, filename, dbType);
        }
        if (isSuccessful) {
            if (dbType)
                EventBus.getInstance().broadcast(new OMBlackListAvailableEvent());
            else
                EventBus.getInstance().broadcast(new OMWhiteListAvailableEvent());
        }
    }

    /**
     * copying .db file to main db package and deletes the temp downloaded file
     */
    private boolean copyDatabase(String filePath, String filename) {
        OutputStream outputStream;
        boolean isDownloadSuccessful = false;
        AppLog.i(TAG, "copyDB to package");
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            // databaseDir must end with a separator; onHandleIntent sets it before this runs.
            String copyDirectory = databaseDir + filename;
            try {
                File toCopy = new File(copyDirectory);
                // Deletes the old database before writing so the copy replaces it rather than
                // appending to it.
                if (toCopy.exists()) {
                    toCopy.delete();
                }
                outputStream = new FileOutputStream(copyDirectory);
                byte buff[] = new byte[1024];
                int length;
                while ((length = fileInputStream.read(buff)) > 0) {
                    outputStream.write(buff, 0, length);
                }

                // if fileName and the lastFileName are same,set the flag value
                // false and sets last FileName as ""
                BrownListManager brownListManager = BrownListManager
                        .getInstance(getApplicationContext());
                // Only the final file of a pending batch clears the downloading flag and the
                // remembered last file name.
                if (brownListManager.isProcessingLastRequest() &&
                        brownListManager.getLastFileName().equals(filename)) {
                    BrownListManager.getInstance(getApplicationContext()).setIsDownloading(false);
                    brownListManager.setLastFileName("");
                    BrownListManager.getInstance(getApplicationContext()).setProcessingLastRequest(false);
                }

                // The temp download is deleted before the streams are closed; the copy already
                // holds the data.
                File filesDir = getApplicationContext().getDir("om_temp", Context.MODE_PRIVATE);
                if (filesDir.exists()) {
                    File downloadFile = new File(filesDir, filename);
                    if (downloadFile.exists()) {
                        downloadFile.delete();
                    }
                }
                outputStream.flush();
                outputStream.close();
                fileInputStream.close();
                // If an IOException occurs, the streams stay open and false is returned.
                isDownloadSuccessful = true;
            } catch (IOException e) {
                AppLog.e(TAG, "IOException:", e.getMessage());
            }
        } catch (FileNotFoundException f) {
            AppLog.d(TAG, "file not found");
        }
        AppLog.i(TAG, "copyDB done");
        AppLog.d(TAG, "is download succesful", isDownloadSuccessful);
        return isDownloadSuccessful;
    }

    /**
     * opens .txt file and reads it line by line, splitting each line on ";";
     * the result is passed to the blacklist or whitelist db depending on the
     * db type passed to the function
     */
    private boolean processTextFile(String filePath, String filename, boolean dbType) {
        AppLog.i(TAG, "processText");
        boolean isDownloadSuccessful = false;
        BrownListManager brownListManager = BrownListManager.getInstance(getApplicationContext());
        // The downloading flag is cleared before parsing, so it is already reset even if parsing
        // then fails.
        if (brownListManager.isProcessingLastRequest()) {
            brownListManager.setIsDownloading(false);
            brownListManager.setProcessingLastRequest(false);
        }
        String line;
        try {
            BufferedReader fileReader = new BufferedReader(new FileReader(filePath));
            line = fileReader.readLine();
            while (line != null) {
                if (line.length() != 0) {
                    // Each non-empty line overwrites the array, so only the fields of the last
                    // non-empty line reach updateDB.
                    lines = line.split(";");
                }
                line = fileReader.readLine();
            }
            fileReader.close();

            //check if the Transaction is Active when another thread tries to update the Database.
            boolean isBlackListTransactionActive = BlackListDb.getInstance(getApplicationContext()).isTransactionActive();
            boolean isWhiteListTransactionActive = WhiteListDb.getInstance(getApplicationContext()).isTransactionActive();

            boolean isUpdated = false;
            if (!brownListManager.isStopUpdate()) {
                // Each list is written only to its own db, and only when that db is not busy.
                if (dbType) {
                    if (!isBlackListTransactionActive) {
                        BlackListDb.getInstance(getApplicationContext())
                                .updateDB(filePath, filename, lines);
                        isUpdated = true;
                    }
                } else {
                    // An active transaction causes the update to be skipped, and the
                    // method then reports failure.
                    if (!isWhiteListTransactionActive) {
                        WhiteListDb.getInstance(getApplicationContext())
                                .updateDB(filePath, filename, lines);
                        isUpdated = true;
                    }
                }
            }

            File filesDir = getApplicationContext().getDir("om_temp", Context.MODE_PRIVATE);
            if (filesDir.exists()) {
                File downloadFile = new File(filesDir, filename);
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
            }
            // Reported as success only when the db update ran.
            isDownloadSuccessful = isUpdated;
        } catch (IOException io) {
            AppLog.e(TAG, "Exception:", io.getMessage());
        }
        AppLog.i(TAG, "processText done");
        return isDownloadSuccessful;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.i(TAG, "starting extract service");
        if (BrownListManager.getInstance(getApplicationContext()).isStopUpdate()) {
            AppLog.d(TAG, "ExtractService is stopped");
        } else {
            String filename = intent.getStringExtra("filename");
            String contentType = intent.getStringExtra("contentType");
            String filePath = intent.getStringExtra("filepath");
            boolean dpType = intent.getBooleanExtra("dbtype", false);
            // Builds the app's databases directory path with a trailing slash, as copyDatabase
            // requires.
            databaseDir = getApplicationContext().getFilesDir().getParentFile().getPath()
                    + "/databases/";
            extractFile(filePath, contentType, filename, dpType);
            AppLog.i(TAG, "completed, extract service");
        }

    }
}
