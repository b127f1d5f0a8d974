// Stand-in for the run-control framework: the job control of a host, which starts and kills the
// jobs of the group.
package rcms.fm.resource.qualifiedresource;

import rcms.fm.resource.QualifiedResource;

public class JobControl extends QualifiedResource {

	public JobControl() {
	}

	public JobControl(String name, String url) {
		super(name, url);
	}

	public void killAll() {
		System.out.println("JobControl " + getURL() + ": killed all jobs");
	}
}
