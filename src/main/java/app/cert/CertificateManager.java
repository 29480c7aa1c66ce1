package app.cert;

import android.content.Context;

import app.cert.CertDbFactory.CertDbVersion;
import app.profile.ApplicationPrefs;
import app.util.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds installed certificates in memory, grouped by issuer/subject key, and mirrors them in
 * CertificateDb. A second database, CertRegistrationDb, holds certificates queued for install.
 */
public class CertificateManager {
	
	// A list of all of the pending certs to install
	private static LinkedList<Certificate> pendingCerts = new LinkedList<Certificate>();
	
    //-------------------------------------------------------------------------------------
	//  The format of the map is as follows:
	//
	//  -------------------------------------------------
	//  | CertKey_1      |  LinkedList<Certificate>   |  
	//  | -------------- ----------------------------|        ----------------------------------------------
	//  | CertKey_2      |                            --------|  |  ---------- ----------- ------------|
	//  | -------------- ----------------------------|        |  |  | Cert_1  | Cert_2  | Cert_3     |
	//  | CertKey_3      |                            ----    |  |  ---------- ----------- ------------|
	//  -------------------------------------------------   |    ----------------------------------------------
	//                                                       |    New linked list
	//                                                       |
	//                                                       |
	//                                                       |
	//                                                       |                   
	//                                                       |  ----------------------------------------------
	//                                                       +->|  |  ---------- ----------- ------------|
	//                                                       |  |  | Cert_1  | Cert_2  | Cert_3     |
	//                                                          |  ---------- ----------- ------------|
	//                                                          ----------------------------------------------
	//                                                          New linked list
	private Map<CertKey, LinkedList<Certificate>> certTable = null;
	
	private Context context = null;

	/**
	 * Most logging runs only when quiet is false, but debugPrintCertTable() prints only when quiet
	 * is true.
	 */
	private boolean quiet = true;
	private int initialCapacity = 16;
	private ApplicationPrefs suffixProvider = null;
	
	// Schema version used for both databases
	private final CertDbVersion schemaVersion = CertDbVersion.VERSION_1;
	
	// The heart of the storage for this manager, the installed certificates
	private CertificateDb certDb = null;
	
	// Registry of pending certificates to install
	private CertRegistrationDb registryDb = null;

    public CertificateManager(Context context)
    {
    	logEntry("CertificateManager(): ");

    	this.context     = context;
		certTable        = new HashMap<CertKey, LinkedList<Certificate>>();
		suffixProvider   = ApplicationPrefs.getInstance(this.context);
		// The databases must exist before initialize(), which reads them both.
		certDb           = new CertificateDb(this.context, schemaVersion);
		registryDb       = new CertRegistrationDb(this.context, schemaVersion);
    	
		initialize();
		
    	logExit("CertificateManager(): ");
    }
    
    /**
     * Logging helper
     */
    private static void logMessage(String method, String msg)
    {
    	Logger.debug("OM.CertificateManager", method + msg);
    }
    
	/**
	 * Logging helper
	 */
	private static void logEntry(String method)
	{
		Logger.debug("OM.CertificateManager", method + "Entry");
	}
	
	/**
	 * Logging helper
	 */
	private static void logExit(String method)
	{
		Logger.debug("OM.CertificateManager", method + "Exit");
	}
	
	/**
	 * Logging helper
	 */
	private static void logExitMessage(String method, String msg)
	{
		Logger.debug("OM.CertificateManager", method + "Exit: " + msg);
	}
	
