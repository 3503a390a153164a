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

    public String getName() {
        return name;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public String getEligibleMember() {
        return eligibleMember;
    }
}
