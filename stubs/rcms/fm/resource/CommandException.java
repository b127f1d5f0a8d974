// Stand-in for the run-control framework: a resource refused a command.
package rcms.fm.resource;

public class CommandException extends Exception {

	public CommandException(String message) {
		super(message);
	}
}
