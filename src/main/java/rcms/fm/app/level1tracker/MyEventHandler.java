/*
 * Drives child function managers through a run-control state machine. On entering a transitional
 * state, the mapped action resets a counter and commands sorted child lists, blocking on
 * synchronous replies and sometimes polling a child's state with sleeps. As children then send
 * state notifications, the same action counts those reaching the target and fires the matching SET
 * input once the count equals the expected number. Child lists, child references, counters and the
 * progress value are shared fields, so initAction must run first because it builds the lists.
 * Configure or start books a run number and opens RunInfo, which later steps fill with timestamps
 * and errors.
 */
package rcms.fm.app.level1tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rcms.fm.fw.EventHandlerException;
import rcms.fm.fw.StateEnteredEvent;
import rcms.fm.fw.parameter.CommandParameter;
import rcms.fm.fw.parameter.FunctionManagerParameter;
import rcms.fm.fw.parameter.ParameterSet;
import rcms.fm.fw.parameter.type.DoubleT;
import rcms.fm.fw.parameter.type.IntegerT;
import rcms.fm.fw.parameter.type.StringT;
import rcms.fm.fw.parameter.type.VectorT;
import rcms.fm.fw.service.parameter.ParameterServiceException;
import rcms.fm.fw.user.UserActionException;
import rcms.fm.fw.user.UserStateNotificationHandler;
import rcms.fm.resource.CommandException;
import rcms.fm.resource.QualifiedGroup;
import rcms.fm.resource.QualifiedResource;
import rcms.fm.resource.QualifiedResourceContainerException;
import rcms.fm.resource.qualifiedresource.FunctionManager;
import rcms.fm.resource.qualifiedresource.XdaqApplication;
import rcms.fm.resource.qualifiedresource.XdaqApplicationContainer;
import rcms.stateFormat.StateNotification;
import rcms.statemachine.definition.Input;
import rcms.statemachine.definition.State;
import rcms.util.logger.RCMSLogger;
import rcms.utilities.runinfo.RunInfo;
import rcms.utilities.runinfo.RunInfoException;
import rcms.utilities.runinfo.RunNumber;
import rcms.utilities.runinfo.RunNumberData;

public class MyEventHandler extends UserStateNotificationHandler {

	static RCMSLogger logger = new RCMSLogger(MyEventHandler.class);
	/**
	 * Label put at the front of log lines; built once in init() from the URI and this machine's
	 * name.
	 */
	private String myname;

  /**
   * RunInfo handle for the current run number; it stays null until rinfoConnect succeeds, and
   * writeRunInfo does nothing while it is null.
   */
  private RunInfo ri = null;
  /**
   * Count of RU instances read from the FED child in initAction; configureAction turns it into a
   * vector of instance indices, so 0 yields an empty vector.
   */
  private int nRU = 0;
 	/**
 	 * Number of child function managers found when INITIALIZING was entered; most notification
 	 * branches compare their counters against it, or against it less the HLT and RU builder
 	 * children.
 	 */
 	private int nfsm = 0;
	private int nconf = 3;
  /**
   * Completion fraction published as COMPLETION; each action sets it to 0 on entry and raises it
   * as child notifications arrive.
   */
  private double done = 0;
	/**
	 * Per-action counters of children that reached the target state, each zeroed when its action's
	 * state is entered; nhalted is shared by haltAction and coldresetAction.
	 */
	private int nconfigured = 0;
	private int ndcuconfigured = 0;
	private int ndcuhalted = 0;
	private int nrunning = 0;
	private int nhalted = 0;
	/**
	 * Separate from ninitialized below: ninitialised counts for initialiseAction, ninitialized for
	 * initAction.
	 */
	private int ninitialised = 0;
	private int ninitialized = 0;
	private int nstopped = 0;

	/**
	 * Set in init(); every action writes parameters, myAction and doRefresh and fires inputs
	 * through it.
	 */
	MyFunctionManager functionManager = null;
  /**
   * References to specific children, set in initAction by exact name match; a name not found
   * leaves the earlier value in place. fmfec, fmfed and fmtrg are read by getErrorsFromChildren,
   * and fmfed also supplies NRU and the FED mask.
   */
  private FunctionManager fmhlts = null;
  private FunctionManager fmrubuilder = null;
  private FunctionManager fmfec = null;
  private FunctionManager fmfed = null;
  private FunctionManager fmtrg = null;
  /**
   * Obtained in init(); searched for children in initAction, resetAction and the command helpers,
   * initialised in initAction and reset in resetAction.
   */
  private QualifiedGroup qualifiedGroup = null;
  /**
   * Set only when INITIALIZING is entered. Counts in the notification branches are checked against
   * nfsm, which is taken from this list and so includes any HLT and RU builder children, less those
   * that an action never commands.
   */
  private List listFMChildren = null;
  /**
   * The lists below are emptied and filled again by child name in initAction. Any child that is
   * not an HLT or RU builder by name goes into the tracker lists, including the FEC, FED and
   * trigger machines.
   */
  private ArrayList listFMtracker = new ArrayList(); // list of all TrackerFM
  private ArrayList listFMother = new ArrayList(); // list of HLTfm and Rubuilderfm
  private ArrayList listFMtrackerhlt = new ArrayList(); // list of all TrackerFM and HLTfm
  private ArrayList listFMtrackerru = new ArrayList(); // list of all TrackerFM and Rubuilderfm
  private ArrayList listFMhlt = new ArrayList(); // list of HLTfm
  private ArrayList listFMru = new ArrayList(); // list of Rubuilderfm

  private List listXdaqApps = null;

	/**
	 * Whether XDAQINITIALISE has already gone to the tracker children; configureAction,
	 * initialiseAction and configureDcuAction send it only while this is false, and resetAction
	 * sets it back to false so the next of them sends it again.
	 */
	private boolean tkinitialized = false;
    

  /**
   * Run number booked in configureAction or startAction; rinfoConnect binds RunInfo to it, and
   * both actions pass its number to the children.
   */
  private RunNumberData runNumberData = null;
  private RunNumber rn = null;

  /**
   * Owner name passed to RunNumber when booking; the value rcms is replaced before use.
   */
  private String myOwner = null;

  /**
   * Set when configureAction booked a run number, so the next startAction reuses it instead of
   * booking another; startAction clears it.
   */
  private boolean RNbooked = false;
  
	/**
	 * Values of FED_REINIT and FED_FASTINIT read in configureAction, normalised to true or false,
	 * sent to the tracker children and published to RunInfo.
	 */
	private String UserFedReinit = null;
	private String UserFedFastinit = null;

	/**
	 * Each action method registered below is written to take two kinds of object: the
	 * StateEnteredEvent for this machine entering the state, which sends the commands, and the
	 * StateNotification messages from children, which drive its counters.
	 */
	public MyEventHandler() throws EventHandlerException {

		// Subscribe for state entered events
		// The event handler provides a set of predefined methods
		// that execute defined actions when triggered by defined events.
		// For example: whenever an event XYZ is fired the method "someAction" is executed.
		// In this class all the predefined actions are implemented that are necessary
		// to streamline the user operations with the standard state machine.
		subscribeForEvents(StateEnteredEvent.class);

		// Add some actions based on states of the state machine
		// These action methods extend the standard framework actions
		// and are specific to this function manager.
		addAction(MyStates.INITIALISING, "initialiseAction");
		addAction(MyStates.CONFIGURING, "configureAction");
    addAction(MyStates.CONFIGURINGDCU, "configureDcuAction");  
		addAction(MyStates.HALTING, "haltAction");
    addAction(MyStates.HALTINGDCU, "haltDcuAction");
		addAction(MyStates.INITIALIZING, "initAction");
		addAction(MyStates.PAUSING, "pauseAction");
		addAction(MyStates.RECOVERING, "recoverAction");
		addAction(MyStates.RESETTING, "resetAction");
                addAction(MyStates.COLDRESETTING, "coldresetAction");
		addAction(MyStates.RESUMING, "resumeAction");
		addAction(MyStates.STARTING, "startAction");
		addAction(MyStates.STOPPING, "stopAction");
		// Steady states all map to afterAction, which only watches child notifications for an
		// Error target.
		addAction(MyStates.INITIALISED, "afterAction");
		addAction(MyStates.HALTED, "afterAction");

		addAction(MyStates.CONFIGURED, "afterAction");
		addAction(MyStates.RUNNING, "afterAction");
		addAction(MyStates.PAUSED, "afterAction");

	}

