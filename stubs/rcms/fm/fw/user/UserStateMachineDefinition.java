// Stand-in for the run-control framework: the state machine definition a function manager sets.
package rcms.fm.fw.user;

import rcms.statemachine.definition.Input;
import rcms.statemachine.definition.StateMachineDefinition;
import rcms.statemachine.definition.StateMachineDefinitionException;

public class UserStateMachineDefinition extends StateMachineDefinition {

	public StateMachineDefinition getStateMachineDefinition() {
		return this;
	}

	public void setVisualizable(Input input, boolean visualizable) throws StateMachineDefinitionException {
		Input registered = getInput(input);
		if (registered == null) throw new StateMachineDefinitionException("unknown input " + input);
		registered.setVisualizable(visualizable);
	}
}
