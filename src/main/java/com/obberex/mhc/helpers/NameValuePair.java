package com.obberex.mhc.helpers;

/**
 * One request parameter. Requests take a list of these; the transport writes each as name=value
 * (form encoded) or as a multipart form field.
 */
public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
