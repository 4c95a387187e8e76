/*
 * An immutable record of one update.xml step: the action, the file it acts on and where it goes.
 * UpdateXMLParser builds one for each instruction element it reads.
 */
package dalvotro.objects;

/**
 * One step of a folder's update.xml.
 */
public class Instruction {

	public enum Action {
		MOVE, DELETE, EXECUTE
	}

	private final Action action;
	private final String filename;
	private final String destination;

	public Instruction(final Action action, final String filename,
			final String destination) {
		this.action = action;
		this.filename = filename;
		this.destination = destination;
	}

	public Action getAction() {
		return action;
	}

	public String getFilename() {
		return filename;
	}

	public String getDestination() {
		return destination;
	}
}
