/*
 * A list of network records that also carries an access timestamp and an exclusive flag. Its clone
 * copies the records one by one.
 */
package app.profile;

import java.util.ArrayList;
import java.util.ListIterator;

public class WifiNetworkRecordList extends
		ArrayList<WifiNetworkRecord> {

    private long lastAccessTime;
    private boolean exclusive = false;

    /**
     * Deep copy: each non-null record is cloned in order and null entries are dropped, so the copy
     * can be shorter than the source.
     */
    public WifiNetworkRecordList clone() {
    	
    	WifiNetworkRecordList  new_list = new WifiNetworkRecordList();
    	
    	new_list.lastAccessTime = lastAccessTime;
    	new_list.exclusive = exclusive;
    	
    	ListIterator<WifiNetworkRecord> li = listIterator();
        
    	if (li != null) {
    	    while(li.hasNext()) {
    	        WifiNetworkRecord r = li.next();
    	        
    	        if (r != null) {
    	            WifiNetworkRecord r_clone = r.clone();
    	            new_list.add(r_clone);
    	        }
    	    }
    	}
    	
    	return new_list;
    }

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}

	/**
	 * Changes only when called; adding or removing records does not touch the timestamp.
	 */
	public void updateAccessTime() {
		lastAccessTime = System.currentTimeMillis();
	}


}
