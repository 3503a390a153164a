/*
 * Holds one dependent's id, name, invitation e-mail address and send date, and whether their
 * sign-up has finished, as a plain bean with a getter and a setter for each field.
 */
package com.obberex.mhc.data;

/**
 * A dependent of the user as listed on the settings page, with the invitation e-mail sent to them.
 */
public class UserDependent {
    String dependentID;
    String emailAddress;
    /**
     * Stored as text, so its format is whatever the caller supplies.
     */
    String emailSentDate;
    String name;
    /**
     * Starts false, so a dependent counts as not signed up until setSignUpComplete(true) is
     * called.
     */
    boolean signUpComplete = false;

    public String getDependentID() {
        return dependentID;
    }

    public void setDependentID(String dependentID) {
        this.dependentID = dependentID;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailSentDate() {
        return emailSentDate;
    }

    public void setEmailSentDate(String emailSentDate) {
        this.emailSentDate = emailSentDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSignUpComplete() {
        return signUpComplete;
    }

    public void setSignUpComplete(boolean signUpComplete) {
        this.signUpComplete = signUpComplete;
    }
}
