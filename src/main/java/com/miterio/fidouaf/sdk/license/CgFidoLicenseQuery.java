/*
 * Wraps a License, built from a string or an existing License, and answers whether a given aaid is
 * listed under the license's "aaid" item.
 */
package com.miterio.fidouaf.sdk.license;

import cg_fido_client_query.LicenseItemNotFoundException;
import cg_fido_client_query.LicenseItemTypeException;

import app.license.License;

public class CgFidoLicenseQuery extends License {

    public CgFidoLicenseQuery(String license) {
        super(license);
    }

    public boolean isAaidAllowed(String aaid) throws LicenseItemNotFoundException, LicenseItemTypeException {
        // True when the "aaid" query result holds the value through containsValue; exceptions from
        // query propagate to the caller.
        return query("aaid").containsValue(aaid);
    }

    public CgFidoLicenseQuery(License license) {
        super(license);
    }

}
