/*
 * Holds the vendor's contact details as public compile-time string constants: name, street, city,
 * zip code, phone, fax, and separate support and info mail addresses.
 */
package de.lanritro.xslteditor.core;

public class Company {
	public static final String NAME = "Example Vendor Ltd";
	public static final String STREET = "Sample Road 1";
	public static final String CITY = "Sampletown";
	public static final String ZIP_CODE = "D-00000";
	public static final String PHONE = "+49 (0)0000 / 00 000-0";
	public static final String FAX = "+49 (0)0000 / 00 000-100";
	public static final String EMAIL_SUPPORT = "support@vendor.example";
	public static final String EMAIL_INFO = "info@vendor.example";
}
