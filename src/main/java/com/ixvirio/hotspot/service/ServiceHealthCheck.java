package com.ixvirio.hotspot.service;
import com.ixvirio.hotspot.core.Hotspot;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Container for the service health check helper types.
 */
public class ServiceHealthCheck 
{
	/**
	 * Holder for the nested helper types; it has no behaviour of its own.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "ServiceHealthCheck";

	/**
	 * Snapshot of this process's open file descriptors taken at construction; the counts never
	 * refresh.
	 */
	public static class FileDescriptorCounter {
		/**
		 * Default maximum number of open file descriptors per process.
		 */
		private static final int FD_MAX = 1024;
		/**
		 * Count at which isCountNearMax() reports true.
		 */
		private static final int FD_MAX_REPORTME = 1000;	

		/**
		 * Default threshold for isCountHigh().
		 */
		private static final int FD_HIGH_DEFAULT = 700;

		/**
		 * FileDescriptorCounter works by enumerating the entries under this directory (/proc/self/fd),
		 * which lists the file descriptors of the current process.
		 */
		private static final String FD_THIS_PROCESS = "/proc/self/fd";

		/**
		 * The FD list this object was constructed from.  Needed to iterate over in
		 * computeWeightedCount().
		 */
		private File[] files;

		/**
		 * Raw FD count number.  -1 indicates unknown.
		 */
		private int count;

		/**
		 * Threshold value for when to consider count as "high"
		 */
		private int highThreshold;

		/**
		 * Utility structure for outputting FDs from highest-to-lowest reference count number.
		 */
		private TreeMap<Integer, Set<String>> weightedCount;

		/**
		 * Constructor that builds a file descriptor count based on the pre-populated 
		 * array of files.
		 *
		 * @param files  list containing files
		 * @param highThreshold  threshold that if count reaches will show as "high"
		 */
		private FileDescriptorCounter(File[] files, int highThreshold) {
			this.files = files;
			// listFiles() returns null when the directory can't be read, giving count -1, which is
			// never reported as high or near the maximum.
			count = (files != null) ? files.length : -1;
			weightedCount = null;
			this.highThreshold = highThreshold;
		}

		/**
		 * Based on File count, generates a mapping from individual file names to their reference count.
		 * N.B.  Since a single name may refer to multiple inodes, the File count can be thought of as weight. 
		 * 
		 * @return TreeMap with keys "Count" (type Integer) and associated "Set<String>" containing names (type String) 
		 *  with which the FDs associated. 
		 */
		private TreeMap<Integer, Set<String>> computeWeightedCount() {
			TreeMap<Integer, Set<String>> weightedFDList = null;

			/**
			 *  Determine reference counts & get opened-for
			 */
			if( count < 1 ){						
				// Unknown or empty counts give an empty map rather than null.
				weightedFDList = new TreeMap<Integer, Set<String>>();
			}
			else {
				String errorNameKeyString = "UNRESOLVED_";
				String fileName;
				HashMap<String, Integer> fileMapping = new HashMap<String, Integer>();
				Set<Entry<String, Integer>> entrySet;
				Entry<String, Integer> entry;
				Iterator<Entry<String, Integer>> entrySetIt;

				// For all file descriptors, convert them to canonical names
				// And store <key,value> of <canonicalname,count> if already contains, -> ++count
				for( int i = 0; i < count; i++ ){
			    	try {
			    		// Descriptors resolving to the same target are merged, so three fds open on
			    		// one file give the entry 3 -> {that path}.
			    		fileName = files[i].getCanonicalPath();
			    	}
			    	catch( Exception e ){
			    		// A path that can't be resolved is kept under a prefixed key so it still
			    		// counts and stays apart from resolved names.
			    		fileName = errorNameKeyString + files[i].getPath();
			    	}
			    	Integer referenceCount = fileMapping.get( fileName );
			    	if( referenceCount == null )
			    		fileMapping.put( fileName, 1 );
			    	else
			    		fileMapping.put( fileName,  referenceCount + 1 );
				}

				entrySet = fileMapping.entrySet();
				entrySetIt = entrySet.iterator();
				weightedFDList = new TreeMap<Integer, Set<String>>();
				Set<String> refOpenedFor;
		    	while(entrySetIt.hasNext() ){
		    		// Store <key,value> of <refCount, name[]>
		    		entry = entrySetIt.next();
		    		Integer refCount = entry.getValue(); 
		    		// Groups names by reference count, so names with equal counts share one set under
		    		// the same key.
		    		refOpenedFor = weightedFDList.get(refCount);
		    		if( refOpenedFor == null) {
		    			refOpenedFor = new HashSet<String>();
		    		}
		    		refOpenedFor.add( entry.getKey() );
		    		weightedFDList.put( refCount,  refOpenedFor );
		    	}
			}

	    	return weightedFDList;
		}

