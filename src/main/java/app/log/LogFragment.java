/*
 * Builds a selectable, scrollable text view of the log each time onCreateView runs. readLog
 * flushes the Logger first so buffered lines reach the disk. It then orders the primary and backup
 * files by modification time and joins them, oldest first. Missing files are skipped and read
 * errors are only logged, so the view shows whatever could be read, which may be nothing.
 */
package app.log;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows the app's log: the backup and the primary log file that app.util.Logger writes, older
 * file first.
 */
public class LogFragment extends Fragment {
    private static final String TAG = "OM.LogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        TextView logText = new TextView(context);
        logText.setTextIsSelectable(true);
        // The files are read while the view is being created, so a large log delays the moment the
        // fragment appears.
        logText.setText(readLog(context));
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(logText);
        return scrollView;
    }

    static String readLog(Context context) {
        Logger.flush();
        File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
        File first = new File(logDir, Logger.primaryLogFileName);
        File second = new File(logDir, Logger.backupLogFileName);
        // A missing file reports 0 and so sorts as the oldest before being skipped; when both
        // times are equal, the primary file stays first.
        if (first.lastModified() > second.lastModified()) {
            File newer = first;
            first = second;
            second = newer;
        }
        StringBuilder log = new StringBuilder();
        appendFile(first, log);
        appendFile(second, log);
        return log.toString();
    }

    private static void appendFile(File file, StringBuilder log) {
        if (!file.exists()) {
            return;
        }
        // Lines are joined again with '\n', so CRLF endings come out as LF and a file without a
        // final newline gets one.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
        } catch (IOException e) {
            // A failed read keeps the lines already appended from that file and moves on to the
            // next file.
            Logger.e(TAG, "cannot read ", file.getName(), ": ", e.getMessage());
        }
    }
}
