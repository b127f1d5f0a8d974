// Stand-in for the run-control framework: an event handler that is also handed the children's
// state notifications.
package rcms.fm.fw.user;

import rcms.stateFormat.StateNotification;

public class UserStateNotificationHandler extends UserEventHandler {

	public UserStateNotificationHandler() {
		subscribeForEvents(StateNotification.class);
	}
}
