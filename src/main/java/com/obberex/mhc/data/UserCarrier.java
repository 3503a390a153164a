/*
 * Holds a linked carrier account's deductible, coinsurance and out-of-pocket figures, adding them
 * to the account fields inherited from UserExternalAccount and exposing them read-only through
 * getters.
 */
package com.obberex.mhc.data;

/**
 * A linked insurance carrier account with the member's deductible, coinsurance and out-of-pocket
 * figures, each as display text (maximum, spent, remaining).
 */
public class UserCarrier extends UserExternalAccount {
    /**
     * All nine figures are kept as text, so nothing here relates max, spent and remaining by
     * arithmetic, and each getter returns null until its field has been set.
     */
    String deductibleMax;
    String deductibleSpent;
    String deductibleRemaining;
    String coinsuranceMax;
    String coinsuranceSpent;
    String coinsuranceRemaining;
    String outOfPocketMax;
    String outOfPocketSpent;
    String outOfPocketRemaining;

    /**
     * There are no setters, so only code in com.obberex.mhc.data or reflection can assign these
     * package-private fields.
     */
    public String getDeductibleMax() {
        return deductibleMax;
    }

    public String getDeductibleSpent() {
        return deductibleSpent;
    }

    public String getDeductibleRemaining() {
        return deductibleRemaining;
    }

    public String getCoinsuranceMax() {
        return coinsuranceMax;
    }

    public String getCoinsuranceSpent() {
        return coinsuranceSpent;
    }

    public String getCoinsuranceRemaining() {
        return coinsuranceRemaining;
    }

    public String getOutOfPocketMax() {
        return outOfPocketMax;
    }

    public String getOutOfPocketSpent() {
        return outOfPocketSpent;
    }

    public String getOutOfPocketRemaining() {
        return outOfPocketRemaining;
    }
}
