/*
 * Carries a request through PushFirstGeneration.checkData. The caller sets URL, profile and agent
 * code, then checkData fills in the stored push id and the resolved profile and URL before the
 * request is built. Fields start null and setters store values unchanged.
 */
package com.miterio.idexpert_c.model.util.PushVerify;

import com.miterio.idexpert_c.model.data.Profile;

class PushFirstGenerationBean {
    private String AgentCode;
    private com.miterio.idexpert_c.model.data.Profile Profile;
    private String PushID;
    private String URL;

    public String getAgentCode() {
        return AgentCode;
    }

    public com.miterio.idexpert_c.model.data.Profile getProfile() {
        return Profile;
    }

    public String getPushID() {
        return PushID;
    }

    public String getURL() {
        return URL;
    }

    public void setAgentCode(String agentCode) {
        AgentCode = agentCode;
    }

    public void setProfile(Profile profile) {
        Profile = profile;
    }

    public void setPushID(String pushID) {
        PushID = pushID;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }
}
