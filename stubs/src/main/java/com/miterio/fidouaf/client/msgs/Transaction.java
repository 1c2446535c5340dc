/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF Transaction; content is base64url.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.metadata.DisplayPNGCharacteristicsDescriptor;

public class Transaction {
    public String contentType;
    public String content;
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
}
