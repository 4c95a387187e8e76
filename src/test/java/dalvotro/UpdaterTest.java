package dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dalvotro.objects.Modes;

public class UpdaterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String path, String text) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void update456AppliesTheInstructionsUnderTheDestinationFolder() throws Exception {
		write("tmp/update.xml", "<update><instruction action=\"MOVE\" filename=\"new.txt\" destination=\"new.txt\"/>"
				+ "<instruction action=\"DELETE\" destination=\"old.txt\"/></update>");
		write("tmp/new.txt", "new");
		File old = write("app/old.txt", "old");

		new Updater().update456("update.xml", folder.getRoot() + "/tmp", folder.getRoot() + "/app", Modes.FILE);

		assertEquals("new", new String(Files.readAllBytes(new File(folder.getRoot(), "app/new.txt").toPath()), "UTF-8"));
		assertFalse(old.exists());
	}

	@Test
	public void update456RefusesADestinationThatLeavesItsFolder() throws Exception {
		write("tmp/update.xml", "<update><instruction action=\"MOVE\" filename=\"new.txt\" destination=\"../new.txt\"/></update>");
		write("tmp/new.txt", "new");
		new File(folder.getRoot(), "app").mkdir();
		try {
			new Updater().update456("update.xml", folder.getRoot() + "/tmp", folder.getRoot() + "/app", Modes.FILE);
			fail();
		} catch (IOException e) {
			assertFalse(new File(folder.getRoot(), "new.txt").exists());
		}
	}
}
