// Stand-in for the run-control framework: a parameter value; toString() gives the plain value.
package rcms.fm.fw.parameter.type;

public class StringT {

	private final String value;

	public StringT(String value) {
		this.value = value;
	}

	public String getString() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
