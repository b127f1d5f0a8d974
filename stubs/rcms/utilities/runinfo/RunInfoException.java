// Stand-in for the RunInfo database client: the database could not be reached or written.
package rcms.utilities.runinfo;

public class RunInfoException extends Exception {

	public RunInfoException(String message) {
		super(message);
	}
}
