package dalvotro.parsers;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import dalvotro.objects.Modes;
import dalvotro.objects.Release;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReleaseXMLParser {

	/**
	 * Reads a latest.xml
	 * 
	 * @param xml
	 *            URL or path of the file
	 * @param mode
	 * @return the release, or null when the local file does not exist yet
	 *         (a fresh install)
	 */
	public Release parse(final String xml, final Modes mode)
			throws SAXException, IOException {
		if (mode == Modes.FILE && !new File(xml).exists()) {
			return null;
		}
		final ReleaseXMLParserHandler handler = new ReleaseXMLParserHandler();
		parse(xml, mode, handler);
		return handler.getInfo();
	}

	/**
	 * Feeds the XML to a handler, namespace-aware so that the other parsers'
	 * startElement gets the local name
	 */
	static void parse(final String xml, final Modes mode,
			final DefaultHandler handler) throws SAXException, IOException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			if (mode == Modes.URL) {
				factory.newSAXParser().parse(xml, handler);
			} else {
				factory.newSAXParser().parse(new File(xml), handler);
			}
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
