/*
 * Plain data holder for one package as the package search returns it: two Customer objects plus
 * the receiver's contact details as separate text fields. Every field must stay a String or a
 * Customer, because a field that is not Serializable makes putting the package into an Intent
 * extra fail when it is serialized.
 */
package net.raltavo.intellitrack.beans;

import java.io.Serializable;

/**
 * A package as searchPackage finds it. It travels between screens as the "mail-package" extra.
 */
public class MailPackage implements Serializable {

	/**
	 * The code as scanned; the package view shows this value unchanged.
	 */
	private String barcode;
	private Customer fromCustomer;
	private Customer toCustomer;
	private String currentTransitionPoint;
	private String status;
	private String toPhone;
	private String toCompany;
	private String toName;
	private String toAddress;
	private String toCity;
	private String toCountry;
	private String toZip;
	private String toMobile;
	private String description;
	private String specialInstructions;
	private String deliveryType;
	private String billTo;
	private String expressType;
	/**
	 * Kept as the text received and never parsed here, so its format is whatever the server sends.
	 */
	private String packageDate;

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public Customer getFromCustomer() {
		return fromCustomer;
	}

	public void setFromCustomer(Customer fromCustomer) {
		this.fromCustomer = fromCustomer;
	}

	public void setToCustomer(Customer toCustomer) {
		this.toCustomer = toCustomer;
	}

	public void setCurrentTransitionPoint(String currentTransitionPoint) {
		this.currentTransitionPoint = currentTransitionPoint;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setToPhone(String toPhone) {
		this.toPhone = toPhone;
	}

	public String getToCompany() {
		return toCompany;
	}

	public void setToCompany(String toCompany) {
		this.toCompany = toCompany;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getToCity() {
		return toCity;
	}

	public void setToCity(String toCity) {
		this.toCity = toCity;
	}

	public void setToCountry(String toCountry) {
		this.toCountry = toCountry;
	}

	public void setToZip(String toZip) {
		this.toZip = toZip;
	}

	public void setToMobile(String toMobile) {
		this.toMobile = toMobile;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSpecialInstructions(String specialInstructions) {
		this.specialInstructions = specialInstructions;
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public void setBillTo(String billTo) {
		this.billTo = billTo;
	}

	public String getExpressType() {
		return expressType;
	}

	public void setExpressType(String expressType) {
		this.expressType = expressType;
	}

	public String getPackageDate() {
		return packageDate;
	}

	public void setPackageDate(String packageDate) {
		this.packageDate = packageDate;
	}

}
