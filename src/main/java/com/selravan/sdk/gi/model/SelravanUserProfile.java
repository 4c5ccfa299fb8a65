package com.selravan.sdk.gi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Profile as returned by the profile endpoint; fields absent from the JSON stay null or 0.
 */
public class SelravanUserProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("nugt")
    private String _nugt;

    @SerializedName("id")
    private int _id;

    @SerializedName("nickname")
    private String _nickname;

    @SerializedName("test")
    private int _test;

    @SerializedName("grade")
    private int _grade;

    @SerializedName("language")
    private String _language;

    @SerializedName("activeSub")
    private String _activeSub;

    public SelravanUserProfile() {

    }

    /**
     *
     * @return The user's NUGT string.
     */
    public String getNugt() {
        return _nugt;
    }

    /**
     *
     * @return Selravan user id
     */
    public int getId() {
        return _id;
    }

    /**
     *
     * @return User's nickname
     */
    public String getNickname() {
        return _nickname;
    }

    /**
     *
     * @return User is user for test
     */
    public boolean isTestUser() {
        // Any positive value counts as a test user; 0 or a missing field gives false.
        return _test > 0;
    }

    /**
     *
     * @return User grade
     */
    public int getGrade() {
        return _grade;
    }

    /**
     *
     * @return Language of the user
     */
    public String getLanguage() {
        return _language;
    }


    /**
     *
     * @return true if user has an active subscription.
     */
    public boolean isActiveSubscriber() {
        // Only the exact string "1" means subscribed; activeSub is filled only when the request
        // asked for that field.
        return "1".equals(_activeSub);
    }
}
