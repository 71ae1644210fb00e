/*
 * Root of every server answer, read by Simple XML; strict=false skips unknown elements and
 * attributes instead of failing the parse.
 */
package net.raltavo.intellitrack.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The server's answer: {@code <response status="200"><item>...</item></response>}. With no item
 * the list stays empty.
 */
@Root(name = "response", strict = false)
public class Response {

	/**
	 * Required, so a response without a status attribute fails to parse.
	 */
	@Attribute
	private int status;

	@ElementList(inline = true, required = false, entry = "item")
	private List<Item> items = new ArrayList<Item>();

	public int getStatus() {
		return status;
	}

	public List<Item> getItems() {
		return items;
	}

}
