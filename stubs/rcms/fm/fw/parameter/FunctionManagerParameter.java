// Stand-in for the run-control framework: a parameter of a function manager, read-only for users
// or settable by them.
package rcms.fm.fw.parameter;

public class FunctionManagerParameter<T> extends Parameter<T> {

	public enum Exported { READONLY, READWRITE }

	private final Exported exported;

	public FunctionManagerParameter(String name, T value) {
		this(name, value, Exported.READWRITE);
	}

	public FunctionManagerParameter(String name, T value, Exported exported) {
		super(name, value);
		this.exported = exported;
	}

	public Exported getExported() {
		return exported;
	}
}
