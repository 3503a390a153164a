package com.obberex.mhc.data;

/**
 * A linked insurance carrier account with the member's deductible, coinsurance and out-of-pocket
 * figures, each as display text (maximum, spent, remaining).
 */
public class UserCarrier extends UserExternalAccount {
    String deductibleMax;
    String deductibleSpent;
    String deductibleRemaining;
    String coinsuranceMax;
    String coinsuranceSpent;
    String coinsuranceRemaining;
    String outOfPocketMax;
    String outOfPocketSpent;
    String outOfPocketRemaining;

    public UserCarrier() {
        type = AccountType.CARRIER;
    }

    public String getDeductibleMax() {
        return deductibleMax;
    }

    public void setDeductibleMax(String deductibleMax) {
        this.deductibleMax = deductibleMax;
    }

    public String getDeductibleSpent() {
        return deductibleSpent;
    }

    public void setDeductibleSpent(String deductibleSpent) {
        this.deductibleSpent = deductibleSpent;
    }

    public String getDeductibleRemaining() {
        return deductibleRemaining;
    }

    public void setDeductibleRemaining(String deductibleRemaining) {
        this.deductibleRemaining = deductibleRemaining;
    }

    public String getCoinsuranceMax() {
        return coinsuranceMax;
    }

    public void setCoinsuranceMax(String coinsuranceMax) {
        this.coinsuranceMax = coinsuranceMax;
    }

    public String getCoinsuranceSpent() {
        return coinsuranceSpent;
    }

    public void setCoinsuranceSpent(String coinsuranceSpent) {
        this.coinsuranceSpent = coinsuranceSpent;
    }

    public String getCoinsuranceRemaining() {
        return coinsuranceRemaining;
    }

    public void setCoinsuranceRemaining(String coinsuranceRemaining) {
        this.coinsuranceRemaining = coinsuranceRemaining;
    }

    public String getOutOfPocketMax() {
        return outOfPocketMax;
    }

    public void setOutOfPocketMax(String outOfPocketMax) {
        this.outOfPocketMax = outOfPocketMax;
    }

    public String getOutOfPocketSpent() {
        return outOfPocketSpent;
    }

    public void setOutOfPocketSpent(String outOfPocketSpent) {
        this.outOfPocketSpent = outOfPocketSpent;
    }

    public String getOutOfPocketRemaining() {
        return outOfPocketRemaining;
    }

    public void setOutOfPocketRemaining(String outOfPocketRemaining) {
        this.outOfPocketRemaining = outOfPocketRemaining;
    }
}
