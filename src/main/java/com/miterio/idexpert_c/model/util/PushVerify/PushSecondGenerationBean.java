/*
 * Holds profile, push id, URL, QR id and pg values plus a receive timestamp; fields start null and
 * each setter stores its argument unchanged, except setReceiveTime.
 */
package com.miterio.idexpert_c.model.util.PushVerify;

import com.miterio.idexpert_c.model.data.Profile;

import java.util.Date;

class PushSecondGenerationBean {
    private Profile Profile;
    private String PushID;
    private String qrId;
    private String URL;
    /**
     * Boxed so an unset time stays null rather than 0.
     */
    private Long receiveTime;
    private String pg;

    public String getPg() {
        return pg;
    }

    public com.miterio.idexpert_c.model.data.Profile getProfile() {
        return Profile;
    }

    public String getPushID() {
        return PushID;
    }

    public String getQrId() {
        return qrId;
    }

    public Long getReceiveTime() {
        return receiveTime;
    }

    public String getURL() {
        return URL;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public void setProfile(Profile profile) {
        Profile = profile;
    }

    public void setPushID(String pushID) {
        PushID = pushID;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    /**
     * Takes no argument and stores the current time as milliseconds since the Unix epoch;
     * getReceiveTime returns null until this has run.
     */
    public void setReceiveTime() {
        this.receiveTime = new Date().getTime();
    }

    public void setURL(String URL) {
        this.URL = URL;
    }
}
