/*
 * Plain data holder for one pickup request, with getAlertTitle building the text its dialog shows.
 * Unlike MailPackage it is not Serializable, so it cannot be put into an Intent as a Serializable
 * extra.
 */
package net.raltavo.intellitrack.beans;

/**
 * A pickup request: status 4 waits to be accepted, 2 is accepted, 3 is completed.
 */
public class PickupRequest {

	private int id;
	private String info;
	private int status;
	private String time;
	private String customerName;
	/**
	 * -1 while the request has no customer.
	 */
	private int customerId = -1;
	private String customerAddress;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public void setCustomerAddress(String customerAddress) {
		this.customerAddress = customerAddress;
	}

	/**
	 * The request dialog's message: the info and, when there is a customer, its name and address.
	 */
	public String getAlertTitle() {
		// For example, info "Call first" with customerId 12 gives three lines: the info, the name
		// and the address; with customerId -1 the result is only "Call first".
		String ret = info;
		if (customerId != -1) {
			ret += "\n" + customerName + "\n" + customerAddress;
		}
		return ret;
	}

}
