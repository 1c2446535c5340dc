/*
 * Checked exception that HexUtils' decoding throws for an odd character count or a non-hex
 * character.
 */
package com.miterio.idexpert_c.model.util;

public class DecoderException extends Exception {
    private static final long serialVersionUID = -3818563726592460885L;

    public DecoderException(String message) {
        super(message);
    }
}
