// Stand-in for the run-control framework: applications commanded together, in list order.
package rcms.fm.resource.qualifiedresource;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rcms.fm.resource.CommandException;
import rcms.fm.resource.QualifiedResource;
import rcms.fm.resource.QualifiedResourceContainer;
import rcms.fm.resource.QualifiedResourceContainerException;
import rcms.statemachine.definition.Input;
import rcms.statemachine.definition.State;

public class XdaqApplicationContainer extends QualifiedResourceContainer {

	private final List<XdaqApplication> members;
	private Map<XdaqApplication, State> returned = new LinkedHashMap<XdaqApplication, State>();

	public XdaqApplicationContainer(List members) {
		this.members = members;
	}

	/** Each member's returned state; the members that refused are thrown together. */
	public Map<XdaqApplication, State> execute(Input input) throws QualifiedResourceContainerException {
		Map<XdaqApplication, State> states = new LinkedHashMap<XdaqApplication, State>();
		Map<QualifiedResource, CommandException> refused = new LinkedHashMap<QualifiedResource, CommandException>();
		for (XdaqApplication member : members) {
			try {
				states.put(member, member.execute(input));
			} catch (CommandException e) {
				refused.put(member, e);
			}
		}
		returned = states;
		if (!refused.isEmpty()) throw new QualifiedResourceContainerException(refused);
		return states;
	}

	public void startExecuting(Input input) {
		new Thread(() -> {
			try {
				execute(input);
			} catch (QualifiedResourceContainerException e) {
				System.out.println("async " + input + ": " + e.getMessage());
			}
		}).start();
	}

	/** The state the last command returned for all members, or "Undefined" when they differ. */
	public State compareAllStates() {
		Set<State> states = new HashSet<State>(returned.values());
		return states.size() == 1 ? states.iterator().next() : new State("Undefined");
	}
}
