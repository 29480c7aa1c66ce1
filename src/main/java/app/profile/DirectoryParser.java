/*
 * Streams a network directory XML document and writes one database row per WiFi or Passpoint entry
 * point through WifiNetworkHelper.insert. Start tags reset per-entry state and read attributes,
 * and end tags store element text into fields. The end of each WifiEntryPoint or
 * PasspointEntryPoint builds a row from those fields. AuthProcedure elements are collected into a
 * map of EAP settings keyed by procedure name, and entry points look that map up with their
 * AuthenticationMethod text. Callers set the certificate path and directory id, then call readXML
 * once per directory; every field is instance state shared across these calls.
 */
package app.profile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.passpoint.nai.CredentialNaiIdentity;
import app.passpoint.nai.CredentialSource;
import app.passpoint.nai.RawNaiIdentity;
import app.passpoint.nai.RealmXmlCodec;
import app.cert.CertKey;
import app.cert.CertificateManager;
import app.usage3.WifiNetworkHelper;
import app.util.Logger;
import app.util.TextUtil;

/**
 * Parse the discovery information in a directory.
 * 
 */
public class DirectoryParser extends XmlParserBase {
	// xml element paths for WiFi entry points
	private final String[] wifiPath = {"NetworkDirectory", "WifiEntryPoint"};
	// xml element paths for Passpoint entry points
	private final String[] passpointPath = {"NetworkDirectory", "PasspointEntryPoint"};
	private final String[] wifiBroadcastPath = {"NetworkDirectory", "WifiEntryPoint", "Broadcast"};
	private final String[] passpointBroadcastPath = {"NetworkDirectory", "PasspointEntryPoint", "Broadcast"};
	private final String[] wifiSecurityPath = {"NetworkDirectory", "WifiEntryPoint", "Security"};
	private final String[] passpointSecurityPath = {"NetworkDirectory", "PasspointEntryPoint", "Security"};
	private final String[] wifiAuthMethodPath = {"NetworkDirectory", "WifiEntryPoint", "AuthenticationMethod"};
	private final String[] passpointAuthMethodPath = {"NetworkDirectory", "PasspointEntryPoint", "AuthenticationMethod"};
	private final String[] wifiPrefixPath = {"NetworkDirectory", "WifiEntryPoint", "Prefix"};
	private final String[] passpointPrefixPath = {"NetworkDirectory", "PasspointEntryPoint", "Prefix"};
	private final String[] wifiSuffixPath = {"NetworkDirectory", "WifiEntryPoint", "Suffix"};
	private final String[] passpointSuffixPath = {"NetworkDirectory", "PasspointEntryPoint", "Suffix"};
	
	private final String[] naiRealmPath = { "NetworkDirectory", "PasspointEntryPoint", "NAIRealmList", "NAIRealm" };
	private final String[] rcoiPath = { "NetworkDirectory", "PasspointEntryPoint", "RCOIList", "RCOI" };
	
