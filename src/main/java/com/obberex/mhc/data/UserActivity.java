/*
 * Holds the tracker summary values and manual entry settings as they are set from outside. No
 * arithmetic is done here, so values such as stepsToNextLevel and stepsInCurrentLevel are stored
 * as given and are not derived from one another. Text fields without a default stay null until
 * set, while numberOfPastDaysAllowed and activityEntryText start empty.
 */
package com.obberex.mhc.data;

/**
 * The activity tracker's plan summary (activityPlanSummary) plus the manual entry settings of the
 * tracker page. Counts not sent by the server stay 0.
 */
public class UserActivity {
    String currentLevel;
    int stepsToday = 0;
    long earnedReward = 0;
    /**
     * Stored as given; it is not compared against earnedReward or totalReward here.
     */
    boolean maxedOut = false;
    int stepsThisBenefitYear = 0;
    String daysRemaining;
    long totalReward = 0;
    int stepsToNextLevel = 0;
    int stepsInCurrentLevel = 0;
    String currentLevelName;
    String completedLevelName;
    String summaryChartURL;
    /**
     * False until setAllowsManualActivityEntry(true) is called, so manual entry stays off by
     * default.
     */
    boolean allowsManualActivityEntry = false;
    /**
     * Kept as text, not a number, and empty until set. Parsing it into a day count is left to the
     * caller, which must handle the empty value.
     */
    String numberOfPastDaysAllowed = "";
    String activityEntryText = "";
    /**
     * Read through hasActivityPlan, which, unlike the other boolean getters, has no "is" prefix.
     */
    boolean hasActivityPlan = false;

    public void setCurrentLevel(String currentLevel) {
        this.currentLevel = currentLevel;
    }

    public int getStepsToday() {
        return stepsToday;
    }

    public void setStepsToday(int stepsToday) {
        this.stepsToday = stepsToday;
    }

    public void setEarnedReward(long earnedReward) {
        this.earnedReward = earnedReward;
    }

    public boolean isMaxedOut() {
        return maxedOut;
    }

    public void setMaxedOut(boolean maxedOut) {
        this.maxedOut = maxedOut;
    }

    public int getStepsThisBenefitYear() {
        return stepsThisBenefitYear;
    }

    public void setStepsThisBenefitYear(int stepsThisBenefitYear) {
        this.stepsThisBenefitYear = stepsThisBenefitYear;
    }

    public void setDaysRemaining(String daysRemaining) {
        this.daysRemaining = daysRemaining;
    }

    public void setTotalReward(long totalReward) {
        this.totalReward = totalReward;
    }

    public int getStepsToNextLevel() {
        return stepsToNextLevel;
    }

    public void setStepsToNextLevel(int stepsToNextLevel) {
        this.stepsToNextLevel = stepsToNextLevel;
    }

    public int getStepsInCurrentLevel() {
        return stepsInCurrentLevel;
    }

    public void setStepsInCurrentLevel(int stepsInCurrentLevel) {
        this.stepsInCurrentLevel = stepsInCurrentLevel;
    }

    public void setCurrentLevelName(String currentLevelName) {
        this.currentLevelName = currentLevelName;
    }

    public void setCompletedLevelName(String completedLevelName) {
        this.completedLevelName = completedLevelName;
    }

    /**
     * Null until set, since summaryChartURL has no default.
     */
    public String getSummaryChartURL() {
        return summaryChartURL;
    }

    public void setSummaryChartURL(String summaryChartURL) {
        this.summaryChartURL = summaryChartURL;
    }

    public boolean isAllowsManualActivityEntry() {
        return allowsManualActivityEntry;
    }

    public void setAllowsManualActivityEntry(boolean allowsManualActivityEntry) {
        this.allowsManualActivityEntry = allowsManualActivityEntry;
    }

    public String getNumberOfPastDaysAllowed() {
        return numberOfPastDaysAllowed;
    }

    public void setNumberOfPastDaysAllowed(String numberOfPastDaysAllowed) {
        this.numberOfPastDaysAllowed = numberOfPastDaysAllowed;
    }

    public String getActivityEntryText() {
        return activityEntryText;
    }

    public void setActivityEntryText(String activityEntryText) {
        this.activityEntryText = activityEntryText;
    }

    /**
     * Returns false until setHasActivityPlan(true) is called, so a new object reports no plan.
     */
    public boolean hasActivityPlan() {
        return hasActivityPlan;
    }

    public void setHasActivityPlan(boolean hasActivityPlan) {
        this.hasActivityPlan = hasActivityPlan;
    }
}
