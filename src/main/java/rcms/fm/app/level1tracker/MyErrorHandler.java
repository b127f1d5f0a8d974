package rcms.fm.app.level1tracker;

import rcms.fm.fw.EventHandlerException;
import rcms.fm.fw.user.UserActionException;
import rcms.fm.fw.user.UserErrorHandler;
import rcms.statemachine.definition.State;
import rcms.util.logger.RCMSLogger;

/**
 * Just a dummy implementation of a user error handler
 *
 */

public class MyErrorHandler extends UserErrorHandler {

    //use the RCMS logger
    static RCMSLogger logger = new RCMSLogger(MyErrorHandler.class);


    public MyErrorHandler() throws EventHandlerException{

        // Registering for State.ANYSTATE sends error events to errorHandler whatever state the
        // machine is in.
        addAction(State.ANYSTATE,"errorHandler");

    }


    /**
     * Called when the state machine starts. It exists for user initialization.
     */
    public void init() throws EventHandlerException {

    }



    /**
     * Handles errors
     * This one just prints a message
     */
    public void errorHandler(Object obj) throws UserActionException {
        // obj must not be null, since getClass() would throw; only the event's class is printed,
        // never its content.
        System.out.println("errorHandler() Got an event: " + obj.getClass());
    }

}
