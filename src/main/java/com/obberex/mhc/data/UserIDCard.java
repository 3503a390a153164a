/*
 * Holds what is needed to draw or download one member ID card: text fields, JSON arrays for the
 * column fields, address and phone numbers, logo URLs with their loaded Drawables, and the URLs of
 * the card face images. Every getter and setter passes its value straight through. The only
 * derived value is getDownloadFilename, which builds a PDF file name from the card type and the
 * insured name and falls back to Config.defaultDownloadFilename when the type is unset.
 */
package com.obberex.mhc.data;

import android.graphics.drawable.Drawable;

import com.obberex.mhc.helpers.Config;

import org.json.JSONArray;

/**
 * One ID card (medical, dental or vision) of a member. A card is either drawn from its fields
 * (carrier, plan, member and group numbers, the column field arrays, address and phone numbers) or
 * shown from the two card face images. upperRightColumnFields stays null when the card has none;
 * memberID and groupNumberLabel start empty.
 */
public class UserIDCard {

    public enum CardType {
        MEDICAL,
        DENTAL,
        VISION
    }

    String insuredName;
    String carrierName;
    String planName;
    String logoURL;
    String smallLogoURL;
    /**
     * memberID and groupNumberLabel start as empty strings rather than null, so they can be shown
     * or concatenated before they are set, while the other strings start null.
     */
    String memberID = "";
    String groupNumberLabel = "";
    String groupNumber;
    String descriptiveText;
    String userId;
    String planId;
    String cardBottomLogoURL;
    String downloadURL;
    String idCardFrontFaceURL;
    String idCardBackFaceURL;
    /**
     * The arrays are stored by reference, and each getter returns that same object, so edits made
     * through it change this card.
     */
    JSONArray leftColumnFields;
    JSONArray rightColumnFields;
    JSONArray upperRightColumnFields;
    JSONArray address;
    JSONArray phoneNumbers;
    /**
     * Both flags start false and change only through their setters.
     */
    boolean canScrapeMemberID = false;
    boolean apiRetrieved = false;
    /**
     * The loaded images are kept apart from logoURL and smallLogoURL, and nothing here keeps an
     * image and its URL in step.
     */
    Drawable smallLogo;
    Drawable logo;
    /**
     * Null until setType is called, and getDownloadFilename branches on it.
     */
    CardType type;

    public String getInsuredName() {
        return insuredName;
    }

    public void setInsuredName(String insuredName) {
        this.insuredName = insuredName;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getSmallLogoURL() {
        return smallLogoURL;
    }

    public void setSmallLogoURL(String smallLogoURL) {
        this.smallLogoURL = smallLogoURL;
    }

    public String getMemberID() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public String getGroupNumberLabel() {
        return groupNumberLabel;
    }

    public void setGroupNumberLabel(String groupNumberLabel) {
        this.groupNumberLabel = groupNumberLabel;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getDescriptiveText() {
        return descriptiveText;
    }

    public void setDescriptiveText(String descriptiveText) {
        this.descriptiveText = descriptiveText;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getCardBottomLogoURL() {
        return cardBottomLogoURL;
    }

    public void setCardBottomLogoURL(String cardBottomLogoURL) {
        this.cardBottomLogoURL = cardBottomLogoURL;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getIdCardFrontFaceURL() {
        return idCardFrontFaceURL;
    }

    public void setIdCardFrontFaceURL(String idCardFrontFaceURL) {
        this.idCardFrontFaceURL = idCardFrontFaceURL;
    }

    public String getIdCardBackFaceURL() {
        return idCardBackFaceURL;
    }

    public void setIdCardBackFaceURL(String idCardBackFaceURL) {
        this.idCardBackFaceURL = idCardBackFaceURL;
    }

    public JSONArray getLeftColumnFields() {
        return leftColumnFields;
    }

    public void setLeftColumnFields(JSONArray leftColumnFields) {
        this.leftColumnFields = leftColumnFields;
    }

    public JSONArray getRightColumnFields() {
        return rightColumnFields;
    }

    public void setRightColumnFields(JSONArray rightColumnFields) {
        this.rightColumnFields = rightColumnFields;
    }

    public JSONArray getUpperRightColumnFields() {
        return upperRightColumnFields;
    }

    public void setUpperRightColumnFields(JSONArray upperRightColumnFields) {
        this.upperRightColumnFields = upperRightColumnFields;
    }

    public JSONArray getAddress() {
        return address;
    }

    public void setAddress(JSONArray address) {
        this.address = address;
    }

    public JSONArray getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(JSONArray phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public boolean isCanScrapeMemberID() {
        return canScrapeMemberID;
    }

    public void setCanScrapeMemberID(boolean canScrapeMemberID) {
        this.canScrapeMemberID = canScrapeMemberID;
    }

    public boolean isAPIRetrieved() {
        return apiRetrieved;
    }

    public void setAPIRetrieved(boolean apiRetrieved) {
        this.apiRetrieved = apiRetrieved;
    }

    public Drawable getSmallLogo() {
        return smallLogo;
    }

    public void setSmallLogo(Drawable smallLogo) {
        this.smallLogo = smallLogo;
    }

    public Drawable getLogo() {
        return logo;
    }

    public void setLogo(Drawable logo) {
        this.logo = logo;
    }

    public CardType getType() {
        return type;
    }

    public void setType(CardType type) {
        this.type = type;
    }

    /**
     * File name offered when the card's PDF is saved, e.g. "medical_id_card_Jane_Doe.pdf". Without
     * a type the app's default document name is used.
     */
    public String getDownloadFilename() {
        // Without a type there is no prefix to build, so the default name is returned even when
        // insuredName is set.
        if (type == null) {
            return Config.defaultDownloadFilename;
        }
        // The enum name is lowercased, so DENTAL gives "dental_id_card". toLowerCase without
        // arguments uses the default locale.
        String fileName = type.toString().toLowerCase() + "_id_card";
        // A null, empty or all-blank name adds nothing, giving for example "vision_id_card.pdf".
        if (insuredName != null && !insuredName.trim().isEmpty()) {
            // After trimming, each run of characters other than ASCII letters and digits becomes a
            // single underscore. For example, "Jo Ann-Lee" gives "Jo_Ann_Lee" and so
            // "medical_id_card_Jo_Ann_Lee.pdf". A name ending in punctuation keeps a trailing
            // underscore: "Lee Jr." gives "Lee_Jr_".
            fileName += "_" + insuredName.trim().replaceAll("[^A-Za-z0-9]+", "_");
        }
        return fileName + ".pdf";
    }
}
