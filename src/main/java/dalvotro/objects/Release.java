/*
 * Holds one release's metadata and a map of component nodes keyed by name, filled by the SAX
 * handler. writeToFile writes an information root with pubDate, message and one element per
 * component, whose children become text elements. getReleaseNotUpdate picks the versioned
 * components whose version differs from a client release, or that the client lacks.
 */
package dalvotro.objects;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import dalvotro.parsers.Node;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Release {

	private String pubDate;
	private String pkgver;
	private String pkgrel;
	private String severity;
	private String message;
	/** hfiles of Node */
	private HashMap<String, Node> hfiles = new HashMap<String, Node>();

	public HashMap<String, Node> getHfiles() {
		return hfiles;
	}

	/**
	 * The map is stored, not copied, so later changes made through either reference are seen by
	 * both.
	 */
	public void setHfiles(final HashMap<String, Node> hfiles) {
		this.hfiles = hfiles;
	}

	public String getPubDate() {
		return this.pubDate;
	}

	public String getPkgver() {
		return this.pkgver;
	}

	public String getPkgrel() {
		return this.pkgrel;
	}

	public String getSeverity() {
		return this.severity;
	}

	public String getMessage() {
		return this.message;
	}

	public void setPubDate(final String pubDate) {
		this.pubDate = pubDate;
	}

	public void setPkgver(final String pkgver) {
		this.pkgver = pkgver;
	}

	public void setPkgrel(final String pkgrel) {
		this.pkgrel = pkgrel;
	}

	public void setSeverity(final String severity) {
		this.severity = severity;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public String toString() {
		return "pubDate:\t" + this.pubDate + "\n" + "pkgver:\t\t" + this.pkgver
				+ "\n" + "pkgrel:\t\t" + this.pkgrel + "\n" + "severity:\t"
				+ this.severity + "\n" + "message:\t" + this.message;
	}

	public void print() {
		Iterator<String> iters = hfiles.keySet().iterator();
		while (iters.hasNext()) {
			String st = iters.next();
			Node node = hfiles.get(st);
			System.out.println(node.toString());
		}
	}

	public void writeToFile(String filename) throws Exception {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		Element root = doc.createElement("information");
		doc.appendChild(root);
		root.appendChild(textElement(doc, "pubDate", getPubDate()));
		root.appendChild(textElement(doc, "message", getMessage()));

		// Components follow HashMap iteration order, so their order in the output file is not
		// fixed and may differ from the input.
		Iterator<String> keys = getHfiles().keySet().iterator();
		while (keys.hasNext()) {
			String s = keys.next();
			Node node = getHfiles().get(s);
			Element component = doc.createElement(node.getName());
			for (Node child : node.getHchilds().values()) {
				component.appendChild(textElement(doc, child.getName(),
						child.getValue()));
			}
			root.appendChild(component);
		}

		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		// Without INDENT the transformer writes the whole tree with no line breaks.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(
				filename)));
	}

	private static Element textElement(Document doc, String name, String value) {
		Element element = doc.createElement(name);
		element.setTextContent(value);
		return element;
	}

	public void updateNode(Node node) {
		hfiles.put(node.getName(), node);
	}

	/**
	 * The argument is cast to Release, so any other type throws ClassCastException. A null
	 * argument means there is no client, and every versioned node is returned, as is any component
	 * the client lacks. Versions are compared as floats: a server value of "1.2" against a client
	 * value of "1.0" gives 0.2 > 0, so the node is added. A client value of "1.5" gives a negative
	 * difference, so the node is added too. Equal values skip it, and a non-numeric version throws
	 * NumberFormatException.
	 */
	public Vector<Node> getReleaseNotUpdate(Object release) {

		Release relclient = (Release) release;

		Vector<Node> v = new Vector<Node>();
		Iterator<String> iters = getHfiles().keySet().iterator();

		while (iters.hasNext()) {

			String ss = iters.next();
			Node node = getHfiles().get(ss);

			// Nodes without a child named version are left out entirely.
			if (node.isVersion()) {
				Node nodeclient = relclient != null ? relclient.getHfiles().get(ss) : null;
				if (relclient != null && nodeclient != null) {
					if (Float.parseFloat((node.getHchilds()
							.get("version")).getValue())
							- Float.parseFloat((nodeclient.getHchilds()
									.get("version")).getValue()) > 0) {

						v.add(node);
					} else if (Float.parseFloat((node.getHchilds()
							.get("version")).getValue())
							- Float.parseFloat((nodeclient.getHchilds()
									.get("version")).getValue()) < 0) {

						v.add(node);
					}
				} else {
					v.add(node);
				}
			}

		}
		return v;
	}
}
