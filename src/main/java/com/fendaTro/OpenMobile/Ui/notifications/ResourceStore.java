/*
 * Holds the notification strings for one scope and locale, read from XML resource files into a map
 * keyed by name. loadStrings picks the files by scope: several config folders in turn for one
 * scope, and a single partner or app-profile lookup for the others, all named by resourceFileName.
 * Each parsed entry becomes a StringResource, and File entries read their referenced file lazily,
 * relative to the folder of the XML that declared them. Lookups fall back to a parent store set
 * through setParent, which a US-locale store never takes.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.content.Context;

import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class encapsulates the data and operations related to notifications resource handling.
 */
public class ResourceStore 
{
	/**
	 * Text resources return their value as stored; File resources name a file whose contents are
	 * read lazily on first access.
	 */
	public enum ResourceType { Text, File }
	
	class StringResource
	{		
		private String name;
		private ResourceType type;
		private String basePath = "";
		private String value;
		private boolean loaded;
		
		/**
		 * basePath is kept only for File resources, since it is only used to locate the referenced
		 * file; Text resources always get an empty base path.
		 */
		StringResource(String name, ResourceType type, String value, String basePath) 
		{
			this.name = name;
			this.type = type;
			this.value = value;
			this.loaded = false;
			
			switch (type)
			{
			case File: this.basePath = basePath; break;
			default: this.basePath = ""; break;
			}
		}
		
		/**
		 * For a File resource, the first successful call replaces value with the file's contents,
		 * and later calls return the cached text. Values starting with "http" are returned
		 * unchanged. If the read fails, the file name is returned and the next call tries again.
		 */
		String getValue() 
		{		
			switch (type)
			{
			case Text:
					break;
			case File:
				if (loaded == false && !value.startsWith("http"))
				{
					try 
					{
						// In case the base path is a file name, strip of the file-name part.
						String resourceDir = new File(this.basePath).getParent();
						
						// Now read the file.
						InputStreamReader fileReader =  new InputStreamReader(new FileInputStream(resourceDir + File.separator + value));
						BufferedReader bufferedReader = new BufferedReader(fileReader);
							
						StringBuilder stringBuilder = new StringBuilder();
						String line;
						while ((line = bufferedReader.readLine()) != null) 
						{
							// readLine strips line terminators, so lines are joined with no
							// separator: "a\nb" becomes "ab".
							stringBuilder.append(line);
						}
						bufferedReader.close();
						
						this.value = stringBuilder.toString();
						this.loaded = true;
					} 
					catch (Exception ex) { ex.printStackTrace(); }
				}
					
				break;
			}
				
			return this.value;
		}
				
		ResourceType getType() { return this.type; }

	}
	
	/**
	 * Chooses both the file-name prefix and which loader loadStrings runs.
	 */
	private NotificationSource scope;
	/**
	 * The fallback for getString; it stays null for a US-locale store and until setParent is
	 * called.
	 */
	private ResourceStore parent = null;
	
	/**
	 * Every load writes into this one map, so an entry from a later file replaces an earlier entry
	 * with the same name.
	 */
	Map<String, StringResource> resources = new HashMap<String, StringResource>();
	
	/**
	 * Null here makes loadStrings return at once.
	 */
	final Locale locale;
	private final boolean usLocale;
	
	private static String logTag = "OM.NotificationsMgr.ResourceStore";
	
	ResourceStore(NotificationSource scope, Locale locale)
	{
		this.scope = scope;
		// This compares by reference, so only the Locale.US constant itself counts as US; an equal
		// Locale built separately does not.
		this.usLocale = (locale == Locale.US);
		this.locale = locale;
	}
	
	/**
	 * Builds the key that separates stores by scope and locale, e.g. scope iPass with Locale.US
	 * gives "iPass:en_US".
	 */
	static String keyFor(NotificationSource scope, Locale locale)
	{
		return scope.toString() + ":" + locale.toString();
	}
	
