// Stand-in for the run-control framework: maps states to the action methods that run for the
// events a handler subscribed for.
package rcms.fm.fw.user;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rcms.fm.fw.EventHandlerException;
import rcms.statemachine.definition.State;

public class UserEventHandler {

	private final List<Class<?>> events = new ArrayList<Class<?>>();
	private final Map<State, String> actions = new HashMap<State, String>();
	private UserFunctionManager functionManager = null;

	public void subscribeForEvents(Class<?> eventClass) {
		events.add(eventClass);
	}

	public void addAction(State state, String methodName) throws EventHandlerException {
		try {
			getClass().getMethod(methodName, Object.class);
		} catch (NoSuchMethodException e) {
			throw new EventHandlerException("no action " + methodName + "(Object) in " + getClass().getName());
		}
		actions.put(state, methodName);
	}

	public UserFunctionManager getUserFunctionManager() {
		return functionManager;
	}

	public void init() throws EventHandlerException {
	}

	void setUserFunctionManager(UserFunctionManager functionManager) {
		this.functionManager = functionManager;
	}

	/** Runs the action of that state, or of ANYSTATE, when this handler subscribed for the event. */
	void handle(Object event, State state) throws Throwable {
		boolean subscribed = false;
		for (Class<?> c : events) subscribed |= c.isInstance(event);
		String action = actions.containsKey(state) ? actions.get(state) : actions.get(State.ANYSTATE);
		if (!subscribed || action == null) return;
		try {
			getClass().getMethod(action, Object.class).invoke(this, event);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
