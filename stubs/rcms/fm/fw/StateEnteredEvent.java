// Stand-in for the run-control framework: the event handed to an action when its state is entered.
package rcms.fm.fw;

public class StateEnteredEvent {
}
