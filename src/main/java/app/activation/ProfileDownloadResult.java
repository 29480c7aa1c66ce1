/*
 * Three outcomes of a profile download: success, failure, internal error.
 */
package app.activation;

public enum ProfileDownloadResult
{
	DOWNLOAD_SUCCESSFUL,
	DOWNLOAD_FAILED,
	DOWNLOAD_INTERNAL_ERROR
}
