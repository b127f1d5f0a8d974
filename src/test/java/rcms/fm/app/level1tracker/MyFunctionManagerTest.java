/*
 * Runs the function manager end to end through ConsoleHost. Each test starts it from the default
 * group file or from a temporary copy with lines swapped, then types inputs and NAME=value lines.
 * It checks the FM state and parameters, the children's parameters, RunInfo records and how often
 * lines appear in the printed output. Standard output goes to a fresh buffer for each test, so
 * counts see only that test's output, and printed.reset() narrows them further.
 */
package rcms.fm.app.level1tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rcms.fm.fw.ConsoleHost;
import rcms.fm.fw.user.UserFunctionManager;
import rcms.fm.resource.qualifiedresource.FunctionManager;

/**
 * Starts MyFunctionManager as the console host does, with the default group file, and checks
 * what each job leaves in the FM, its children and RunInfo.
 */
public class MyFunctionManagerTest {

	/**
	 * A relative path, resolved against the working directory, so the tests must run where the
	 * stubs folder is.
	 */
	private static final String GROUP = "stubs/level1tracker.group";

	/**
	 * Kept so release() can restore the real stream; otherwise later tests would print into this
	 * test's buffer.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private UserFunctionManager fm;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void capture() {
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void release() {
		System.setOut(stdout);
	}

	/** Types the lines into the FM as the host does, each once the FM is idle. */
	private void type(String... lines) throws Exception {
		// Waiting for idle after each line lets the next input see the state that the previous
		// actions left. ConsoleHost refuses an input that is not allowed in the current state.
		for (String line : lines) {
			ConsoleHost.command(fm, line);
			fm.waitIdle();
		}
	}

