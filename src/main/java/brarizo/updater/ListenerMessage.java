/*
 * Callback for reporting a status text together with a completion percentage.
 */
package brarizo.updater;

public interface ListenerMessage {
	public void message(String msg,int percent);
}
