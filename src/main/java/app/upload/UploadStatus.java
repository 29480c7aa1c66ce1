/*
 * Type passed to UploadStatusListener, constructed from two String arguments and declaring no
 * fields.
 */
package app.upload;

public class UploadStatus {

    public UploadStatus( String someString, String otherString) {
    }

}
