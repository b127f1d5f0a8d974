// Stand-in for the run-control framework: a child's parameters could not be read or set.
package rcms.fm.fw.service.parameter;

public class ParameterServiceException extends Exception {

	public ParameterServiceException(String message) {
		super(message);
	}
}
