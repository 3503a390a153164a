package com.obberex.mhc.data;

/**
 * One earned reward fulfillment, store order or past raffle as listed by UserFulfillmentAdapter.
 * The dates are display strings (e.g. "Mar-05-2024"); earnedFromText holds whatever the list shows
 * under the name (source, total cost or nothing).
 */
public class UserFulfillment {
    String id;
    String clientRewardId;
    String rewardName;
    String amount;
    String status;
    String pendingDate;
    String earnedDate;
    String earnedFromText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setClientRewardId(String clientRewardId) {
        this.clientRewardId = clientRewardId;
    }

    public String getRewardName() {
        return rewardName;
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPendingDate(String pendingDate) {
        this.pendingDate = pendingDate;
    }

    public String getEarnedDate() {
        return earnedDate;
    }

    public void setEarnedDate(String earnedDate) {
        this.earnedDate = earnedDate;
    }

    public String getEarnedFromText() {
        return earnedFromText;
    }

    public void setEarnedFromText(String earnedFromText) {
        this.earnedFromText = earnedFromText;
    }
}
