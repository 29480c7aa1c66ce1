/*
 * Callback interface whose one method receives an int and an UploadStatus.
 */
package app.upload;

public interface UploadStatusListener {

    void onUploadStatus( int i, UploadStatus status );
}
