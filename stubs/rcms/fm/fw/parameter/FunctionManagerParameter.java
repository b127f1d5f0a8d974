// Stand-in for the run-control framework: a parameter of a function manager, read-only for users
// or settable by them.
package rcms.fm.fw.parameter;

public class FunctionManagerParameter<T> extends Parameter<T> {

	public enum Exported { READONLY, READWRITE }

	private Exported exported;

	/** Without a flag: when put, it keeps the flag of the parameter it replaces, or is settable. */
	public FunctionManagerParameter(String name, T value) {
		this(name, value, null);
	}

	public FunctionManagerParameter(String name, T value, Exported exported) {
		super(name, value);
		this.exported = exported;
	}

	public Exported getExported() {
		return exported;
	}

	void keepExported(Parameter replaced) {
		if (exported == null) exported = replaced instanceof FunctionManagerParameter ? ((FunctionManagerParameter) replaced).exported : Exported.READWRITE;
	}
}
