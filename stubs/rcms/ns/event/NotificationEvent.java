// Stand-in for the run-control framework: a notification a function manager sends its users.
package rcms.ns.event;

public class NotificationEvent {

	private String type = null;
	private String content = null;

	public void setType(String type) {
		this.type = type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String toString() {
		return type + " " + content;
	}
}
