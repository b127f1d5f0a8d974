// Stand-in for the run-control framework: members of a container refused a command.
package rcms.fm.resource;

import java.util.Map;

public class QualifiedResourceContainerException extends Exception {

	private final Map<QualifiedResource, CommandException> commandExceptions;

	public QualifiedResourceContainerException(Map<QualifiedResource, CommandException> commandExceptions) {
		super(commandExceptions.size() + " member(s) refused the command");
		this.commandExceptions = commandExceptions;
	}

	public Map<QualifiedResource, CommandException> getCommandExceptionMap() {
		return commandExceptions;
	}
}
