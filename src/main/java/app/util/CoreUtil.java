package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import app.core.IntFlags;
import app.profile.UserPref;
import app.themis.EcdhKeyHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoreUtil {

	/**
	 * Filled lazily from the package name by getAppId and, being static, kept for the life of the
	 * process.
	 */
	private static String appId;
	
	/**
	 * 
	 * @param aRegExp - Regular Expression
	 * @param aContent - Input string 
	 * @return true - if the expression is found in the input string
	 */
	private static boolean matchesPattern(String aRegExp, String aContent) {
		return Pattern.compile(aRegExp).matcher(aContent).find();
	}
	/**
	 * This method surrounds a given string with the !!! delimiter that marks values to be filtered in logs
	 */
	public static String addEncDelimiter (String aContent)
	{
		// Null becomes empty first, so a null value yields six exclamation marks.
		aContent = TextUtil.null2Empty (aContent);
		return "!!!" + aContent + "!!!";
	}
	
	public static String getAppId(Context aContext) {
    	
		// if appId has not been saved, return app package name as app ID
		if (TextUtil.isNullOrEmpty(appId)) {
			appId = aContext.getPackageName();
		}
		
		return appId;
    }
		
	public static File getExistingSubDirectory(Context aContext, String aDirKey, String aFileName) {
		
		File subDir = null;
		
		try {
		
			// getDir returns this key's private app directory, creating it if needed; only the
			// named child is checked, and null comes back when the name is empty, the child does
			// not exist or an exception is logged.
			File pDir = aContext.getDir(aDirKey, aContext.MODE_PRIVATE);
			if(!TextUtil.isNullOrEmpty(aFileName)) {
				subDir = new File(pDir,  aFileName);
				if(!subDir.exists()) {
					subDir=null;
				}
			}
			
		} catch (Exception e) {
			Logger.error("OM.Core.Util", e.getMessage());
		}
		
		return subDir;	
		
	}

	public static long getFreeInternalMemoryInKB() {
		
		// Returns the available byte count of the partition holding the data directory.
		StatFs internalStatFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		
        long freeBytesInternal;
        
        // getAvailableBytes exists from API 18; older releases multiply block count by block size,
        // with both cast to long first so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            freeBytesInternal = internalStatFs.getAvailableBytes();
        else
        	freeBytesInternal = (long)internalStatFs.getAvailableBlocks()*(long)internalStatFs.getBlockSize();
        
        Logger.info("OM.Core.Util", "free memory of internal storage : ", freeBytesInternal);
        
		return freeBytesInternal;
		
	}

	public static long getFreeInternalMemoryInMB() {
		
		// Integer division by 1,048,576 turns the byte count from getFreeInternalMemoryInKB into
		// whole megabytes, truncating: 3,000,000 bytes gives 2.
		long freeMBInternal = getFreeInternalMemoryInKB() / (1024*1024);
		
        Logger.info("OM.Core.Util", "free memory of internal storage in MB's: ", freeMBInternal);
        
        return freeMBInternal;
		
	}

	/**
	 * Parts of the string enclosed in !!! are encrypted (type 1) or hashed (type 2);
	 * without such parts the whole string is encrypted or hashed.
	 */
	public static String getLogFilteredString (String aString, int aLogFilterType)
	{
		try {
			
			if (TextUtil.isNullOrEmpty(aString)) {
				return "";
			}
			
			// The lazy .*? takes the shortest span between markers, so "a !!!x!!! b !!!y!!!"
			// yields two parts, x and y, processed separately; . does not match line breaks, so a
			// marked part spanning lines is not matched.
			if(matchesPattern("!!!.*?!!!", aString)){
				Pattern patternToSearch = Pattern.compile("!!!.*?!!!");
				Matcher m = patternToSearch.matcher(aString);
				String replacedString;
				
				while (m.find()) {
				    String elem1 = m.group();
				    
				    // Every !!! is stripped from the match before processing and added back around
				    // the result; a type other than 1 or 2 leaves the part unchanged.
				    replacedString=elem1.replaceAll("!!!", "");
				    if(aLogFilterType==1){
				    	replacedString = EncryptionUtil.encryptLogUsingAESWithPasswordIV(replacedString);
				    }else if(aLogFilterType==2){
				    	replacedString = Base64.encodeToString(EcdhKeyHelper.getInstance().getSha256Digest(replacedString.getBytes()),Base64.NO_WRAP);
				    }
				    replacedString = "!!!" +replacedString+"!!!";
				    // String.replace rewrites every occurrence of this marked part in the current
				    // string; the matcher keeps scanning the original text, so a repeated
				    // identical part later finds nothing left to replace.
				    aString = aString.replace(elem1, replacedString);
				    
				}
				
			} else {
				if(aLogFilterType==1){
					 aString = EncryptionUtil.encryptLogUsingAESWithPasswordIV(aString);
				} else if(aLogFilterType==2){
					aString = Base64.encodeToString(EcdhKeyHelper.getInstance().getSha256Digest(aString.getBytes()),Base64.NO_WRAP);
				}
			}
		
		} catch (Exception e) {
			// On failure the string is returned with whatever replacements were already made.
			Logger.error("OM.Core.Util", e.getMessage());
		}
		
		return aString;
		
	}
	
	public static String getProductName(Context aContext) {
		
		String strName = "unknown";

		try {
			
			String strPackage = aContext.getPackageName();
			ApplicationInfo app = aContext.getPackageManager().getApplicationInfo(strPackage, 0);
			// Falls back to "unknown" when no ApplicationInfo is returned and to "not found" when
			// the package lookup fails.
			strName = (String) ((app != null) ? aContext.getPackageManager().getApplicationLabel(app) : "unknown");
			
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("OM.Core.Util", "NameNotFoundException", e.getMessage());
			strName = "not found";
		}

		return strName;
	}

	public static String getProductVersion(Context aContext) {

		String version = "";

		try {

			String strPackage = aContext.getPackageName();
			PackageManager manager = aContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(strPackage, 0);
			version = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("OM.Core.Util", "NameNotFoundException", e.getMessage());
			version = "not found";
		}

		return version;
	}

	public static String getSDKVersion() {
		return "1.19.0.1223";
	}

	public static File getSubDirectory(Context aContext, String aDirKey,
			String aFileName) {
		
		File subDir = null;
		
		try {
		
			// Unlike getExistingSubDirectory, this creates the child directory when missing;
			// failures are ignored, so the returned File may not exist, and null comes back only
			// for an empty name or an error before the File is built.
			File pDir = aContext.getDir(aDirKey, aContext.MODE_PRIVATE);
			if(!TextUtil.isNullOrEmpty(aFileName)) {
				subDir = new File(pDir,  aFileName);
				try {
					if(!subDir.exists()) subDir.mkdirs();
				} catch (Exception e) {}
			}
			
		} catch (Exception e) {}
		
		return subDir;	
		
	}

	public static int getTargetVersion(Context aContext){
		try {
			PackageManager manager = aContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(aContext.getPackageName(),0);
			return info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("OM.Core.Util", e.getMessage());
		}
		return 0;
	}

	public static String invalidCharacterCheck (String aContent)
	{
		try {
			if (aContent != null )
			{
				// If any of ? / < > | * : " { } or a backslash appears, the whole string is
				// hex-encoded by TextUtil.asciiToHex; otherwise it is returned as is.
				if (aContent.matches (".*[?/<>|*:\"{\\\\}].*")){
					aContent = TextUtil.asciiToHex (aContent);					
				}
			} else {
				aContent = "";
			}
		} catch (NullPointerException ex){
			Logger.error(ex.getMessage());
		}
		return aContent;
	}
	
	public static boolean isAnalyticsDisabled(Context aContext) {
		
		String strPackage = aContext.getPackageName();
		boolean isPackageListedInConfig = false;
		
		try {
			
			// True only when this package name appears in the packages_analytic_off array; a
			// missing resource or other error is logged and yields false.
			String[] arrayPackages = aContext.getResources().getStringArray(IntFlags.packages_analytic_off);
			
			List<String> listPackages = Arrays.asList(arrayPackages);
			isPackageListedInConfig = listPackages.contains(strPackage); 
			
		} catch (Exception e) {
			Logger.error("OM.Core.Util", e.getMessage());
		}
		
		return isPackageListedInConfig;
		
	}	

    public static boolean isBranded(Context aContext) {
		
		String strPackage = aContext.getPackageName();
		boolean isPackageListedInConfig = false;
		
		try {
			
			String[] arrayPackages = aContext.getResources().getStringArray(IntFlags.packages_ipass);
			
			List<String> listPackages = Arrays.asList(arrayPackages);
			isPackageListedInConfig = listPackages.contains(strPackage); 
			
		} catch (Exception e) {
			Logger.error("OM.Core.Util", e.getMessage());
		}
		
		// Inverted: true when the package is not in packages_ipass, and also true when reading the
		// array fails, since the flag then stays false.
		return !isPackageListedInConfig;
		
	}
   
    public static boolean isDebuggable(Context aContext){
    	boolean isDebuggable = false;
    	// FLAG_DEBUGGABLE is read only on KitKat and later; earlier releases report false.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		isDebuggable = ((aContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    	}
        return isDebuggable;
    }
    
    public static String obfuscateParam (String aMessage, String aToObfuscate, int aObfuscationType , boolean isSurroundObfuscateWithDelims) {
    	
    	String obfuscateWith = null;
    	
    	try {
			if (!TextUtil.isNullOrEmpty(aMessage) && !TextUtil.isNullOrEmpty(aToObfuscate)) {
    		
				// Type 1 encrypts, type 2 SHA-256 hashes then Base64-encodes without line wraps,
				// and any other type keeps the value, which with delimiters on just marks it for
				// getLogFilteredString.
				if(aObfuscationType==1){
					obfuscateWith = EncryptionUtil.encryptLogUsingAESWithPasswordIV(aToObfuscate);
				} else if (aObfuscationType==2){
					obfuscateWith = Base64.encodeToString(EcdhKeyHelper.getInstance().getSha256Digest(aToObfuscate.getBytes()),Base64.NO_WRAP);
				} else {
					obfuscateWith= aToObfuscate;
				}
    			
    			if (isSurroundObfuscateWithDelims){
    				obfuscateWith = "!!!" + obfuscateWith + "!!!";
    			}
    			// Every occurrence is replaced: message "user bob ok", value "bob", type 0 with
    			// delimiters gives "user !!!bob!!! ok".
    			aMessage = aMessage.replace(aToObfuscate,obfuscateWith);
    		}
			else
			{
	    		// A null or empty message or value returns the message unchanged, with null turned
	    		// into an empty string.
	    		return TextUtil.null2Empty(aMessage);
			}
    		
    	} catch (Exception e) {
    		Logger.error("OM.Core.Util", e.getMessage());
    	}
    	return aMessage;
    }
    
    public static String obfuscateUsername (String aMessage, int aObfuscationType , boolean isSurroundObfuscateWithDelims,Context aContext ) {
    	
    	String userName = UserPref.getInstance(aContext).getUserName();
		return obfuscateParam(aMessage, userName, aObfuscationType, isSurroundObfuscateWithDelims);    	
    }

	public static long totalInternalMemoryInMB() {
		
		StatFs internalStatFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());

		long totalInternalMemoryInMB;

		// getTotalBytes exists only from API 18; earlier releases report 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			totalInternalMemoryInMB = (internalStatFs.getTotalBytes() / (1024*1024));
		else
			totalInternalMemoryInMB =  0;

		return totalInternalMemoryInMB;
		
	}
	
}
