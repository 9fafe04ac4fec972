package com.telbetix.telbetix_firebase_connector;

/**
 * A server side filter on one field of the documents: fieldName test value
 */
public class FirebaseFilter {

	private String fieldName;
	private String test;
	private String value;

	/**
	 * Nothing is checked here: null, or a test the connector doesn't know, is stored as given.
	 */
	public FirebaseFilter(String fieldName, String test, String value) {
		this.fieldName = fieldName;
		this.test = test;
		this.value = value;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public String getTest() {
		return this.test;
	}

	public String getValue() {
		return this.value;
	}
}