	/**
	 * Must run before any action, since it sets functionManager and qualifiedGroup, which every
	 * action uses.
	 */
	public void init() throws EventHandlerException {
		// find all the functionmanager QualifiedResources of this particular instance
		functionManager = (MyFunctionManager) getUserFunctionManager();
        // get QualifiedGroup for this functionmanager. It can be used to seek for children.
		qualifiedGroup = functionManager.getQualifiedGroup();

// for a general case:
       	String tmpurl = functionManager.getURI().toString();
        // myname takes the text between the first '=' in the URI and the next comma: a URI
        // containing =ABC, under a machine named Top gives ABC[Top]. If no comma follows, n2 is -1
        // and substring throws.
        int n1 = tmpurl.indexOf('=');
        int n2 = tmpurl.indexOf(',',n1+1);
       	myname =  tmpurl.substring(n1+1,n2) + "[" + functionManager.getName() + "]";


		logger.debug("init() called: functionManager=" + functionManager);
	}

	/**
	 * Entry builds and sorts the child lists and initialises the children in a fixed order;
	 * notifications count children reaching INITIAL or HALTED and fire SETHALT once all nfsm have.
	 */
	public void initAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			String toState = ((StateNotification) obj).getToState().toString();
			// A child reaching either INITIAL or HALTED counts once per notification; with 3 of 4
			// children counted, COMPLETION becomes 0.75.
			if (
			     toState .equals( MyStates.INITIAL.toString() ) || 
			     toState .equals( MyStates.HALTED.toString() )
			   ) { ninitialized++; 
			logger.info("FMlog " + new Date() + "--> "+myname+" Initialized "+ninitialized+" out of "+nfsm);
			// The cast makes the division fractional: with 1 of 4, (float)1/4 is 0.25, where int
			// division would give 0.
			done = (float)ninitialized/nfsm;
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			}
			// Equality with nfsm, taken from all children, ends the action; a child that never
			// reports INITIAL or HALTED keeps this machine in INITIALIZING.
			if (ninitialized == nfsm) {
      // All children FM has completed their Initialize operations. Initialize was successful
			getErrorsFromChildren();
			functionManager.fireEvent(MyInputs.SETHALT);
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Halted")));
			functionManager.myAction = "Halted";
			} 
		} 
		else if (obj instanceof StateEnteredEvent) {
			// Executed when the "Initializing" state is entered
			logger.debug("initAction called.");
			// Counter and completion are zeroed before any command goes out, so notifications
			// caused by the commands below count from zero.
			ninitialized = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Initializing")));
			functionManager.myAction = "Initializing";
			logger.info("FMlog " + new Date() + "--> "+myname+" start initAction()");
			// The children are re-read on every INITIALIZING entry, and nfsm follows them; later
			// actions use this count as their expected total.
			listFMChildren = qualifiedGroup.seekQualifiedResourcesOfType(new FunctionManager());
		        nfsm = listFMChildren.size();
                        listXdaqApps = qualifiedGroup.seekQualifiedResourcesOfType(new XdaqApplication());
			done = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));

			// Sort the children into tracker, HLT and RU builder lists, then initialise them
			listFMtracker.clear(); listFMother.clear(); listFMtrackerhlt.clear();
			listFMtrackerru.clear(); listFMhlt.clear(); listFMru.clear();
			// With no children, nothing is sorted or commanded, and only the NRU read below runs.
			if (!listFMChildren.isEmpty()) {
			for (Iterator it = listFMChildren.iterator(); it.hasNext();) {
				FunctionManager fm = (FunctionManager)it.next();
				logger.info("FMlog " + new Date() + "--> "+myname+" found FM child " + fm.getName());
				// Sorting is by exact name: two HLT names and three RU builder names are
				// recognised, and every other child is a tracker child. listFMother receives
				// INITIALIZE and CONNECT, listFMtrackerru receives STOP, and listFMru and
				// listFMhlt are commanded on their own in start and halt.
				if ( (fm.getName()).equals("HLTSFunctionManager") || (fm.getName()).equals("HLTSFunctionManagerNew") ) {
                      	  	fmhlts = fm; 
                      	  	listFMother.add(fm); 
                      	  	listFMtrackerhlt.add(fm);
                      	  	listFMhlt.add(fm);
			} else if ( (fm.getName()).equals("RUBuilderFM") || (fm.getName()).equals("RUBuilderFMnew") || (fm.getName()).equals("RUBuilderFMevb")) {
                      	  	fmrubuilder = fm; 
                      	  	listFMother.add(fm);
                      	  	listFMtrackerru.add(fm); 
                      	  	listFMru.add(fm);
			} else {
				// These three children also stay in the tracker lists; the references are kept so
				// their parameters can be read.
				if ( (fm.getName()).equals("FecStateMachine") ) { fmfec = fm; }
				if ( (fm.getName()).equals("FedStateMachine") ) { fmfed = fm; }
				if ( (fm.getName()).equals("TriggerStateMachine") ) { fmtrg = fm; }
				listFMtracker.add(fm);
                      	  	listFMtrackerhlt.add(fm); 
                      	  	listFMtrackerru.add(fm); 
                              }
			}

		
                      try{ 
			 // Exceptions from initialising the group are logged and dropped, so the commands
			 // below are still sent.
			 qualifiedGroup.init(); 
			 } 
			 catch (Exception e) { logger.info("FMlog " + new Date() + "--> "+myname+" ignoring exception in qualifiedGroup.init()"); }

			try{
            		ParameterSet params = new ParameterSet();
            		// Tracker children are sent INITIALIZE expecting INITIAL, while the HLT and RU
            		// builder children, sent the same input below, are only expected to be
            		// INITIALIZING when the call returns.
            		params.put(new CommandParameter("SID", new IntegerT(0)));
            		Input comm = new Input(MyInputs.INITIALIZE.toString());
            		comm.setParameters(params);
            		sendCommandToFMList(listFMtracker, comm, MyStates.INITIAL); 
          		} 
			catch (UserActionException e) {
			logger.info("FMlog " + new Date() + "--> "+myname+" ignoring exception in sendCommandToFMChildren");
			}

			try{
            		ParameterSet params = new ParameterSet();
            		params.put(new CommandParameter("SID", new IntegerT(0)));
            		Input comm = new Input(MyInputs.INITIALIZE.toString());
            		comm.setParameters(params);
            		sendCommandToFMList(listFMother, comm, MyStates.INITIALIZING); 
	     	  	} 
		  	catch (UserActionException e) {
                  	logger.info("FMlog " + new Date() + "--> "+myname+" ignoring exception in sendCommandToFMChildren");
                  	}

			// The HLT and RU builder may still be initializing, so each is polled once a second
			// until it leaves INITIALIZING, and CONNECT is sent only after both have. An interrupt
			// ends the action with an exception.
			if (fmrubuilder != null) {
			while ( fmrubuilder.getState().equals(MyStates.INITIALIZING) )
		     		{ try {
		       		Thread.sleep(1000); 
		     		}catch (InterruptedException e) {
		       		e.printStackTrace();
               			throw new UserActionException("Thread sleep failed while waiting ");
                    		}
			}
			}
			if (fmhlts != null) {
			while ( fmhlts.getState().equals(MyStates.INITIALIZING) ) 
		     		{ try {
		       		Thread.sleep(1000); 
		     		}catch (InterruptedException e) {
		       		e.printStackTrace();
               			throw new UserActionException("Thread sleep failed while waiting ");
                    		}
			}
			}

                	try{ 
				// CONNECT goes to the HLT and RU builder children only; a failure is logged and
				// the action carries on.
				sendCommandToFMList(listFMother, MyInputs.CONNECT, MyStates.CONNECTING);
		 	} 
                	catch (UserActionException e) {
                   	logger.info("FMlog " + new Date() + "--> "+myname+" ignoring exception in sendCommandToFMList");
                   	}
			}

		// get number of RUs from the FedStateMachine
              if (fmfed != null) {
              // NRU is parsed as an integer from the FED child's parameters; when fmfed is null
              // nRU keeps its previous value, and a parameter-service failure sets it to 0.
              try {
                nRU = new Integer (fmfed.getParameter().get("NRU").getValue().toString() );
                logger.info("FMlog " + new Date() + "--> "+myname+" got NRU = " +nRU + " from FedStateMachine" );
              } catch ( ParameterServiceException e) {
                                logger.warn("FMlog " + new Date() + "--> "+myname+" error getting NRU from FedStateMachine\n" + e);
                                nRU = 0; //safe default
              }
              }

		logger.info("initAction Executed");
		logger.info("FMlog " + new Date() + "--> "+myname+" end initAction()");
		 
		}

	}

	 /**
	  * Entry sends COLDRESET to the tracker children expecting INITIAL and fires SETHALT as soon
	  * as the send returns; the notification branch counts tracker children reaching INITIAL
	  * against listFMtracker.size() and fires SETHALT when all have.
	  */
	 public void coldresetAction(Object obj) throws UserActionException {

                if (obj instanceof StateNotification) {
                	// A child whose target state is Error makes this machine copy the FEC, FED and
                	// trigger errors into its parameters, fire SETERROR and abort with an
                	// exception before any counting; the other actions handle child errors the
                	// same way.
                	if (checkState((StateNotification) obj)) {
                    	getErrorsFromChildren();
                    	functionManager.fireEvent(MyInputs.SETERROR);
                    	throw new UserActionException("Error from child");
                	}
                	String toState = ((StateNotification) obj).getToState().toString();
                	if (toState.equals(MyStates.INITIAL.toString()) ){nhalted++; 
                        logger.info("FMlog " + new Date() + "--> "+myname+"halted "+nhalted+" out of "+listFMtracker.size());
                        // Completion is measured over tracker children only: 2 of 5 halted gives
                        // 0.4.
                        done = (float)nhalted/listFMtracker.size();
                        functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
                	}
                	if (nhalted == listFMtracker.size()) {
                    	// All tracker children FM have completed their cold reset. Cold reset was successful

                    	getErrorsFromChildren();
                    	functionManager.fireEvent(MyInputs.SETHALT);
                    	functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Halted")));
                    	functionManager.myAction = "Halted";
                	} else {
                        functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG", new StringT("Coldresetting: "+nhalted+" out of "+listFMtracker.size()+" Halted")));
                        functionManager.doRefresh = true;
                	}
                } else if (obj instanceof StateEnteredEvent) {
                	System.out.println("Executing coldresetAction");
                	logger.info("Executing coldresetAction");
                	nhalted = 0;
                	functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("coldresetting")));
                	functionManager.myAction = "coldresetting";
        		done  = 0;
        		functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
                	logger.info("FMlog " + new Date() + "--> "+myname+" start coldresetAction() parallel");
                        // The send waits for the replies; a child that returns another state is
                        // logged and named in ERROR_MSG, but the action is not failed.
                        sendCommandToFMList(listFMtracker, MyInputs.COLDRESET, MyStates.INITIAL);
                	// SETHALT is fired right after the command returns, so the halt does not
                	// depend on the counter in the notification branch.
                	functionManager.fireEvent(MyInputs.SETHALT);
                    	functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Halted")));
                    	functionManager.myAction = "Halted";
                }
        }


	/**
	 * Destroys every child function manager, clears tkinitialized so the next initialise or
	 * configure sends XDAQINITIALISE again, resets the qualified group and fires SETRESET; child
	 * notifications are ignored.
	 */
	public void resetAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			// Do nothing
		} else if (obj instanceof StateEnteredEvent) {
			// Destroy all child FMs, then reset the qualified group
			logger.debug("resetAction called.");
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Resetting")));    
			functionManager.myAction = "Resetting";
                        tkinitialized = false;
			List allfmchildren = qualifiedGroup.seekQualifiedResourcesOfType(new FunctionManager());
			for (Iterator it = allfmchildren.iterator(); it.hasNext();) {
				FunctionManager qr = (FunctionManager)it.next();
				logger.info("Destroy() called on " + qr.getResource().getURL());
				// The first child that fails to be destroyed aborts the loop with an exception,
				// leaving later children, the group reset and SETRESET undone.
				try { 
					qr.destroy(); 
				} catch (Exception e) {
					logger.error("Could not destroy fm-client, exception:" + e.getMessage());
					throw new UserActionException("Could not destroy fm-client, exception:" + e.getMessage());
				}
			}
			functionManager.getQualifiedGroup().reset();
			functionManager.fireEvent(MyInputs.SETRESET);
			logger.info("resetAction Executed");
		}
	}

	/**
	 * Sends nothing to the children; entering RECOVERING fires SETINITIAL straight away.
	 */
	public void recoverAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			// Do nothing
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing recoverAction");
			logger.info("Executing recoverAction");
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("recovering")));
			functionManager.myAction = "recovering";
			functionManager.fireEvent(MyInputs.SETINITIAL);
			logger.info("recoverAction Executed");
		}
	}

	/**
	 * Entry books a run number, passes run and FED settings to the tracker children, initialises
	 * them once, then sends PRECONFIGURE to the tracker children and CONFIGURE to all children;
	 * notifications count children reaching XDAQCONFIGURED and fire SETCONFIGURE when all nfsm
	 * have.
	 */
	public void configureAction(Object obj) throws UserActionException {

		if (obj instanceof StateNotification) {
			if (checkState((StateNotification) obj)) {
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				throw new UserActionException("Error from child");
			}

			String toState = ((StateNotification) obj).getToState().toString();
			if ( toState.equals( MyStates.XDAQCONFIGURED.toString() ) ) {
				  nconfigured++;
				  logger.info("FMlog " + new Date() + "--> "+myname+"configured "+nconfigured+" out of "+nfsm);
                                  // nfsm matches the set of children CONFIGURE went to, since
                                  // sendCommandToFMChildren commands every child of the group; 3
                                  // of 6 gives 0.5.
                                  done = (float)nconfigured/(nfsm);
                                  functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			}
			if (nconfigured == nfsm) {
			// All children FM has completed their Configure operations. Configure was successful
			getErrorsFromChildren();
			functionManager.fireEvent(MyInputs.SETCONFIGURE);
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Configured")));
			functionManager.myAction = "Configured";
			} else {
                        functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG", new StringT("Configuring: "+nconfigured+" out of "+nfsm+" Configured")));
                        functionManager.doRefresh = true;
                        }
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing configureAction");
			logger.info("Executing configureAction");
			nconfigured = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("configuring")));
			functionManager.myAction = "configuring";
			done = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			logger.info("FMlog " + new Date() + "--> "+myname+" start configureAction() parallel");

			myOwner = functionManager.getOwner();
			// The owner rcms is replaced by a fixed name before booking; any other owner is used
			// as it is.
			if (myOwner.equals("rcms")) myOwner = "trackertif3";
			// The run number is booked with createRunNumber(0); on any failure the machine sets
			// ERROR_MSG, fires SETERROR and returns before any child is commanded.
			try {
		        rn = new RunNumber(functionManager.getRunInfoConnector(),myOwner);
		        runNumberData = rn.createRunNumber(new Integer(0));
		        runNumberData.getRunNumber();
		        logger.info("Got run number "+runNumberData.getRunNumber());
		        // RNbooked tells the next startAction to reuse this number instead of booking a
		        // new one.
		        RNbooked = true;
		} catch (Exception e) {
		        logger.error("Unable to get a RunNumber from RunInfo");
                        functionManager.getParameterSet().put(new FunctionManagerParameter("ERROR_MSG", new StringT("Error getting RunNumber: check the connection to RunInfo db !")));
                        functionManager.doRefresh = true;
			functionManager.fireEvent(MyInputs.SETERROR);
			return;
		  	}

			functionManager.getParameterSet().put(new FunctionManagerParameter("RUN_NUMBER",new IntegerT(runNumberData.getRunNumber())));

			// Now let us set the Fed params

                        ParameterSet parameterSet = new ParameterSet();
                        // Children get the run number as a string, while this machine's own
                        // RUN_NUMBER above is an integer.
                        parameterSet.put(new FunctionManagerParameter("RUN_NUMBER", new StringT(runNumberData.getRunNumber().toString())));
                        parameterSet.put(new FunctionManagerParameter("RUN_TYPE", new StringT(((StringT)functionManager.getParameterSet().get("RUN_TYPE").getValue()).getString())));

         		// When operating from terminal, you need to set these by hand.
         		// But when operating from WebUI, these will also be set. Reset and set them back to false over.
                	UserFedReinit = ((StringT)functionManager.getParameterSet().get("FED_REINIT").getValue()).getString();
                	UserFedFastinit = ((StringT)functionManager.getParameterSet().get("FED_FASTINIT").getValue()).getString();
                        // Any value other than exactly false, including a different case such as
                        // False, becomes true here and is stored back in this machine's
                        // parameters.
                        if (!(UserFedReinit.equals("false")) ) {
                        UserFedReinit = "true";
			functionManager.getParameterSet().put(new FunctionManagerParameter("FED_REINIT", new StringT("true")));
                        }
                        if (!(UserFedFastinit.equals("false")) ) {
                        UserFedFastinit = "true";
			functionManager.getParameterSet().put(new FunctionManagerParameter("FED_FASTINIT", new StringT("true")));
                        }
                        parameterSet.put(new FunctionManagerParameter("FED_REINIT", new StringT(UserFedReinit)));
                        parameterSet.put(new FunctionManagerParameter("FED_FASTINIT", new StringT(UserFedFastinit)));

			logger.info("Passing params to children");
			try {
				if (!listFMtracker.isEmpty()) {
				// A setParameter failure is logged and skips the remaining tracker children.
				for (Iterator it = listFMtracker.iterator(); it.hasNext();) {
				FunctionManager fm = (FunctionManager) it.next();
				fm.setParameter(parameterSet);
				}
				}
			} catch (ParameterServiceException e) {
				logger.error("Error setting children parameters", e);
			}

			// These must not be left true
			functionManager.getParameterSet().put(new FunctionManagerParameter("FED_REINIT", new StringT("false")));
			functionManager.getParameterSet().put(new FunctionManagerParameter("FED_FASTINIT", new StringT("false")));

			// rinfoConnect binds RunInfo to the run just booked, so the FED settings and the
			// timestamps below go to that run.
			rinfoConnect();
			try { 
			ri.publishRunInfo("FedFastInitMode",UserFedFastinit);
			ri.publishRunInfo("ReinitialiseFeds",UserFedReinit);
			} catch (RunInfoException e) {
			logger.error("Error writing Fed Parameters into RunInfo", e);
			}

                    // XDAQINITIALISE is sent only once between resets; disableInitialise is called
                    // on this machine right after that first send.
                    if (!tkinitialized) {
                        logger.info("LevelOneTrackerFM: initialising once");
                        writeRunInfo("InitialiseStartParallel", new Date().toString());
                        // The guard tests the whole child list, while the command goes to the
                        // tracker list alone.
                        if (!listFMChildren.isEmpty()) {
                        sendCommandToFMList(listFMtracker, MyInputs.XDAQINITIALISE, MyStates.XDAQHALTED);
                        logger.info("FMMlog " + new Date() + "--> " + myname + " returned from sending Initialise");
                        }
                        functionManager.disableInitialise();
                        tkinitialized = true;
                    writeRunInfo("InitialiseEndParallel", new Date().toString());
                    } else {
                        logger.info("LevelOneTrackerFM: already initialised");
                    }


                    if (!listFMChildren.isEmpty()) {

		    // in parallel
		    // do not call preconfigure on the HLT and RU builder FMs
	            writeRunInfo("PreConfigureStartParallel", new Date().toString());
		    // PRECONFIGURE goes to the tracker children only and returns before CONFIGURE is sent,
		    // since each send waits for the replies.
		    sendCommandToFMList(listFMtracker, MyInputs.PRECONFIGURE, MyStates.PRECONFIGURED);
                    logger.info("FMMlog " + new Date() + "--> " + myname + " returned from sending PreConfigure");
             	    writeRunInfo("PreConfigureEndParallel", new Date().toString());

                    writeRunInfo("ConfigureStartParallel", new Date().toString());

		    // One string entry per RU index: nRU 3 gives 0, 1 and 2, and nRU 0 gives an empty
		    // vector.
		    VectorT RU_INSTANCE_VECTOR = new VectorT();
		    Integer irui = 0;
                    while (irui < nRU) {
		    RU_INSTANCE_VECTOR.add(new StringT(irui.toString()));
		    irui++;
		    }

            	   ParameterSet params = new ParameterSet();
		   params.put(new CommandParameter("RU_INSTANCE_VECTOR", RU_INSTANCE_VECTOR));
                   params.put(new CommandParameter("RUN_NUMBER", new IntegerT(runNumberData.getRunNumber())));
                   params.put(new CommandParameter("HLT_KEY", new StringT("/minidaq/basic/V15")));
                   params.put(new CommandParameter("RUN_KEY", new StringT("TIER0_TRANSFER_EXPERT")));
		   String fedmask="";
		   // FED_ENABLE_MASK copies the FED child's FED_MASK; when that child is absent or the
		   // read fails, the empty string it started as is sent.
		   if (fmfed != null) {
                        try {
                                FunctionManagerParameter fmp = fmfed.getParameter().get("FED_MASK");
                                fedmask = fmp.getValue().toString();
                        		logger.info("FMlog " + new Date() + "--> "+myname+" got FED_MASK = " +fedmask + " from FedStateMachine" );
                        } catch ( ParameterServiceException e) {
                                logger.warn("FMlog " + new Date() + "--> "+myname+" error getting FedMask from FedStateMachine\n" + e);
                        }
                   }
                   params.put(new CommandParameter("FED_ENABLE_MASK", new StringT(fedmask)));
                   Input comm = new Input(MyInputs.CONFIGURE.toString());
                   comm.setParameters(params);

		    // CONFIGURE goes to every child of the group, including the HLT and RU builder, which
		    // is why the notification branch counts against nfsm.
		    sendCommandToFMChildren(comm, MyStates.XDAQCONFIGURED);

            	    writeRunInfo("ConfigureEndParallel", new Date().toString());
    		} 

		logger.info("configureAction (parallel) Executed");
		logger.info("FMlog " + new Date() + "--> "+myname+" end configureAction() parallel");
		}
	}

	/**
	 * Entry sends XDAQINITIALISE to the tracker children once between resets; notifications count
	 * children reaching HALTED and fire SETINITIALISE once the count equals nfsm less the HLT and
	 * RU builder children.
	 */
	public void initialiseAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			if (checkState((StateNotification) obj)) {
				logger.error("FMlog " + new Date() + "--> "+myname+" Error from child during Initialise");
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				logger.debug("FMlog " + new Date() + "--> "+myname+"before throwing exception");
				throw new UserActionException("Error from child");
			}
			String toState = ((StateNotification) obj).getToState().toString();
			if (toState.equals(MyStates.HALTED.toString())){ninitialised++; }
            // nfsm 6 with both an HLT and an RU builder child gives 4; with neither, 6.
            int nfsmx = nfsm - (fmhlts == null?0:1) - (fmrubuilder == null?0:1); 
			logger.info("FMlog " + new Date() + "--> "+myname+"initialised "+ninitialised+" out of "+ nfsmx);
			if (ninitialised == nfsmx) {
			// All children FM has completed their Initialise operations. Initialise was successful
			functionManager.fireEvent(MyInputs.SETINITIALISE);
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Initialised")));
			functionManager.myAction = "Initialised";
			}
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing initialiseAction");
			logger.info("Executing initialiseAction");
			ninitialised = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Initialising")));
			functionManager.myAction = "Initialising";
			logger.info("FMlog " + new Date() + "--> "+myname+" start initialiseAction()");
                    if (!tkinitialized) {
                        logger.info("LevelOneTrackerFM: initialising once");
                        if (!listFMChildren.isEmpty()) {
                        sendCommandToFMList(listFMtracker, MyInputs.XDAQINITIALISE, MyStates.XDAQHALTED);
                        }
                        tkinitialized = true;
                    } else {
                        logger.info("LevelOneTrackerFM: already initialised");
                    }     
                        // disableInitialise runs on every entry here, whereas configureAction and
                        // configureDcuAction call it only with the first send.
                        functionManager.disableInitialise();
			logger.info("initialiseAction Executed");
			logger.info("FMlog " + new Date() + "--> "+myname+" end initialiseAction()");
		}
	}

	/**
	 * Commands tracker children one at a time: XDAQINITIALISE once between resets, then
	 * CONFIGUREDCU to each; notifications count DCUCONFIGURED against the tracker list size and
	 * fire SETDCUCONFIGURE when all have.
	 */
	public void configureDcuAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			if (checkState((StateNotification) obj)) {
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				throw new UserActionException("Error from child");
			}
			String toState = ((StateNotification) obj).getToState().toString();
			if (toState.equals(MyStates.DCUCONFIGURED.toString()) ){ndcuconfigured++; 
                        logger.info("FMlog " + new Date() + "--> "+myname+"dcuconfigured "+ndcuconfigured+" out of "+listFMtracker.size());
                        done = (float)ndcuconfigured/listFMtracker.size();
                        functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			}
			if (ndcuconfigured == listFMtracker.size()) {
			// All children FM has completed their configureDcu operations. configureDcu was successful
			getErrorsFromChildren();
			functionManager.fireEvent(MyInputs.SETDCUCONFIGURE);
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("DcuConfigured")));
			functionManager.myAction = "DcuConfigured";
			logger.info("configureDcuAction Executed");
			logger.info("FMlog " + new Date() + "--> "+myname+" end configureDcuAction()");
			} else {
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG", new StringT("ConfiguringDcu: "+ndcuconfigured+" out of "+listFMtracker.size()+" DcuConfigured")));
			functionManager.doRefresh = true;
			}
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing configureDcuAction");
			logger.info("Executing configureDcuAction");
			ndcuconfigured = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("configuringDcu")));
			functionManager.myAction = "configuringDcu";
			logger.info("FMlog " + new Date() + "--> "+myname+" start configureDcuAction()");
			ndcuconfigured = 0;

                    if (!tkinitialized) {
                        logger.info("LevelOneTrackerFM: initialising once");
                        if (!listFMtracker.isEmpty()) {
                        for (Iterator it = listFMtracker.iterator(); it.hasNext();) {
                        FunctionManager fm = (FunctionManager) it.next();
                        // sendCommandToChildFM handles one child; a failed send fires SETERROR,
                        // but the loop still goes on to the next child.
                        sendCommandToChildFM(fm, MyInputs.XDAQINITIALISE, MyStates.XDAQHALTED);
                        }
                        }
                        functionManager.disableInitialise();
                        tkinitialized = true;
                    } else {
                        logger.info("LevelOneTrackerFM: already initialised");
                    }

            		if (!listFMtracker.isEmpty()) {
            		for (Iterator it = listFMtracker.iterator(); it.hasNext();) {
            		FunctionManager fm = (FunctionManager)it.next();
            		sendCommandToChildFM(fm, MyInputs.CONFIGUREDCU, MyStates.DCUCONFIGURED);
            		}
            		}
		}
	}

	/**
	 * Entry reuses or books a run number, passes it to the tracker children, starts the RU builder
	 * and waits until it is building, then starts the HLT and enables the tracker children;
	 * notifications count children reaching XDAQENABLED, RUNNING or BUILDING.
	 */
	public void startAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			int nfsm2run = 0;
			if (checkState((StateNotification) obj)) {
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				throw new UserActionException("Error from child");
			}
			if (((StateNotification) obj).getToState().toString().equals(MyStates.XDAQENABLED.toString()) || ((StateNotification) obj).getToState().toString().equals(MyStates.RUNNING.toString())  || ((StateNotification) obj).getToState().toString().equals(MyStates.BUILDING.toString()) ) {nrunning++; 
			// Completion grows by 1/nfsm per counted child, so with nfsm 5 each adds 0.2, while
			// the count is compared with nfsm2run, which can be one smaller.
			done += 1./nfsm;
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			}
			// With fmruenabled nonzero one child fewer is expected to report: nfsm 5 gives 4.
			if (functionManager.fmruenabled == 0) nfsm2run = nfsm; else nfsm2run = nfsm - 1;
			logger.info("FMlog " + new Date() + "--> "+myname+"running "+nrunning+" out of "+nfsm2run);
			if (nrunning == nfsm2run) {
			// All children FM has completed their Start operations. Start was successful
			getErrorsFromChildren();
			functionManager.fireEvent(MyInputs.SETSTART);
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Running")));
			functionManager.myAction = "Running";
			} else {
                        functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG", new StringT("Starting: "+nrunning+" out of "+nfsm2run+" Running")));
                        functionManager.doRefresh = true;
			}
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing startAction");
			logger.info("Executing startAction");
			nrunning = 0;
			done  = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("starting")));
			functionManager.myAction = "starting";
			logger.info("FMlog " + new Date() + "--> "+myname+" start startAction()");

			myOwner = functionManager.getOwner();
			if (myOwner.equals("rcms")) myOwner = "trackertif3";

			// A number booked by configureAction is used once: the first start after it only
			// clears RNbooked, and a later start with no configure in between books a new number
			// and reconnects RunInfo.
			if ( !RNbooked) {
				try {
		        	rn = new RunNumber(functionManager.getRunInfoConnector(),myOwner);
		        	runNumberData = rn.createRunNumber(new Integer(0));
		        	runNumberData.getRunNumber();
		        	logger.info("Got run number "+runNumberData.getRunNumber());
        			rinfoConnect();
				} catch (Exception e) {
		        	logger.error("Unable to get a RunNumber from RunInfo");
                        	functionManager.getParameterSet().put(new FunctionManagerParameter("ERROR_MSG", new StringT("Error getting RunNumber: check the connection to RunInfo db !")));
                        	functionManager.doRefresh = true;
				functionManager.fireEvent(MyInputs.SETERROR);
				return;
		  		}
			} else {
			RNbooked = false;
			}

			functionManager.getParameterSet().put(new FunctionManagerParameter("RUN_NUMBER",new IntegerT(runNumberData.getRunNumber())));

                        ParameterSet parameterSet = new ParameterSet();
                        parameterSet.put(new FunctionManagerParameter("RUN_NUMBER", new StringT(runNumberData.getRunNumber().toString())));

                        parameterSet.put(new FunctionManagerParameter("RUN_TYPE", new StringT(((StringT)functionManager.getParameterSet().get("RUN_TYPE").getValue()).getString())));

			logger.info("Passing params to children");
			try {
				if (!listFMtracker.isEmpty()) {
				for (Iterator it = listFMtracker.iterator(); it.hasNext();) {
				FunctionManager fm = (FunctionManager) it.next();
				fm.setParameter(parameterSet);
				}
				}
			} catch (ParameterServiceException e) {
				logger.error("Error setting children parameters", e);
			}

            		
			if (!listFMChildren.isEmpty()) {
            		writeRunInfo("StartStartParallel", new Date().toString());
            		ParameterSet params = new ParameterSet();
            		params.put(new CommandParameter("RUN_NUMBER", new IntegerT(runNumberData.getRunNumber())));
            		params.put(new CommandParameter("HLT_KEY", new StringT("/minidaq/basic/V15")));
            		params.put(new CommandParameter("RUN_KEY", new StringT("TIER0_TRANSFER_EXPERT")));
            		Input comm = new Input(MyInputs.START.toString());
            		Input comx = new Input(MyInputs.XDAQENABLE.toString());
            		comm.setParameters(params);
            		comx.setParameters(params);

	    		logger.info("FMlog " + new Date() + "--> "+myname+" sending Enable to all FMs");
		        // The RU builder children are started first, expecting STARTING, then fmrubuilder
		        // is polled every 5 seconds until BUILDING; the HLT and tracker children are
		        // commanded only after that. The loop reads fmrubuilder, so an RU builder child
		        // must have been found in initAction.
		        sendCommandToFMList(listFMru, comm, MyStates.STARTING);

		        while ( !fmrubuilder.getState().equals(MyStates.BUILDING) ) 
		     		{ try { 
		       		Thread.sleep(5000); 
		     		}catch (InterruptedException e) {
		       		e.printStackTrace();
               			throw new UserActionException("Thread sleep failed while waiting 5 sec");
                    		}
		        }
				
		        if (fmhlts != null) {
	    		logger.info("FMlog " + new Date() + "--> "+myname+" sending Start to HLTfm");
		        sendCommandToFMList(listFMhlt, comm, MyStates.STARTING);
		        }

		        // Tracker children get XDAQENABLE with the same parameters the HLT and RU builder
		        // got with START, and are expected to answer XDAQENABLED.
		        sendCommandToFMList(listFMtracker, comx, MyStates.XDAQENABLED);
            		writeRunInfo("StartEndParallel", new Date().toString());
			}
		logger.debug("startAction Executed");
		logger.info("FMlog " + new Date() + "--> "+myname+" end startAction()");
		}
	}

	/**
	 * Sends nothing to the children; entering PAUSING fires SETPAUSE straight away, and
	 * notifications are only checked for errors.
	 */
	public void pauseAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			if (checkState((StateNotification) obj)) {
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				throw new UserActionException("Error from child");
			}
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing pauseAction");
			logger.info("Executing pauseAction");
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("pausing")));
			functionManager.myAction = "pausing";
			functionManager.fireEvent(MyInputs.SETPAUSE);
			logger.debug("pausingAction Executed");
		}
	}

	/**
	 * Sends nothing to the children; entering RESUMING fires SETRESUME straight away, and
	 * notifications are ignored.
	 */
	public void resumeAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			// Do nothing
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing resumeAction");
			logger.info("Executing resumeAction");
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("resuming")));
			functionManager.myAction = "resuming";
			functionManager.fireEvent(MyInputs.SETRESUME);
			logger.debug("resumeAction Executed");
		}
	}

	// Checks child notifications received in steady states for errors.
	public void afterAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			if (checkState((StateNotification) obj)) {
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				throw new UserActionException("Error from child");
			}
		}
	}

	/**
	 * Entry sends PREHALT to the tracker children, waits 20 seconds, stops the HLT if it is
	 * running, halts the tracker children, then stops and halts the RU builder; notifications
	 * count children reaching HALTED against nfsm less the HLT.
	 */
	public void haltAction(Object obj) throws UserActionException {
		int secsleep = 20;
		if (obj instanceof StateNotification) {
			// Every notification, whatever its target, adds 1/(2*nfsm) before the error check:
			// with nfsm 4 each adds 0.125, so two notifications per child bring it to 1.
			done += 1./(2*nfsm);
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			if (checkState((StateNotification) obj)) {
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				throw new UserActionException("Error from child");
			}
			String toState = ((StateNotification) obj).getToState().toString();
			// Compared against all children but the HLT, which never receives HALT.
			int nfsmx = nfsm - (fmhlts == null?0:1);
			if (toState.equals(MyStates.HALTED.toString()) ){ nhalted++; }
			logger.info("FMlog " + new Date() + "--> "+myname+"halted "+nhalted+" out of "+nfsmx);
			if (nhalted == nfsmx) {
			// All children FM has completed their Halt operations. Halt was successful
			getErrorsFromChildren();
			functionManager.fireEvent(MyInputs.SETHALT);
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Halted")));
			functionManager.myAction = "Halted";
			}
			else { 
                        functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG", new StringT("Halting: "+nhalted+" out of "+nfsmx+" Halted")));
                        functionManager.doRefresh = true;
                        }
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing haltAction");
			logger.info("Executing haltAction");
			nhalted = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("halting")));
			functionManager.myAction = "halting";
			logger.info("FMlog " + new Date() + "--> "+myname+" start haltAction()");
			nconf = 2;
			done = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));

			// Do Halt: send PreHalt, then Halt; the RU builder is stopped and halted last
			if (!listFMChildren.isEmpty()) {
             		writeRunInfo("PreHaltStartParallel", new Date().toString());

            		sendCommandToFMList(listFMtracker, MyInputs.PREHALT, MyStates.PREHALTED);

             		writeRunInfo("PreHaltEndParallel", new Date().toString());

		     // The fixed 20-second pause after PREHALT runs on this action's thread and delays
		     // every step below.
		     logger.info("FMlog " + new Date() + "--> "+myname+ " sleeping " + secsleep + " secs");
		     try {
                       Thread.sleep(secsleep * 1000);
                     } catch (InterruptedException e) {
                       e.printStackTrace();
                       throw new UserActionException("Thread sleep failed while waiting " + secsleep + " sec");
                     }
		     logger.info("FMlog " + new Date() + "--> "+myname+ " after sleeping");

	     		writeRunInfo("HaltStartParallel", new Date().toString());
				
		    if (fmhlts != null) {
                    // The HLT gets STOP only while RUNNING and is then polled every 20 seconds
                    // while STOPPING; it is never sent HALT here.
                    if ( (fmhlts.getState()).equals( MyStates.RUNNING )) {
                    sendCommandToChildFM(fmhlts, MyInputs.STOP, MyStates.STOPPING);
                    while ( (fmhlts.getState()).equals( MyStates.STOPPING ) ) 
		     		{ try {
		       		Thread.sleep(secsleep * 1000); 
		     		}catch (InterruptedException e) {
		       		e.printStackTrace();
               			throw new UserActionException("Thread sleep failed while waiting " + secsleep + " sec");
                    		}
		    	}
                    }
		    }

		    // Tracker children are halted before the RU builder is touched.
		    sendCommandToFMList(listFMtracker, MyInputs.HALT, MyStates.HALTED);

			// sequential stop and halt the rubuilder
			if (fmrubuilder.getState().equals(MyStates.BUILDING)) {
			logger.info("FMlog " + new Date() + "--> "+myname+" RubuilderFm is Building: sending Stop");
		        sendCommandToFMList(listFMru, MyInputs.STOP,  MyStates.CONFIGURED);
			}

                   	// If the RU builder was BUILDING it has just been sent STOP; whatever state it
                   	// started in, these loops wait one second at a time while it is STOPPING and
                   	// then until it is CONFIGURED, and HALT is sent only after that.
                   	while ( (fmrubuilder.getState()).equals( MyStates.STOPPING ) ) { 
			logger.info("FMlog " + new Date() + "--> "+myname+" rubuilderFM is still Stopping");
                    	try {
                    	Thread.sleep(1000);
                    	} catch (InterruptedException e) {
                    	e.printStackTrace();
               		throw new UserActionException("Thread sleep failed while waiting 1 sec after stopping rubuilderFM");
			}
			}
                    	while ( !(fmrubuilder.getState()).equals( MyStates.CONFIGURED ) ) {
			logger.info("FMlog " + new Date() + "--> "+myname+" rubuilderFM is not yet Configured:"+fmrubuilder.getState());
                    	try {
                    	Thread.sleep(1000);
                    	} catch (InterruptedException e) {
                    	e.printStackTrace();
               		throw new UserActionException("Thread sleep failed while waiting 1 sec after stopping rubuilderFM");
			}
			}

	    		logger.info("FMlog " + new Date() + "--> "+myname+" sending Halt to rubuilderFM");
		        sendCommandToFMList(listFMru, MyInputs.HALT, MyStates.HALTED);

             		writeRunInfo("HaltEndParallel", new Date().toString());
			}
			logger.debug("haltAction Executed");
			logger.info("FMlog " + new Date() + "--> "+myname+" end haltAction()");
		}
	}

	/**
	 * Entry sends PRESTOP to the tracker children, waits 20 seconds, then sends STOP to the
	 * tracker and RU builder children expecting CONFIGURED; notifications count CONFIGURED
	 * children and fire SETCONFIGURE when the count equals nfsm less the HLT.
	 */
	public void stopAction(Object obj) throws UserActionException {
		int secsleep = 20;
		if (obj instanceof StateNotification) {
			if (checkState((StateNotification) obj)) {
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				throw new UserActionException("Error from child");
			}
			String toState = ((StateNotification) obj).getToState().toString();
			if (toState.equals(MyStates.CONFIGURED.toString()) ){nstopped++;}
			// The HLT never receives STOP, so it is taken out of the expected count.
			int nfsmx = nfsm - (fmhlts == null?0:1);
			// The 1. factor makes the division floating point: 3 of 4 gives 0.75. With nfsmx 0 the
			// double division yields NaN or infinity instead of throwing.
			done = nstopped/(1.*nfsmx);
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			logger.info("FMlog " + new Date() + "--> "+myname+"stopped "+nstopped+" out of "+ nfsmx);
			if (nstopped == nfsmx) {
			// All children FM has completed their Stop operations. Stop was successful
			getErrorsFromChildren();
			functionManager.fireEvent(MyInputs.SETCONFIGURE);
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Configured")));
			functionManager.myAction = "Configured";
			}
		} else if (obj instanceof StateEnteredEvent) {
			logger.info("Executing stopAction");
			nstopped = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("stopping")));
			functionManager.myAction = "stopping";
			logger.info("FMlog " + new Date() + "--> "+myname+" start stopAction()");
			done = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));

			if (!listFMChildren.isEmpty()) {

             		writeRunInfo("PreStopStartParallel", new Date().toString());

				sendCommandToFMList(listFMtracker, MyInputs.PRESTOP, MyStates.PRESTOPPED);

             		writeRunInfo("PreStopEndParallel", new Date().toString());

		     	logger.info("FMlog " + new Date() + "--> "+myname+ " sleeping " + secsleep + " secs");
		     	try {
                       	Thread.sleep(secsleep * 1000);
                     	} catch (InterruptedException e) {
                       	e.printStackTrace();
                       	throw new UserActionException("Thread sleep failed while waiting " + secsleep + " sec");
                     	}
		     	logger.info("FMlog " + new Date() + "--> "+myname+ " after sleeping");

             		writeRunInfo("StopStartParallel", new Date().toString());

				// send stop also to ru builder
				sendCommandToFMList(listFMtrackerru, MyInputs.STOP, MyStates.CONFIGURED);

             		writeRunInfo("StopEndParallel", new Date().toString());
		  }

	   	logger.debug("stopAction Executed");
		logger.info("FMlog " + new Date() + "--> "+myname+" end stopAction()");
		}
	}

	/**
	 * Entry sends HALTDCU to each child of listFMChildren, one at a time, expecting HALTED;
	 * notifications count HALTED against the tracker list size and fire SETHALT when they match.
	 */
	public void haltDcuAction(Object obj) throws UserActionException {
		if (obj instanceof StateNotification) {
			if (checkState((StateNotification) obj)) {
				getErrorsFromChildren();
				functionManager.fireEvent(MyInputs.SETERROR);
				throw new UserActionException("Error from child");
			}
			String toState = ((StateNotification) obj).getToState().toString();
			// Any child reaching HALTED counts, including children outside the tracker list, since
			// HALTDCU went to all of them.
			if (toState.equals(MyStates.HALTED.toString()) ){ndcuhalted++; 
                        logger.info("FMlog " + new Date() + "--> "+myname+"halted "+ndcuhalted+" out of "+listFMtracker.size());
                        done = (float)ndcuhalted/listFMtracker.size();
                        functionManager.getParameterSet().put(new FunctionManagerParameter("COMPLETION",new DoubleT(done)));
			}
			if (ndcuhalted == listFMtracker.size()) {
			// All children FM has completed their halt operations. Halt was successful
			getErrorsFromChildren();
			functionManager.fireEvent(MyInputs.SETHALT);
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Halted")));
			functionManager.myAction = "Halted";
			logger.info("haltDcuAction Executed");
			logger.info("FMlog " + new Date() + "--> "+myname+" end haltDcuAction()");
			} else {
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG", new StringT("HaltingDcu: "+ndcuhalted+" out of "+listFMtracker.size()+" Halted")));
			functionManager.doRefresh = true;
			}
		} else if (obj instanceof StateEnteredEvent) {
			System.out.println("Executing haltDcuAction");
			logger.info("Executing haltDcuAction");
			ndcuhalted = 0;
			functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("haltingdcu")));
			functionManager.myAction = "haltingdcu";
			logger.info("FMlog " + new Date() + "--> "+myname+" start haltDcuAction()");
            		if (!listFMChildren.isEmpty()) {
            		for (Iterator it = listFMChildren.iterator(); it.hasNext();) {
            		FunctionManager fm = (FunctionManager)it.next();
            		sendCommandToChildFM(fm, MyInputs.HALTDCU, MyStates.HALTED);
	    		}
	    		}
		}
	}

	// ------------------------SOME COMMON METHODS----------------------------------------------------------	

	// This is a generic sendcommand to send a single Input command to one child and check return child's State
	private void sendCommandToChildFM(FunctionManager qr, Input comm, State stateExpected) throws UserActionException {
		String logItem = null;
		State st = null;
		// A null child is skipped without a message. A send that throws records the child errors,
		// fires SETERROR on this machine and returns; a reply in a state other than the expected
		// one is only logged, with no error event.
		if (qr == null) return;
		try {
			st = qr.execute(comm);		
		} catch (Exception e) {
			logItem = "FMlog " + new Date() + "--> "+myname+"TransitionActions: " + comm.toString() + "send to " + qr.getClass().getName() + " failed. ";
			logger.error(logItem + e.getMessage());
			getErrorsFromChildren();
              		functionManager.fireEvent(MyInputs.SETERROR);
		logger.info("FMlog " + new Date() + "--> "+myname+" after setting Error state in sendCommandToChildFM (send failed)");
			return;
		}
		// States are compared by their strings, not as objects.
		if (!(st.getStateString().equals(stateExpected.getStateString()))) { 
			logItem = "FMlog " + new Date() + "--> "+myname+"TransitionActions: " + comm.toString() + " send to " +  qr.getResource().getName() + " failed. \n State requested was " + stateExpected.getStateString() + " and returned was " + st.getStateString();
			logger.error(logItem);
		logger.info("FMlog " + new Date() + "--> "+myname+" after setting Error state in sendCommandToChildFM (wrong child state: "+ st.getStateString()+ " instead of " + stateExpected.getStateString() );
		}
	}

	/**
	 * Starts the input on every child of the group without waiting for their replies; a failure is
	 * only logged, and no state or parameter changes.
	 */
	private void startSendingCommandToFMChildren(Input inp) throws UserActionException {
		List children = qualifiedGroup.seekQualifiedResourcesOfType(new FunctionManager() );
		XdaqApplicationContainer fmContainer = new XdaqApplicationContainer(children);

		try { 
			logger.info("FMlog " + new Date() + "--> "+myname+"Sending async " + inp + " to all children");
            		fmContainer.startExecuting(inp); 
			return;
        	}
        	catch (Exception e1) {
	    		String detmess = "FMlog " + new Date() + " async send " + inp + " on FSM list failed ";
            		logger.error(detmess + e1.getMessage());
		logger.info("FMlog " + new Date() + "--> "+myname+"--> "+myname+" after NOT setting Error state in sendCommandToFMChildren (send failed)");
            		return;
		}
	}

	/**
	 * Sends the input to every child function manager of the group and waits for the replies. On a
	 * state mismatch each failing child is logged and written to ERROR_MSG, so the last one walked
	 * remains; ACTION_MSG becomes Error, but no error input is fired. Exceptions are logged and
	 * dropped, so callers always carry on.
	 */
	private void sendCommandToFMChildren(Input inp, State stateExpected) throws UserActionException {
		List children = qualifiedGroup.seekQualifiedResourcesOfType(new FunctionManager() );
		XdaqApplicationContainer fmContainer = new XdaqApplicationContainer(children);

						
		Map stateMap = null;
		State currentState = null;
		try { 
			logger.info("FMlog " + new Date() + "--> "+myname+"Sending " + inp + " to all children");
            		stateMap = fmContainer.execute(inp); 
	    		logger.info("FMlog " + new Date() + "--> "+myname+"After FMcontainer.execute(command)");
				
        	// compareAllStates gives one state for the whole container, which is tested against
        	// stateExpected; only when it differs is the per-child map walked.
        	currentState = fmContainer.compareAllStates();
	    	logger.info("FMlog " + new Date() + "--> "+myname+"After FMcontainer.compareAllStates()");
        	if (!(currentState.equals(stateExpected))) { 
	    		String detmess = "FMlog " + new Date() + "--> "+myname+" sent " + inp + " and expected a return state " + stateExpected + " Following FSMs failed \n";
        		for (Iterator it = stateMap.keySet().iterator(); it.hasNext();) {
	    			XdaqApplication oneFMAgent = (XdaqApplication)it.next();
	    			State oneFMAgentState = (State)stateMap.get(oneFMAgent);
                		if (!oneFMAgentState.equals(stateExpected)) {
					detmess = detmess + "FMlog FSM " + oneFMAgent.getName() + " failed. State returned was " + oneFMAgentState +  "\n";
					functionManager.getParameterSet().put(new FunctionManagerParameter("ERROR_MSG",new StringT(oneFMAgent.getName()+" is "+oneFMAgentState)));
					}
				}
            			logger.error(detmess);
				functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Error")));
				functionManager.myAction = "Error";
		logger.info("FMlog " + new Date() + "--> "+myname+" after NOT setting Error state in sendCommandToFMChildren (onee of children failed to reach "+ stateExpected.getStateString()+ ")");
	       	} else {
		logger.info("FMlog " + new Date() + "--> "+myname+" all children are " + stateExpected);
		}
        	}
        	catch (Exception e1) {
	    		String detmess = "FMlog " + new Date() + " send " + inp + " on FSM list failed ";
            		logger.error(detmess + e1.getMessage());
		logger.info("FMlog " + new Date() + "--> "+myname+"--> "+myname+" after NOT setting Error state in sendCommandToFMChildren (send failed)");
            		return;
        	}
	}

	/**
	 * Sends one input to the children in the given list, waits for their replies and checks them
	 * as sendCommandToFMChildren does, setting ERROR_MSG and ACTION_MSG on a mismatch without
	 * firing an error input. The actions call it list by list to command the children in a set
	 * order.
	 */
	private void sendCommandToFMList(List listChildFM, Input comm, State stateExpected) throws UserActionException { 
		XdaqApplicationContainer fmContainer = new XdaqApplicationContainer(listChildFM);
		Map stateMap = null;
		State currentState = null;
		try { 
			logger.info("FMlog " + new Date() + "--> "+myname+"Sending " + comm + " to all children");
            		stateMap = fmContainer.execute(comm); 
	    		logger.info("FMlog " + new Date() + "--> "+myname+"After FMcontainer.execute(command)");
				
        	currentState = fmContainer.compareAllStates();
	    	logger.info("FMlog " + new Date() + "--> "+myname+"After FMcontainer.compareAllStates()");
        	if (!(currentState.equals(stateExpected))) { 
	    		String detmess = "FMlog " + new Date() + "--> "+myname+" sent " + comm + " and expected a return state " + stateExpected + " Following FSMs failed \n";
        		for (Iterator it = stateMap.keySet().iterator(); it.hasNext();) {
	    			XdaqApplication oneFMAgent = (XdaqApplication)it.next();
	    			State oneFMAgentState = (State)stateMap.get(oneFMAgent);
                		if (!oneFMAgentState.equals(stateExpected)) {
					detmess = detmess + "FMlog FSM " + oneFMAgent.getName() + " failed. State returned was " + oneFMAgentState +  "\n";
					functionManager.getParameterSet().put(new FunctionManagerParameter("ERROR_MSG",new StringT(oneFMAgent.getName()+" is "+oneFMAgentState)));
					}
				}
            			logger.error(detmess);
				functionManager.getParameterSet().put(new FunctionManagerParameter("ACTION_MSG",new StringT("Error")));
				functionManager.myAction = "Error";
		logger.info("FMlog " + new Date() + "--> "+myname+" after NOT setting Error state in sendCommandToFMChildren (onee of children failed to reach "+ stateExpected.getStateString()+ ")");
	      	} else {
		logger.info("FMlog " + new Date() + "--> "+myname+" all children are " + stateExpected);
		}
        	}
        	catch (QualifiedResourceContainerException e1) {
	    		// A container exception carries a map from each failing child to its
	    		// CommandException, and each is logged by child name; like any other exception
	    		// here it is not rethrown.
	    		String detmess = "FMlog " + new Date() + "--> "+myname+" send " + comm + " on FSM list failed ";
            		logger.error(detmess + e1.getMessage());
            // more detailed info about exception
           		Map exceptionMap = e1.getCommandExceptionMap();
            		Iterator itex = exceptionMap.entrySet().iterator();
           		while (itex.hasNext()) {
                		Map.Entry pairs = (Map.Entry) itex.next();
                		logger.error("FMlog " + new Date() + "--> "+myname+" got exception from "+ ((QualifiedResource) pairs.getKey()).getName() + ": " + ((CommandException) pairs.getValue()).getMessage());
            		}
		logger.info("FMlog " + new Date() + "--> "+myname+"--> "+myname+" after NOT setting Error state in sendCommandToFMChildren (send failed)");
            		return;
        	}
        	catch (Exception e1) {
	    		String detmess = "FMlog " + new Date() + "--> "+myname+" send " + comm + " on FSM list failed. Caught Exception ";
            		logger.error(detmess + e1.getMessage());
		logger.info("FMlog " + new Date() + "--> "+myname+"--> "+myname+" after NOT setting Error state in sendCommandToFMChildren (send failed)");
            		return;
        	}
	}

    /**
     * Publishes one name and value to the current run; before rinfoConnect has set ri it does
     * nothing, and write errors are only logged.
     */
    private void writeRunInfo(String parameterName, String parameterValue) {
        if(ri == null) {
            return;
        }

        try {
            ri.publishRunInfo(parameterName, parameterValue);
        } catch (RunInfoException ri) {
            logger.error("Error writing into RunInfo ", ri);
        }
    }

	/**
	 * Returns true only when the child's target state equals Error, after logging it, putting it
	 * in ERROR_MSG and writing it to RunInfo; any other notification is logged and gives false.
	 */
	private boolean checkState(StateNotification sn) {
		String detmess = null;
		String logItem = null;
		String identifier = sn.getIdentifier();
        	// The child name lies between the second '=' and the comma after it: an identifier
        	// a=b=Child,c gives Child. If no comma follows the second '=', e is -1 and substring
        	// throws.
        	int i = identifier.indexOf('=');
        	int s = identifier.indexOf('=',i+1);
        	int e = identifier.indexOf(',',s);
        	String childName = identifier.substring(s+1,e);
        	detmess = childName +" "+ sn.getFromState() + " --> "+ sn.getToState();
		if (sn.getToState().equals("Error")) {
			logItem = "FMlog " + new Date() + "--> "+myname+" " + childName + " went from " +  sn.getFromState() + " to " + sn.getToState();
			logger.error(logItem);
                        functionManager.getParameterSet().put(new FunctionManagerParameter("ERROR_MSG",new StringT(childName + " " +  sn.getFromState() + " --> " + sn.getToState())));
			writeRunInfo("Error", detmess);
			return true;
		}
		logItem = "FMlog " + new Date() + "--> "+myname+"  " + childName + " went from " +  sn.getFromState() + " to " + sn.getToState();
		logger.info(logItem);
		return false;
	}

    /**
     * Copies each known child's ERROR parameter into FecError, FedError or TrgError, skipping
     * children not found; one read failure is logged and skips the reads after it. doRefresh is
     * set in every case.
     */
    private void getErrorsFromChildren() {
        try {
            if (fmfec != null) {
                functionManager.getParameterSet().put(new FunctionManagerParameter("FecError", new StringT(fmfec.getParameter().get("ERROR").getValue().toString())));
            }
			if (fmfed != null) {
				functionManager.getParameterSet().put(
						new FunctionManagerParameter("FedError", new StringT(
								fmfed.getParameter().get("ERROR").getValue()
										.toString())));
			}
			if (fmtrg != null) {
				functionManager.getParameterSet().put(
						new FunctionManagerParameter("TrgError", new StringT(
								fmtrg.getParameter().get("ERROR").getValue()
										.toString())));
			}
		} catch (ParameterServiceException e) {
			logger.error("Error getting errors from children", e);
		}

		functionManager.doRefresh = true;
	}

    /**
     * Creates a RunInfo for runNumberData and publishes this machine's URI, its name and each
     * child's name as ChildFSM_1, ChildFSM_2 and so on in listFMChildren order, so three children
     * give ChildFSM_1 to ChildFSM_3. Any failure is logged; if the constructor fails, ri keeps its
     * earlier value.
     */
    private void rinfoConnect() {
        try {
            ri = new RunInfo(functionManager.getRunInfoConnector(), runNumberData);
            ri.publishRunInfo("URI", functionManager.getURI().toString());
            ri.publishRunInfo("TopFM", functionManager.getName());
            if (!listFMChildren.isEmpty()) {
            int i = 0;
            for (Iterator it = listFMChildren.iterator(); it.hasNext();) {
                    i++;
                    FunctionManager fm = (FunctionManager)it.next();
                    ri.publishRunInfo("ChildFSM_"+i,fm.getName());
            }
            }
        } catch (Exception e) {
            logger.error("Error writing into RunInfo", e);
        }
    }

}
