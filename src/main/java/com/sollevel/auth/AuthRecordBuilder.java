package com.sollevel.auth;

import android.content.Context;

import app.passpoint.nai.CredentialNaiIdentity;
import app.passpoint.nai.RawNaiIdentity;
import app.profile.ConfigManager;
import app.profile.ContractXmlLoader;
import app.profile.RateMapParser;
import app.profile.WifiNetworkRecord;
import app.profile.WifiNetworkRecordList;
import app.util.ConnectConfig.LimitType;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the list of authentication records for network records.
 * For records of rate based access types, the supported prefixes and suffixes are expanded
 * into multiple records, ordered by the preferred rate type.
 */
public class AuthRecordBuilder implements ContractXmlLoader.ContractListener,
		RateMapParser.RateMapListener {

	// The priority, in order, for records
	private enum Priority {
		/**
		 * Declaration order is the output order: getDedupedRecords walks Priority.values(), so
		 * High records come before Normal, then Low.
		 */
		High, Normal, Low
	}

	/**
	 * Groups are keyed by priority; each group keeps insertion order, so within a priority the
	 * candidate order from expandCandidates is preserved.
	 */
	private class RecordGroups {

		// This object contains records in all priority groups. Entries are ArrayList objects
		Map<Priority, ArrayList<NaiCredentialBuilder>> groups;

		RecordGroups() {
			groups = new HashMap<Priority, ArrayList<NaiCredentialBuilder>> ();
		}

		void addRecord(Priority priority, NaiCredentialBuilder record) {
			ArrayList<NaiCredentialBuilder> recordList = groups.get(priority);
			if (recordList == null) {
				recordList = new ArrayList<NaiCredentialBuilder>();
				groups.put(priority, recordList);
			}
			recordList.add(record);
		}
		// Returns a list of records with duplicates removed
		// Earlier added records takes priority
		List<NaiCredentialBuilder> getDedupedRecords(Context context) {
			List<NaiCredentialBuilder> list = new ArrayList<NaiCredentialBuilder>();
			Set<String> ssids = new HashSet<String>();
			for (Priority priority : Priority.values()) {
				ArrayList<NaiCredentialBuilder> recordList = groups.get(priority);
				if (recordList != null) {
					for (NaiCredentialBuilder record : recordList) {
						String key = record.toString(context);
						if (!ssids.contains(key)) {
							list.add(record);
							ssids.add(key);
						}
					}
				}
			}
			return list;
		}
	}

	// Used for compiling preliminary information about records before they're actually constructed
	private class RecordCandidate {
		WifiNetworkRecord profile;
		Priority priority;
		String prefix;
		String suffix;
		/**
		 * Prefix and suffix start null; assignPrefixSuffix relies on both being null to decide
		 * whether to fall back to the first list entries.
		 */
		RecordCandidate(WifiNetworkRecord profile) {
			this.priority = Priority.Normal;
			this.prefix = null;
			this.suffix = null;
			this.profile = profile;
		}
	}

	private class RateEntry {
		private String primary;
		private String secondary;

		RateEntry(String primary, String secondary) {
			this.primary = primary;
			this.secondary = secondary;
		}

		String getPrimary() {
			return this.primary;
		}

		String getSecondary() {
			return this.secondary;
		}
	}

	// Indicates whether a rate entry was selected for the preferred rate type
	private boolean rateSelected;
	// Current active rate selection
	private RateEntry currentRate;
	// Mapping of all available rate entries, mapped by LimitType keys
	private Map<LimitType, RateEntry> rateMap;
	// Preferred rate limit type
	private LimitType preferredRateType;
	// Contract ID of the active rate plan
	private String contractId;
	// THis class implements a basic singleton pattern
	private static AuthRecordBuilder instance = null;
	
	private AuthRecordBuilder() {
		this.rateMap = new HashMap<LimitType, RateEntry>();
		this.preferredRateType = LimitType.Time;
		this.contractId = "0.V0";
	}

	/**
	 * Checks if the record is allowed, based on preferred rate limit type and on wildcard rate selector. 
	 * @param profile the network record to check
	 * @param checkRate true to also filter by the preferred rate limit type
	 * @return boolean indicating whether record should be further evaluated/created.
	 */
	private boolean isRecordAllowed(WifiNetworkRecord profile, boolean checkRate) {
		// A null selector skips the wildcard check and matches no rate type in the rate switch.
		String rateType = profile.getCommonRateSelector();
		// always reject wildcard
		if ("*".equals(rateType)) {
			return false;
		}
		if (checkRate) {
			// The record matching the preferred type is rejected here, so with Time preferred a
			// "T" selector stops expansion once a rate-matched candidate has been added.
			switch (preferredRateType) {
			case Time:
				if ("T".equals(rateType)) {
					return false;
				}
				break;
			case Volume:
				if ("V".equals(rateType)) {
					return false;
				}
				break;
			default:
				// Nothing to do for this
				// No filtering of records that use wildcard requiring chosen rate.
			}
		}
		return true;
	}

	// Returns the item from the list matching the given key, ignoring case, or null,
	// if not matched.
	private String findMatching(String key, List<String> items) {
		// Returns the list's own spelling, not the key, so the later remove() on the list finds
		// the exact element.
		for (String item: items) {
			if (item.equalsIgnoreCase(key)) {
				return item;
			}
		}
		return null;
	}
	
	// Copies items from the given array into an array list, returning the list.
	private <T> ArrayList<T> toList(T[] items) {
		if (items == null) {
			return new ArrayList<T>();
		}
		ArrayList<T> list = new ArrayList<T>(items.length);
		for (T item: items) {
			list.add(item);
		}
		return list;
	}

	private NaiCredentialBuilder createEapRecord(WifiNetworkRecord profile,
			String authFormat, RecordCandidate candidate, boolean usidEnabled) {
		NaiCredentialBuilder record;
		String account;	
		RawNaiIdentity innerNai;
		CredentialNaiIdentity outerNai;
		ConnectionLog.info("OM.AuthRecordBuilder", new Object[]{"create8021xRecord"});
		WifiNetworkRecord.EapConfig eapConfig = profile.getEapConfig();
		
		if (eapConfig != null) {
			innerNai = eapConfig.getInnerTunnelFormat();
			outerNai = eapConfig.getOuterTunnelFormat();
			account = eapConfig.getAccount();
		}
		else {
			// Without an EAP config the record gets an empty account and no inner or outer
			// identities.
			account = "";
			innerNai = null;
			outerNai = null;
		}
		record = new NaiCredentialBuilder(profile, authFormat, account, 
				innerNai, outerNai, candidate.prefix, candidate.suffix, usidEnabled);
		return record;
	}

	// Build a list of records from a collection of candidates
	private List<NaiCredentialBuilder> buildRecords(Context context, List<RecordCandidate> candidates) {
		ConfigManager config = ConfigManager.getInstance(context);
		RecordGroups groups = new RecordGroups();
		NaiCredentialBuilder record;
		for (RecordCandidate candidate : candidates) {
			WifiNetworkRecord profile = candidate.profile;
			String directoryId = profile.getDirectoryId();
			String authFormat = config.getAuthFormat(directoryId);
			boolean usidEnabled = config.isDirUsidEnabled(directoryId);
			if (profile.is8021X()) {
				record = createEapRecord(profile, authFormat, candidate, usidEnabled);
				if (record != null) {
					groups.addRecord(candidate.priority, record);
				}
			}
			// Base: Create base record
			else {
				record = new NaiCredentialBuilder(profile, authFormat,
					candidate.prefix, candidate.suffix, usidEnabled, false, false);
				groups.addRecord(candidate.priority, record);
			}
		}
		// Dedup runs across all candidates of the batch, so identical records from different
		// network records collapse to the first.
		return groups.getDedupedRecords(context);
	}

	// Create a list of record candidates from the given profile
	private List<RecordCandidate> expandCandidates(WifiNetworkRecord profile) {
		List<RecordCandidate> candidates = new ArrayList<RecordCandidate>();
		RecordCandidate candidate = new RecordCandidate(profile);
		// If we don't have rate info or supported prefixes/suffixes, then we
		// can't expand further, so we return the current value as is.
		if (!rateSelected || (profile.getSupportedPrefixList() == null 
			|| profile.getSupportedPrefixList().length == 0) 
			&& (profile.getSupportedSuffixList() == null 
				|| profile.getSupportedSuffixList().length == 0)) {
			candidate.priority = Priority.High;
			candidate.prefix = profile.getPrefix();
			candidate.suffix = profile.getSuffix();
			candidates.add(candidate);
			return candidates;
		}
		ArrayList<String> prefixList = toList(profile.getSupportedPrefixList());
		ArrayList<String> suffixList = toList(profile.getSupportedSuffixList());
		// Each pass consumes the chosen prefix and suffix, so the loop ends when both lists are
		// empty. With prefixes [A,B] and no suffixes it yields two candidates, A then B.
		while (!(prefixList.isEmpty() && suffixList.isEmpty())) {
			boolean ratePref = assignPrefixSuffix(candidate, currentRate, prefixList, suffixList);
			// The candidate is kept even when the check below rejects the record; the rejection
			// only stops further expansion.
			candidates.add(candidate);
			if (!isRecordAllowed(profile, ratePref)) {
				break;
			}
			// Remove the selected prefix and suffix.
			if (candidate.prefix != null && prefixList.size() > 0) {
				prefixList.remove(candidate.prefix);
			}
			if (candidate.suffix != null && suffixList.size() > 0) {
				suffixList.remove(candidate.suffix);
			}
			// Create a new candidate for next iteration
			candidate = new RecordCandidate(profile);
		}
		return candidates;
	}

	// Update the selected rate, based on active rate type
	private void selectRateEntry() {
		// If the preferred type has no rate entry, rateSelected and currentRate keep their earlier
		// values.
		if (rateMap.containsKey(preferredRateType)) {
			currentRate = rateMap.get(preferredRateType);
			rateSelected = true;
		}
	}

	/**
	 * Obtains the AuthRecordBuilder object
	 * @return AuthRecordBuilder
	 */
	public static AuthRecordBuilder getInstance() {
		if (instance == null) {
			// The first call loads from the configured profile path; later calls return the same
			// instance without reloading.
			init(ConfigManager.getProfilePath());
		}
		return instance;
	}

	private boolean isEapAccessType(String authTypeString) {
		boolean result;
		switch(NetworkUtil.getAccessType(authTypeString)) {
			case GIS:
			case CG:
			case GC:
			case PRP1:
			case X8021:
			case FLT3:
			case FLT1:
			case FLT2:
			case DS:
			case FHIS:
			case FHIS2:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	private void resetState(String profilePath) {
		this.contractId = "0.V0";
		// Written through the static instance, which is this object once init has created it.
		instance.preferredRateType = LimitType.Time;
		ContractXmlLoader loader = new ContractXmlLoader(profilePath, this);
		loader.load();
	}

	/**
	 * Initializes the AuthRecordBuilder from the rate map and contract data at the given path.
	 * @param profilePath 
	 * The path of the internal configuration file.
	 */
	public synchronized static void init(String profilePath) {
		if (instance == null) {
			instance = new AuthRecordBuilder();
		}
		instance.loadRateMap(profilePath);
		instance.resetState(profilePath);
		instance.selectRateEntry();
	}

	private void loadRateMap(String profilePath) {
		// Cleared so a repeated init does not keep entries from an earlier profile.
		instance.rateMap.clear();
		RateMapParser parser = new RateMapParser(profilePath, this);
		parser.load();
	}

	// Select prefix and suffix from matching elements in the lists; if neither matches, the first of each list is used
	// Returns true if either preffered prefix or suffix was selected
	private boolean assignPrefixSuffix(RecordCandidate candidate, RateEntry rateEntry, ArrayList<String> prefixList, ArrayList<String> suffixList) {
		boolean rateSelected = false;
		String prefix = findMatching(rateEntry.getPrimary(), prefixList);
		if (prefix != null) {
			rateSelected = true;
			candidate.prefix = prefix;
			candidate.priority = Priority.Normal;
		}
		String suffix = findMatching(rateEntry.getSecondary(), suffixList);
		if (suffix != null) {
			rateSelected = true;
			candidate.suffix = suffix;
			candidate.priority = Priority.Normal;
		}
		// If we are still without a prefix or suffix, choose first from each list, if any
		if (candidate.prefix == null && candidate.suffix == null) {
			if (prefixList.size() > 0) {
				candidate.prefix = prefixList.get(0);
			}
			if (suffixList.size() > 0) {
				candidate.suffix = suffixList.get(0);
			}
			candidate.priority = Priority.Low;
		}
		return rateSelected;
	}
	
	@Override
	public void addRateMap(LimitType limitType, String prefix, String suffix) {
		rateMap.put(limitType, new RateEntry(prefix, suffix));
	}

	/**
	 * Returns a list of authentication records for the given network record.
	 *
	 * @param context the context
	 * @param nwRecord the network record for which to build auth records
	 * @return a non-exclusive AuthRecordList
	 */
	public AuthRecordList buildAuthRecords(Context context, WifiNetworkRecord nwRecord) {
		List<NaiCredentialBuilder> records = new LinkedList<NaiCredentialBuilder>();
		// List of EAP records, or the single base record
		List<RecordCandidate> candidates = new ArrayList<RecordCandidate>();

		if (isEapAccessType(nwRecord.getAuthMethod())) {
			candidates.addAll(expandCandidates(nwRecord));
		}
		else {
			// candidates is always empty at this point for a single record, so this branch never
			// runs.
			if (!candidates.isEmpty()) {
				records.addAll(buildRecords(context,candidates));
				candidates.clear();
			}
			records.add(new NaiCredentialBuilder(nwRecord));
		}
		if (!candidates.isEmpty()) {
			records.addAll(buildRecords(context, candidates));
		}
		return new AuthRecordList(records, false);
	}

	/**
	 * Builds the authentication records for all network records of the given list.
	 * Records of the listed access types are expanded into rate based entries.
	 *
	 * @param context the context
	 * @param nwRecordList the list of network records.
	 * @return an AuthRecordList that is exclusive if the network record list is exclusive.
	 */
	public AuthRecordList buildAuthRecords(Context context, WifiNetworkRecordList nwRecordList) {
		List<NaiCredentialBuilder> records = new LinkedList<NaiCredentialBuilder>();
		// List of EAP records, or the single base record
		List<RecordCandidate> candidates = new ArrayList<RecordCandidate>();

		// Non-EAP records flush pending EAP candidates first, so the list keeps the input order
		// between EAP batches and plain records.
		for (WifiNetworkRecord nwRecord: nwRecordList) {
			if (isEapAccessType(nwRecord.getAuthMethod())) {
				candidates.addAll(expandCandidates(nwRecord));
			}
			else {
				if (!candidates.isEmpty()) {
					records.addAll(buildRecords(context, candidates));
					candidates.clear();
				}
				records.add(new NaiCredentialBuilder(nwRecord));
			}
		}
		if (!candidates.isEmpty()) {
			records.addAll(buildRecords(context, candidates));
		}
		return new AuthRecordList(records, nwRecordList.isExclusive());
	}

	/**
	 * Returns the contract ID of the user's active rate/contract plan
	 * as a query parameter.
	 * @return Rate plan ID parameter
	 */
	public String getContractId() {
		// The result is ready to append to a query string, e.g. "&contractid=0.V0" before a
		// contract is loaded.
		return "&contractid=" + contractId;
	}

	@Override
	public void setContractId(String contractId) {
		this.contractId = contractId;
	}

	@Override
	public void setPreferedRateSelectionType(LimitType rateLimitType) {
		ConnectionLog.info("OM.AuthRecordBuilder", new Object[]{"Preferred rate type = " + rateLimitType.name()});
		preferredRateType = rateLimitType;
	}
}
