// Stand-in for the run-control framework: a child function manager, with its parameters.
package rcms.fm.resource.qualifiedresource;

import rcms.fm.fw.parameter.FunctionManagerParameter;
import rcms.fm.fw.parameter.ParameterSet;
import rcms.fm.fw.service.parameter.ParameterServiceException;
import rcms.fm.fw.user.UserFunctionManager;

public class FunctionManager extends XdaqApplication {

	private final ParameterSet<FunctionManagerParameter> parameters = new ParameterSet<FunctionManagerParameter>();

	public FunctionManager() {
	}

	public FunctionManager(String name, String url, UserFunctionManager parent) {
		super(name, url, parent);
	}

	public ParameterSet<FunctionManagerParameter> getParameter() throws ParameterServiceException {
		if (destroyed) throw new ParameterServiceException(getName() + " is destroyed");
		return parameters;
	}

	/** Merges the given parameters into this one's. */
	public void setParameter(ParameterSet<FunctionManagerParameter> set) throws ParameterServiceException {
		if (destroyed) throw new ParameterServiceException(getName() + " is destroyed");
		System.out.println(getName() + ": parameters " + set);
		for (FunctionManagerParameter parameter : set) parameters.put(parameter);
	}

	public synchronized void destroy() {
		destroyed = true;
		System.out.println(getName() + ": destroyed");
	}
}
