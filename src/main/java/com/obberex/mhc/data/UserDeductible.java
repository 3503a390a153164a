/*
 * Holds one network's deductible, coinsurance and out-of-pocket figures for a carrier plan,
 * together with per-member rows and the plan type from HSAandDeductiblesMenuFragment.PlanType. The
 * constructor fixes the network type, which has no getter or setter, and the other values are set
 * one by one afterwards. The list fields start empty rather than null, so a screen can read them
 * before any data arrives.
 */
package com.obberex.mhc.data;

import com.obberex.mhc.HSAandDeductiblesMenuFragment;

import java.util.ArrayList;

/**
 * Deductible and out-of-pocket figures of one network ("inNetwork" or "outNetwork") of a carrier
 * plan. members and oopMembers hold one row per member: name, spent, remaining. The plan starts
 * as INDIVIDUAL and the lists start empty, so they can be read before the server filled them.
 */
public class UserDeductible {
    String networkType;
    String vChartURL;
    String hChartURL;
    String maxMember;
    String maxFamily;
    String coinsurance;
    String coinsuranceInfo;
    String oopMaxMember;
    String oopMaxFamily;
    /**
     * Each inner list is meant as one row of name, spent and remaining, but the row shape is never
     * checked. With no setter, callers fill these lists through the getter, which returns the live
     * field rather than a copy.
     */
    ArrayList<ArrayList<String>> members = new ArrayList<>();
    ArrayList<ArrayList<String>> oopMembers = new ArrayList<>();
    ArrayList<String> memberNames = new ArrayList<>();
    /**
     * Stays INDIVIDUAL until setPlan is called.
     */
    HSAandDeductiblesMenuFragment.PlanType plan = HSAandDeductiblesMenuFragment.PlanType.INDIVIDUAL;

    public UserDeductible(String networkType) {
        this.networkType = networkType;
    }

    public void setvChartURL(String vChartURL) {
        this.vChartURL = vChartURL;
    }

    public String gethChartURL() {
        return hChartURL;
    }

    public void sethChartURL(String hChartURL) {
        this.hChartURL = hChartURL;
    }

    public String getMaxMember() {
        return maxMember;
    }

    public void setMaxMember(String maxMember) {
        this.maxMember = maxMember;
    }

    public String getMaxFamily() {
        return maxFamily;
    }

    public void setMaxFamily(String maxFamily) {
        this.maxFamily = maxFamily;
    }

    public String getCoinsurance() {
        return coinsurance;
    }

    public void setCoinsurance(String coinsurance) {
        this.coinsurance = coinsurance;
    }

    public String getCoinsuranceInfo() {
        return coinsuranceInfo;
    }

    public void setCoinsuranceInfo(String coinsuranceInfo) {
        this.coinsuranceInfo = coinsuranceInfo;
    }

    public String getOopMaxMember() {
        return oopMaxMember;
    }

    public void setOopMaxMember(String oopMaxMember) {
        this.oopMaxMember = oopMaxMember;
    }

    public String getOopMaxFamily() {
        return oopMaxFamily;
    }

    public void setOopMaxFamily(String oopMaxFamily) {
        this.oopMaxFamily = oopMaxFamily;
    }

    /**
     * Returns the stored list itself, so adding rows to the result changes this object.
     */
    public ArrayList<ArrayList<String>> getMembers() {
        return members;
    }

    public ArrayList<ArrayList<String>> getOopMembers() {
        return oopMembers;
    }

    public ArrayList<String> getMemberNames() {
        return memberNames;
    }

    /**
     * Replaces the reference, so a list obtained earlier from getMemberNames no longer reflects
     * this object, and passing null makes getMemberNames return null.
     */
    public void setMemberNames(ArrayList<String> memberNames) {
        this.memberNames = memberNames;
    }

    public HSAandDeductiblesMenuFragment.PlanType getPlan() {
        return plan;
    }

    public void setPlan(HSAandDeductiblesMenuFragment.PlanType plan) {
        this.plan = plan;
    }
}