    /**
     * Thread safe add of a database element to the given map.
     * @param dbElement A database element which is used to contain a cert and any
     * meta data associated with it. This isn't a part of the cert itself, but can
     * be used by the manager for bookkeeping purposes.
     */
    private synchronized boolean addToMap(Map<CertKey, LinkedList<Certificate>> table,
    			                          CertDb dbElement
    			                          )
    {
    	logEntry("add(Map, Certificate): ");
    	
    	if ((table == null) || (dbElement == null))
    	{
    		logExitMessage("add(Map, Certificate): ", (table == null) ? "Exit: Table is null" : "Exit: dbElement is null");
    		return false;
    	}
    	
    	byte[] bytes = null;
    	Certificate cert = null;
    	
    	try
    	{
    		bytes = dbElement.getCert();
    		cert = new Certificate(bytes);
    	}
    	catch (RuntimeException e)
    	{
    		logExitMessage("add(Map, Certificate): ", e.getMessage());
    		e.printStackTrace();
    		return false;
    	}
    	
    	CertKey certKey = cert.getCertKey();
    	
		// Debug: Pretty print the map first
		debugPrintCertTable(table);
		
		// Get the linked list for the corresponding subject/issuers
		if (!table.containsKey(certKey))
		{
			if (quiet == false)
			{
				logMessage("add(Map, Certificate): ", "Adding list for Issued by/to: " + certKey.toString());
			}
			table.put(certKey, new LinkedList<Certificate>());
		}
		else
		{
			// Now try and see if this cert matches an existing cert
			if (true == findMatch(cert, table.get(certKey)))
			{
				logExitMessage("add(Map, Certificate): ", "Cert is already registered");
				return true;
			}
		}
		
		// Ok, add the cert then
		cert.setUname(dbElement.getUname());
		if ( false == table.get(certKey).add(cert))
		{
			return false;
		}

		if (quiet == false)
		{
			logMessage("add(Map, Certificate): ", "Adding to key: " + certKey.toString());
			logMessage("add(Map, Certificate): ", "Adding cert: " + cert.toString());
		}

		// Sort the certificates by start date, earliest first
		Collections.sort(table.get(certKey), new Comparator<Certificate>() { 
			  public int compare(Certificate c1, Certificate c2 )
			  { 
				  if ( c1.getValidFromLong() < c2.getValidFromLong())
					  return -1; 
				  if ( c1.getValidFromLong() == c2.getValidFromLong())
					  return 0; 
				  return 1; 
			  }
			});
		
		// Debug: Pretty print the map now
		debugPrintCertTable(table);
		
    	logExit("add(Map, Certificate): ");
		return true;
    }

    /**
     * Thread safe method to build a unique name from the prefix and the stored suffix.
     */
    private synchronized String appendSuffix(String prefix)
    {
		logEntry("appendSuffix(): ");
		
		long suffix = suffixProvider.getSuffix();
		logMessage("appendSuffix(): ", "Current suffix: " + suffix);
     		
    	String uname = prefix + "_i" + suffix;
    	
		logExitMessage("appendSuffix(): ", "Uname: " + uname);
		
    	return uname;
    }
    
