/*
 * Holds one find-and-compare result as plain text fields with getters and setters, and converts it
 * to and from a JSON object. toJSON writes each field under the same key that fromJSON reads, so
 * fromJSON(new JSONObject(a.toJSON())) on a new object copies every non-null field of a. A field
 * that was null in the source is absent from the text, so the receiving object keeps its own value
 * for it. Nothing is parsed or checked: numbers such as amount, graduationYear and numberOfCases
 * stay as the text they were given. The methods can be called in any order.
 */
package com.obberex.mhc.data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A doctor, urgent care facility or hospital from the find-and-compare (price transparency)
 * pages. objectType is "doctor", "urgent_care" or "hospital". toJSON and fromJSON carry every
 * field under its own name, so an object can be handed to another screen as text. address2 and
 * numberOfCases start empty because the hospital details read them without a null check.
 */
public class TransparencyObject {
    /**
     * Log tag for the error that toJSON logs.
     */
    private static final String TAG = "TransparencyObject";

    String objectType;
    String name;
    String taxID;
    String address1;
    /**
     * setAddress2(null) replaces this empty start value, and toJSON then leaves the key out.
     */
    String address2 = "";
    String city;
    String state;
    String zipCode;
    String phone;
    String specialty;
    String medicalSchool;
    String graduationYear;
    String gender;
    String amount;
    /**
     * Like address2, this stays empty when fromJSON gets no numberOfCases key, for example for an
     * object built from a doctor's text that never set it.
     */
    String numberOfCases = "";
    /**
     * The six *Results fields are carried through toJSON and fromJSON as text, unchanged.
     */
    String nurseCommResults;
    String docCommResults;
    String helpResults;
    String painResults;
    String hospitalRatingResults;
    String recHospitalResults;

    /**
     * Null until set by setObjectType or fromJSON, so code that compares it must allow for null.
     */
    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * taxID and state have setters but no getters here, so they can be read back only through
     * toJSON.
     */
    public void setTaxID(String taxID) {
        this.taxID = taxID;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSpecialty() {
        return specialty;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    public String getMedicalSchool() {
        return medicalSchool;
    }

    public void setMedicalSchool(String medicalSchool) {
        this.medicalSchool = medicalSchool;
    }

    public String getGraduationYear() {
        return graduationYear;
    }

    public void setGraduationYear(String graduationYear) {
        this.graduationYear = graduationYear;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getNumberOfCases() {
        return numberOfCases;
    }

    public void setNumberOfCases(String numberOfCases) {
        this.numberOfCases = numberOfCases;
    }

    public String getNurseCommResults() {
        return nurseCommResults;
    }

    public void setNurseCommResults(String nurseCommResults) {
        this.nurseCommResults = nurseCommResults;
    }

    public String getDocCommResults() {
        return docCommResults;
    }

    public void setDocCommResults(String docCommResults) {
        this.docCommResults = docCommResults;
    }

    public String getHelpResults() {
        return helpResults;
    }

    public void setHelpResults(String helpResults) {
        this.helpResults = helpResults;
    }

    public String getPainResults() {
        return painResults;
    }

    public void setPainResults(String painResults) {
        this.painResults = painResults;
    }

    public String getHospitalRatingResults() {
        return hospitalRatingResults;
    }

    public void setHospitalRatingResults(String hospitalRatingResults) {
        this.hospitalRatingResults = hospitalRatingResults;
    }

    public String getRecHospitalResults() {
        return recHospitalResults;
    }

    public void setRecHospitalResults(String recHospitalResults) {
        this.recHospitalResults = recHospitalResults;
    }

    /**
     * Sets each field present in json; fields without a key keep their value.
     */
    public void fromJSON(JSONObject json) throws JSONException {
        // Each key is checked with has first because getString throws JSONException for a missing
        // key. Fields are read in declaration order, so if a read throws, the fields before it are
        // already set and the rest keep their old values.
        if (json.has("objectType"))
            objectType = json.getString("objectType");
        if (json.has("name"))
            name = json.getString("name");
        if (json.has("taxID"))
            taxID = json.getString("taxID");
        if (json.has("address1"))
            address1 = json.getString("address1");
        if (json.has("address2"))
            address2 = json.getString("address2");
        if (json.has("city"))
            city = json.getString("city");
        if (json.has("state"))
            state = json.getString("state");
        if (json.has("zipCode"))
            zipCode = json.getString("zipCode");
        if (json.has("phone"))
            phone = json.getString("phone");
        if (json.has("specialty"))
            specialty = json.getString("specialty");
        if (json.has("medicalSchool"))
            medicalSchool = json.getString("medicalSchool");
        if (json.has("graduationYear"))
            graduationYear = json.getString("graduationYear");
        if (json.has("gender"))
            gender = json.getString("gender");
        if (json.has("amount"))
            amount = json.getString("amount");
        if (json.has("numberOfCases"))
            numberOfCases = json.getString("numberOfCases");
        if (json.has("nurseCommResults"))
            nurseCommResults = json.getString("nurseCommResults");
        if (json.has("docCommResults"))
            docCommResults = json.getString("docCommResults");
        if (json.has("helpResults"))
            helpResults = json.getString("helpResults");
        if (json.has("painResults"))
            painResults = json.getString("painResults");
        if (json.has("hospitalRatingResults"))
            hospitalRatingResults = json.getString("hospitalRatingResults");
        if (json.has("recHospitalResults"))
            recHospitalResults = json.getString("recHospitalResults");
    }

    /**
     * The fields as a JSON object text; null fields are left out.
     */
    public String toJSON() {
        // A fresh object on each call. A put with a null value removes the key, which is why null
        // fields are absent from the result.
        JSONObject json = new JSONObject();
        try {
            json.put("objectType", objectType);
            json.put("name", name);
            json.put("taxID", taxID);
            json.put("address1", address1);
            json.put("address2", address2);
            json.put("city", city);
            json.put("state", state);
            json.put("zipCode", zipCode);
            json.put("phone", phone);
            json.put("specialty", specialty);
            json.put("medicalSchool", medicalSchool);
            json.put("graduationYear", graduationYear);
            json.put("gender", gender);
            json.put("amount", amount);
            json.put("numberOfCases", numberOfCases);
            json.put("nurseCommResults", nurseCommResults);
            json.put("docCommResults", docCommResults);
            json.put("helpResults", helpResults);
            json.put("painResults", painResults);
            json.put("hospitalRatingResults", hospitalRatingResults);
            json.put("recHospitalResults", recHospitalResults);
        } catch (JSONException e) {
            // The error is only logged. Fields put before the failure stay in the returned text
            // and the later ones are missing.
            Log.e(TAG, "toJSON: " + e.toString());
        }
        // Still returns a JSON object text when every field is null; in that case the text is {}.
        return json.toString();
    }
}
