/*
 * Loads the GlobalCMPolicy.xml of the newest profile and answers which provider configurations
 * apply to a network name. initialize empties the network and provider maps and picks the location
 * whose policy file reports the highest non-zero version. It then parses that file twice:
 * NetworkPolicyParser fills failovers and per-network NetworkInfo2 lists, and AuthPolicyParser
 * fills provider configs keyed by NetworkInfo2. getAuthServices joins the two by network name.
 * Parse errors are logged, and whatever was read before the error is kept.
 */
package app.passpoint.policy;

import android.content.Context;

import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.profile.StoreInfoParser;
import app.util.Logger;
import app.util.NumberParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PolicyLoader
{
	private static final FileNameWithExtension policyConfigName = new FileNameWithExtension("GlobalCMPolicy", "XML");
	
	/**
	 * Keyed by NetworkInfo2, whose equality uses only the name, so a later config for the same
	 * name replaces the earlier one. Linked maps keep the order of the file.
	 */
	private final HashMap<NetworkInfo2, ProviderConfig> authServices = new LinkedHashMap<NetworkInfo2, ProviderConfig>();
	private final HashMap<String, List<PolicyFailover> > failovers = new LinkedHashMap<String, List<PolicyFailover>>();
	private final HashMap<String, List<NetworkInfo2> > networkInfos = new LinkedHashMap<String, List<NetworkInfo2>>();

	private void clearPolicies()
	{
		networkInfos.clear();
		authServices.clear();
	}

	private void closeQuietly(FileInputStream stream)
	{
		if( null == stream )
			return;

		try
		{
			stream.close();
		}
		catch(IOException e)
		{
			Logger.error("SMC.InflightPolicy", "IOException:", e.getMessage() );
		}
	}

	/**
	 * Reads the declared version of the policy file in the app profile and in the bundled client
	 * config, and returns the location with the larger version. Returns null if neither has a
	 * non-zero version. Example: versions 5 and 3 give AppProfile; on a tie the bundle wins
	 * because its put replaces the profile's entry.
	 */
	private ConfigManager.ConfigLocation selectLatestProfile(Context context)
	{
		Map<Integer, ConfigManager.ConfigLocation> profiles = new LinkedHashMap<Integer, ConfigManager.ConfigLocation>();
		fillProfilePriorities(ConfigManager.ConfigLocation.AppProfile, context, profiles);
		fillProfilePriorities(ConfigManager.ConfigLocation.AppBundle_OmClientConfig, context, profiles);

		if( ! profiles.isEmpty() )
		{
			return profiles.get(Collections.max(profiles.keySet(), new Comparator<Integer>(){
				@Override
				public int compare(Integer lhs, Integer rhs){
					return (lhs<rhs)? -1 : lhs.equals(rhs)? 0 : 1;
				}
			}));
		}

		return null;
	}

	private void loadPolicy(Context context)
	{
		ConfigManager.ConfigLocation location = selectLatestProfile(context);
		if( null != location )
		{
			// The file is looked up again for the chosen location; if it is missing, the maps stay
			// empty.
			File configFile = ConfigManager.getInstance(context).findConfigFile(new ConfigManager.ConfigLocation[]{location}, policyConfigName );
			if( (null != configFile) && configFile.exists() )
			{
				loadFailovers( configFile );
				loadAuthServices( configFile );
			}
		}
	}
	
	private void fillProfilePriorities( final ConfigManager.ConfigLocation location, Context context, final Map<Integer, ConfigManager.ConfigLocation> profiles )
	{
		File policyFile = ConfigManager.getInstance(context).findConfigFile(new ConfigManager.ConfigLocation[]{location}, policyConfigName );
		if( (null != policyFile) && policyFile.exists() )
		{
			FileInputStream stream = null;
			try
			{
				stream = new FileInputStream(policyFile);
				
				StoreInfoParser.StoreInfoListener listener = new StoreInfoParser.StoreInfoListener()
				{
					@Override
					public void addStoreInfo( String name, String path, String id, String ver )
					{
						// Versions that NumberParser turns into 0 are not recorded.
						int priority = NumberParser.getInteger(ver);
						if( 0 != priority )
							profiles.put(priority, location);
					}
				};
				StoreInfoParser parser = new StoreInfoParser( listener, policyConfigName.getFullFilename() );
				parser.readXML( stream );
			}
			catch(Exception e)
			{
				Logger.error("SMC.InflightPolicy", "Exception:", e.getMessage() );
			}
			finally
			{
				closeQuietly(stream);
			}
		}
	}

	private void loadAuthServices(File configFile)
	{
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream(configFile);

			AuthPolicyParser.AuthServiceListener listener = new AuthPolicyParser.AuthServiceListener()
			{
				@Override
				public void updateAuthService(NetworkInfo2 networkInfo, ProviderConfig providerConfig)
				{
					authServices.put(networkInfo, providerConfig);
				}
			};
			AuthPolicyParser parser = new AuthPolicyParser( listener );
			parser.readXML( stream );
		}
		catch(Exception e)
		{
			Logger.error("SMC.InflightPolicy", e.getMessage() );
		}
		finally
		{
			closeQuietly(stream);
		}
	}

	private void loadFailovers(File configFile)
	{
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream(configFile);

			NetworkPolicyParser.NetworkListener listener = new NetworkPolicyParser.NetworkListener()
			{
				@Override
				public void updateFailOver(String network, PolicyFailover policyFailover)
				{
					// Appends to the network's list, creating the list the first time the network
					// appears, so repeated entries keep their file order.
					if( failovers.containsKey(network) )
						failovers.get(network).add( policyFailover );
					else
					{
						List<PolicyFailover> list = new LinkedList<PolicyFailover>();
						list.add( policyFailover );
						failovers.put(network, list);
					}
				}

				@Override
				public void updateNetworkInfo(String network, NetworkInfo2 networkInfo)
				{
					if( networkInfos.containsKey(network) )
						networkInfos.get(network).add( networkInfo );
					else
					{
						List<NetworkInfo2> list = new LinkedList<NetworkInfo2>();
						list.add( networkInfo );
						networkInfos.put(network, list);
					}
				}
			};
			NetworkPolicyParser parser = new NetworkPolicyParser( listener );
			parser.readXML( stream );
		}
		catch(FileNotFoundException e)
		{
			Logger.error("SMC.InflightPolicy", e.getMessage() );
		}
		catch(Exception e)
		{
			Logger.error("SMC.InflightPolicy", e.getMessage() );
		}
		finally
		{
			closeQuietly(stream);
		}
	}

	/**
	 * Returns copies of the provider configs for each NetworkInfo2 listed under the ssid, in list
	 * order, and skips names that have no config; an unknown ssid gives an empty list. Before
	 * cloning, the stored config's enabled flag is overwritten with that entry's showCaptcha, so
	 * the stored value reflects the last lookup.
	 */
	public List<ProviderConfig> getAuthServices(String ssid)
	{
		List<ProviderConfig> list = new LinkedList<ProviderConfig>();

		List<NetworkInfo2> network = networkInfos.get(ssid);
		if( null != network && network.size() > 0 )
		{
			for(NetworkInfo2 item : network)
			{
				ProviderConfig config = authServices.get(item);
				if( null != config )
				{
					config.enabled = item.isShowCaptcha();
					list.add( config.clone() );
				}
			}
		}

		return list;
	}

	/**
	 * Must run before getAuthServices; calling it again reloads from whichever profile is now
	 * newest.
	 */
	public void initialize(Context context)
	{
		clearPolicies();
		loadPolicy(context);
	}
}
