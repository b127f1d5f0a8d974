// Stand-in for the run-control framework: the resources a function manager commands.
package rcms.fm.resource;

import java.util.ArrayList;
import java.util.List;

import rcms.fm.resource.qualifiedresource.XdaqApplication;

public class QualifiedGroup {

	private final List<QualifiedResource> members;
	private boolean initialized = false;

	public QualifiedGroup(List<QualifiedResource> members) {
		this.members = members;
	}

	/** The members of the prototype's class. */
	public <T extends QualifiedResource> List<T> seekQualifiedResourcesOfType(T prototype) {
		List<T> found = new ArrayList<T>();
		for (QualifiedResource member : members) {
			if (prototype.getClass().isInstance(member)) found.add((T) member);
		}
		return found;
	}

	/** Brings every member up; a child function manager comes up in its initial state. */
	public void init() {
		if (initialized) throw new IllegalStateException("group already initialised");
		for (XdaqApplication application : seekQualifiedResourcesOfType(new XdaqApplication())) application.bringUp();
		initialized = true;
	}

	public void reset() {
		initialized = false;
	}
}
