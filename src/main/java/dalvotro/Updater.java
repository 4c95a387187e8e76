/*
 * Carries out update instructions parsed from an XML file in the tmp directory, in parse order:
 * run a jar in a separate java process, delete a file, or copy a file out of tmp. The two update
 * methods differ only in their destinations: the first uses them as given, the second places them
 * under dstdir. resolve checks each joined path by rejecting names that canonicalize outside their
 * base, and copy does the byte transfer.
 */
package dalvotro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import dalvotro.objects.Instruction;
import dalvotro.objects.Modes;
import dalvotro.parsers.UpdateXMLParser;

import org.xml.sax.SAXException;

public class Updater {

	/**
	 * 
	 * @param src
	 * @param dst
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copy(final String src, final String dst)
			throws FileNotFoundException, IOException {
		final File srcfile = new File(src);
		final File dstfile = new File(dst);
		final InputStream in = new FileInputStream(srcfile);
		try {
			final OutputStream out = new FileOutputStream(dstfile);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[512];
				int len;
				// The loop ends when read returns -1 at end of stream; the 512-byte buffer bounds
				// each chunk, not the size of the file.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 
	 * @param filename
	 */
	private void delete(final String filename) throws IOException {
		final File file = new File(filename);
		// A missing file counts as success; only a file that exists and cannot be removed raises
		// an IOException.
		if (file.exists() && !file.delete()) {
			throw new IOException("Cannot delete " + filename);
		}
	}

	/**
	 * Joins base and name, then compares canonical forms; Path.startsWith matches whole
	 * components, so "/opt/app/../etc/x" fails against "/opt/app", and so would
	 * "/opt/application". The joined, non-canonical string is what gets returned. An empty base is
	 * checked against the file-system root.
	 */
	private static String resolve(final String base, final String name)
			throws IOException {
		final String path = base + File.separator + name;
		final File root = new File(base.isEmpty() ? File.separator : base)
				.getCanonicalFile();
		final File file = new File(path).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath())) {
			throw new IOException("Path outside of " + base + ": " + name);
		}
		return path;
	}

	public void update(final String instructionsxml, final String tmp,
			final Modes mode) throws SAXException, FileNotFoundException,
			IOException, InterruptedException {
		final UpdateXMLParser parser = new UpdateXMLParser();
		final Iterator<Instruction> itr = parser.parse(
				tmp + File.separator + instructionsxml, mode).iterator();
		while (itr.hasNext()) {
			final Instruction instruction = itr.next();
			switch (instruction.getAction()) {
			case EXECUTE:
				// The process is started but not waited for, so the next instruction runs while
				// the jar may still be running.
				Runtime.getRuntime().exec(new String[] { "java", "-jar",
						resolve(tmp, instruction.getFilename()) });
				break;
			case DELETE:
				delete(instruction.getDestination());
				break;
			case MOVE:
				copy(resolve(tmp, instruction.getFilename()),
						instruction.getDestination());
				break;
			}
		}
	}

	public void update(final String instructionsxml, final String tmp,
			final String dstdir, final Modes mode) throws SAXException,
			FileNotFoundException, IOException, InterruptedException {
		final UpdateXMLParser parser = new UpdateXMLParser();
		final Iterator<Instruction> itr = parser.parse(
				tmp + File.separator + instructionsxml, mode).iterator();
		while (itr.hasNext()) {
			final Instruction instruction = itr.next();
			switch (instruction.getAction()) {
			case EXECUTE:
				Runtime.getRuntime().exec(new String[] { "java", "-jar",
						resolve(tmp, instruction.getFilename()) });
				break;
			case DELETE:
				delete(resolve(dstdir, instruction.getDestination()));
				break;
			case MOVE:
				copy(resolve(tmp, instruction.getFilename()),
						resolve(dstdir, instruction.getDestination()));
				break;
			}
		}
	}

}
