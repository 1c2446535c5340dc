/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF Policy.
 */
package com.miterio.fidouaf.client.msgs;

import java.util.List;

public class Policy {
    public List<List<MatchCriteria>> accepted;
    public List<MatchCriteria> disallowed;
}
