package com.obberex.mhc.data;

/**
 * An account held outside the portal and linked to the user: an HSA, a carrier, or an activity
 * tracker app or device. id is the account (or app) id the server uses; userAccountID is the id
 * of the user's link to it.
 */
public class UserExternalAccount {

    public enum AccountType {
        HSA,
        CARRIER
    }

    String id;
    String userAccountID;
    String accountName;
    String accountValue;
    String balanceDate;
    String fetchedDate;
    String infoURL;
    String linkStatus;
    String linkErrorMessage;
    boolean userDevice = false;
    AccountType type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserAccountID() {
        return userAccountID;
    }

    public void setUserAccountID(String userAccountID) {
        this.userAccountID = userAccountID;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountValue() {
        return accountValue;
    }

    public void setAccountValue(String accountValue) {
        this.accountValue = accountValue;
    }

    public String getBalanceDate() {
        return balanceDate;
    }

    public void setBalanceDate(String balanceDate) {
        this.balanceDate = balanceDate;
    }

    public String getFetchedDate() {
        return fetchedDate;
    }

    public void setFetchedDate(String fetchedDate) {
        this.fetchedDate = fetchedDate;
    }

    public void setInfoURL(String infoURL) {
        this.infoURL = infoURL;
    }

    public String getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(String linkStatus) {
        this.linkStatus = linkStatus;
    }

    public String getLinkErrorMessage() {
        return linkErrorMessage;
    }

    public void setLinkErrorMessage(String linkErrorMessage) {
        this.linkErrorMessage = linkErrorMessage;
    }

    /**
     * True for a tracker that is a device of the user rather than an app account.
     */
    public boolean isUserDevice() {
        return userDevice;
    }

    public void setUserDevice(boolean userDevice) {
        this.userDevice = userDevice;
    }

    public AccountType getType() {
        return type;
    }

    public void setType(AccountType type) {
        this.type = type;
    }
}
