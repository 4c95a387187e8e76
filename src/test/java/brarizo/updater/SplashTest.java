package brarizo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The splash windows under a display (Xvfb): update, launch of the stand-in
 * application, close on its start marker. A window still open at the end of
 * a test fails it, so no test waits on a modal dialog.
 */
public class SplashTest {

	private TestRelease release;
	/**
	 * This field is static because the Runnable in the static answerYesOnErrorVm writes it on the
	 * event thread. setUp clears it so that each test sees only its own dialog.
	 */
	private static String question;

	@Before
	public void setUp() throws Exception {
		TestRelease.resetWorkingFolder();
		question = null;
		release = new TestRelease("core", "1.1");
		new File("data").mkdir();
		// Writes a serialized String as the edition file under data.
		// updaterFrameStartsWithoutItsEditionFile deletes this file to cover its absence.
		ObjectOutputStream edition = new ObjectOutputStream(new FileOutputStream(new File("data", "app.dat")));
		edition.writeObject("DL");
		edition.close();
	}

	@After
	public void tearDown() {
		release.stop();
		// Disposes every window, so that a dialog left by a failed test cannot be found by the
		// next test's answerYesOnErrorVm.
		for (Window window : Window.getWindows())
			window.dispose();
	}

	private void writeSettings(String memory) throws IOException {
		File java = new File(System.getProperty("java.home"), "bin/java");
		// The path is resolved from the working folder (target/work), so ../../ reaches the
		// project root.
		File application = new File("../../stubs/application/Application.java").getCanonicalFile();
		// exec holds the memory options followed by the source file, which the current JVM's java
		// binary runs as a single-file program.
		TestRelease.write(new File("updater.ini"), "appname=Test\nsplashscreen=none.png\njava=" + java
				+ "\nexec=" + memory + " " + application + "\nurllatest=" + release.url + "\n");
	}

	private void showUntilClosed(final JFrame splash, boolean answerYes) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				splash.setVisible(true);
			}
		});
		// Polls up to 300 times at 100 ms, about 30 seconds. It stops as soon as the splash is no
		// longer displayable, that is, once it has been disposed.
		for (int i = 0; i < 300 && splash.isDisplayable(); i++) {
			if (answerYes)
				answerYesOnErrorVm();
			Thread.sleep(100);
		}
		assertFalse("the splash is still open", splash.isDisplayable());
		assertEquals("core 1.1", TestRelease.read(new File("core.txt")));
		assertEquals(TestRelease.read(new File(release.root, "latest.xml")), TestRelease.read(new File("latest.xml")));
	}

	private static void answerYesOnErrorVm() throws Exception {
		for (final Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog && "Error VM".equals(((JDialog) window).getTitle())) {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// Relies on the JOptionPane being the first component of the dialog's
						// content pane.
						JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						question = (String) pane.getMessage();
						// Setting the pane's value answers Yes as if the button had been clicked.
						pane.setValue(JOptionPane.YES_OPTION);
					}
				});
			}
		}
	}

	@Test
	public void updaterAppUpdatesLaunchesAndClosesOnTheMarker() throws Exception {
		writeSettings("-Xms64M -Xmx256M");
		showUntilClosed(new UpdaterApp(), false);
	}

	@Test
	public void updaterFrameUpdatesLaunchesAndClosesOnTheMarker() throws Exception {
		writeSettings("-Xms64M -Xmx256M");
		showUntilClosed(new UpdaterFrame(), false);
	}

	@Test
	public void updaterFrameStartsWithoutItsEditionFile() throws Exception {
		new File("data", "app.dat").delete();
		writeSettings("-Xms64M -Xmx256M");
		showUntilClosed(new UpdaterFrame(), false);
	}

	/** The VM prints "Invalid maximum heap size" on stderr, which the question must show. */
	@Test
	public void updaterAppRetriesWithMinimalMemory() throws Exception {
		// 2GB is not a heap size the VM accepts, so the first launch fails and the test must
		// answer Yes to let the run go on.
		writeSettings("-Xms64M -Xmx2GB");
		showUntilClosed(new UpdaterApp(), true);
		assertTrue(question, question.startsWith("Error while running application (Invalid maximum heap size"));
	}

	@Test
	public void updaterFrameRetriesWithMinimalMemory() throws Exception {
		writeSettings("-Xms64M -Xmx2GB");
		showUntilClosed(new UpdaterFrame(), true);
		assertTrue(question, question.startsWith("Error while running application (Invalid maximum heap size"));
	}
}
