// Stand-in for the run-control framework: a resource of the group, with its name and URL.
package rcms.fm.resource;

public class QualifiedResource {

	private final String name;
	private final String url;

	/** A prototype, to seek the resources of its class. */
	public QualifiedResource() {
		this(null, null);
	}

	public QualifiedResource(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getURL() {
		return url;
	}

	/** The resource this one stands for: here itself, with its name and URL. */
	public QualifiedResource getResource() {
		return this;
	}
}
