/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF FinalChallengeParams.
 */
package com.miterio.fidouaf.client.msgs;

public class FinalChallengeParams {
    public String appID;
    public String challenge;
    public String facetID;
    public ChannelBinding channelBinding;
}
