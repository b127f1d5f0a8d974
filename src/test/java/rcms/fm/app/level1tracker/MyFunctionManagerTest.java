package rcms.fm.app.level1tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rcms.fm.fw.ConsoleHost;
import rcms.fm.fw.user.UserFunctionManager;

/**
 * Starts MyFunctionManager as the console host does, with the default group file, and checks
 * what each job leaves in the FM, its children and RunInfo.
 */
public class MyFunctionManagerTest {

	private static final String GROUP = "stubs/level1tracker.group";

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private UserFunctionManager fm;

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
		for (String line : lines) {
			ConsoleHost.command(fm, line);
			fm.waitIdle();
		}
	}

	private int count(String text) {
		return printed.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	private String parameter(String name) {
		return fm.getParameterSet().get(name).getValue().toString();
	}

	@Test
	public void initializeReachesHalted() throws Exception {
		fm = ConsoleHost.start(GROUP);
		type("Initialize");
		assertEquals("Halted", fm.getState().toString());
		assertEquals("1.0", parameter("COMPLETION"));
		assertEquals("Halted", parameter("ACTION_MSG"));
		assertTrue(printed.toString().contains("RUBuilderFM: Connect"));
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
}
