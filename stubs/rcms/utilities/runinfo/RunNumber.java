// Stand-in for the RunInfo database client: books run numbers for an owner.
package rcms.utilities.runinfo;

public class RunNumber {

	private final RunInfoConnector connector;

	public RunNumber(RunInfoConnector connector, String owner) {
		this.connector = connector;
	}

	public RunNumberData createRunNumber(Integer sessionId) throws RunInfoException {
		if (connector == null) throw new RunInfoException("RunInfo database unreachable");
		return new RunNumberData(connector.book());
	}
}
