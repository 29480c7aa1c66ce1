/*
 * Keeps one Passpoint provider's domain name, NAI list, roaming consortium identifiers and network
 * record. With caller-supplied credentials, it turns them into an Android PasspointConfiguration
 * that holds a home provider and a TTLS user credential. On a separate path,
 * loadPasspointDirectoryRecord builds authentication records from the current network record, then
 * initNetworkFields may replace that record with the first authentication record's own;
 * getCurrentAuthRecord reads from the same list. The inner identity becomes the username, so
 * setEapInnerIdenity must be called before the configuration is built.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.util.Base64;

import app.network.Credentials;
import app.passpoint.nai.CertificateChecker;
import app.profile.WifiNetworkRecord;

import com.sollevel.auth.AuthRecordBuilder;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.NaiCredentialBuilder;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.List;

public final class PasspointEntry
{
    private static final String LOG_TAG = "OM.PasspointEntry";

    private String                  fqdn = "";
    private String eapInnerIdentity;
    public WifiNetworkRecord        nwRecord;
    private List<String>            nais;
    private List<String>            roamingConsortiumOis;
    AuthRecordList                  authRecords = new AuthRecordList(null, false);
    /**
     * Index into authRecords; at its starting value of -1, getCurrentAuthRecord falls back to the
     * first record.
     */
    private int                     currentRecordIndex = -1;

    public PasspointEntry(String fqdn, String ssid, WifiNetworkRecord nwRecord, List<String> nais, List<String> rcoi)
    {
        WifiNetwork.ipass2AndroidWifiEncryption(ssid);
        this.nwRecord = nwRecord;
        this.nais = nais;
        this.roamingConsortiumOis = rcoi;
        this.fqdn = fqdn;
    }

    /**
     * Parses a protocol string made of two dash-separated parts, such as "EAP-TTLS",
     * and returns the part after the dash.
     * @param nonEapMethod protocol string
     * @return non EAP method or null if the string does not have exactly two parts
     */
    private String parseNonEapMethod(String nonEapMethod)
    {
        final String delimiter = "-"; 
        final int indexOfEapInnerNonEapMethod = 1;
        
        String innerMethod = null; 
        
        String[] eapType = nonEapMethod.split(delimiter);
        // split drops trailing empty parts, so "EAP-TTLS" gives two parts and returns "TTLS".
        // "EAP-TTLS-X" has three parts and "EAP-" has one, so both return null.
        if(eapType.length == 2)
        {
            innerMethod = eapType[indexOfEapInnerNonEapMethod];
        }
        return innerMethod;

    }
    
    /**
     * Fills PasspointConfiguration. 
     * @param config PasspointConfiguration to be filled with provider's configuration
     * @param creds Credentials
     * @param friendlyName friendly name of the home service provider
     * @return true if the configuration was filled
     */
    public boolean createPasspointConfiguration(PasspointConfiguration config, Credentials creds, String friendlyName)
    {

        // The checks run in this order: a missing record, then missing EAP settings or
        // credentials, then an empty domain name. Each returns false before any home provider or
        // credential is set on the configuration.
        if (nwRecord == null)
        {
            ConnectionLog.e(LOG_TAG, "no record exists");
            return false;
        }

        if (config == null)
            config = new PasspointConfiguration();

        ConnectionLog.i(LOG_TAG, "creating passpoint config for", this.toString());

        WifiNetworkRecord.EapConfig eapConfig = nwRecord.getEapConfig();

        if (eapConfig == null || creds == null)
            return false;
        
        HomeSp homeSp = new HomeSp();
        if(fqdn != null && !fqdn.isEmpty())
        {
            homeSp.setFqdn(fqdn);
            homeSp.setFriendlyName(friendlyName);
            if (roamingConsortiumOis != null)
            {
                long ois[] = new long[roamingConsortiumOis.size()];
                
                // Each identifier is read as hexadecimal, so "FF" becomes 255; an entry that is
                // not hex throws NumberFormatException out of this method.
                for(int i = 0; i < roamingConsortiumOis.size(); i++)
                    ois[i] = Long.valueOf(roamingConsortiumOis.get(i), 16);
                
                homeSp.setRoamingConsortiumOis(ois);
            }
            ConnectionLog.i(LOG_TAG, homeSp.toString());
        }
        else
        {
            ConnectionLog.e(LOG_TAG, "Server domain list is empty, required for server validation"); 
            return false;
        }
        
        config.setHomeSp(homeSp);
        
        Credential cred = new Credential();
        Credential.UserCredential userCred = new Credential.UserCredential();
        
        // This is null unless setEapInnerIdenity was called earlier.
        userCred.setUsername(eapInnerIdentity);
        // The password is stored as the Base64 of its bytes in the platform default charset, not
        // as plain text.
        userCred.setPassword(Base64.encodeToString(creds.getPassword().getBytes(), Base64.DEFAULT));
        // Taken from the record's protocol string by parseNonEapMethod, so a protocol that is not
        // made of exactly two dash-separated parts leaves this null.
        userCred.setNonEapInnerMethod(parseNonEapMethod(eapConfig.getProtocol()));
        // EAP-TTLS
        userCred.setEapType(21);
        cred.setUserCredential(userCred);

        // Only the first NAI is used as the realm; with no NAIs the realm is left unset.
        if(nais != null && nais.size() > 0)
            cred.setRealm(nais.get(0));

        // CA certificate from the record's trusted CA list
        cred.setCaCertificate(CertificateChecker.getCertificate(eapConfig.getTrustedCAList()));
        
        config.setCredential(cred);
        
        ConnectionLog.v(LOG_TAG, config.toString());
        
        return true;
    }

    public NaiCredentialBuilder getCurrentAuthRecord()
    {
        // Any index outside 0 to size-1 falls back to the first record.
        if ((currentRecordIndex >= 0) && (currentRecordIndex < authRecords.size()))
        {
            return authRecords.get(currentRecordIndex);
        }
        else
        {
            return authRecords.get(0);
        }
    }

    public String getDirID()
    {
        return (nwRecord != null) ? nwRecord.getDirectoryId() : "";
    }
    
    public String getFQDN()
    {
        return fqdn;
    }
    
    public WifiNetworkRecord getNwRec()
    {
        return nwRecord;
    }

    public void initNetworkFields()
    {
        if (authRecords.size() > 0 && authRecords.get(0) != null)
        {
            // The first authentication record's network record replaces the current one. When
            // there is no usable first record, the current one is kept.
            nwRecord = authRecords.get(0).getNwRecord();
        }
        else
        {
            ConnectionLog.i(LOG_TAG, "Not a managed network");
        }
    }

    public boolean isAutoConnectable()
    {
        return nwRecord != null && nwRecord.getSource() == WifiNetworkRecord.ProfileSource.DIRECTORY;
    }

    public void loadPasspointDirectoryRecord(Context context)
    {
        ConnectionLog.i(LOG_TAG, "Loading passpoint directory record ");
        
        authRecords = AuthRecordBuilder.getInstance().buildAuthRecords(context, nwRecord);
        // Must come after buildAuthRecords, because it reads the list just assigned and may
        // replace the nwRecord that was used to build it.
        initNetworkFields();
    }
    
    public void setEapInnerIdenity(String eapInnerIdentity)
    {
        this.eapInnerIdentity = eapInnerIdentity;
    }

    @Override
    public String toString()
    {
        StringBuilder rstr = new StringBuilder();

        if (nais != null)
        {
            rstr.append(" nai=").append(nais);
        }
        if (roamingConsortiumOis != null)
        {
            // Only the hash code of the identifier list is printed, and the domain name is not
            // printed at all.
            rstr.append(" rcoi=").append(roamingConsortiumOis.hashCode());
        }

        return rstr.toString();
    }    
}
