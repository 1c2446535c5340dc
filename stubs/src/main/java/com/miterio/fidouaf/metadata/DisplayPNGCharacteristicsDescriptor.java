/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF metadata DisplayPNGCharacteristicsDescriptor.
 */
package com.miterio.fidouaf.metadata;

public class DisplayPNGCharacteristicsDescriptor {
    public Long width;
    public Long height;
    public Short bitDepth;
    public Short colorType;
    public Short compression;
    public Short filter;
    public Short interlace;
}
