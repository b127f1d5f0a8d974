// Stand-in for the run-control framework: the base of a function manager. One dispatcher thread
// runs, in order, the actions for the states entered and for the children's state notifications.
package rcms.fm.fw.user;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import rcms.fm.fw.EventHandlerException;
import rcms.fm.fw.StateEnteredEvent;
import rcms.fm.fw.parameter.CommandParameter;
import rcms.fm.fw.parameter.FunctionManagerParameter;
import rcms.fm.fw.parameter.FunctionManagerParameter.Exported;
import rcms.fm.fw.parameter.ParameterSet;
import rcms.fm.fw.parameter.type.StringT;
import rcms.fm.resource.QualifiedGroup;
import rcms.ns.event.NotificationEvent;
import rcms.stateFormat.StateNotification;
import rcms.statemachine.definition.Input;
import rcms.statemachine.definition.State;
import rcms.statemachine.definition.StateMachineDefinitionException;
import rcms.util.logger.RCMSLogger;
import rcms.utilities.runinfo.RunInfoConnector;

public abstract class UserFunctionManager {

	protected QualifiedGroup qualifiedGroup = null;
	protected ParameterSet<FunctionManagerParameter> parameterSet = new ParameterSet<FunctionManagerParameter>();

	private static RCMSLogger logger = new RCMSLogger(UserFunctionManager.class);
	private final List<UserEventHandler> handlers = new ArrayList<UserEventHandler>();
	private final AtomicInteger pending = new AtomicInteger();
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "dispatcher");
		t.setDaemon(true);
		return t;
	});
	private UserStateMachineDefinition definition = null;
	private State state = null;
	private String name = null;
	private URI uri = null;
	private String owner = null;
	private RunInfoConnector runInfoConnector = null;

	public abstract void init() throws StateMachineDefinitionException, EventHandlerException;

	public abstract void createAction(ParameterSet<CommandParameter> parameterSet) throws UserActionException;

	public abstract void destroyAction() throws UserActionException;

	/** Called by the host before init(): what the framework knows of this function manager. */
	public void setUp(String name, URI uri, String owner, RunInfoConnector runInfoConnector, QualifiedGroup group) {
		this.name = name;
		this.uri = uri;
		this.owner = owner;
		this.runInfoConnector = runInfoConnector;
		this.qualifiedGroup = group;
	}

	public void setStateMachineDefinition(UserStateMachineDefinition definition) throws StateMachineDefinitionException {
		if (definition.getInitialState() == null) throw new StateMachineDefinitionException("no initial state");
		this.definition = definition;
	}

	public UserStateMachineDefinition getStateMachineDefinition() {
		return definition;
	}

	public void addEventHandler(UserEventHandler handler) {
		handler.setUserFunctionManager(this);
		handlers.add(handler);
	}

	/** Called by the host after init(): the handlers' init(), then the initial state. */
	public void startStateMachine() throws EventHandlerException {
		for (UserEventHandler handler : handlers) handler.init();
		setState(definition.getInitialState());
	}

	public synchronized void fireEvent(Input input) {
		final State target = definition.getTarget(state, input);
		if (target == null) {
			logger.warn(name + ": input " + input + " refused in state " + state);
			return;
		}
		setState(target);
		queue(() -> dispatch(new StateEnteredEvent(), target));
	}

	/** A child's state notification, handed on in its turn with this manager's state at that time. */
	public void receive(final StateNotification notification) {
		queue(() -> dispatch(notification, getState()));
	}

	/** Returns once no event is queued and no action runs. */
	public void waitIdle() throws InterruptedException {
		while (pending.get() > 0) Thread.sleep(20);
	}

	public void sendNotificationEvent(NotificationEvent event) {
		System.out.println(name + " notification: " + event);
	}

	public synchronized State getState() {
		return state;
	}

	public QualifiedGroup getQualifiedGroup() {
		return qualifiedGroup;
	}

	public URI getURI() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	public ParameterSet<FunctionManagerParameter> getParameterSet() {
		return parameterSet;
	}

	public RunInfoConnector getRunInfoConnector() {
		return runInfoConnector;
	}

	private synchronized void setState(State state) {
		this.state = state;
		parameterSet.put(new FunctionManagerParameter<StringT>("STATE", new StringT(state.getStateString()), Exported.READONLY));
	}

	private void queue(Runnable task) {
		pending.incrementAndGet();
		dispatcher.execute(() -> {
			try {
				task.run();
			} finally {
				pending.decrementAndGet();
			}
		});
	}

	/** Hands the event to every handler; what an action throws goes to the error handlers. */
	private void dispatch(Object event, State state) {
		for (UserEventHandler handler : handlers) {
			try {
				handler.handle(event, state);
			} catch (Throwable t) {
				logger.error(name + ": action for " + state + " failed", t);
				for (UserEventHandler errorHandler : handlers) {
					try {
						errorHandler.handle(t, getState());
					} catch (Throwable e) {
						logger.error(name + ": error handler failed", e);
					}
				}
			}
		}
	}
}
