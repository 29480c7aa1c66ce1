package com.sollevel.events;

/**
 * To provide the information about the downloaded file
 * The information includes - filename, filepath, db type, contentType
 * 
 */
public class OMDownloadCompletedEvent extends OMEvent {

    /**
     * The full path of the downloaded file, as DownloadService passes it, despite the field name.
     */
    String directory;
    String fileName;
    String contentType;
    /**
     * False when the transfer failed or an update stop was requested during it.
     */
    boolean downloadCompleted; //to know whether downloading the file has been successful or not
    /**
     * True selects the black list, false the white list.
     */
    boolean blacklist; // dbType

    public OMDownloadCompletedEvent(String dir, String fl, String contentType, boolean downloadCompleted, boolean isBlackList) {
        this.directory = dir;
        this.fileName = fl;
        this.contentType = contentType;
        this.downloadCompleted = downloadCompleted;
        this.blacklist = isBlackList;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isBlacklist() {
        return blacklist;
    }


    public boolean isdownloadCompleted() {
        return downloadCompleted;
    }
}
