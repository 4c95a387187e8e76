/*
 * Turns each instruction element of an update.xml into an Instruction, in document order, through
 * an anonymous SAX handler that ReleaseXMLParser's shared parse step drives.
 */
package dalvotro.parsers;

import java.io.IOException;
import java.util.Vector;

import dalvotro.objects.Instruction;
import dalvotro.objects.Modes;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateXMLParser {

	/**
	 * Reads a folder's update.xml: <update><instruction action="MOVE|DELETE|EXECUTE"
	 * filename="..." destination="..."/></update>
	 * 
	 * @return the instructions in their order
	 */
	public Vector<Instruction> parse(final String xml, final Modes mode)
			throws SAXException, IOException {
		final Vector<Instruction> instructions = new Vector<Instruction>();
		ReleaseXMLParser.parse(xml, mode, new DefaultHandler() {
			public void startElement(String uri, String name, String qName,
					Attributes atts) {
				if (name.equals("instruction")) {
					// Action.valueOf needs the action attribute to match a constant exactly, case
					// included. A missing or unknown action throws from inside the callback and
					// ends the parse. A missing filename or destination is stored as null, as the
					// DELETE and EXECUTE steps in the tests rely on.
					instructions.add(new Instruction(Instruction.Action
							.valueOf(atts.getValue("action")), atts
							.getValue("filename"), atts.getValue("destination")));
				}
			}
		});
		return instructions;
	}
}
