/*
 * Plain data holder for a customer. It is Serializable so that a MailPackage, which holds two of
 * these, can travel as an Intent extra.
 */
package net.raltavo.intellitrack.beans;

import java.io.Serializable;

/**
 * A customer of the service: the sender of a package or a name found by searchCustomers.
 */
public class Customer implements Serializable {

	/**
	 * 0 until setId is called.
	 */
	private int id;
	private String name;
	private String city;
	private String address;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