	/**
	 * Builds the base name without an extension. For example, iPass with en_US on an English
	 * device gives "GlobalNotificationsResources-en-US"; a scope other than iPass or Partner gets
	 * no prefix.
	 */
	private String resourceFileName(NotificationSource scope, Locale locale)
	{
		String prefix = "";
		
		switch (scope)
		{
		case iPass: prefix = "Global"; break;
		case Partner: prefix = "Partner"; break;
		default: break;
		}
		
		// Underscores become hyphens, so en_US becomes en-US.
		String loc = locale.toString().replace("_", "-");
		String defaultLang = Locale.getDefault().getLanguage();
		// This is a substring test, so a short default language can also match inside a region
		// part of the locale string.
		if (loc.contains(defaultLang))
		{
			// Example: locale es_MX on a Spanish device gives "es-MX", which contains "es" and
			// starts with "es", so it becomes "es-ES".
			if(loc.startsWith("en"))
				loc = defaultLang + "-US";
			else if(loc.startsWith("es"))
				loc = defaultLang + "-ES";			
			// Only en and es get a region variant; other languages keep the locale string.
		}
		
		return String.format("%sNotificationsResources-%s", prefix, loc);			
	}
	
	/**
	 * Close failures are logged rather than thrown, so loadFile's finally block cannot replace an
	 * earlier exception.
	 */
	private void closeQuietly(InputStream in)
	{
    	if (in != null)
    	{
    		try { in.close(); } 
    		catch (IOException e) { Logger.error(logTag, "IOException: ", e.getMessage()); }
    	}				
	}
	/**
	 * Used for the Customer scope: it searches the custom app-profile location before the plain
	 * one and loads at most the one file the lookup returns; finding none leaves the map
	 * unchanged.
	 */
	private void loadAppProfileFile(Context ctx)
	{
		ConfigManager cm = ConfigManager.getInstance(ctx);
	
		// Lookup the resource from the app profile.
		String resourceFileName = resourceFileName(scope, locale);
		
		File rFile = cm.findConfigFile(new ConfigManager.ConfigLocation[] { ConfigManager.ConfigLocation.AppProfile_Custom, ConfigManager.ConfigLocation.AppProfile}, 
				new FileNameWithExtension(resourceFileName, "XML"));
		if (rFile != null)
		{
			loadFile(rFile.getPath());					
		}
	}
	
	/**
	 * All four folders are loaded in this order, each into the same map, so a name defined in a
	 * later folder replaces the same name from an earlier one; the custom OmConfig folder wins.
	 */
	private void loadGlobalFiles(Context ctx)
	{
		ConfigManager cm = ConfigManager.getInstance(ctx);
		String resourceFileName = resourceFileName(scope, locale);
		List<String> folders = new LinkedList<String>();
		
		folders.add(cm.makeConfigPath(ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.OmClientConfig, ""));
		folders.add(cm.makeConfigPath(ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.OmConfig, ""));
		folders.add(cm.makeConfigPath(ConfigManager.ConfigRoot.Profile, ConfigManager.ConfigKind.None, ""));
		folders.add(cm.makeConfigPath(ConfigManager.ConfigRoot.Custom, ConfigManager.ConfigKind.OmConfig, ""));
		
		FileNameWithExtension fileName = new FileNameWithExtension(resourceFileName, "XML");
		
		for (String folder : folders)
		{
			// A folder without the file adds nothing, and the loop goes on to the next folder.
			File rFile = fileName.searchIgnoringExtnCase(folder);
			if (rFile != null)
			{
				loadFile(rFile.getPath());					
			}
		}
	}
	
	/**
	 * Used for the Partner scope: like loadAppProfileFile, but it also searches the bundle's
	 * partner config, and it loads one file at most.
	 */
	private void loadPartnerFiles(Context ctx)
	{
		ConfigManager cm = ConfigManager.getInstance(ctx);
	
		// Lookup the resource from the partner bundle.
		String resourceFileName = resourceFileName(scope, locale);
		
		File rFile = cm.findConfigFile(new ConfigManager.ConfigLocation[] { ConfigManager.ConfigLocation.AppProfile_PartnerConfig, ConfigManager.ConfigLocation.AppProfile,
				ConfigManager.ConfigLocation.AppBundle_PartnerConfig}, 
				new FileNameWithExtension(resourceFileName, "XML"));
		if (rFile != null)
		{
			loadFile(rFile.getPath());					
		}
	}
	
