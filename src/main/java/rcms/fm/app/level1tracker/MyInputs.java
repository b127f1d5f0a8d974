/*
 * Named Input constants shared by the state machine definition and the actions. There are three
 * kinds: user commands, hidden Set* inputs that actions fire to leave a transitional state, and
 * commands meant only for child resources. SetHalt alone ends four transitional states:
 * Initializing, HaltingDcu, Halting and ColdResetting.
 */
package rcms.fm.app.level1tracker;

import rcms.statemachine.definition.Input;

/**
 * The inputs of this function manager, and the commands sent to its children only.
 */
public class MyInputs {

	// inputs a user fires
	public static final Input INITIALIZE = new Input("Initialize");
	/**
	 * INITIALISE and XDAQINITIALISE below carry the same name, Initialise; only this one is
	 * registered in MyStateMachineDefinition, where it leads from Halted to Initialising.
	 */
	public static final Input INITIALISE = new Input("Initialise");
	public static final Input CONFIGURE = new Input("Configure");
	/**
	 * ConfigureDcu and HaltDcu form a side path from Halted or Initialised to DcuConfigured, which
	 * then returns to Halted only.
	 */
	public static final Input CONFIGUREDCU = new Input("ConfigureDcu");
	public static final Input HALTDCU = new Input("HaltDcu");
	public static final Input START = new Input("Start");
	public static final Input PAUSE = new Input("Pause");
	public static final Input RESUME = new Input("Resume");
	public static final Input STOP = new Input("Stop");
	public static final Input HALT = new Input("Halt");
	public static final Input COLDRESET = new Input("ColdReset");
	public static final Input RESET = new Input("Reset");
	public static final Input RECOVER = new Input("Recover");

	// inputs fired by the actions to leave a transitional state; not visualizable
	public static final Input SETHALT = new Input("SetHalt");
	public static final Input SETINITIALISE = new Input("SetInitialise");
	/**
	 * Ends both Configuring and Stopping, so a Stop also finishes in Configured.
	 */
	public static final Input SETCONFIGURE = new Input("SetConfigure");
	public static final Input SETDCUCONFIGURE = new Input("SetDcuConfigure");
	public static final Input SETSTART = new Input("SetStart");
	public static final Input SETPAUSE = new Input("SetPause");
	public static final Input SETRESUME = new Input("SetResume");
	public static final Input SETRESET = new Input("SetReset");
	public static final Input SETINITIAL = new Input("SetInitial");
	/**
	 * Registered from every state, Error included, so any action can end in Error.
	 */
	public static final Input SETERROR = new Input("SetError");

	// commands sent to the children only
	public static final Input XDAQINITIALISE = new Input("Initialise");
	/**
	 * These and XDAQINITIALISE above are not registered in MyStateMachineDefinition, so this
	 * manager's own machine has no transition for them.
	 */
	public static final Input PRECONFIGURE = new Input("PreConfigure");
	public static final Input XDAQENABLE = new Input("Enable");
	public static final Input PRESTOP = new Input("PreStop");
	public static final Input PREHALT = new Input("PreHalt");
	public static final Input CONNECT = new Input("Connect");
}
