package com.obberex.mhc.data;

/**
 * One incentive row for IncentivesAdapter. An id of "0" marks the placeholder row, which shows
 * only eligibleMember.
 */
public class UserIncentive {
    String id;
    String name;
    String paymentAmount;
    String eligibleMember;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getEligibleMember() {
        return eligibleMember;
    }

    public void setEligibleMember(String eligibleMember) {
        this.eligibleMember = eligibleMember;
    }
}