    /**
     * Adds the cert into the DB.
     */
    private synchronized void commitToDb(CertificateDb db, CertKey key, Certificate cert)
    {
    	logEntry("commit(): ");
    	
	   	CertDb dbEntry = CertDbFactory.getDb(schemaVersion, 
	   			                             -1, // Row doesn't matter here
	   			                             key.issuedBy, 
	   			                             key.issuedTo,
	   			                             cert.getUname(), 
	   			                             cert.getBytes());
	   	if (dbEntry == null)
	   	{
	   		logExitMessage("commit(): ", "Failed to generate a db entry");
	   		return;
	   	}
    	
		logMessage("commit(): ", "Adding entry into DB");

	   	try
	   	{
	   		db.insert(dbEntry);
	   	}
	   	catch(RuntimeException e)
		{
			logExitMessage("commit(): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	   	
		logExit("commit(): ");
    }
    
    /*
     * Gets a certificate object from a .cer or .crt file.
     */
    public static Certificate getCert(File file) throws IOException 
    {
    	logEntry("getCert(File): ");
    	
    	if (file == null)
    	{
    		logExitMessage("getCert(File): ", "File is null");
    		return null;
    	}

    	String fileName = file.getName();
    	
		// The check is case-sensitive, so "x.CER" is rejected with IOException. A null file
		// returns null instead.
		if (!fileName.endsWith(".cer") && !fileName.endsWith(".crt"))
		{
    		throw new IOException("Invalid cert filename suffix");
		}
    	
    	Certificate cert = null;
    	try
    	{
    		// A parse failure returns null instead of throwing, so callers must check for null
    		// separately from IOException.
    		cert = new Certificate(file);
    		logMessage("getCert(File): ", "Was able to instantiate cert: " + file);
    	}
    	catch (RuntimeException e)
    	{
    		logMessage("getCert(File): ", e.getMessage());
    		e.printStackTrace();
    		
    		logExitMessage("getCert(File): ", "Unable to instantiate cert: " + file);
    		return null;
    	}
    	
    	logExit("getCert(File): ");
    	
    	return cert;
    }
    
    /*
     * Get a certificate object from raw bytes, mostly used for DB operations.
     * Returns null if the cert can't be created.
     */
    public static Certificate getCert(byte[] buffer)
    {
    	logEntry("getCert(byte[]): ");
    	
    	if (buffer == null)
    	{
    		logExitMessage("getCert(byte[]): ", "Array is null");
    		return null;
    	}
    	
    	Certificate cert = null;
    	try
    	{
    		// Returns null both for a null buffer and for bytes that fail to parse.
    		cert = new Certificate(buffer);
    		logMessage("getCert(byte[]): ", "Was able to instantiate cert");
    	}
    	catch (RuntimeException e)
    	{
    		logMessage("getCert(byte[]): ", e.getMessage());
    		e.printStackTrace();
    		
    		logExitMessage("getCert(byte[]): ", "Unable to instantiate cert");
    		return null;
    	}
    	
    	logExit("getCert(byte[]): ");
    	
    	return cert;
    }
    
    /*
     * Parse a cert and extract the key (Issued by/subject) from the cert. This can then be used
     * in the manager as a key for book keeping
     */
    public static CertKey getKey(File file) throws IOException 
    {
    	logEntry("getKey(): ");
    	
    	Certificate cert;
		try {
			cert = getCert(file);
		} catch (IOException e) {
			logExitMessage("getKey(): ", e.getMessage());
			throw e;
		}
    	
    	if (cert == null)
    	{
    		logExitMessage("getKey(): ", "Unable to generate cert from file");
    		return null;
    	}
    	
    	logMessage("getKey(): ", "Found valid key for: " + file);

    	CertKey key = cert.getCertKey();
    	
		logExitMessage("getKey(): ", "Returned key: " + key);
    	
    	return key;
    }
    
    /**
     * Debug method that goes through the steps and prints out the contents of the table
     */
    private synchronized void debugPrintCertTable(Map<CertKey, LinkedList<Certificate>> table)
    {    
    	// Returns early when quiet is false, the opposite of the other logging checks.
    	if (quiet == false)
    	{
    		return;
    	}
    	Set<?> s = table.entrySet();
    	Iterator<?> it = s.iterator();
    	while (it.hasNext())
    	{
    		@SuppressWarnings("rawtypes")
			Map.Entry m = (Map.Entry)it.next();

    		logMessage("debugCertTablePrettyPrint(): ", "- - - - - - - - - - - - - - -");
    		logMessage("debugCertTablePrettyPrint(): ", ((CertKey)m.getKey()).toString());
    		logMessage("debugCertTablePrettyPrint(): ", "-----------------------------");

    		@SuppressWarnings("unchecked")
			LinkedList<Certificate> list = (LinkedList<Certificate>) m.getValue();

    		debugPrintList(list);
    	}
    }

    /**
     * Debug method that pretty prints the list
     */ 
    private synchronized void debugPrintList(LinkedList<Certificate> list)
    {
    	if (list == null)
    	{
    		return;
    	}
    	
        int idx  = 0;
    	ListIterator<Certificate> listIt = list.listIterator();
    	while(listIt.hasNext())
    	{
    		Certificate entry = listIt.next();
    	
    		String strMessage = entry.toString(); 
    		logMessage("debugListPrettyPrint(): ", "Certificate " + idx + "\n");
    		logMessage("debugListPrettyPrint(): ", strMessage);
    		logMessage("debugListPrettyPrint(): ", "\n*****************************\n");
    		idx++;
    	}
    }
    
    /**
     * Returns the first cert in the list that matches the key and is valid
     */
    private synchronized Certificate findCert(CertKey key, LinkedList<Certificate> list)
    {
    	Certificate foundCert = null;
    	
    	logEntry("findCert(): ");
		
    	if ((list == null) || (key == null))
    	{
    		logExitMessage("findCert(): ", (list == null) ? "Exit: List is null" : "Exit: Key is null");
    		return null;
    	}
    	
    	ListIterator<Certificate> listIt = list.listIterator();
    	
    	while(listIt.hasNext())
    	{
    		Certificate entry = listIt.next();
    	
    		if ((entry.match(key) && entry.isValid()))
    		{
    			logMessage("findCert(): ", "Found entry: " + entry.toString());
    			foundCert = entry;
    			break;
    		}
    	}  	
    	logExit("findCert(): ");

    	return foundCert;
    }
    
    /**
     * Thread safe method to take a cert and check if it matches anything in the
     * supplied linked list. If empty or null, returns false
     */
    private synchronized boolean findMatch(Certificate cert, LinkedList<Certificate> list)
    {
    	boolean match = false;
    	
    	logEntry("findMatch(): ");
		
    	if ((list == null) || (cert == null))
    	{
    		logExitMessage("findMatch(): ", (list == null) ? "Exit: List is null" : "Exit: Cert is null");
    		return false;
    	}
    	
    	ListIterator<Certificate> listIt = list.listIterator();
    	
    	logMessage("findMatch(): ", "List length: " + list.size());
    	while(listIt.hasNext())
    	{
    		Certificate entry = listIt.next();
    	
    		if (entry.equals(cert))
    		{
    			logMessage("findMatch(): ", "Found matching certificate");
    			match = true;
    			break;
    		}
    	}  	
    	logExit("findMatch(): ");

    	return match;
    }
    
    /**
     * Thread safe method that restores the installed and pending certs from the databases.
     */
    private synchronized void initialize()
    {
    	logEntry("initialize(): ");
    	
    	Map<CertKey, LinkedList<Certificate>> table = restoreFromDb();
    	if (table != null)
    	{
    		certTable = table;
    		debugPrintCertTable(table);
    	}
    	
    	// This replaces the static list shared with any other instance.
    	pendingCerts = restoreRegFromDb();
    	
    	logExit("initialize(): ");
    }
        
    /**
     * Removes a certificate from the DB.
     */
    private synchronized void removeFromDb(CertificateDb db, CertKey key, Certificate cert)
    {
    	logEntry("remove(db): ");
    	
	   	CertDb dbEntry = CertDbFactory.getDb(schemaVersion, 
	   			                             -1, // Row doesn't matter here
	   			                             key.issuedBy, 
	   			                             key.issuedTo,
	   			                             cert.getUname(), 
	   			                             cert.getBytes());
	   	if (dbEntry == null)
	   	{
	   		logExitMessage("remove(db): ", "Failed to generate a db entry");
	   		return;
	   	}
    	
		logMessage("remove(db): ", "Removing entry from DB");

	   	try
	   	{
	   		db.delete(dbEntry);
	   	}
	   	catch(RuntimeException e)
		{
			logExitMessage("remove(db): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	   	
		logExit("remove(db): ");
    }
    
    /**
     * Restores the installed certs from the DB into a new map.
     * Returns null if the DB is empty.
     */
    private synchronized Map<CertKey, LinkedList<Certificate>> restoreFromDb()
    {
    	CertDbList list = null;
    	
    	logEntry("restoreFromDb(): ");
    	
    	list = certDb.query();
    	
    	if (list.isEmpty())
    	{
    		logExitMessage("restoreFromDb(): ", "Nothing returned from db");
    		return null;
    	}
    	
    	Map<CertKey, LinkedList<Certificate>> table = new HashMap<CertKey, LinkedList<Certificate>>(initialCapacity);
    	
    	for(CertDb dbElement : list)
    	{
    		logMessage("restoreFromDb(): ", "Adding db entry: " + dbElement);

    		if (false == addToMap(table, dbElement))
    		{
        		logMessage("restoreFromDb(): ", "Unable to add entry");
    		}
    	}
    	
    	logExit("restoreFromDb(): ");
    	return table;
    }
    
    public static boolean needToInstallCerts()
    {
    	return !pendingCerts.isEmpty();
    }
    
    /**
     * Implements a method restore the certs that have been queued up to 
     * be installed
     */
    private synchronized LinkedList<Certificate> restoreRegFromDb()
    {
    	CertDbList list = null;
    	LinkedList<Certificate> pendingCertsList = new LinkedList<Certificate>();
    	
    	logEntry("restoreRegFromDb(): ");
    	
    	list = registryDb.query();
    	
    	if (list.isEmpty())
    	{
    		logExitMessage("restoreRegFromDb(): ", "Nothing returned from db");
    		return pendingCertsList;
    	}
    	
    	for(CertDb dbElement : list)
    	{
    		Certificate cert = getCert(dbElement.getCert());
    		if (cert == null)
    		{
        		logMessage("restoreRegFromDb(): ", "Unable to create cert from db entry: " + dbElement);
        		continue;
    		}
    		logMessage("restoreRegFromDb(): ", "Adding db entry: " + dbElement);
        	
        	cert.setUname(dbElement.getUname());

    		if (false == pendingCertsList.add(cert))
    		{
        		logMessage("restoreRegFromDb(): ", "Unable to add entry");
    		}
    	}
    	
    	logExit("restoreRegFromDb(): ");
    	return pendingCertsList;
    }
    
//-------------------------------------------------------------------------------------
//
//        PUBLIC METHODS
//
//-------------------------------------------------------------------------------------

    /**
     * Thread safe add to the heart of the map that also maintains
     * a db replica of certs.
     * @return The key of the inserted map element
     */
    public synchronized CertKey add(Certificate cert)
    {
    	logEntry("add(Certificate): ");
    	
    	CertKey certKey = null;
    	
    	if (cert == null)
    	{
    		logExitMessage("add(Certificate): ", "Exit: Cert is null");
    		return null;
    	}
    	
    	certKey = cert.getCertKey();
    	
		// Debug: Pretty print the map first
		debugPrintCertTable(certTable);
		
		// Get the linked list form the corresponding subject/issuers
		if (!certTable.containsKey(certKey))
		{
			if (quiet == false)
			{
				logMessage("add(Certificate): ", "Adding list for Issued by/to: " + certKey.toString());
			}
			certTable.put(certKey, new LinkedList<Certificate>());
		}
		else
		{
			// Now try and see if this cert matches an existing cert
			if (true == findMatch(cert, certTable.get(certKey)))
			{
				logExitMessage("add(Certificate): ", "Cert is already registered");
				return certKey;
			}
		}
		
		
		// Ok, add the cert then
		if ( false == certTable.get(certKey).add(cert))
		{
			certKey = null;
		}
		
		if (quiet == false)
		{
			logMessage("add(Certificate): ", "Adding to key: " + certKey.toString());
			logMessage("add(Certificate): ", "Adding cert: " + cert.toString());
		}
		
		// Sort the certificates by start date, earliest first
		Collections.sort(certTable.get(certKey), new Comparator<Certificate>() { 
			  public int compare(Certificate c1, Certificate c2 )
			  { 
				  if ( c1.getValidFromLong() < c2.getValidFromLong())
					  return -1; 
				  if ( c1.getValidFromLong() == c2.getValidFromLong())
					  return 0; 
				  return 1; 
			  }
			});
		
		// Debug: Pretty print the map now
		debugPrintCertTable(certTable);
		
		commitToDb(certDb, certKey, cert);
		
    	logExit("add(Certificate): ");
		return certKey;
    }
    
    /**
     * Adds a cert that has been installed successfully. This is used to remove it from
     * the registry and modify the list accordingly
     */
    public synchronized boolean addInstalledCert(Certificate inCert)
    {
    	boolean removed = false;
    	Certificate foundCert = null;
    	
    	logEntry("addInstalledCert(): ");
		
    	if ((pendingCerts == null) || (inCert == null))
    	{
    		logExitMessage("addInstalledCert(): ", (inCert == null) ? "Cert is null" : "Pending cert list is null");
    		return false;
    	}
    	
       	Iterator<Certificate> iterator = pendingCerts.iterator();
    	
    	while (iterator.hasNext())
    	{
    		Certificate cert = iterator.next();
    		if (cert.equals(inCert))
    		{
    			logMessage("addInstalledCert(): ", "Found cert: " + inCert.getFile());
    			foundCert = cert;
    			break;
    		}
    	}
    	
    	if (foundCert != null)
    	{
    		add(foundCert);
    		removed = pendingCerts.remove(foundCert);
    		removeFromDb(registryDb, foundCert.getCertKey(), foundCert);
    	}
    	    	
    	logExitMessage("addInstalledCert(): ", (removed == false ? "Unable to remove cert" : ""));

    	return removed;
    }
    
    /**
     * Accessor method to get the next cert to install, the first pending one.
     */
    public synchronized Certificate getNextCertToInstall()
    {
    	logEntry("getNextCertToInstall(): ");
    	
    	// Only peeks at the head. The same certificate keeps being returned until
    	// addInstalledCert() removes it.
    	if (needToInstallCerts() == true)
    	{    		
    		// This returns the first entry of the list
    		Certificate cert = pendingCerts.getFirst();
    		
    		if (cert == null)
    		{
        		logExitMessage("getNextCertToInstall(): ", "Couldn't find registry entry");
        		return null;
    		}
    		
        	logExitMessage("getNextCertToInstall(): ", (cert == null ? "Unable to get registered cert" : ""));
    		return cert;
    	}
    	
    	logExitMessage("getNextCertToInstall(): ", "No registered certs");
    	return null;
    }
        
    /**
     * Thread safe method to take a CertKey object and 
     * map it to the proper linked list; if an entry exists, walk down the 
     * linked list and return first valid != null cert 
     */
    public synchronized Certificate getValidCert(CertKey key)
    {
    	Certificate foundCert = null;
    	
    	logEntry("getValidCert(): ");
		
    	if (key == null)
    	{
    		logExitMessage("getValidCert(): ", "Key is null");
    		return null;
    	}
    	
		// Debug: Pretty print the map, just in case you need to examine the 
		// sort order
    	debugPrintCertTable(certTable);
 		
    	if (certTable.get(key) == null)
    	{
    		logExitMessage("getValidCert(): ", "Key not found: " + key);
    		return null;
    	}
    	
    	if (certTable.get(key).isEmpty() == true)
    	{
    		logExitMessage("getValidCert(): ", "List is empty. Removing key");
    		certTable.remove(key);
    		return null;
    	}
    	
    	foundCert = findCert(key, certTable.get(key));

    	return foundCert;
    }
    
    /*
     * Wrapper around the above method to return the keystore uname of the valid cert
     */
    public synchronized String getValidCertUname(CertKey key)
    {
    	String uname = null;
    	logEntry("getValidCertUname(): ");
		
    	if (key == null)
    	{
    		logExitMessage("getValidCertUname(): ", "Key is null");
    		return null;
    	}
    	
		// Debug: Pretty print the map, just in case you need to examine the 
		// sort order
    	debugPrintCertTable(certTable);
 		
    	if (certTable.get(key) == null)
    	{
    		logExitMessage("getValidCertUname(): ", "Key not found: " + key);
    		return null;
    	}
    	
    	if (certTable.get(key).isEmpty() == true)
    	{
    		logExitMessage("getValidCertUname(): ", "List is empty. Removing key");
    		certTable.remove(key);
    		return null;
    	}
    	
    	Certificate foundCert = findCert(key, certTable.get(key));
    	
    	if (foundCert != null)
    	{
    		uname = "keystore://CACERT_" + foundCert.getUname();
     	}
    
    	debugPrintCertTable(certTable);
 		
    	logExitMessage("getValidCertUname(): ", "Exit: Uname = " + ((uname == null) ? "NULL. NO MATCH FOUND!" : uname));
    	
    	return uname;
    }

    /**
     * Takes a directory and goes through the files in there. 
     * @param dir The full path to install root certs from
     */
    public synchronized boolean registerCertDirForInstall(File dir)
    {
    	logEntry("registerCertDirForInstall(): ");
    	
    	if (dir == null)
    	{
    		logExitMessage("registerCertDirForInstall(): ", "Directory is null");
    		return false;
    	}
    	
    	if (dir.isDirectory() == false)
    	{
    		logExitMessage("registerCertDirForInstall(): ", "Not a directory. Try installing as a file");
    		return registerCertFileForInstall(dir);
    	}
    	
    	// File filter that accepts only .cer and .crt files
		String[] files = dir.list(new FilenameFilter() 
		{
		     public boolean accept(File dir, String filename)
		     {
		    	boolean result = (filename.endsWith(".cer") || 
		    			          filename.endsWith(".crt"));
		        return result;
		     }
		});
		
		// File.list() returns null on an I/O error and an empty array for a directory with no
		// matching files.
		if (files == null)
		{
    		logExitMessage("registerCertDirForInstall(): ", "No files in directory");
			return false;
		}
		
		for (int i = 0; i < files.length; i++)
		{
		   File file = new File (dir + "/" + files[i]);
		   // Stops at the first failure. Files registered before it stay in the registry DB and
		   // the pending list.
		   if (false == registerCertFileForInstall(file))
		   {
	   		   logExitMessage("registerCertDirForInstall(): ", "Failed to register file: " + file);
		   	   return false;
		   }
		}
		
	   	logExitMessage("registerCertDirForInstall(): ", "Registered files in: " + dir);

	   	return true;
    }

    /**
     * A certificate that is already installed or already pending counts as success and is not
     * registered again.
     */
    public synchronized boolean registerCertFileForInstall(File file)
    {
    	logEntry("registerCertFileForInstall(): ");
    	
    	if (file == null)
    	{
    		logExitMessage("registerCertFileForInstall(): ", "File is null");
    		return false;
    	}
    	
    	logMessage("registerCertFileForInstall(): ", "Registering file: " + file);
    	
    	Certificate cert = null;
    	try
    	{
    		cert = getCert(file);
    	}
    	catch (IOException e)
    	{
    		logExitMessage("registerCertFileForInstall(): ", e.getMessage());
    		return false;
    	}
      		
    	if (cert == null)
    	{
    		logExitMessage("registerCertFileForInstall(): ", "Unable to create cert. File: " + file);
    		return false;
    	}
    	
    	// Make sure the cert isn't already installed
    	if (true == findMatch(cert, certTable.get(cert.getCertKey())))
    	{
    		logExitMessage("registerCertFileForInstall(): ", "Cert is already installed. File: " + file);
    		return true;
    	}
    	
    	// Make sure the cert isn't already registered
    	Iterator<Certificate> it = pendingCerts.iterator();
    	
    	while(it.hasNext())
    	{
    		Certificate pendingCert = it.next();
    		if (cert.equals(pendingCert))
    		{
    			logExitMessage("registerCertFileForInstall(): ", "Already registered file: " + file);
    			return true;
    		}
    	}
    	
    	// Give the cert a unique name: its prefix followed by "_i" and the stored suffix
    	cert.setUname(appendSuffix(cert.getPrefix()));
    	
    	// The DB write comes before the in-memory add, so the registry already holds the entry
    	// when the pending list gains it.
    	commitToDb(registryDb, cert.getCertKey(), cert);
    	
    	logExit("registerCertFileForInstall(): ");
    	return pendingCerts.add(cert);
    }
      
}   // End of class
