// Stand-in for the run-control framework: an input of a state machine, equal to any input of the
// same name, carrying the parameters of a command.
package rcms.statemachine.definition;

import rcms.fm.fw.parameter.ParameterSet;

public class Input {

	private final String name;
	private ParameterSet parameters = new ParameterSet();
	private boolean visualizable = true;

	public Input(String name) {
		this.name = name;
	}

	public void setParameters(ParameterSet parameters) {
		this.parameters = parameters;
	}

	public ParameterSet getParameters() {
		return parameters;
	}

	public boolean getVisualizable() {
		return visualizable;
	}

	public void setVisualizable(boolean visualizable) {
		this.visualizable = visualizable;
	}

	public String toString() {
		return name;
	}

	public boolean equals(Object o) {
		return o instanceof Input && ((Input) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
