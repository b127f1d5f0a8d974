// Stand-in for the run-control framework: a child's report that it went from one state to another.
package rcms.stateFormat;

public class StateNotification {

	private final String identifier;
	private final String fromState;
	private final String toState;

	public StateNotification(String identifier, String fromState, String toState) {
		this.identifier = identifier;
		this.fromState = fromState;
		this.toState = toState;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getFromState() {
		return fromState;
	}

	public String getToState() {
		return toState;
	}
}
