/*
 * Read by Simple XML: a param without a key fails to parse, while a missing value leaves the value
 * null.
 */
package net.raltavo.intellitrack.xml;

import org.simpleframework.xml.Attribute;

/**
 * A key and its value: {@code <param key="K" value="V"/>}.
 */
public class Param {

	@Attribute
	private String key;

	@Attribute(required = false)
	private String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

}
