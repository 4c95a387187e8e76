package dalvotro.objects;

/**
 * Where an XML file is read from: URL from an update server, FILE from a local path.
 */
public enum Modes {
	URL, FILE
}
