// Stand-in for the run-control framework: a named value.
package rcms.fm.fw.parameter;

public class Parameter<T> {

	private final String name;
	private final T value;

	public Parameter(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public T getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
