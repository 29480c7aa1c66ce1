/*
 * Zip and gzip helpers for app files. zip feeds the given paths through addFileToZip, which
 * filters files by extension and path substring and names entries by absolute path;
 * addFilesToZipFile zips a whole directory tree with names relative to it. extractZipFile and
 * extractZipResource place an archive on disk and pass it to unzip, which checks each entry with
 * checkEntryPath before writing it under the target directory. compress gzips a string in memory.
 * Most failures are caught and logged, and the boolean methods then return false.
 */
package app.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {


	/**
	 * Null-tolerant close that logs instead of throwing, so it can run from a finally block.
	 */
	private static void closeZipFile(ZipFile zipFile) {
		try {
			if (zipFile != null)
				zipFile.close();
		} catch (IOException e) {
			Logger.error("OM.ZipUtil", "Exception at close :", e.getMessage());
		}
	}

	public static boolean addFileToZip(File filePath, ZipOutputStream zipStream, String[] fileExtensions, String[] excludeExpressions ) {		
		try {
			byte[] buff = new byte[4096];		
			int bytesRead;
			
			if (filePath.isFile()) {
				if (!containsAny(filePath, excludeExpressions) && endsWithAny(filePath, fileExtensions) ) {
					return true;
				}
				
				FileInputStream fileInputStream = new FileInputStream(filePath.getAbsolutePath());						
				String abPath = filePath.getAbsolutePath();
				// The entry name is the absolute path minus its first character, so /data/x/a.log
				// becomes data/x/a.log and the folder structure is kept.
				String filename = abPath.substring(1,abPath.length());
		
				zipStream.putNextEntry(new ZipEntry(filename));
		
				while ((bytesRead = fileInputStream.read(buff)) > 0) {
					zipStream.write(buff, 0, bytesRead);
				}
		
				fileInputStream.close();
				zipStream.closeEntry();
		
			} else if (filePath.isDirectory()) {
				// Each child is handled recursively; the recursive results are not checked, so
				// this call still returns true when a child fails.
				String[] fileList = filePath.list();
				for (String fileName : fileList) {
					File f = new File(filePath.getAbsoluteFile() + "/" + fileName);
					addFileToZip(f, zipStream,fileExtensions, excludeExpressions);
				}
			}
			return true;
		} catch (Exception e) {
			Logger.error("OM.ZipUtil", "addFileToZip failed " + e.getMessage());
		}		
		return false;
	}

	/**
	 *
	 * Adds all files in the directory tree to a new zip file
	 *
	 * @param dirForZipping
	 * 			-- directory whose files are zipped, with entry names relative to it
	 * @param zipFilePath
	 * 			-- path of the target zip file
	 *
	 */
	public static void addFilesToZipFile(File dirForZipping, String zipFilePath) {
	try {
		String sPath = dirForZipping.getAbsolutePath();
		List<String> fileList = listFilesRecursive(dirForZipping);
		FileOutputStream fos = new FileOutputStream(zipFilePath);
		ZipOutputStream zipOut = new ZipOutputStream(fos);
		for (String filePath : fileList) {
			// With root /d, /d/sub/a.txt becomes /sub/a.txt here and sub/a.txt once the leading
			// separator is dropped.
			String subString = filePath.replace(sPath, "");

			ZipEntry zipEntry = new ZipEntry(subString.substring(1,subString.length()));
			zipOut.putNextEntry(zipEntry);


			FileInputStream fis = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fis.read(buffer)) > 0) {
				zipOut.write(buffer, 0, len);
			}
			fis.close();
			zipOut.closeEntry();
		}
		zipOut.close();
		fos.close();
		} catch (IOException e) {
		e.printStackTrace();
		}
	}

	/**
	 * Resolves the entry against the canonical target and throws unless the result is the target
	 * or lies beneath it: with target /t, ../x resolves to /x and is rejected, while sub/y
	 * resolves to /t/sub/y and passes; canonical paths also resolve symbolic links.
	 */
	private static void checkEntryPath(String entry, String targetDir) throws Exception {
		String canonicalTargetPath = new File(targetDir).getCanonicalPath();
		String canonicalSanitizedEntryPath = new File(
				canonicalTargetPath, entry)
				.getCanonicalPath();

		// The separator is appended so a sibling such as /tmore is not taken as inside /t.
		if (!canonicalSanitizedEntryPath.equals(canonicalTargetPath)
				&& !canonicalSanitizedEntryPath.startsWith(canonicalTargetPath + File.separator)) {
			throw new Exception(String.format("Found Zip Path Traversal " +
					"Vulnerability with %s",entry));
		}
	}

	private static boolean endsWithAny(File filePath, String[] fileExtensions) {

		// Only the file name is lowercased, so extensions match only when given in lowercase; a
		// null array matches nothing.
		String fileName = filePath.getName().toLowerCase();
	
		if (fileExtensions != null) {
			for (String ext : fileExtensions) {
				if(fileName.endsWith(ext)) {
					return true;
				}
			}			
		}
		return false;
	}
	
	public static byte[] compress(String aStr) {
        // Null or empty input yields an empty array, not a bare gzip header.
        if (aStr == null || aStr.length() == 0) {
        	return new byte[0];
        }
        ByteArrayOutputStream obj=new ByteArrayOutputStream();
        try {
			GZIPOutputStream gzip = new GZIPOutputStream(obj);
			// Closing the gzip stream writes its trailer and must come before toByteArray; on an
			// error the bytes written so far are returned.
			gzip.write(aStr.getBytes("UTF-8"));
			gzip.close();
		} catch (Exception e) {
			Logger.error("OM.ZipUtil", e.getMessage());
		}
        return obj.toByteArray();
    }
	
	public static final void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		// Copies to end of stream, then closes both streams, so callers must not reuse them.
		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);
		in.close();
		out.close();
	}
	
	private static List<String> listFilesRecursive(File filePath) {

		List<String> fileList = new ArrayList<String>();

		// Collects absolute paths of regular files only, depth first, so empty directories add
		// nothing.
		for (File file : filePath.listFiles()) {

			if (file.isFile()) {

				fileList.add(file.getAbsolutePath());

			}

			else if (file.isDirectory()) {

				fileList.addAll(listFilesRecursive(file));

			}

		}

		return fileList;

	}

	private static boolean containsAny(File filePath, String[] aExcludeExpressions) {
		if (filePath != null) {
			// Case-insensitive substring test against the full absolute path, so an expression can
			// match any folder or file name part.
			String sFilePath = filePath.getAbsolutePath().toLowerCase();
			if (aExcludeExpressions != null) {
				for (String exclude : aExcludeExpressions) {
					if (sFilePath.contains(exclude.toLowerCase())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean extractZipFile(Context aContext, String aZipDirKey, String aZipFile, String aUnZipDirKey) {
		
		boolean hasUnzipped = false;
		
		try {
			
			// Both locations come from getDir keys; true only when the archive exists, the output
			// directory is usable and unzip succeeds.
			File zDir = aContext.getDir(aZipDirKey, Context.MODE_PRIVATE);
			File zFile = new File(zDir,  aZipFile);
			
			if(zFile.exists()) {
				
				File unzDir = aContext.getDir(aUnZipDirKey, Context.MODE_PRIVATE);
		
				if(unzDir.exists() || unzDir.mkdirs()) {
					if(unzip(zFile.toString(), unzDir.toString())) {
						
						hasUnzipped = true;
						Logger.debug("OM.ZipUtil", "extractZipFile succeeded");	
						
					} else {
						Logger.error("OM.ZipUtil", String.format("failed to unzip %s to %s", aZipFile, aUnZipDirKey));
					}	
				} else {
					Logger.error("OM.ZipUtil", String.format("mkdirs failed for %s", aUnZipDirKey));
				}			
			} else {
				Logger.error("OM.ZipUtil", String.format("%s not found", aZipFile));
			}
			
		} catch (Exception e) {
			Logger.error("OM.ZipUtil", String.format("extractZipFile failed: %s", e.getMessage()));			
		}
		
		return hasUnzipped;
		
	}	
	
	public static void extractZipResource(Context aContext, int aRes, String aTargetPathAndName) {

		File f = new File(aTargetPathAndName);
		File f1 = new File(f.getParent());
		String filename = f.getName();

		//create directory if needed
		if (!f1.exists()) {
			f1.mkdirs();
		}

		int bufferSize = 1024 * 4;

		InputStream is = null;
		FileOutputStream fileOutputStream = null;

		try {
			is = aContext.getResources().openRawResource(aRes);
			if (is != null) {
				int rc;
				byte[] buffer = new byte[bufferSize];
				// The output file is created only once a read returns data, so an empty resource
				// creates no new file.
				while ((rc = is.read(buffer)) > 0) {
					// Create output stream on first iteration after we know
					// we have data.
					if (null == fileOutputStream) {
						File outFile = new File(f1, filename);
						fileOutputStream = new FileOutputStream(outFile);
					}
					fileOutputStream.write(buffer, 0, rc);
				}
				if (null != fileOutputStream) fileOutputStream.close();
			}
		} catch (Exception ex) {
			Logger.error("OM.ZipUtil", ex.getMessage());
		}

		// The copied archive is unpacked into its own parent directory and then deleted, leaving
		// only the extracted contents.
		f = new File(f1.getPath(), filename);
		if (f.exists()) {
			unzip(f.toString(), f1.toString());
			f.delete();
		}
	}

	public static boolean unzip(String aZipFile, String aDirPath) {
	    
		boolean hasUnzipped = false;
	    
		ZipFile zipFile = null;
		
	    try { 
	    	
	        File unzipDir = new File(aDirPath);
	        
	        if (!unzipDir.exists()) {
	        	unzipDir.mkdirs();
	        }
	        
            zipFile = new ZipFile(aZipFile);
            // Iterate through each entry in the zip file.
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
            	ZipEntry entry = zipEntries.nextElement();
            	String entryName = entry.getName();

				// Reject entries that resolve outside the target directory
				checkEntryPath(entryName, aDirPath);
            	
            	// This relative File only splits the entry name; every write goes under aDirPath
            	// joined with /.
            	File file = new File(entryName);
            	
            	// Names ending in / are directory entries: the folder is created and nothing is
            	// copied.
            	if (entryName.endsWith("/")) {
            		new File(aDirPath + "/" + file).mkdirs();
            		continue;
            	}           	
            	
            	// Parent folders are created first because an archive need not list directory
            	// entries before the files inside them.
            	File parent = file.getParentFile();
            	if (parent != null) {
            		new File(aDirPath + "/" + parent).mkdirs();
            	}
            	
            	// copyInputStream closes both the entry stream and the file stream after each
            	// entry.
            	copyInputStream(zipFile.getInputStream(entry),  new BufferedOutputStream(new FileOutputStream(aDirPath + "/" + entry.getName())));
            }   
            
            // Reached only when every entry was written; any exception, including a rejected path,
            // leaves the result false while entries already written stay on disk.
            hasUnzipped = true;
            
        } catch (Exception e) {
        	Logger.error("OM.ZipUtil", String.format("unzip failed %s", e.getMessage()));
        } finally {
        	closeZipFile(zipFile);
        } 
	    
	    return hasUnzipped;
	}
	
	public static boolean zip(String[] aFileDirList, String aZipFileName, String[] fileExtensions, String[] excludeExpressions) {
		
	    boolean hasZipped = false;
	    
        try {
        	
        // All listed paths go into one archive; a path that is neither file nor directory adds
        // nothing.
        ZipOutputStream zipOutStream = new ZipOutputStream(new FileOutputStream(aZipFileName));            
            
            for (String dirToZip : aFileDirList ) {
            	File filePath = new File(dirToZip);          	
            	addFileToZip(filePath, zipOutStream, fileExtensions, excludeExpressions);
            }
            
            zipOutStream.close();
            // True once the stream opens and closes; failures inside addFileToZip are logged there
            // and not reported here.
            hasZipped = true;
        } catch (Exception e) {
           Logger.error("OM.ZipUtil", "Error creating zip: " + e.getMessage());
        }
        
        return hasZipped;
	    
	}
}
