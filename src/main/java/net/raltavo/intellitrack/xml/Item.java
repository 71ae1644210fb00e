/*
 * Read by Simple XML. Inline params sit directly inside item, and an item with no params parses to
 * an empty list.
 */
package net.raltavo.intellitrack.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * One record of a response: {@code <item><param key="K" value="V"/>...</item>}.
 */
public class Item {

	@ElementList(inline = true, required = false, entry = "param")
	private List<Param> params = new ArrayList<Param>();

	public List<Param> getParams() {
		return params;
	}

}
