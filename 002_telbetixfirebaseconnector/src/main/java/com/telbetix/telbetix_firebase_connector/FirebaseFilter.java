package com.telbetix.telbetix_firebase_connector;

/**
 * This class describes a filter applied on the server to one field of the documents.
 */
public class FirebaseFilter {

    private String fieldName;
    private String test;
    private String value;

    /**
     * @param fieldName the name of the field to test.
     * @param test the comparison operator: "=", "&gt;=" or "&lt;=".
     * @param value the value the field is compared with.
     */
    public FirebaseFilter(String fieldName, String test, String value) {
        // The values are kept as given. Nothing checks for null or for an operator outside the
        // three listed.
        this.fieldName = fieldName;
        this.test = test;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTest() {
        return test;
    }

    public String getValue() {
        return value;
    }
}
