/*
 * Holds one shared constant that names the network filter file by base name and extension.
 */
package app.profile;

/**
 * Names of profile files that are shared by several readers.
 */
public class FileConstants
{
	public static final FileNameWithExtension networkFilterFileName = new FileNameWithExtension("NetworkFilter", "XML");
}
