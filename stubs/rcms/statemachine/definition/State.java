// Stand-in for the run-control framework: a state, equal to any state of the same name.
package rcms.statemachine.definition;

public class State {

	/** Stands for every state, where an action is registered for all of them. */
	public static final State ANYSTATE = new State("AnyState");

	private final String name;

	public State(String name) {
		this.name = name;
	}

	public String getStateString() {
		return name;
	}

	public String toString() {
		return name;
	}

	public boolean equals(Object o) {
		return o instanceof State && ((State) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
