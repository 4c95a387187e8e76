/*
 * Runs UpdaterMain against TestRelease servers in the working folder. The tests cover falling
 * through a list of servers, a fresh install, refusing a folder outside tmp and the command-line
 * entry point. A listener records the last percentage reported, and tearDown stops any server a
 * test started.
 */
package brarizo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdaterMainTest {

	private TestRelease release;
	/**
	 * Holds the percent of the listener's most recent message; 100 means the run reported
	 * completion.
	 */
	private int lastPercent;

	private final ListenerMessage listener = new ListenerMessage() {
		public void message(String msg, int percent) {
			lastPercent = percent;
		}
	};

	@Before
	public void setUp() throws IOException {
		TestRelease.resetWorkingFolder();
	}

	@After
	public void tearDown() {
		if (release != null)
			release.stop();
	}

	private UpdaterMain updaterMain(String urllatest) {
		Properties settings = new Properties();
		settings.setProperty("urllatest", urllatest);
		// The settings hold only urllatest, so every other setting takes UpdaterMain's default.
		return new UpdaterMain(listener, settings);
	}

	@Test
	public void processFallsThroughToTheNextServerAndUpdatesTheChangedComponents() throws Exception {
		release = new TestRelease("core", "1.1", "gui", "1.0");
		// The local release has core 1.0 and gui 1.0 against the server's core 1.1 and gui 1.0.
		// Only core differs, so gui.txt must never appear.
		TestRelease.write(new File("latest.xml"), TestRelease.latestXml("core", "1.0", "gui", "1.0"));

		// urllatest lists servers separated by "|"; the first is down, so process must move on to
		// the second.
		updaterMain(TestRelease.downUrl() + "|" + release.url).process();

		assertEquals("core 1.1", TestRelease.read(new File("core.txt")));
		assertFalse(new File("gui.txt").exists());
		assertEquals(TestRelease.read(new File(release.root, "latest.xml")), TestRelease.read(new File("latest.xml")));
		assertFalse(new File("tmp").exists());
		assertEquals(100, lastPercent);
	}

	/**
	 * When no server answers, the ConnectException propagates out of process.
	 */
	@Test(expected = ConnectException.class)
	public void processFailsWhenEveryServerIsDown() throws Exception {
		updaterMain(TestRelease.downUrl()).process();
	}

	@Test
	public void processSingleServerUpdatesEveryComponentOnAFreshInstall() throws Exception {
		release = new TestRelease("core", "1.0", "gui", "1.0");

		// There is no local latest.xml here, so every component on the server counts as changed.
		updaterMain(release.url).processSingleServer();

		assertEquals("core 1.0", TestRelease.read(new File("core.txt")));
		assertEquals("gui 1.0", TestRelease.read(new File("gui.txt")));
		assertTrue(new File("latest.xml").exists());
	}

	@Test
	public void processRefusesAFolderOutsideTmp() throws Exception {
		release = new TestRelease("core", "1.1");
		TestRelease.write(new File(release.root, "latest.xml"),
				"<information><core><version>1.1</version><folder>../core</folder></core></information>");
		try {
			updaterMain(release.url).process();
			fail();
		} catch (IOException e) {
			assertEquals("Invalid update folder: ../core", e.getMessage());
		}
		// Refusing the folder must also leave latest.xml unwritten, so the next run retries the
		// update.
		assertFalse(new File("latest.xml").exists());
	}

	@Test
	public void mainRunsTheUpdateFromTheCommandLine() throws Exception {
		release = new TestRelease("core", "1.1");
		// main takes its settings from updater.ini in the working folder.
		TestRelease.write(new File("updater.ini"), "urllatest=" + release.url + "\n");

		UpdaterMain.main(new String[0]);

		assertEquals("core 1.1", TestRelease.read(new File("core.txt")));
	}
}
