/*
 * Plain data holder for one history entry, with the date, the transition point and the event type
 * all kept as the text received; nothing is parsed or checked.
 */
package net.raltavo.intellitrack.beans;

/**
 * One step of a package's history: when, where and what happened.
 */
public class Transition {

	private String date;
	private String transitionPoint;
	private String type;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTransitionPoint() {
		return transitionPoint;
	}

	public void setTransitionPoint(String transitionPoint) {
		this.transitionPoint = transitionPoint;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
