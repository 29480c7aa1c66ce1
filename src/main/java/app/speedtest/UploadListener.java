package app.speedtest;

/**
 * Byte and time counts here are for a single upload task.
 */
interface UploadListener {

    // called when an upload is completed
    void onUploadTestComplete(long bytes, long nanos, boolean success);

    // called while the upload is in progress
    void onUploadProgress(long bytes, long nanos, int progressPercent);
}
