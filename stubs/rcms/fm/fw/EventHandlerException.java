// Stand-in for the run-control framework: a fault in an event handler.
package rcms.fm.fw;

public class EventHandlerException extends Exception {

	public EventHandlerException(String message) {
		super(message);
	}
}
