package com.sollevel.auth;

import android.content.Context;

import app.connect.model.AuthMethod;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for storing the list of authentication records that can be used to authenticate to a network profile
 *
 */
public class AuthRecordList {

	/** * List of auth records for this auth record list */
	private final ArrayList<NaiCredentialBuilder> records;

	/** * Indicates whether the login shall be the only one performed */
	private boolean exclusive;

	/**
	 * Constructs the auth record list object
	 * @param originList list of auth records used to build the auth record list
	 * @param dedup set to true if we need to removed duplicate records from originList
	 */
	public AuthRecordList(Context context, List<NaiCredentialBuilder> originList, boolean dedup, boolean exclusive) {
		this.records = new ArrayList<NaiCredentialBuilder>();
		this.exclusive = exclusive;
		// With dedup false every record is kept; the set is still filled but not consulted.
		HashSet<String> ts = new HashSet<String>(); // temporary set needed to remove duplicate auth records without changing records order
		for(NaiCredentialBuilder r: originList) {
			String s = r.toString(context);
			if (!dedup || !ts.contains(s)) {
				this.records.add(r);
				ts.add(s);
			}
		}
	}

	/**
	 * Constructs the auth record list object from auth records
	 * @param records list of auth records
	 * @param exclusive set to true if the login shall be the only one performed
	 */
	public AuthRecordList(List<NaiCredentialBuilder> records, boolean exclusive) {
		this.records = new ArrayList<NaiCredentialBuilder>();
		this.exclusive = exclusive;
		if (records != null) {
			this.records.addAll(records);
		}
		log();
	}

	/**
	 * Discards all the records that matches the input auth methods protocols except the first one
	 * @param authMethods the list of auth methods to discard
	 */
	public synchronized void discardRecords(List<AuthMethod> authMethods) {
		// The first record matching any of the given methods is kept; every later match is
		// removed, whatever its method.
		boolean first = false;
		for (Iterator<NaiCredentialBuilder> iter = records.iterator(); iter.hasNext(); ) {
			NaiCredentialBuilder record = iter.next();
			if (authMethods.contains(record.getAuthMethod())) {
				if (!first) {
					first = true;
				}
				else {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Discard ALL remaining valid authRecords from the list
	 */
	public synchronized void dropAllRecords() {
		records.clear();
	}

	public synchronized void enableAllRecords() {
		for(NaiCredentialBuilder  record : records) {
			record.setEnabled(true);
		}
	}

	/**
	 * Gets the authentication credential entry in the list
	 * @param index index of the authentication credential entry
	 * @return the authentication credential entry, if found; null otherwise
	 */
	public synchronized NaiCredentialBuilder get(int index) {
		NaiCredentialBuilder record = null;
		// Out-of-range indexes return null instead of throwing; negative values other than -1
		// still throw.
		if (index != -1 && index < records.size()) {
			record = records.get(index);
		}
		return record;
	}

	/**
	 * Gets all the records
	 * @return records
	 */
	public synchronized List<NaiCredentialBuilder> getAllRecords() {
		// A copy, so callers can iterate without holding this list's lock.
		return new ArrayList<NaiCredentialBuilder>(records);
	}

	/**
	 * Gets the authRecords from the list with the same auth method
	 * @param authMethod the auth method to look for
	 * @return list of records found
	 */
	public synchronized List<NaiCredentialBuilder> getAuthRecordsForAuthMethod(AuthMethod authMethod) {
		ArrayList<NaiCredentialBuilder> records = new ArrayList<NaiCredentialBuilder>();

		for(NaiCredentialBuilder record : this.records) {
			if (record.getAuthMethod() == authMethod) {
				records.add(record);
			}
		}

		return records;
	}

	/**
	 * Returns a well-formatted string representation of the AuthRecordList
	 * @return string representation of the AuthRecordList
	 */
	public synchronized String getLogString() {
		StringBuffer sb = new StringBuffer();

		int i = 0;
		for (NaiCredentialBuilder record : records) {
			sb.append(String.format("Network:%s -AuthRecord(%s)  => %s\n", record.getNwRecord().getSsid(), i, record.getAuthMethod().name()));
			i++;
		}

		return sb.toString();
	}



	public synchronized boolean hasOnlyUserProbeAuthRecord() {

		boolean hasUserProbeRecord = false;
		boolean hasOtherRecord = false;
		// Null entries are ignored; an empty list or one of only nulls returns false.
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i) != null) {
				if (!records.get(i).isThemisUserProbe()) {
					hasOtherRecord = true;
					break;
				}
				hasUserProbeRecord = true;
			}
		}
		return hasUserProbeRecord && !hasOtherRecord;
	}

	/**
	 * Gets the exclusive member.
	 * @return exclusive
	 */
	public boolean isExclusive() {
		return exclusive;
	}

	/**
	 * Logs well-formatted authentication records list
	 */
	public synchronized void log() {

		int i = 0;
		for (NaiCredentialBuilder record : records) {
			// Throws if a record has no network record or auth method, as does getLogString.
			ConnectionLog.debug("SMC.AuthRecordList", "Network: " + record.getNwRecord().getSsid() + "-AuthRecord (" + i + ") => " + record.getAuthMethod().name());
			i++;
		}
	}

	/**
	 * Sets the exclusive member.
	 * @param exclusive boolean
	 */
	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}
	
	/**
	 * Returns the size of the auth records list
	 */
	public synchronized int size() {
		return records.size();
	}
	
	/**
	 * Disables all themis probe records.
	 *
	 * @param reason the disable reason
	 * @param skipFHISProbe true to keep FHIS2 probe records enabled
	 */
	public synchronized void skipThemisProbeRecords(String reason, boolean skipFHISProbe) {
		for (NaiCredentialBuilder r : records) {
			if (r.isThemisProbe()) {
				// FHIS2 probe records stay enabled only when the caller asks for it.
				if (skipFHISProbe && r.getAuthMethod() == AuthMethod.FHIS2) { //Keep FHIS2 probe records when requested
					continue;
				}
				ConnectionLog.warn("SMC.AuthRecordList", "Disabling auth record for::", reason);
				r.setEnabled(false);
			}
		}
	}
}
