// Stand-in for the run-control framework: a fault in a user action.
package rcms.fm.fw.user;

public class UserActionException extends Exception {

	public UserActionException(String message) {
		super(message);
	}
}
