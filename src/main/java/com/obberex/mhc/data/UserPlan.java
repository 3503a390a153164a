/*
 * Holds one benefit plan's descriptive text, names, logo URL, type and named documents, and turns
 * the type into a summary heading through getPlanType. The fields are package-private, so classes
 * in this package can read and set them directly as well as through the accessors.
 */
package com.obberex.mhc.data;

import com.obberex.mhc.helpers.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class UserPlan {
    String descriptiveText;
    String fullName;
    String logoURL;
    String name;
    String type;
    /**
     * Starts as an empty list, so getDocuments returns a non-null list unless setDocuments is
     * given null.
     */
    List<NameValuePair> documents = new ArrayList<>();

    /**
     * Matching is exact and lowercase: "dental" gives "Dental Summary", while "Dental", null or
     * any other type gives plain "Summary".
     */
    public String getPlanType() {
        if (type != null) {
            if (type.equals("medical")) {
                return "Medical Summary";
            } else if (type.equals("dental")) {
                return "Dental Summary";
            } else if (type.equals("vision")) {
                return "Vision Summary";
            }
        }
        return "Summary";
    }

    public String getDescriptiveText() {
        return descriptiveText;
    }

    public void setDescriptiveText(String descriptiveText) {
        this.descriptiveText = descriptiveText;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<NameValuePair> getDocuments() {
        return documents;
    }

    public void setDocuments(List<NameValuePair> documents) {
        this.documents = documents;
    }


}
