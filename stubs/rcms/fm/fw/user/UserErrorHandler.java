// Stand-in for the run-control framework: an event handler that is handed what an action threw.
package rcms.fm.fw.user;

public class UserErrorHandler extends UserEventHandler {

	public UserErrorHandler() {
		subscribeForEvents(Throwable.class);
	}
}
