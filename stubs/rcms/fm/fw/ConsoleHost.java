// Stand-in for the run-control framework's loader: a console host. It starts the function manager
// that a group file names, with its children, job controls and RunInfo, then fires the inputs and
// sets the parameters typed on standard input, printing the state after each line.
package rcms.fm.fw;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rcms.fm.fw.parameter.CommandParameter;
import rcms.fm.fw.parameter.FunctionManagerParameter;
import rcms.fm.fw.parameter.FunctionManagerParameter.Exported;
import rcms.fm.fw.parameter.ParameterSet;
import rcms.fm.fw.parameter.type.StringT;
import rcms.fm.fw.user.UserFunctionManager;
import rcms.fm.resource.QualifiedGroup;
import rcms.fm.resource.QualifiedResource;
import rcms.fm.resource.qualifiedresource.FunctionManager;
import rcms.fm.resource.qualifiedresource.JobControl;
import rcms.statemachine.definition.Input;
import rcms.utilities.runinfo.RunInfoConnector;

public class ConsoleHost {

	public static void main(String[] args) throws Exception {
		UserFunctionManager fm = start(args.length > 0 ? args[0] : "stubs/level1tracker.group");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().isEmpty()) continue;
			command(fm, line.trim());
			fm.waitIdle();
			System.out.println("state: " + fm.getState());
			for (FunctionManagerParameter p : fm.getParameterSet()) System.out.println(p);
			System.out.println("inputs: " + allowed(fm));
		}
		fm.destroyAction();
		System.exit(0);
	}

	/**
	 * Loads the function manager the group file names and starts it: setUp, init(), the state
	 * machine, createAction. Lines are "keyword value..." or state table lines "Input=State..."
	 * for all children, "Child.Input=State..." for one.
	 */
	public static UserFunctionManager start(String groupFile) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(groupFile));
		Map<String, String> settings = new HashMap<String, String>();
		for (String line : lines) {
			String[] w = line.trim().split("\\s+", 2);
			settings.put(w[0], w.length > 1 ? w[1] : "");
		}
		UserFunctionManager fm = (UserFunctionManager) Class.forName(settings.get("fm")).getDeclaredConstructor().newInstance();
		List<QualifiedResource> members = new ArrayList<QualifiedResource>();
		Map<String, FunctionManager> children = new LinkedHashMap<String, FunctionManager>();
		Map<String, String[]> stateTable = new LinkedHashMap<String, String[]>();
		for (String line : lines) {
			String[] w = line.trim().split("\\s+", 3);
			if (w[0].equals("child")) {
				children.put(w[1], new FunctionManager(w[1], w[2], fm));
				members.add(children.get(w[1]));
			} else if (w[0].equals("parameter")) {
				String[] nv = w[2].split("=", 2);
				children.get(w[1]).getParameter().put(new FunctionManagerParameter<StringT>(nv[0], new StringT(nv[1])));
			} else if (w[0].equals("jobcontrol")) {
				members.add(new JobControl("JobControl", w[1]));
			} else if (w[0].contains("=")) {
				String[] kv = line.trim().split("=", 2);
				stateTable.put(kv[0], kv[1].trim().split("\\s+"));
			}
		}
		for (FunctionManager child : children.values()) {
			for (Map.Entry<String, String[]> e : stateTable.entrySet()) {
				if (!e.getKey().contains(".")) child.getStateTable().put(e.getKey(), e.getValue());
			}
			for (Map.Entry<String, String[]> e : stateTable.entrySet()) {
				if (e.getKey().startsWith(child.getName() + ".")) child.getStateTable().put(e.getKey().substring(child.getName().length() + 1), e.getValue());
			}
		}
		RunInfoConnector runInfo = settings.containsKey("runinfo") ? new RunInfoConnector() : null;
		fm.setUp(settings.get("name"), new URI(settings.get("uri")), settings.get("owner"), runInfo, new QualifiedGroup(members));
		fm.init();
		fm.startStateMachine();
		fm.createAction(new ParameterSet<CommandParameter>());
		return fm;
	}

	/** Fires the input a user typed, or sets the parameter of a NAME=value line. */
	public static void command(UserFunctionManager fm, String line) {
		int eq = line.indexOf('=');
		if (eq > 0) {
			String name = line.substring(0, eq);
			FunctionManagerParameter p = fm.getParameterSet().get(name);
			if (p == null || p.getExported() == Exported.READONLY) {
				System.out.println("refused: " + name + " is not a user-settable parameter");
			} else {
				fm.getParameterSet().put(new FunctionManagerParameter<StringT>(name, new StringT(line.substring(eq + 1))));
			}
		} else if (allowed(fm).contains(new Input(line))) {
			fm.fireEvent(new Input(line));
		} else {
			System.out.println("refused: " + line + " is not an input allowed in " + fm.getState());
		}
	}

	/** The visualizable inputs allowed in the current state. */
	private static List<Input> allowed(UserFunctionManager fm) {
		List<Input> allowed = new ArrayList<Input>();
		for (Input i : fm.getStateMachineDefinition().getInputs(fm.getState())) {
			if (i.getVisualizable()) allowed.add(i);
		}
		return allowed;
	}
}
