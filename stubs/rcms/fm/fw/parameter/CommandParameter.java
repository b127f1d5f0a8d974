// Stand-in for the run-control framework: a parameter sent with a command.
package rcms.fm.fw.parameter;

public class CommandParameter<T> extends Parameter<T> {

	public CommandParameter(String name, T value) {
		super(name, value);
	}
}