	private final String[] keyValuePath = {"NetworkDirectory", "WifiEntryPoint", "KeyValue"};
	private final String[] inprPath = {"NetworkDirectory", "WifiEntryPoint", "INPR"};
	private final String[] gatewayReturnedUrlPath = {"NetworkDirectory", "WifiEntryPoint", "PostConnectURL", "UseGatewayReturnedURL"};
	private final String[] localContentUrlPath = {"NetworkDirectory", "WifiEntryPoint", "PostConnectURL", "LocalContentURL"};
	private final String[] ssidMatchPath = {"NetworkDirectory", "WifiEntryPoint", "SSIDMatchRegExp"};
	private final String[] wildCardPath = {"NetworkDirectory", "WifiEntryPoint", "SSIDMatchRegExp", "WildCardPattern"};
	private final String[] authProcedurePath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure"};
	/**
	 * The null entry sits at the level of the protocol element itself, whose name varies; when
	 * this path ends, that element's name is taken as the protocol.
	 */
	private final String[] protocolPath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null};
	private final String[] userCredentialPath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode", "User", "CredentialSource", "Account"};
	private final String[] definedCredentialPath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode", "User", "OuterTunnel", "DefinedCredentialSource", "Format"};
	private final String[] userSpecifiedPath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode", "User", "OuterTunnel", "UserSpecified"};
	private final String[] innerTunnelPath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "AuthMode", "User", "InnerTunnel", "DefinedCredentialSource", "Format"};
	private final String[] serverCertificatePath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "ServerCertificate"};
	private final String[] trustedCaPath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "ServerCertificate", "TrustedCAList", "CA"};
	private final String[] serverNamePath = {"NetworkDirectory", "AuthProcedureList", "AuthProcedure", "Protocol", null, "ServerCertificate", "ServerNameList", "Name"};
		
	// xml element paths for supported prefixes, suffixes and rate settings of WiFi entry points
	private final String[] supportedPrefixPath = {"NetworkDirectory", "WifiEntryPoint", "SupportedPrefixList", "SupportedPrefix"};
	private final String[] supportedSuffixPath = {"NetworkDirectory", "WifiEntryPoint", "SupportedSuffixList", "SupportedSuffix"};
	private final String[] commonRateSelectorPath = {"NetworkDirectory", "WifiEntryPoint","CommonRateSelector"};
	private final String[] iseelEnabledPath = {"NetworkDirectory", "WifiEntryPoint", "ISEELEnabled"};


	// Database object
	private WifiNetworkHelper database;

	// default values for database columns
	private String prefix = null;
	private String suffix = null;
	private String ssid = null;
	private String keyValue = null;
	private String security = null;
	private String authMethod = null;
	private String gatewayReturnedUrl = null;
	private String localContentUrl = null;
	private String broadcast = "true";
	private String trustedCaNames = null;
	private String inprValue = null;
	// The default value is false unless a SSIDMatchRegExp tag is found
	private boolean ssidMatchFlag = false;

	// counter to track how many directories we've processed by this parser
	private int directoryCount = 0;
	// counter for how many records have been inserted into this table so far
	private int recordCount = 0;
	private String directoryId = null;
	// Path to certificate files 
	private String certificatePath = null;

	/**
	 * EAP settings per AuthProcedure name. Nothing here clears the map, so procedures from an
	 * earlier directory stay visible to later ones, and a repeated name replaces the earlier
	 * entry.
	 */
	private HashMap<String, WifiNetworkRecord.EapConfig> profileMap = new HashMap<>();
	/**
	 * Each SupportedPrefix or SupportedSuffix text is added behind a comma, for example ",a,b";
	 * the leading commas are removed when the row is written.
	 */
	private String supportedPrefixes = "";
	private String supportedSuffixes = "";
	private String commonRateSelector = null;
	private String iseelEnabled = null;
	/**
	 * Null until an SSIDMatchRegExp start tag creates an empty list for its WildCardPattern
	 * children.
	 */
	private List<String> wildCardPatterns = null;
	
	/**
	 * Reset to null at each entry point and created on the first NAIRealm or RCOI end tag.
	 */
	private List<String> naiRealmList;
	private List<String> rcoiList;
	
	private String protocol;
	private RawNaiIdentity innerTunnelCredential;
	private CredentialNaiIdentity outerTunnelCredential;
	private String serverNames;
	private char separator = '|';
	/**
	 * Name of a trusted CA whose file exists under certificatePath; if several do, the last one
	 * wins.
	 */
	private String caFileName;
	private String procedureName;
	private String validateCertificateFlag;
	private String account;
	
	private String fqdn;
	
	public DirectoryParser(WifiNetworkHelper database) {
		this.database = database;
	}

	/**
	 * Routes an end tag by its current element path. Child elements store their text in fields,
	 * and the ends of AuthProcedure, WifiEntryPoint and PasspointEntryPoint use those fields. Only
	 * certificate loading for a WiFi entry point throws IOException.
	 */
	private void handleEndTag(XmlPullParser xpp) throws java.io.IOException {
		WifiNetworkRecord.EapConfig location;
		if (xpp.getName() != null) {
			if (isCurrentPath(authProcedurePath)) {
				// Validation is on only when the ValidateCertificate attribute reads "true" in any
				// case; an absent or different value turns it off.
				boolean isValidateServerCertificate = (validateCertificateFlag != null && validateCertificateFlag.equalsIgnoreCase("true"));
				location = new WifiNetworkRecord.EapConfig(account,protocol, procedureName, innerTunnelCredential, outerTunnelCredential, serverNames, trustedCaNames, caFileName, isValidateServerCertificate);
				
				// procedureName is null when the Name attribute is missing. HashMap accepts a null
				// key, so such a procedure is later matched by an entry point that has no
				// AuthenticationMethod.
				profileMap.put(procedureName, location);
				
				// Cleared so the next AuthProcedure does not inherit this one's protocol,
				// credentials, names or CA settings.
				protocol = null;
				innerTunnelCredential = null;
				outerTunnelCredential = null;
				caFileName = null;
				serverNames = null;
				trustedCaNames = null;
				validateCertificateFlag = null;
				account = null;
			} else if(isCurrentPath(definedCredentialPath)){
				// The outer identity records whether its format came from a defined source or from
				// user entry.
				outerTunnelCredential = new CredentialNaiIdentity(CredentialSource.DEFINED_SOURCE, getText());
			}
			else if(isCurrentPath(userSpecifiedPath)){
				outerTunnelCredential = new CredentialNaiIdentity(CredentialSource.USER_SPECIFIED, getText());
			}
			else if(isCurrentPath(innerTunnelPath)){
				innerTunnelCredential = new RawNaiIdentity(getText());
			}
			else if(isCurrentPath(trustedCaPath)){
				String trustCA = getText();
				// The CA text is first tried as a file under certificatePath, which must be set
				// before parsing; a null path would build a name starting with "null/".
				File crt = new File(certificatePath + '/' + trustCA);
				if (crt.exists()) {
					caFileName = trustCA;
				} else {
					// CA names with no file are collected, for example "caA" then "caB" gives
					// "caA|caB".
					if(trustedCaNames != null){
						StringBuffer buffer = new StringBuffer(trustedCaNames);
						trustedCaNames = buffer.append(separator).append(trustCA).toString();
					}
					else {
						trustedCaNames = trustCA;
					}
				}
			}
			else if(isCurrentPath(userCredentialPath)){
				account = getText();
			}
			else if (isCurrentPath(protocolPath)) {
				protocol = xpp.getName();
			} 
			else if (isCurrentPath(wifiPrefixPath) || isCurrentPath(passpointPrefixPath)) {
				prefix = getText();
			} else if (isCurrentPath(wifiSuffixPath) || isCurrentPath(passpointSuffixPath)) {
				suffix = getText();
			} else if (isCurrentPath(keyValuePath)) {
				keyValue = getText();
			} else if (isCurrentPath(wifiSecurityPath) || isCurrentPath(passpointSecurityPath)) {
				security = getText();
			} else if (isCurrentPath(wifiAuthMethodPath) || isCurrentPath(passpointAuthMethodPath)) {
				authMethod = getText();
			} 
			else if (isCurrentPath(localContentUrlPath)) {
				localContentUrl = getText();
			} else if (isCurrentPath(gatewayReturnedUrlPath)) {
				gatewayReturnedUrl = getText();
			} else if (isCurrentPath(inprPath)) {
				inprValue = getText();
			} else if (isCurrentPath(supportedPrefixPath)) {
				supportedPrefixes = supportedPrefixes + "," + getText();
			}
			else if (isCurrentPath(naiRealmPath)) {
				if (naiRealmList == null){
					naiRealmList = new ArrayList<String>();
				}
				naiRealmList.add( getText());
			}  
			else if (isCurrentPath(rcoiPath)) {
				if (rcoiList == null){
					rcoiList = new ArrayList<String>();
				}
				rcoiList.add( getText());
			} 
			else if (isCurrentPath(supportedSuffixPath)) {
				supportedSuffixes = supportedSuffixes + "," + getText();
			}
			else if (isCurrentPath(commonRateSelectorPath)) {
				commonRateSelector = getText();
			}
			else if (isCurrentPath(wildCardPath)) {
				// The list exists here because WildCardPattern sits inside SSIDMatchRegExp, whose
				// start tag creates it; blank patterns are dropped and the others trimmed.
				String wildCardPattern = getText();
				if (!TextUtil.isNullOrEmpty(wildCardPattern)) {
					wildCardPattern = wildCardPattern.trim();
					wildCardPatterns.add(wildCardPattern);
				}
			} 
			else if (isCurrentPath(iseelEnabledPath)) {
				iseelEnabled = getText();
				iseelEnabled = iseelEnabled.trim();
			} 
			else if(isCurrentPath(serverNamePath)){
				String serverName = getText();
				if(serverNames != null){
					StringBuffer buffer = new StringBuffer(serverNames);
					serverNames = buffer.append(separator).append(serverName).toString();
				}
				else {
					serverNames = serverName;
				}
			}
			else if (isCurrentPath(wifiBroadcastPath) || isCurrentPath(passpointBroadcastPath)) {
				// Overrides the "true" default set when the entry point started.
				broadcast = getText();			
			} else 	if (isCurrentPath(wifiPath)) {
				// Starts as validating; a matching procedure may turn validation off.
				boolean isValidateServerCertificate = true;
				String account = null;
				String certPEM = "";
				boolean isIOException = false;
				// The procedure must appear earlier in the document than the entry that names it,
				// because the map is filled only at AuthProcedure end tags.
				location = profileMap.get(authMethod);
				// A match replaces the entry's own protocol, credentials, server names and CA
				// names with the procedure's values.
				if(location != null){
					authMethod = location.getAuthenticationMethod();
					protocol = location.getProtocol();
					innerTunnelCredential = location.getInnerTunnelFormat();
					outerTunnelCredential = location.getOuterTunnelFormat();
					trustedCaNames = location.getConcatenatedTrustedCAs();
					serverNames = location.getConcatenatedServerNames();
					if(!location.getIsValidateServerCertificate()) isValidateServerCertificate = false;
					account = location.getAccount();
					if(location.getIsValidateServerCertificate()){
						String cert = location.getCaFileName();
						// A CA file is loaded only when validation is on and the procedure kept a
						// CA file name. An IOException while reading it is logged and leaves
						// certPEM empty; a null key throws out of readXML instead.
						if(!TextUtil.isNullOrEmpty(cert)){
							CertKey myKey = null;
							File crt = null;
							try {
								crt = new File(certificatePath + '/' + cert);
								myKey = CertificateManager.getKey(crt);
							} catch (IOException e) {
								Logger.info("OM.DirectoryParser", new Object[] {"IOException found: " + e.getMessage()});
								isIOException = true;
							}
							if(!isIOException){
								if(myKey == null){
									throw new IOException("certificate " + cert + " not found");
								}
								certPEM = myKey.toCanonicalString();
							}
						}
					}
				}

				// strip out the leading commas
				supportedPrefixes = stripLeading(supportedPrefixes, ',');
				supportedSuffixes = stripLeading(supportedSuffixes, ',');
				
				// Credential objects are stored as plain strings, and format holds the string form
				// of the outer credential's type.
				String innerFormat = null;				
				if(innerTunnelCredential != null){
					innerFormat = innerTunnelCredential.getValue();
				}
				String outerFormat = null;
				String format = null;
				if(outerTunnelCredential != null){
					outerFormat = outerTunnelCredential.getValue();
					format = outerTunnelCredential.getCredentialType().toString();
				}

				// without a matching auth procedure the validation flag is stored as null
				database.insert(directoryCount, ssid, prefix, suffix,
						authMethod, security, keyValue, directoryId, protocol,
						innerFormat, outerFormat, format, certPEM, 
						location != null ? (isValidateServerCertificate? "true" : "false") : null, gatewayReturnedUrl, localContentUrl, 
						inprValue, supportedPrefixes, supportedSuffixes, 
						commonRateSelector, iseelEnabled, ssidMatchFlag, 
						wildCardPatterns, broadcast, serverNames, trustedCaNames, account, null, null, null);
				// Counts rows written in the current readXML call, for its closing log line.
				recordCount++;
			} else if (isCurrentPath(passpointPath)) {
				recordPasspoint();
			}
		} 
	}

	/**
	 * Inserts the current Passpoint entry point into the database.
	 */
	private void recordPasspoint() {
		// Uses the same procedure lookup as WiFi entries, but loads no certificate: the
		// certificate column is always written as an empty string.
		WifiNetworkRecord.EapConfig location = profileMap.get(authMethod);
		boolean isValidateServerCertificate = true;
		String account = null;
		if(location != null){
			authMethod = location.getAuthenticationMethod();
			protocol = location.getProtocol();
			innerTunnelCredential = location.getInnerTunnelFormat();
			outerTunnelCredential = location.getOuterTunnelFormat();
			trustedCaNames = location.getConcatenatedTrustedCAs();
			serverNames = location.getConcatenatedServerNames();
			if(!location.getIsValidateServerCertificate()) isValidateServerCertificate = false;
			account = location.getAccount();
		}
		
		// strip out the leading commas
		supportedPrefixes = stripLeading(supportedPrefixes, ',');
		supportedSuffixes = stripLeading(supportedSuffixes, ',');
		
		String innerFormat = null;				
		if(innerTunnelCredential != null){
			innerFormat = innerTunnelCredential.getValue();
		}
		String outerFormat = null;
		String format = null;
		if(outerTunnelCredential != null){
			outerFormat = outerTunnelCredential.getValue();
			format = outerTunnelCredential.getCredentialType().toString();
		}

		String rcoiStr = null;
		String naiRealmStr = null;

		// Realm and RCOI lists are turned into strings by RealmXmlCodec; an absent list leaves its
		// column null.
		RealmXmlCodec realmXmlCodec = new RealmXmlCodec();
		if (naiRealmList != null) {
			naiRealmStr = realmXmlCodec.serializeNAIRealmList(naiRealmList);
		}
		if (rcoiList != null) {
			rcoiStr = realmXmlCodec.serializeRCOIList(rcoiList);
		}
		
		Logger.info("OM.DirectoryParser", new Object[] { "create passpoint record" });
		
		// Unlike WiFi rows, Passpoint rows fill the last three columns with the fqdn and the
		// serialized realm and RCOI lists.
		database.insert(directoryCount, ssid, prefix, suffix,
				authMethod, security, keyValue, directoryId, protocol,
				innerFormat, outerFormat, format, "", 
				location != null ? (isValidateServerCertificate? "true" : "false") : null, gatewayReturnedUrl, localContentUrl, 
				inprValue, supportedPrefixes, supportedSuffixes, 
				commonRateSelector, iseelEnabled, ssidMatchFlag, 
				wildCardPatterns, broadcast, serverNames, trustedCaNames,
				account, fqdn, naiRealmStr, rcoiStr);
		
		recordCount++;
	}

	/**
	 * Removes every leading occurrence of c, for example ",,a,b" becomes "a,b"; an empty string,
	 * or one made only of c, returns "".
	 */
	private String stripLeading(String s, char c) {
		StringBuilder b = new StringBuilder(s);
		int i = 0;
		while (i < b.length() && b.charAt(i) == c)
			i++;
		return b.substring(i, b.length());
	}

	@Override
	protected boolean processXml(XmlPullParser xpp)
			throws java.io.IOException, XmlPullParserException {
		int eventType = xpp.getEventType();

		switch (eventType) {
		case XmlPullParser.START_TAG:
			// Entry points are recognized by element name alone. Each WifiEntryPoint start clears
			// every per-entry field before its children are read; without this, values from the
			// previous entry would carry into the next row.
			if (xpp.getName().equals("WifiEntryPoint")) {

				ssid = null;
				naiRealmList = null;
				rcoiList = null;
				prefix = null;
				suffix = null;
				keyValue = null;
				security = null;
				authMethod = null;
				protocol = null;
				innerTunnelCredential = null;
				outerTunnelCredential = null;
				serverNames = null;
				trustedCaNames = null;
				caFileName = null;
				validateCertificateFlag = null;
				gatewayReturnedUrl = null;
				localContentUrl = null;
				inprValue = null;
				supportedPrefixes = "";
				supportedSuffixes = "";
				// The rate selector defaults to "*" unless a CommonRateSelector element replaces
				// it.
				commonRateSelector = "*";
				iseelEnabled = null;
				ssidMatchFlag = false;
				wildCardPatterns = null;
				broadcast = "true";
				account = null;
				
				if (xpp.getAttributeCount() >= 0)
					ssid = xpp.getAttributeValue(null, "ssid");				
			} 
			else if (xpp.getName().equals("PasspointEntryPoint")) {
					fqdn = null;
					ssid = null;
					keyValue = null;
					gatewayReturnedUrl = null;
					localContentUrl = null;
					inprValue = null;
					ssidMatchFlag = false;
					wildCardPatterns = null;
					serverNames = null;
					naiRealmList = null;
					rcoiList = null;
					prefix = null;
					suffix = null;
					security = null;
					authMethod = null;
					protocol = null;
					innerTunnelCredential = null;
					outerTunnelCredential = null;
					trustedCaNames = null;
					validateCertificateFlag = null;
					supportedPrefixes = "";
					supportedSuffixes = "";
					commonRateSelector = "*";
					iseelEnabled = null;
					broadcast = "true";
					account = null;
					
					// fqdn is read only for Passpoint entries; WiFi rows pass null in its place.
					fqdn = xpp.getAttributeValue(null, "fqdn");
			}
			else if(isCurrentPath(authProcedurePath)){
				// This Name becomes the procedure's key in profileMap when its end tag is reached.
				procedureName = xpp.getAttributeValue(null, "Name");
			}
			else if(isCurrentPath(serverCertificatePath)){
				// Kept as raw text and interpreted at the AuthProcedure end tag.
				validateCertificateFlag = xpp.getAttributeValue(null, "ValidateCertificate");
			}
			else if (isCurrentPath(ssidMatchPath)) {
				// Marks the entry as using SSID pattern matching and starts an empty list for its
				// WildCardPattern children.
				ssidMatchFlag = true;
				wildCardPatterns = new ArrayList<String>();
			}
			break;
		case XmlPullParser.END_TAG:
			handleEndTag(xpp);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void readXML(InputStream input) throws java.io.IOException {
		// directoryCount is 1 for the first directory read and rises with each call; it is the
		// first column of every row inserted.
		directoryCount++;
		recordCount = 0;
		try {
			super.readXML(input);
		} catch (IOException e) {
			Logger.error("OM.DirectoryParser", e.getMessage());
			throw e;
		} catch (Exception e) {
			Logger.error("OM.DirectoryParser", e.getMessage());
		}
		Logger.info("OM.DirectoryParser",
				new Object[] { String.format("loaded %d records", recordCount) });
	}

	/**
	 * The directory holding CA files, used to check whether a TrustedCA entry names a file and to
	 * load that CA's key; set it before readXML.
	 */
	public void setCertificatePath(String certificatePath) {
		this.certificatePath = certificatePath;
	}

	/**
	 * Written into every row inserted afterward, until it is changed.
	 */
	public void setDirectoryID(String id) {
		this.directoryId = id;
	}
}
