/*
 * Builds the state machine in its constructor: every state and input is registered, and Initial is
 * the start. Each user input leads from its allowed steady states to a transitional state, and a
 * hidden Set* input then leaves that state for the next steady state. For example, Initialize
 * takes Initial to Initializing, and SetHalt then takes it to Halted.
 */
package rcms.fm.app.level1tracker;

import rcms.fm.fw.user.UserStateMachineDefinition;
import rcms.statemachine.definition.Input;
import rcms.statemachine.definition.State;
import rcms.statemachine.definition.StateMachineDefinitionException;

/**
 * The state machine of this function manager: each user input leads to a transitional state,
 * whose action fires the internal input that leads on to the steady state.
 */
public class MyStateMachineDefinition extends UserStateMachineDefinition {

	/**
	 * Also drives the SetError loop at the end, so a state added here gets a way to Error too.
	 */
	private static final State[] STATES = { MyStates.INITIAL, MyStates.INITIALIZING, MyStates.HALTED,
		MyStates.INITIALISING, MyStates.INITIALISED, MyStates.CONFIGURING, MyStates.CONFIGURED,
		MyStates.CONFIGURINGDCU, MyStates.DCUCONFIGURED, MyStates.HALTINGDCU, MyStates.STARTING,
		MyStates.RUNNING, MyStates.PAUSING, MyStates.PAUSED, MyStates.RESUMING, MyStates.STOPPING,
		MyStates.HALTING, MyStates.COLDRESETTING, MyStates.RESETTING, MyStates.RECOVERING, MyStates.ERROR };

	private static final Input[] USER_INPUTS = { MyInputs.INITIALIZE, MyInputs.INITIALISE, MyInputs.CONFIGURE,
		MyInputs.CONFIGUREDCU, MyInputs.HALTDCU, MyInputs.START, MyInputs.PAUSE, MyInputs.RESUME,
		MyInputs.STOP, MyInputs.HALT, MyInputs.COLDRESET, MyInputs.RESET, MyInputs.RECOVER };

	/**
	 * Fired only by actions; marked not visualizable below so they are not offered as commands.
	 */
	private static final Input[] INTERNAL_INPUTS = { MyInputs.SETHALT, MyInputs.SETINITIALISE,
		MyInputs.SETCONFIGURE, MyInputs.SETDCUCONFIGURE, MyInputs.SETSTART, MyInputs.SETPAUSE,
		MyInputs.SETRESUME, MyInputs.SETRESET, MyInputs.SETINITIAL, MyInputs.SETERROR };

	// the states Reset leads away from
	private static final State[] RESETTABLE = { MyStates.INITIAL, MyStates.HALTED, MyStates.INITIALISED,
		MyStates.CONFIGURED, MyStates.DCUCONFIGURED, MyStates.RUNNING, MyStates.PAUSED, MyStates.ERROR };

	public MyStateMachineDefinition() throws StateMachineDefinitionException {
		for (State s : STATES) addState(s);
		setInitialState(MyStates.INITIAL);
		for (Input i : USER_INPUTS) addInput(i);
		for (Input i : INTERNAL_INPUTS) {
			addInput(i);
			setVisualizable(i, false);
		}

		addTransition(MyInputs.INITIALIZE, MyStates.INITIAL, MyStates.INITIALIZING);
		addTransition(MyInputs.SETHALT, MyStates.INITIALIZING, MyStates.HALTED);

		addTransition(MyInputs.INITIALISE, MyStates.HALTED, MyStates.INITIALISING);
		addTransition(MyInputs.SETINITIALISE, MyStates.INITIALISING, MyStates.INITIALISED);

		// Configure is accepted from Halted as well as Initialised, so Initialise is optional:
		// Initialize then Configure goes Initial, Initializing, Halted, Configuring, Configured.
		addTransition(MyInputs.CONFIGURE, MyStates.HALTED, MyStates.CONFIGURING);
		addTransition(MyInputs.CONFIGURE, MyStates.INITIALISED, MyStates.CONFIGURING);
		addTransition(MyInputs.SETCONFIGURE, MyStates.CONFIGURING, MyStates.CONFIGURED);

		addTransition(MyInputs.CONFIGUREDCU, MyStates.HALTED, MyStates.CONFIGURINGDCU);
		addTransition(MyInputs.CONFIGUREDCU, MyStates.INITIALISED, MyStates.CONFIGURINGDCU);
		addTransition(MyInputs.SETDCUCONFIGURE, MyStates.CONFIGURINGDCU, MyStates.DCUCONFIGURED);
		// The DCU path returns only to Halted, even when it was entered from Initialised.
		addTransition(MyInputs.HALTDCU, MyStates.DCUCONFIGURED, MyStates.HALTINGDCU);
		addTransition(MyInputs.SETHALT, MyStates.HALTINGDCU, MyStates.HALTED);

		addTransition(MyInputs.START, MyStates.CONFIGURED, MyStates.STARTING);
		addTransition(MyInputs.SETSTART, MyStates.STARTING, MyStates.RUNNING);

		addTransition(MyInputs.PAUSE, MyStates.RUNNING, MyStates.PAUSING);
		addTransition(MyInputs.SETPAUSE, MyStates.PAUSING, MyStates.PAUSED);
		addTransition(MyInputs.RESUME, MyStates.PAUSED, MyStates.RESUMING);
		addTransition(MyInputs.SETRESUME, MyStates.RESUMING, MyStates.RUNNING);

		addTransition(MyInputs.STOP, MyStates.RUNNING, MyStates.STOPPING);
		addTransition(MyInputs.STOP, MyStates.PAUSED, MyStates.STOPPING);
		// Stopping ends in Configured through the same SetConfigure, so Start can follow a Stop
		// without configuring again.
		addTransition(MyInputs.SETCONFIGURE, MyStates.STOPPING, MyStates.CONFIGURED);

		// Halt is not accepted in Initialised or DcuConfigured. Initialised leaves by Configure,
		// ConfigureDcu or Reset, and DcuConfigured by HaltDcu or Reset.
		addTransition(MyInputs.HALT, MyStates.CONFIGURED, MyStates.HALTING);
		addTransition(MyInputs.HALT, MyStates.RUNNING, MyStates.HALTING);
		addTransition(MyInputs.HALT, MyStates.PAUSED, MyStates.HALTING);
		addTransition(MyInputs.SETHALT, MyStates.HALTING, MyStates.HALTED);

		addTransition(MyInputs.COLDRESET, MyStates.HALTED, MyStates.COLDRESETTING);
		addTransition(MyInputs.SETHALT, MyStates.COLDRESETTING, MyStates.HALTED);

		// Reset is accepted only in the eight steady states of RESETTABLE, Error among them, and
		// in no transitional state; all of them go through Resetting to Initial.
		for (State s : RESETTABLE) addTransition(MyInputs.RESET, s, MyStates.RESETTING);
		addTransition(MyInputs.SETRESET, MyStates.RESETTING, MyStates.INITIAL);

		// Recover is the other way out of Error and lands in Initial, as Reset does.
		addTransition(MyInputs.RECOVER, MyStates.ERROR, MyStates.RECOVERING);
		addTransition(MyInputs.SETINITIAL, MyStates.RECOVERING, MyStates.INITIAL);

		// Includes Error itself and every transitional state, so an action that fails
		// mid-transition can still fire SetError.
		for (State s : STATES) addTransition(MyInputs.SETERROR, s, MyStates.ERROR);
	}
}
