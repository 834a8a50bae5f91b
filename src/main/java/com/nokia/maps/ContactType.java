/*
 * Contact kinds whose toString gives a lowercase key, so PHONE prints as phone rather than PHONE.
 */
package com.nokia.maps;

public enum ContactType {
	EMAIL("email"),
	FAX("fax"),
	PHONE("phone"),
	WEBSITE("website");

	private String key;
	private ContactType(String s) {
		key = s;
	}

	@Override
	public final String toString() {
		return key;
	}
}
