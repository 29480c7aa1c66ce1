/*
 * Keeps one shared registry of accumulator groups, keyed by group name, and writes groups to the
 * app's private LOG directory. Callers register, fetch, replace or remove groups through the
 * instance from getInstance, then pass a group to serializeAccumulator or serializeSync.
 * SerializerThread writes a group that has a NetworkInfo child as its own JSON file in a folder
 * named after the group. It hands any other group to writeAccumulator, which appends one line per
 * group to OMDiagnostic.xml. serializeAccumulator sends only the group named ConnectionInfo
 * through SerializerThread, on a deep copy, and appends every other group directly.
 */
package app.diagnostic;

import android.content.Context;

import app.util.CoreUtil;
import app.util.Logger;
import app.util.NamedThread;
import app.util.TextUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AccumulatorManager {


    /**
     * Created lazily by getInstance; the private constructor keeps it the only instance.
     */
    private static AccumulatorManager instance;
    //Key=Accumulator Name, Value=AccumulatorGroup
    private HashMap<String, AccumulatorGroup> accumulators = new HashMap<>();

    /**
     * Synchronized so that two threads calling this for the first time cannot each create an
     * instance.
     */
    public static synchronized AccumulatorManager getInstance() {
        if(instance == null)
            instance = new AccumulatorManager();
        return instance;
    }

    private AccumulatorManager(){}

    /**
     * Add a new Accumulator Group
     */
    public boolean addAccumulator(AccumulatorGroup accumulator) {
        // Returns false for a null group, for a group whose name is null or empty, and for a name
        // already registered, so an existing entry is never overwritten here; replaceAccumulator
        // is the way to swap one.
        if(accumulator == null)
            return false;
        String key = accumulator.getName();
        if(TextUtil.isNullOrEmpty(key)){
            // The Accumulator name is empty
            Logger.error("OM.DataAccumulator", "Failed to add accumulator as it does not contain a name");
            return false;
        }
        if(accumulators.containsKey(key)) {
            // Accumulator already exits
            Logger.error("OM.DataAccumulator", String.format("Failed to add accumulator %s as it already exists", key));
            return false;
        }
        // The group's own name is the map key, so getAccumulator and removeAccumulator must be
        // called with that same name.
        accumulators.put(key, accumulator);
        Logger.info("OM.DataAccumulator", new Object[]{String.format("Added new accumulator %s", key)});
        return true;
    }

    /**
     * Get an AccumulatorGroup instance
     * @param key Accumulator Group Name
     */
    public AccumulatorGroup getAccumulator(String key) {
        // Returns null when nothing is registered under key; otherwise it returns the live
        // registered group, not a copy.
        return accumulators.get(key);
    }

    /**
     * Remove an Accumulator Group
     * @param key Accumulator Group Name
     */
    public void removeAccumulator(String key){
        // Does nothing when key is not registered.
        accumulators.remove(key);
    }

    /**
     * Replace the Accumulator Group
     * @param key the Accumulator Group Name
     * @param replaceWith the New AccumulatorGroup
     */
    public void replaceAccumulator(String key, AccumulatorGroup replaceWith) {
        // When key is absent this falls back to addAccumulator, which keys the new group by its
        // own name rather than by key and may refuse it. When key is present, the new group is
        // stored under key whatever its own name is.
        if(!accumulators.containsKey(key)) {
            // Accumulator does not contains this key
            addAccumulator(replaceWith);
        } else {
            // Then remove the old and insert the new AccumulatorGroup
        accumulators.remove(key);
        accumulators.put(key, replaceWith);
        Logger.info("OM.DataAccumulator", new Object[]{String.format("replaced %s accumulator with new instance",key)});
        }
    }

    /**
     * Writes one accumulator group to disk from run, so start() does the work in the background
     * while serializeSync calls run() on the caller's thread.
     */
    private class SerializerThread extends NamedThread {

        final AccumulatorGroup accumulator;
        final Context context;

        public SerializerThread(Context cont, AccumulatorGroup accumulator) {
            super("OM.SerializerThread");
            this.accumulator = accumulator;
            this.context = cont;
        }


        /**
         * Remove Oldest 10 files from the directory
         */
        private void pruneOldFiles(String path){
            // Any failure, including a directory that cannot be listed, is logged and leaves the
            // files in place.
            try {
                File dir = new File(path);
                File[] files = dir.listFiles();
                // Sorts ascending by last-modified time, so copyOfRange over the first ten entries
                // picks the ten oldest files.
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return (f1.lastModified() > f2.lastModified()) ? 1 : ((f1.lastModified() < f2.lastModified()) ? -1 : 0);
                    }
                });
                File [] dels = Arrays.copyOfRange(files,0,10);
                for(File f : dels){
                    f.delete();
                }
            }catch (Exception e){
                Logger.error("OM.DataAccumulator",e.getMessage());
            }
        }

        /**
         * Converts a device time written as MM/dd/yyyy HH:mm:ss into the compact
         * yyyyMMdd'T'HHmmss'Z' form that starts the file name; T and Z are literal letters. Null,
         * empty or unparsable input gives an empty string, so the name then begins with the dash.
         */
        private String formatTimestamp(String time) {
            String timeString = "";
            if(!TextUtil.isNullOrEmpty(time)) {
                try {
                    DateFormat original_df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    DateFormat targetformat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                    Date date = original_df.parse(time);
                    timeString = targetformat.format(date);
                }catch (Exception e){
                    Logger.error("OM.DataAccumulator",e);
                }
            }
            return timeString;
        }

        private String sanitizeFileName(String file) {
            // Each of : \ / * " ? | < > becomes an underscore, so SSID or session text cannot add
            // path separators or other characters that file systems commonly refuse.
            String fileNameFixed = file.replaceAll("[:\\\\/*\"?|<>]", "_");
            // A name of 255 characters or more is cut to its first 250 and given .json again, so a
            // 300-character name ends up exactly 255 characters long and keeps its extension.
            if(fileNameFixed.length() >= 255) {
                fileNameFixed = fileNameFixed.substring(0, 250).concat(".json");
            }
            return fileNameFixed;

        }

        private void writeJson(String fileName) {
            try {
                // Writes the group's JSON text, an object whose only key is the group name,
                // replacing any file with the same name; failures are only logged.
                FileWriter fileWriter = new FileWriter(new File(fileName));
                BufferedWriter writer = new BufferedWriter(fileWriter);
                writer.write(accumulator.toString());
                writer.close();
            } catch (Exception e) {
                Logger.error("OM.DataAccumulator",e.getMessage());
            }
        }

        @Override
        public void run() {
            try{
                // A null group, or one without a name, is skipped, since the name becomes the
                // folder under LOG.
                if(accumulator != null && !TextUtil.isNullOrEmpty(accumulator.getName())) {
                    // getDir creates the private LOG directory if needed; each group gets its own
                    // subfolder beneath it.
                    String path = context.getDir("LOG", Context.MODE_PRIVATE).getPath() + "/" + accumulator.getName();
                    // isCreated is true when the folder already existed or mkdir just made it, and
                    // files are written only in that case.
                    boolean isCreated = false;
                    File dir = new File(path);
                    if (!dir.exists()) {
                        isCreated = dir.mkdir();
                    } else {
                        isCreated = true;
                    }
                    if(isCreated) {
                        File[] files = dir.listFiles();
                        if(files != null){
                            // The count is taken before the new file is written, so 50 files drop
                            // to 40 and then become 41, which keeps the folder near 50 entries.
                            if (files.length >= 50) {
                                pruneOldFiles(path);
                            }
                            // A group without a NetworkInfo child has no SSID for the name, so it
                            // is appended to OMDiagnostic.xml instead and no JSON file is made.
                            AccumulatorGroup netInfo =  accumulator.getAccumulator("NetworkInfo");
                            if(netInfo == null){
                                writeAccumulator(context, accumulator);
                                return;
                            }
                            String SSID = netInfo.getValue("ssid");
                            String timestamp = accumulator.getValue("DeviceTime");
                            String sessionId = accumulator.getValue("baseSessionId");
                            // Missing values become empty strings, so the name always has its
                            // three dash-separated parts, as in timestamp-SSID-.json when there is
                            // no session id.
                            if (TextUtil.isNullOrEmpty(SSID)) SSID = "";
                            if(TextUtil.isNullOrEmpty(sessionId)) sessionId = "";
                            // invalidCharacterCheck is applied to the SSID alone; sanitizeFileName
                            // then runs over the whole name.
                            String newfilename = formatTimestamp(timestamp) + "-" +
                                    CoreUtil.invalidCharacterCheck(SSID) + "-" +
                                    sessionId + ".json";
                            newfilename = sanitizeFileName(newfilename);
                            String name = path + "/" + newfilename;
                            writeJson(name);
                        }

                    } else {
                        Logger.error("OM.DataAccumulator","MKDIR result is false!");
                    }
                }
            }catch (Exception e){
                Logger.error("OM.DataAccumulator",e.getMessage());
            }

        }
    }


    /**
     * Append the Accumulator Group to the file OMDiagnostic.xml in the
     * application's LOG directory. The file is recreated when it grows over 2 MB.
     */
    private void writeAccumulator(Context context, AccumulatorGroup group) {
        try {
            if(group != null) {
                String path = context.getDir("LOG", Context.MODE_PRIVATE).getPath()+"/OMDiagnostic.xml";
                File file = new File(path);
                // The limit is 2 * 1024 * 1024 = 2,097,152 bytes. The size is checked before
                // writing, so the file can pass the limit by one group and is recreated on a later
                // call.
                long file_size = 2 * 1024 * 1024;
                if (file.exists()) {
                    if (file.length() > file_size) {
                        file.delete();
                        file.createNewFile();
                    }
                } else {
                    file.createNewFile();
                }
                // Opened in append mode, and each group is followed by a newline, so one group
                // takes one line. Exceptions are printed and logged, not thrown.
                BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                writer.write(CoreUtil.getLogFilteredString(group.toString(),1));
                writer.newLine();
                writer.flush();
                writer.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error("OM.DataAccumulator",e.getMessage());
        }
    }

    /**
     * Serialize a copy of the single Accumulator group. The "ConnectionInfo" group is written
     * on a background thread as a json file into a directory named after the accumulator in the
     * LOG dir; when that directory holds 50 or more files the oldest 10 are deleted.
     * Other groups are appended to OMDiagnostic.xml.
     */
    public void serializeAccumulator(Context context, AccumulatorGroup accumulator) {
        // A null group is ignored.
        if(accumulator != null) {
            // Only an exact, case-sensitive match on ConnectionInfo takes the background path.
            if(accumulator.getName() != null && accumulator.getName().equals("ConnectionInfo")){
                // Connection info is serialized on a background thread
                SerializerThread serializerThread = new SerializerThread(context, accumulator.clone());
                serializerThread.start();
            }else {
                // Otherwise append to the diagnostic file
                writeAccumulator(context, accumulator.clone());
            }
        }
    }

    /**
     * Similar to {@link #serializeAccumulator(Context, AccumulatorGroup)}, but runs on current thread
     */
    public void serializeSync(Context context, AccumulatorGroup accumulator) {
        // Unlike serializeAccumulator, this neither copies the group nor checks its name: any
        // named group goes through SerializerThread's folder logic, and a null group writes
        // nothing.
        SerializerThread serializerThread = new SerializerThread(context, accumulator);
        // run() is called directly, not start(), so the write finishes before this method returns.
        serializerThread.run();
    }


}
