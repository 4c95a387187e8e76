/*
 * Builds a Release from SAX events: pubDate and message go into fields, information and extra are
 * passed over, and every other element nests as a component with child values.
 */
package dalvotro.parsers;

import dalvotro.objects.Release;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReleaseXMLParserHandler extends DefaultHandler {

	// Release info populated while parsing the XML.
	private Release releaseinfo = new Release();

	private String tempValue = "";

	private Node tempNode;

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		tempValue = tempValue.trim();

		if (name.equals("pubDate")) {
			releaseinfo.setPubDate(tempValue);
		} else if (!name.equals("information")) {
			if (!name.equals("extra") && !name.equals("message")) {
				// Closing the component's own tag stores a fresh node holding its children under
				// its name and clears tempNode, so the next element opens a new component; for
				// example, <core><version>1.2</version></core> yields hfiles entry "core" with
				// version 1.2.
				if (tempNode != null && name.equals(tempNode.getName())) {
					Node copytemp = new Node(tempNode.getName(), "");
					copytemp.getHchilds().putAll(tempNode.getHchilds());
					releaseinfo.getHfiles().put(tempNode.getName(), copytemp);
					tempNode = null;
				} else {
					if (tempNode != null) {
						Node child = new Node(name, tempValue);
						tempNode.getHchilds().put(name, child);
					}
				}
			} else if (name.equals("message")) {
				releaseinfo.setMessage(tempValue);
			}

		}
	}

	public void startElement(String uri, String localName, String name,
			Attributes atts) {
		// Cleared on each start tag so that a child's end tag sees only its own text.
		tempValue = "";
		if (!name.equals("pubDate") && !name.equals("information")
				&& !name.equals("extra") && !name.equals("message")) {
			if (tempNode == null) {
				tempNode = new Node(name, "");
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		// An element's text may arrive in several chunks.
		tempValue += String.copyValueOf(ch, start, length);
	}

	/**
	 * @return the releaseinfo
	 */
	public Release getInfo() {
		return releaseinfo;
	}
}
