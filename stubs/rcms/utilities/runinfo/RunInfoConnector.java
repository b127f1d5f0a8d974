// Stand-in for the RunInfo database: in memory, the values published under each booked run.
package rcms.utilities.runinfo;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RunInfoConnector extends TreeMap<Integer, Map<String, String>> {

	/** Books the next run number: 1, 2, ... */
	synchronized Integer book() {
		Integer run = isEmpty() ? 1 : lastKey() + 1;
		put(run, new HashMap<String, String>());
		return run;
	}
}