	private int count(String text) {
		// Pattern.quote makes texts such as "[SID=0]" literal, and limit -1 keeps trailing empty
		// pieces. For example, "aXbX" split on X gives a, b and an empty string, length 3, so 2
		// matches; without -1 the trailing empty string is dropped, giving length 2 and only 1
		// counted.
		return printed.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/** The default group file without the lines that start with drop, and with the added lines. */
	private String group(String drop, String... added) throws Exception {
		// Drops every line that starts with drop, so group("runinfo") removes the runinfo line and
		// ConsoleHost passes no RunInfoConnector. The added lines go at the end of a new file in
		// the temporary folder.
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(GROUP))) {
			if (!line.startsWith(drop)) lines.add(line);
		}
		for (String line : added) lines.add(line);
		File file = folder.newFile();
		Files.write(file.toPath(), lines);
		return file.getPath();
	}

	private String childParameter(String child, String name) throws Exception {
		// Looks up the child by name among the group's function managers; returns null when no
		// child has that name.
		for (FunctionManager c : fm.getQualifiedGroup().seekQualifiedResourcesOfType(new FunctionManager())) {
			if (c.getName().equals(child)) return c.getParameter().get(name).getValue().toString();
		}
		return null;
	}

	private Map<String, String> runInfo(int run) {
		return fm.getRunInfoConnector().get(run);
	}

	private String parameter(String name) {
		return fm.getParameterSet().get(name).getValue().toString();
	}

	@Test
	public void resetThenInitializeAgainCommandsEachChildOnce() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize", "ConfigureDcu", "HaltDcu", "Reset");
		assertEquals("Initial", fm.getState().toString());
		assertEquals(1, count("FedStateMachine: destroyed"));
		printed.reset();
		type("Initialize", "ConfigureDcu");
		assertEquals("DcuConfigured", fm.getState().toString());
		type("HaltDcu");
		assertEquals("Halted", fm.getState().toString());
		assertEquals(1, count("FecStateMachine: Initialize"));
		assertEquals(1, count("FecStateMachine: ConfigureDcu"));
		assertEquals(1, count("RUBuilderFM: HaltDcu"));
	}

	@Test
	public void createAndInitializeReachHalted() throws Exception {
		fm = ConsoleHost.start(GROUP);
		assertTrue(printed.toString().contains("createAction executed"));
		type("Initialize");
		assertEquals("Halted", fm.getState().toString());
		assertEquals("1.0", parameter("COMPLETION"));
		assertEquals("Halted", parameter("ACTION_MSG"));
		assertEquals(1, count("FecStateMachine: Initialize [SID=0] -> Initial"));
		assertEquals(1, count("RUBuilderFM: Initialize [SID=0] -> Initializing Halted"));
		assertEquals(1, count("RUBuilderFM: Connect"));
		assertEquals(0, count("FecStateMachine: Connect"));
	}

	@Test
	public void initialiseIsHiddenAndSentToTrackerChildrenOnceUntilReset() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize", "Initialise");
		assertEquals("Initialised", fm.getState().toString());
		assertFalse(fm.getStateMachineDefinition().getInput(MyInputs.INITIALISE).getVisualizable());
		assertEquals(1, count("FecStateMachine: Initialise"));
		assertEquals(0, count("RUBuilderFM: Initialise"));
		type("ConfigureDcu", "HaltDcu");
		assertEquals(1, count("FecStateMachine: Initialise"));
		type("Reset", "Initialize", "Configure");
		assertEquals(2, count("FecStateMachine: Initialise"));
	}

	@Test
	public void configureBooksRunAndSendsParametersToChildren() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize", "Configure");
		assertEquals("Configured", fm.getState().toString());
		assertEquals("1", parameter("RUN_NUMBER"));
		assertEquals("1", childParameter("FedStateMachine", "RUN_NUMBER"));
		assertEquals("false", childParameter("TriggerStateMachine", "FED_REINIT"));
		assertEquals(0, count("RUBuilderFM: parameters"));
		assertEquals(4, count("RU_INSTANCE_VECTOR=[0, 1]"));
		// The added ] requires the printed FED_ENABLE_MASK to end right after the Fed child's
		// FED_MASK value.
		assertEquals(4, count("FED_ENABLE_MASK=" + childParameter("FedStateMachine", "FED_MASK") + "]"));
		assertEquals("false", runInfo(1).get("FedFastInitMode"));
		assertEquals("false", runInfo(1).get("ReinitialiseFeds"));
		assertEquals("FedStateMachine", runInfo(1).get("ChildFSM_2"));
	}

	@Test
	public void fedFlagsOtherThanFalseReachChildrenAsTrueOnce() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize", "FED_REINIT=yes", "FED_FASTINIT=False", "Configure");
		assertEquals("true", childParameter("FecStateMachine", "FED_REINIT"));
		assertEquals("true", childParameter("FedStateMachine", "FED_FASTINIT"));
		assertEquals("true", runInfo(1).get("ReinitialiseFeds"));
		assertEquals("true", runInfo(1).get("FedFastInitMode"));
		assertEquals("false", parameter("FED_REINIT"));
		assertEquals("false", parameter("FED_FASTINIT"));
		type("Reset", "Initialize", "Configure");
		assertEquals("false", childParameter("FecStateMachine", "FED_REINIT"));
	}

	@Test
	public void runCycleReusesConfigureBookingOnce() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize", "Configure", "Start");
		assertEquals("Running", fm.getState().toString());
		assertEquals("1", parameter("RUN_NUMBER"));
		assertEquals(1, count("FecStateMachine: Enable"));
		type("Pause");
		assertEquals("Paused", fm.getState().toString());
		type("Resume");
		assertEquals("Running", fm.getState().toString());
		type("Stop");
		assertEquals("Configured", fm.getState().toString());
		assertEquals(1, count("RUBuilderFM: Stop"));
		type("Start");
		assertEquals("2", parameter("RUN_NUMBER"));
		assertEquals("2", childParameter("FedStateMachine", "RUN_NUMBER"));
		assertEquals(fm.getName(), runInfo(2).get("TopFM"));
		type("Halt");
		assertEquals("Halted", fm.getState().toString());
		assertEquals(1, count("RUBuilderFM: Halt"));
		assertEquals(1, count("FecStateMachine: PreHalt"));
	}

	@Test
	public void stopAndHaltLeaveOutTheHltChild() throws Exception {
		// Swaps the HLT child for HLTSFunctionManager with its own state table. Stop must skip
		// that child, and Halt sends it Stop instead of Halt.
		fm = ConsoleHost.start(group("child HLT", "child HLTSFunctionManager fm://localhost:10003/rcms/fm?group=daq,name=HLTSFunctionManager,id=5",
				"HLTSFunctionManager.Initialize=Initializing Halted", "HLTSFunctionManager.Start=Starting Running"));
		type("Initialize", "Configure", "Start", "Stop");
		assertEquals("Configured", fm.getState().toString());
		assertEquals("1.0", parameter("COMPLETION"));
		assertEquals(0, count("HLTSFunctionManager: Stop"));
		type("Halt");
		assertEquals("Halted", fm.getState().toString());
		assertEquals(1, count("HLTSFunctionManager: Stop"));
		assertEquals(0, count("HLTSFunctionManager: Halt"));
	}

	@Test
	public void coldResetReturnsToHalted() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize", "ColdReset");
		assertEquals("Halted", fm.getState().toString());
		assertEquals(1, count("TriggerStateMachine: ColdReset"));
		assertEquals(0, count("RUBuilderFM: ColdReset"));
	}

	@Test
	public void childErrorLeadsToErrorThenRecover() throws Exception {
		// The Fed child gets an ERROR text and answers Configure with Error. The FM must reach
		// Error with that text in FedError, run errorHandler once, and then Recover to Initial.
		fm = ConsoleHost.start(group("parameter FedStateMachine ERROR", "parameter FedStateMachine ERROR=FED 51 lost sync",
				"FedStateMachine.Configure=Error"));
		type("Initialize", "Configure");
		assertEquals("Error", fm.getState().toString());
		assertTrue(parameter("ERROR_MSG").startsWith("FedStateMachine"));
		assertEquals("FED 51 lost sync", parameter("FedError"));
		assertEquals(1, count("errorHandler() Got an event"));
		type("Recover");
		assertEquals("Initial", fm.getState().toString());
	}

	@Test
	public void unreachableRunInfoLeadsToError() throws Exception {
		// Without RunInfo, Configure must end in Error before any child is configured and without
		// a NullPointerException.
		fm = ConsoleHost.start(group("runinfo"));
		type("Initialize", "Configure");
		assertEquals("Error", fm.getState().toString());
		assertEquals("Error getting RunNumber: check the connection to RunInfo db !", parameter("ERROR_MSG"));
		assertEquals(0, count("FecStateMachine: Configure"));
		assertEquals(0, count("NullPointerException"));

		// RunInfo becomes unreachable after a booking: no step may go on with the old run number.
		printed.reset();
		fm = ConsoleHost.start(GROUP);
		type("Initialize", "Configure", "Start", "Stop");
		// Calling setUp again with a null connector drops RunInfo after run 1 was booked. The next
		// Start and the next Configure must both end in Error without commanding the children
		// again, keeping Enable and Configure at one each.
		fm.setUp(fm.getName(), fm.getURI(), fm.getOwner(), null, fm.getQualifiedGroup());
		type("Start");
		assertEquals("Error", fm.getState().toString());
		assertEquals(1, count("FecStateMachine: Enable"));
		type("Reset", "Initialize", "Configure");
		assertEquals("Error", fm.getState().toString());
		assertEquals(1, count("FecStateMachine: Configure"));
	}

	@Test
	public void refreshSendsOneNotificationPerPoll() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize", "Configure");
		// Waits for at least one periodic poll after Configure before clearing the output.
		Thread.sleep(2500);
		assertTrue(count("notification: Maintenance ENFORCE_RELOAD") >= 1);
		printed.reset();
		((MyFunctionManager) fm).doRefresh = true;
		((MyFunctionManager) fm).doRefresh = true;
		// doRefresh was set twice before this wait, yet exactly one ENFORCE_RELOAD notification
		// may follow.
		Thread.sleep(2500);
		assertEquals(1, count("notification: Maintenance ENFORCE_RELOAD"));
	}

	@Test
	public void destroyKillsJobsAndDestroysChildren() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize");
		fm.destroyAction();
		assertEquals(1, count("JobControl jc://localhost:9999/: killed all jobs"));
		assertEquals(4, count(": destroyed"));
	}
}
