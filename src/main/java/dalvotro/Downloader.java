package dalvotro;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import dalvotro.objects.Modes;
import dalvotro.parsers.DownloaderXMLParser;

import org.xml.sax.SAXException;

public class Downloader {

	/**
	 * Download every file listed in the given XML into a directory
	 * 
	 * @param urlroot
	 * @param filesxml
	 * @param destinationdir
	 * @param mode
	 * @throws SAXException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void download(final String urlroot, final String filesxml,
			final String destinationdir, final Modes mode) throws SAXException,
			FileNotFoundException, IOException, InterruptedException {
		final DownloaderXMLParser parser = new DownloaderXMLParser();
		final Iterator<String> itr = parser.parse(filesxml, mode).iterator();
		final File dir = new File(destinationdir);
		String path;
		if (!dir.exists()) {
			dir.mkdirs();
		}
		while (itr.hasNext()) {
			path = urlroot + "/" + itr.next();
			System.out.println("download " + urlroot + " " + path + " "
					+ destinationdir + " " + dir.exists());
			final URL url = new URL(path);
			wget(url, destinationdir + File.separator
					+ new File(url.getFile()).getName());
			System.out.println("download " + urlroot + " " + path + " "
					+ destinationdir + " " + dir.exists() + " finished");
		}
	}

	/**
	 * Download a file of the sites
	 * 
	 * @param url
	 *            of the file to download
	 * @param destination
	 *            path
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static void wget(final URL url, final String destination)
			throws MalformedURLException, IOException {
		System.out.println("trying open connection");
		final URLConnection conn = url.openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		final InputStream in = conn.getInputStream();
		try {
			final File dstfile = new File(destination);
			final OutputStream out = new FileOutputStream(dstfile);
			try {
				final byte[] buf = new byte[512];
				int len;
				System.out.println("trying to write connection");
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		System.out.println("trying to write connection finished");
	}
}
