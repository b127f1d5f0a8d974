// Stand-in for the RunInfo database client: a booked run number.
package rcms.utilities.runinfo;

public class RunNumberData {

	private final Integer runNumber;

	RunNumberData(Integer runNumber) {
		this.runNumber = runNumber;
	}

	public Integer getRunNumber() {
		return runNumber;
	}
}
