/*
 * Carries the inputs of a registration request as public fields: app ID, user name, final
 * challenge and attestation type, with a toString that prints them all.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

public class RegisterIn {

    public String appID;

    public String username;

    public String finalChallenge;

    public Short attestationType;

    @Override
    public String toString() {
        return "RegisterIn{" +
                "appID='" + appID + '\'' +
                ", username='" + username + '\'' +
                ", finalChallenge='" + finalChallenge + '\'' +
                ", attestationType=" + attestationType +
                '}';
    }
}
