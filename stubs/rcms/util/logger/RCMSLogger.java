// Stand-in for the run-control framework's logger: hands on to java.util.logging.
package rcms.util.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RCMSLogger {

	private final Logger logger;

	public RCMSLogger(Class<?> c) {
		logger = Logger.getLogger(c.getName());
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