	/**
	 * Looks in this store only, never in the parent.
	 */
	boolean hasString(String name)
	{
		if (resources.containsKey(name)) return true;
		
		return false;
	}

	/**
	 * Only one parent level is checked, because parent.hasString does not look further up the
	 * chain.
	 */
	boolean hasStringOrParent(String name, boolean includeParent)
	{
		if (resources.containsKey(name)) return true;
		
		if (includeParent && (parent != null))
		{
			return parent.hasString(name);
		}
		
		return false;
	}

	/**
	 * When the name is found nowhere, this returns a placeholder Text resource whose value is
	 * "String not found: <name>", so callers never get null. The parent lookup does recurse up the
	 * chain.
	 */
	StringResource getString(String name) 
	{
		StringResource r = new StringResource("not_found", ResourceType.Text, "String not found: " + name, "");
		
		if (resources.containsKey(name))
		{
			// A hit here stops the search, so this store's value shadows any parent's value with
			// the same name.
			r = resources.get(name);
			return r;
		}
		
		if (parent != null) 
			r = parent.getString(name);
					
		return r;
	}

	/**
	 * Loads the file into this store first, then lists the value of every File-type resource held
	 * so far, including ones from earlier loads. The order follows HashMap iteration order.
	 */
	List<String> getFileNames(String file) 
	{
		List<String> fileNames = new ArrayList<String>();
		loadFile(file);

		for(StringResource r : resources.values() )
		{
			if( r.getType() == ResourceType.File )
			{
				// Reads value directly: before getValue has loaded a File resource this is its
				// file name, but after a successful getValue it holds the file's contents.
				fileNames.add(r.value);
			}
		}
		
		return fileNames;
	}

	boolean usesUsLocale()
	{
		return this.usLocale;
	}
	
	/**
	 * A missing file is skipped silently. Parse errors are logged, and any resources added before
	 * the error stay in the map. The stream is always closed.
	 */
	void loadFile(String fileName)
	{
		FileInputStream RT_stream = null;
		File RT = new File(fileName);
		
		try 
		{
			if(!RT.exists())
			{
				return;
			}
			
			ResourceXmlParser.ResourceCallback cb = new ResourceXmlParser.ResourceCallback()
			{
				@Override
				public void addResource(String name, ResourceStore.ResourceType type, String value) 
				{
					// The XML file's own path becomes the base path, so files referenced by File
					// resources resolve relative to this file's directory.
					StringResource r = new StringResource(name, type, value, fileName);
					// A name repeated within one file keeps only its last entry.
					resources.put(r.name, r);	
				}
				
			};

			RT_stream = new FileInputStream(RT);
			ResourceXmlParser xmlParser = new ResourceXmlParser(cb);
			xmlParser.readXML(RT_stream);
			Logger.verbose(logTag, "Loading strings from resource file = " + fileName);
		}
		catch (FileNotFoundException e) 
		{
			Logger.info(logTag, "File not found: " + RT.getPath());
		}
		catch (Exception ex)
		{
			Logger.info(logTag, "Exception occured while processing file: " + RT.getPath());
			ex.printStackTrace();			
		}
		finally  { closeQuietly(RT_stream); }				
	}
	
	/**
	 * Loads up all the strings from different files with different priority.
	 * 
	 * @param context
	 */
	public void loadStrings(Context context) 
	{
		// With no locale, nothing is loaded, which leaves the store empty.
		if (locale == null) return;

		// Any other scope loads nothing.
		switch (scope)
		{
		case iPass:		loadGlobalFiles(context); break;
		case Partner:	loadPartnerFiles(context); break;
		case Customer:	loadAppProfileFile(context); break;
		default: break;
		}
	}

	
	/**
	 * A US-locale store never gets a parent, so it acts as the root of the fallback chain; the
	 * call is ignored for it.
	 */
	void setParent(ResourceStore parent)
	{
		if (!usLocale)
			this.parent = parent;
	}
}
