// Stand-in for the run-control framework: a parameter value; toString() gives the plain value.
package rcms.fm.fw.parameter.type;

public class DoubleT {

	private final double value;

	public DoubleT(double value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
