/*
 * Carries one user's profile as plain get/set pairs with no validation or derived values. Each
 * setter stores its argument as given, so null can replace the empty-string defaults the
 * constructor sets.
 */
package com.elretro.ap7.dto;

import java.util.Date;

public class dtoUserProfile
{
    private int mnUserID;
    private String msNickname;
    private String msGender;
    private String msCountry;
    private String msEmail;
    private String msRequestCode;
    private String msPhoto;
    private String msPhotoThumbnail;
    /**
     * The getter returns this same Date instance, and Date is mutable, so changing the returned
     * object changes the profile's date of birth.
     */
    private Date mdDOB;
    /**
     * Holds the registration date, reached through getDateRegistered and setDateRegistered; like
     * the birth date it is returned without a copy.
     */
    private Date mdDateRegsitered;
    private String msData1;
    private String msData2;
    private int mnCreditBalance;
    /**
     * Kept as an int flag rather than a boolean. It and the balance are -1 until set, so that a
     * partial update leaves their columns as they are.
     */
    private int mnIsPremium;
    private Date mdSubscriptionExpiryDate;

    /**
     * Defaults every string to "" and every date to null, so text getters on a fresh profile
     * return "" but the three date getters return null and callers must check for it. The user ID
     * starts at 0.
     */
    public dtoUserProfile()
    {
        mnUserID = 0;
        mnCreditBalance = -1;
        msPhotoThumbnail = "";
        msPhoto = "";
        msRequestCode = "";
        msEmail = "";
        msCountry = "";
        msGender = "";
        msNickname = "";
        msData2 = "";
        msData1 = "";
        mdSubscriptionExpiryDate = null;
        mdDateRegsitered = null;
        mdDOB = null;
        mnIsPremium = -1;
    }

    public int getUserID()
    {
        return mnUserID;
    }

    public void setUserID(int userID)
    {
        mnUserID = userID;
    }

    public String getNickname()
    {
        return msNickname;
    }

    public void setNickname(String nickname)
    {
        msNickname = nickname;
    }

    public String getGender()
    {
        return msGender;
    }

    public void setGender(String gender)
    {
        msGender = gender;
    }

    public String getCountry()
    {
        return msCountry;
    }

    public void setCountry(String country)
    {
        msCountry = country;
    }

    public String getEmail()
    {
        return msEmail;
    }

    public void setEmail(String email)
    {
        msEmail = email;
    }

    public String getRequestCode()
    {
        return msRequestCode;
    }

    public void setRequestCode(String requestCode)
    {
        msRequestCode = requestCode;
    }

    public String getPhoto()
    {
        return msPhoto;
    }

    public void setPhoto(String photo)
    {
        msPhoto = photo;
    }

    public String getPhotoThumbnail()
    {
        return msPhotoThumbnail;
    }

    public void setPhotoThumbnail(String photoThumbnail)
    {
        msPhotoThumbnail = photoThumbnail;
    }

    public Date getDOB()
    {
        return mdDOB;
    }

    public String getDOBString()
    {
        String strDate = "";

        return strDate;
    }

    public void setDOB(Date dob)
    {
        mdDOB = dob;
    }

    public Date getDateRegistered()
    {
        return mdDateRegsitered;
    }

    public String getDateRegisteredString()
    {
        String strDate = "";

        return strDate;
    }

    /**
     * The parameter has the field's name, so "this." is needed; without it the assignment would
     * only change the parameter and the field would stay null.
     */
    public void setDateRegistered(Date mdDateRegsitered)
    {
        this.mdDateRegsitered = mdDateRegsitered;
    }

    public String getData1()
    {
        return msData1;
    }

    public void setData1(String data1)
    {
        msData1 = data1;
    }

    public String getData2()
    {
        return msData2;
    }

    public void setData2(String data2)
    {
        msData2 = data2;
    }

    /**
     * Stores any int, including negatives, with no check against the -1 default.
     */
    public void setBalance(int balance)
    {
        mnCreditBalance = balance;
    }

    public int getBalance()
    {
        return mnCreditBalance;
    }

    /**
     * Stores any int as given; nothing limits the flag to the -1 default or to particular values.
     */
    public void setIsPremium(int isPremium)
    {
        mnIsPremium = isPremium;
    }

    public int getIsPremium()
    {
        return mnIsPremium;
    }

    public Date getSubscriptionExpiryDate()
    {
        return mdSubscriptionExpiryDate;
    }

    public void setSubscriptionExpiryDate(Date subscriptionExpiryDate)
    {
        mdSubscriptionExpiryDate = subscriptionExpiryDate;
    }
}
