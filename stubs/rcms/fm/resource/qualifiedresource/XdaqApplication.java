// Stand-in for the run-control framework: an application of the group, driven by a state table.
// Each command takes it through the states its table gives, and it sends the parent function
// manager one state notification per state.
package rcms.fm.resource.qualifiedresource;

import java.util.HashMap;
import java.util.Map;

import rcms.fm.fw.user.UserFunctionManager;
import rcms.fm.resource.CommandException;
import rcms.fm.resource.QualifiedResource;
import rcms.stateFormat.StateNotification;
import rcms.statemachine.definition.Input;
import rcms.statemachine.definition.State;

public class XdaqApplication extends QualifiedResource {

	private final UserFunctionManager parent;
	private final Map<String, String[]> stateTable = new HashMap<String, String[]>();
	private State state = new State("Initial");
	protected boolean destroyed = false;

	public XdaqApplication() {
		this(null, null, null);
	}

	public XdaqApplication(String name, String url, UserFunctionManager parent) {
		super(name, url);
		this.parent = parent;
	}

	/** Input name to the states that input takes this application through. */
	public Map<String, String[]> getStateTable() {
		return stateTable;
	}

	/** Returns the first state the command leads to; the application ends in the last. */
	public synchronized State execute(Input input) throws CommandException {
		String[] states = stateTable.get(input.toString());
		if (destroyed) throw new CommandException(getName() + " is destroyed");
		if (states == null) throw new CommandException(getName() + " takes no " + input + " in " + state);
		System.out.println(getName() + ": " + input + " " + input.getParameters() + " -> " + String.join(" ", states));
		for (String to : states) {
			String from = state.getStateString();
			state = new State(to);
			parent.receive(new StateNotification(getURL(), from, to));
		}
		return new State(states[0]);
	}

	public synchronized State getState() {
		return state;
	}

	public synchronized void bringUp() {
		destroyed = false;
		state = new State("Initial");
	}
}
