// Stand-in for the run-control framework: the states, inputs, transitions and initial state of a
// state machine.
package rcms.statemachine.definition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateMachineDefinition {

	private final Set<State> states = new LinkedHashSet<State>();
	private final Map<Input, Input> inputs = new LinkedHashMap<Input, Input>();
	private final Map<State, Map<Input, State>> transitions = new LinkedHashMap<State, Map<Input, State>>();
	private State initialState = null;

	public void addState(State state) {
		states.add(state);
	}

	/** Registers a copy, so each definition keeps its own visualizable flags. */
	public void addInput(Input input) {
		inputs.put(input, new Input(input.toString()));
	}

	public void setInitialState(State state) throws StateMachineDefinitionException {
		check(state);
		initialState = state;
	}

	public State getInitialState() {
		return initialState;
	}

	public void addTransition(Input input, State from, State to) throws StateMachineDefinitionException {
		check(from);
		check(to);
		if (!inputs.containsKey(input)) throw new StateMachineDefinitionException("unknown input " + input);
		transitions.computeIfAbsent(from, s -> new LinkedHashMap<Input, State>()).put(input, to);
	}

	/** The registered input of that name, or null. */
	public Input getInput(Input input) {
		return inputs.get(input);
	}

	/** The state that input leads to from that state, or null when there is no such transition. */
	public State getTarget(State from, Input input) {
		Map<Input, State> out = transitions.get(from);
		return out == null ? null : out.get(input);
	}

	/** The registered inputs that have a transition from that state. */
	public List<Input> getInputs(State from) {
		List<Input> allowed = new ArrayList<Input>();
		Map<Input, State> out = transitions.get(from);
		if (out != null) for (Input i : out.keySet()) allowed.add(inputs.get(i));
		return allowed;
	}

	private void check(State state) throws StateMachineDefinitionException {
		if (!states.contains(state)) throw new StateMachineDefinitionException("unknown state " + state);
	}
}
