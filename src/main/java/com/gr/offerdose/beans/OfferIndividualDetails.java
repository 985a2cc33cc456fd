/*
 * Keeps one process-wide offer id in a static field, which the list adapters set before opening
 * offer details.
 */
package com.gr.offerdose.beans;

public class OfferIndividualDetails {
	public static String pid;

	public static String getPid() {
		return pid;
	}

	public static void setPid(String pid) {
		OfferIndividualDetails.pid = pid;
	}
}
