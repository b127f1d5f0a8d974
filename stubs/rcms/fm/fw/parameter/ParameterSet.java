// Stand-in for the run-control framework: parameters by name, in the order first put.
package rcms.fm.fw.parameter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterSet<T extends Parameter> implements Iterable<T> {

	private final Map<String, T> parameters = new LinkedHashMap<String, T>();

	/** Replaces the parameter of the same name. */
	public void put(T parameter) {
		if (parameter instanceof FunctionManagerParameter) ((FunctionManagerParameter) parameter).keepExported(parameters.get(parameter.getName()));
		parameters.put(parameter.getName(), parameter);
	}

	public T get(String name) {
		return parameters.get(name);
	}

	public Iterator<T> iterator() {
		return parameters.values().iterator();
	}

	public String toString() {
		return parameters.values().toString();
	}
}
