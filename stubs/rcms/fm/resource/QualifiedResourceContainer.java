// Stand-in for the run-control framework: a set of resources commanded together.
package rcms.fm.resource;

public class QualifiedResourceContainer {
}