		/**
		 * Factory method that acquires the FD count from the default directory.
		 *
		 * @return a newly created instance of FileDescriptorCounter, or null
		 */
		public static FileDescriptorCounter countFiles() {
			return countFiles(FD_HIGH_DEFAULT);
		}

		/**
		 * Factory method that gets FD count from the default directory.
		 *
		 * @param highThreshold if File count number reaches it, isCountHigh() will return true
		 * @return a newly created instance of FileDescriptorCounter, or null
		 */
		public static FileDescriptorCounter countFiles(int highThreshold) {
			FileDescriptorCounter counter;
			try {
				File dir = new File(FD_THIS_PROCESS);
				File [] fileList = dir.listFiles();
				counter = new FileDescriptorCounter(fileList, highThreshold);
			}
			catch (Exception e) {
				counter = null;
				Hotspot.hotspotLog("ServiceHealthCheck", "FileDescriptorCounter.countFiles() : " + e.toString());
			}
			return counter;
		}

		/**
		 * Raw count number
		 * 
		 * @return count number.  -1 means unknown.
		 */
		public int getCount() {
			return count;
		}

		/**
		 * Returns the weighted count, computing it with computeWeightedCount() on first use
		 * and caching the result in weightedCount.
		 * 
		 * @return weight value (e.g. number of references to a given file).
		 */
		public TreeMap<Integer, Set<String>> getWeightedCount() {
			/**
			 * Computed lazily and cached.
			 */
			if(weightedCount == null){
				weightedCount = computeWeightedCount();
			}
			return weightedCount;
		}

		/**
		 * Reports user chosen criteria, whether count is high.  
		 * 
		 * @return boolean whether count is considered to be an imminent threat.
		 */
		public boolean isCountHigh(){
			return (count >= highThreshold);
		}

		/**
		 * Reports whether count is close to the per-process maximum.
		 * 
		 * @return boolean whether count is considered maxed.
		 */
		public boolean isCountNearMax(){
			return (count >= FD_MAX_REPORTME );
		}

		/**
		 * Print count,name pair in highest to lowest count number order.
		 * 
		 * @param sb output StringBuilder to append to.
		 */
		public void printWeightedCount(StringBuilder sb){
			Set<String> names;
			// The descending view prints the most-referenced names first.
			NavigableMap<Integer, Set<String>> print = getWeightedCount().descendingMap();
			Iterator<Entry<Integer, Set<String>>> fdCountIt = print.entrySet().iterator();
			Entry<Integer, Set<String>> fd;
			Iterator<String> nameIt;

			sb.append("FD Counts (count, name):\n");
			while( fdCountIt.hasNext() ){
				fd = fdCountIt.next();

				Integer refCount = fd.getKey();
				names = fd.getValue();
				nameIt = names.iterator();

				while(nameIt.hasNext()){
					sb.append(refCount);
					sb.append(", ");
					sb.append(nameIt.next());
					sb.append('\n');
				}
			}
		}
	}
}
