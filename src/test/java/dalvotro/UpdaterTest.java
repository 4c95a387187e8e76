/*
 * Checks Updater.update on update.xml files built in a temporary folder. It covers applying MOVE
 * and DELETE under a destination folder and refusing a destination that leaves it. It also covers
 * running an EXECUTE jar whose paths contain spaces; that jar is built from the nested Executed
 * class. The EXECUTE case runs in another process, so the test polls for a marker file.
 */
package dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dalvotro.objects.Modes;

public class UpdaterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates parent folders as needed and returns the file so that tests can check it afterwards.
	 */
	private File write(String path, String text) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void updateAppliesTheInstructionsUnderTheDestinationFolder() throws Exception {
		// MOVE takes tmp/new.txt to app/new.txt and DELETE removes app/old.txt. The arguments are
		// the update file name, the folder it lies in and the destination folder.
		write("tmp/update.xml", "<update><instruction action=\"MOVE\" filename=\"new.txt\" destination=\"new.txt\"/>"
				+ "<instruction action=\"DELETE\" destination=\"old.txt\"/></update>");
		write("tmp/new.txt", "new");
		File old = write("app/old.txt", "old");

		new Updater().update("update.xml", folder.getRoot() + "/tmp", folder.getRoot() + "/app", Modes.FILE);

		assertEquals("new", new String(Files.readAllBytes(new File(folder.getRoot(), "app/new.txt").toPath()), "UTF-8"));
		assertFalse(old.exists());
	}

	@Test
	public void updateRefusesADestinationThatLeavesItsFolder() throws Exception {
		// ../new.txt would land in the temporary root, outside app, so update must throw and the
		// file must not appear there.
		write("tmp/update.xml", "<update><instruction action=\"MOVE\" filename=\"new.txt\" destination=\"../new.txt\"/></update>");
		write("tmp/new.txt", "new");
		new File(folder.getRoot(), "app").mkdir();
		try {
			new Updater().update("update.xml", folder.getRoot() + "/tmp", folder.getRoot() + "/app", Modes.FILE);
			fail();
		} catch (IOException e) {
			assertFalse(new File(folder.getRoot(), "new.txt").exists());
		}
	}

	/** The main class of the jar that updateExecutesAJarWhosePathHasSpaces runs. */
	public static class Executed {
		/**
		 * Creates the marker in the launched process's working directory, which the test expects
		 * to be its own.
		 */
		public static void main(String[] args) throws IOException {
			new File("executed").createNewFile();
		}
	}

	@Test
	public void updateExecutesAJarWhosePathHasSpaces() throws Exception {
		write("new tmp/update.xml", "<update><instruction action=\"EXECUTE\" filename=\"set up.jar\"/></update>");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Executed.class.getName());
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder.getRoot(), "new tmp/set up.jar")),
				manifest);
		String entry = Executed.class.getName().replace('.', '/') + ".class";
		jar.putNextEntry(new JarEntry(entry));
		// Copies the compiled class from the test classpath, which must be a directory for
		// Paths.get to accept the URI.
		jar.write(Files.readAllBytes(Paths.get(Executed.class.getResource("/" + entry).toURI())));
		jar.close();
		File executed = new File("executed");
		// Clears a marker left by an earlier run so that the poll below cannot pass on a stale
		// file.
		executed.delete();

		// This overload takes no destination folder, since the step only executes.
		new Updater().update("update.xml", folder.getRoot() + "/new tmp", Modes.FILE);

		// Waits up to 100 times 100 ms, about 10 seconds, for the child process to create the
		// marker.
		for (int i = 0; i < 100 && !executed.exists(); i++)
			Thread.sleep(100);
		// delete returns true only if the marker existed, and it also removes it for later runs.
		assertTrue(executed.delete());
	}
}
