// Stand-in for the run-control framework: a parameter value; toString() gives the plain value.
package rcms.fm.fw.parameter.type;

public class IntegerT {

	private final int value;

	public IntegerT(int value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
