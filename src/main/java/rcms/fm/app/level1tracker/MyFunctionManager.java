package rcms.fm.app.level1tracker;

import java.util.List;

import rcms.fm.fw.EventHandlerException;
import rcms.fm.fw.parameter.CommandParameter;
import rcms.fm.fw.parameter.ParameterSet;
import rcms.fm.fw.user.UserActionException;
import rcms.fm.fw.user.UserFunctionManager;
import rcms.fm.fw.user.UserStateMachineDefinition;
import rcms.fm.resource.QualifiedResourceContainer;
import rcms.fm.resource.qualifiedresource.FunctionManager;
import rcms.fm.resource.qualifiedresource.JobControl;
import rcms.fm.resource.qualifiedresource.XdaqApplicationContainer;
import rcms.ns.event.NotificationEvent;
import rcms.statemachine.definition.Input;
import rcms.statemachine.definition.State;
import rcms.statemachine.definition.StateMachineDefinitionException;
import rcms.util.logger.RCMSLogger;

public class MyFunctionManager extends UserFunctionManager {

	//Variables to hold the Xdaq and FM resources	
	public XdaqApplicationContainer containerXdaqApplication    = null;		
	public XdaqApplicationContainer cEVM    			    = null;		
	public XdaqApplicationContainer containerXdaqExecutive      = null;		
	public QualifiedResourceContainer containerFunctionManager  = null;	
	public QualifiedResourceContainer containerJobControl       = null;	
	
	public State calcState = null;
	public String myAction = "Initial";
	/**
	 * Set to true to have the play thread send one Maintenance notification within about a second.
	 */
	public volatile Boolean doRefresh = false;
	public int fmruenabled = 0; 	
	
	private Thread playThread = null;
	
	//use the RCMS logger
	static RCMSLogger logger = new RCMSLogger(MyFunctionManager.class);
	
	public MyFunctionManager() {
		
		/**
		 * Prepare the thread
		 */
	    try{
	    	this.playThread = new Thread( new Runnable(){
	    		public void run() {			    			
			    	//keep polling; after an error the loop starts again
			    	while (true) {
				    // An interrupt during sleep, sent by destroyAction, ends the thread. Any other
				    // exception is logged and polling restarts.
				    try{
				    	while (true) {
				    		Thread.sleep(1000);
				    		// The flag is checked at most once per second and cleared before
				    		// sending, so several requests within one poll give one ENFORCE_RELOAD
				    		// notification.
				    		if (doRefresh) {
				    			doRefresh = false;
				    			NotificationEvent tNote = new NotificationEvent();
				    			tNote.setType("Maintenance");
				    			tNote.setContent("ENFORCE_RELOAD");
				    			sendNotificationEvent(tNote);
				    		}
				    	}
				    } catch (InterruptedException e) {
				    	return;
				    } catch (Exception e) {
				    	logger.info("Error in play thread: "+e);
				    }
			    	}
			    }
	    	});
	    	this.playThread.setPriority(Thread.MIN_PRIORITY);
	    } catch (Exception e) {
		    logger.info("Problem adding thread");
	    }
	    // Started in the constructor, so polling runs before init() has set the state machine
	    // definition.
	    this.playThread.start();
	   
	    //this handles the processing of the creation and loading of the configuration parameters
		addParameters();		
	}

	/**
	 * Called by an action in the state machine
	 */
	public void createAction(ParameterSet<CommandParameter> parameterSet) throws UserActionException {

		System.out.println("createAction called.");
		logger.debug("createAction called.");

		System.out.println("createAction executed.");
		logger.debug("createAction executed.");
	}

	/**
	 * Called by an action in the state machine
	 * This one calls destroy on resources
	 */
	public void destroyAction() throws UserActionException {

		System.out.println("destroyAction called");
		logger.debug("destroyAction called");

		//call the killAll() method in the job control
		// for all of those that we have taken control of
		List<JobControl> vecResources = this.qualifiedGroup.seekQualifiedResourcesOfType(new JobControl());
		for(JobControl container : vecResources) {
			logger.info("killAll() called on " + container.getResource().getURL());
			// Each killAll() failure is only logged, so the remaining job controls are still
			// killed and the function managers destroyed.
			try{container.killAll();} catch (Exception e) {logger.error("Could not kill jobs, exception:"+e.getMessage());}
		}
		
		List<FunctionManager> vecFMList = this.qualifiedGroup.seekQualifiedResourcesOfType(new FunctionManager());
		for(FunctionManager container : vecFMList) {
			logger.info("Destroy() called on " + container.getResource().getURL());			
			// Each destroy failure is only logged, so the remaining function managers are still
			// destroyed.
			try{container.destroy();} catch (Exception e) {logger.error("Could not destroy fm-client, exception:"+e.getMessage());}
		}
		
		playThread.interrupt();

		System.out.println("destroyAction executed");
		logger.debug("destroyAction executed");

	}
	
	/**
	 * Uses the parameter set defined in MyParameters
	 */
	private void addParameters() {
		// Assigns the shared static set itself, not a copy, so all instances work on the same
		// parameter objects.
		parameterSet = MyParameters.LVL_ONE_PARAMETER_SET;
	}
	
	/**
	 * Standard init() for state machine
	 */
	public void init() throws StateMachineDefinitionException,EventHandlerException {
		setStateMachineDefinition(new MyStateMachineDefinition());
		
		//register user defined event handler
		addEventHandler(new MyEventHandler());
		
		addEventHandler(new MyErrorHandler());
		
	}
	
    
	/**    
	*
	*   Disable initialise state transition for L1 Fm
	*  
	* 
	*/

	public void disableInitialise() {
		logger.info("L1TrackerFm: Trying to disable Initialise" );
		try{

			Input i = getStateMachineDefinition().getStateMachineDefinition().getInput(MyInputs.INITIALISE);

			logger.info("L1TrackerFm: Initialise is " +i.getVisualizable());

			UserStateMachineDefinition usmd;



			usmd = getStateMachineDefinition();
			// Only the visualizable flag of INITIALISE changes; the definition is then set again
			// on this manager.
			usmd.setVisualizable(MyInputs.INITIALISE,false);
			setStateMachineDefinition(usmd);

			logger.info("L1TrackerFm: Verifying" );
			i = getStateMachineDefinition().getStateMachineDefinition().getInput(MyInputs.INITIALISE);
			logger.info("L1TrackerFm: Initialise is " +i.getVisualizable());

		}
		catch(StateMachineDefinitionException e) {
			logger.error( "Error disabling Initialise " , e);
		}
	}
	


}
