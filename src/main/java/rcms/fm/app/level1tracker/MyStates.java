package rcms.fm.app.level1tracker;

import rcms.statemachine.definition.State;

/**
 * The states of this function manager, and the states its children report.
 */
public class MyStates {

	// steady and transitional states of this function manager
	public static final State INITIAL = new State("Initial");
	public static final State INITIALIZING = new State("Initializing");
	public static final State HALTED = new State("Halted");
	public static final State INITIALISING = new State("Initialising");
	public static final State INITIALISED = new State("Initialised");
	public static final State CONFIGURING = new State("Configuring");
	public static final State CONFIGURED = new State("Configured");
	public static final State CONFIGURINGDCU = new State("ConfiguringDcu");
	public static final State DCUCONFIGURED = new State("DcuConfigured");
	public static final State HALTINGDCU = new State("HaltingDcu");
	public static final State STARTING = new State("Starting");
	public static final State RUNNING = new State("Running");
	public static final State PAUSING = new State("Pausing");
	public static final State PAUSED = new State("Paused");
	public static final State RESUMING = new State("Resuming");
	public static final State STOPPING = new State("Stopping");
	public static final State HALTING = new State("Halting");
	public static final State COLDRESETTING = new State("ColdResetting");
	public static final State RESETTING = new State("Resetting");
	public static final State RECOVERING = new State("Recovering");
	public static final State ERROR = new State("Error");

	// states the children report. XDAQHALTED and XDAQCONFIGURED carry the same strings as
	// HALTED and CONFIGURED, since the actions count one after expecting the other.
	public static final State XDAQHALTED = new State("Halted");
	public static final State XDAQCONFIGURED = new State("Configured");
	public static final State XDAQENABLED = new State("Enabled");
	public static final State PRECONFIGURED = new State("PreConfigured");
	public static final State PRESTOPPED = new State("PreStopped");
	public static final State PREHALTED = new State("PreHalted");
	public static final State CONNECTING = new State("Connecting");
	public static final State BUILDING = new State("Building");
}
