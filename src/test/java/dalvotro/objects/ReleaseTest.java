/*
 * Checks Release through files parsed by ReleaseXMLParser. It tests which components count as
 * changed between a server and a client release. It also tests that writeToFile produces a file
 * the parser reads back with the same message, components and folders.
 */
package dalvotro.objects;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dalvotro.parsers.Node;
import dalvotro.parsers.ReleaseXMLParser;

public class ReleaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The message contains an escaped ampersand, so the round trip also checks that text is
	 * unescaped on reading and escaped again on writing.
	 */
	private Release parse(String components) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), ("<information>\n<pubDate>2026-12-17</pubDate>\n<message>notes &amp; fixes</message>\n"
				+ components + "</information>").getBytes("UTF-8"));
		return new ReleaseXMLParser().parse(file.getPath(), Modes.FILE);
	}

	/**
	 * Collects the names into a sorted set, so that comparisons ignore order.
	 */
	private static Set<String> names(Vector<Node> nodes) {
		Set<String> names = new TreeSet<String>();
		for (Node node : nodes)
			names.add(node.getName());
		return names;
	}

	@Test
	public void componentsCountAsChangedWhenTheirVersionDiffersOrTheClientLacksThem() throws Exception {
		// newer and older differ in version, added is missing on the client, same matches, and
		// notes has no version. Only added, newer and older are expected.
		Release server = parse("<newer><version>1.1</version></newer>\n<same><version>1.0</version></same>\n"
				+ "<older><version>0.9</version></older>\n<added><version>1.0</version></added>\n"
				+ "<notes><text>no version</text></notes>\n");
		Release client = parse("<newer><version>1.0</version></newer>\n<same><version>1.0</version></same>\n"
				+ "<older><version>1.0</version></older>\n");

		assertEquals(new TreeSet<String>(Arrays.asList("added", "newer", "older")),
				names(server.getReleaseNotUpdate(client)));
	}

	@Test
	public void writeToFileWritesTheReleaseThatTheParserReadsBack() throws Exception {
		Release release = parse("<core><version>1.1</version><folder>core</folder></core>\n"
				+ "<gui><version>2.0</version><folder>gui</folder></gui>\n");
		File file = new File(folder.getRoot(), "latest.xml");

		release.writeToFile(file.getPath());
		Release read = new ReleaseXMLParser().parse(file.getPath(), Modes.FILE);

		assertEquals("2026-12-17", read.getPubDate());
		assertEquals("notes & fixes", read.getMessage());
		// Passing null compares the components of the two releases without a client to check
		// against.
		assertEquals(names(release.getReleaseNotUpdate(null)), names(read.getReleaseNotUpdate(null)));
		assertEquals("gui", read.getHfiles().get("gui").getHchilds().get("folder").getValue());
		// The read-back release against the original yields no changed components.
		assertEquals(0, read.getReleaseNotUpdate(release).size());
	}
}
