/*
 * Collects the name attribute of each file element of a files.xml into a Vector, in document
 * order. It does so by passing an anonymous SAX handler to ReleaseXMLParser's shared parse step,
 * which reads from a URL or a local file according to the mode.
 */
package dalvotro.parsers;

import java.io.IOException;
import java.util.Vector;

import dalvotro.objects.Modes;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DownloaderXMLParser {

	/**
	 * Reads a folder's files.xml: <files><file name="..."/></files>
	 * 
	 * @return the names of the files to download
	 */
	public Vector<String> parse(final String xml, final Modes mode)
			throws SAXException, IOException {
		final Vector<String> files = new Vector<String>();
		ReleaseXMLParser.parse(xml, mode, new DefaultHandler() {
			public void startElement(String uri, String name, String qName,
					Attributes atts) {
				// The parse is namespace-aware, so name is the local name. A file element without
				// a name attribute adds null.
				if (name.equals("file")) {
					files.add(atts.getValue("name"));
				}
			}
		});
		return files;
	}
}
