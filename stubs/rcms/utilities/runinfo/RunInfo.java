// Stand-in for the RunInfo database client: publishes values under one booked run.
package rcms.utilities.runinfo;

public class RunInfo {

	private final RunInfoConnector connector;
	private final Integer run;

	public RunInfo(RunInfoConnector connector, RunNumberData runNumberData) throws RunInfoException {
		if (connector == null) throw new RunInfoException("RunInfo database unreachable");
		this.connector = connector;
		this.run = runNumberData.getRunNumber();
	}

	public void publishRunInfo(String name, String value) throws RunInfoException {
		synchronized (connector) {
			connector.get(run).put(name, value);
		}
		System.out.println("RunInfo run " + run + ": " + name + "=" + value);
	}
}
