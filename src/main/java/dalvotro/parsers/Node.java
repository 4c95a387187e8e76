/*
 * A named value with a map of child nodes, used as a release component whose children hold fields
 * such as its version; the handler fills it, and Release stores and compares it.
 */
package dalvotro.parsers;

import java.util.HashMap;
import java.util.Iterator;

public class Node {
	private String name;

	private String value;

	private HashMap<String, Node> hchilds = new HashMap<String, Node>();

	public Node(String name, String value) {

		this.name = name;
		this.value = value;

	}

	public String getName() {

		return name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getValue() {

		return value;
	}

	public void setValue(String value) {

		this.value = value;
	}

	/**
	 * @return the hchilds
	 */
	public HashMap<String, Node> getHchilds() {
		return hchilds;
	}

	/**
	 * @param hchilds
	 *            the hchilds to set
	 */
	public void setHchilds(HashMap<String, Node> hchilds) {
		this.hchilds = hchilds;
	}

	/**
	 * Checks the children's names rather than the map keys, so it relies on each child being
	 * stored under its own name, as the handler does.
	 */
	public boolean isVersion() {
		Iterator<String> iters = getHchilds().keySet().iterator();
		while (iters.hasNext()) {
			String ss = iters.next();
			if (getHchilds().get(ss).getName().equals("version"))
				return true;

		}
		return false;
	}

	public String toString() {

		StringBuffer sbf = new StringBuffer();
		sbf.append("name = " + name + " value " + value);
		sbf.append("\n");

		Iterator<String> iters = hchilds.keySet().iterator();

		while (iters.hasNext()) {
			String st = iters.next();
			Node nd = hchilds.get(st);
			sbf.append("child name " + nd.getName() + " value " + nd.getValue())
					.append("\n");
		}

		return sbf.toString();
	}
}
