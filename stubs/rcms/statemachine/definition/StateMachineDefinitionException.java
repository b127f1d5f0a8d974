// Stand-in for the run-control framework: a fault in a state machine definition.
package rcms.statemachine.definition;

public class StateMachineDefinitionException extends Exception {

	public StateMachineDefinitionException(String message) {
		super(message);
	}
}
