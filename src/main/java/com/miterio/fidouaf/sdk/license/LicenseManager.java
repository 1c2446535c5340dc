/*
 * Controls SDK use through a license read from the app's assets. initialize records the package
 * name, builds a LicenseVerifier whose id check compares against that name, reads and verifies the
 * license, then wraps the result for queries. Every license failure reaches callers as a
 * CGException with a numeric code. State lives in the object that getInstance returns, and
 * initialize and checkInit synchronize on LICENSE_LOCK. initialize must succeed before
 * isAaidAllowed is called; until then that method throws code 25013.
 */
package com.miterio.fidouaf.sdk.license;

import android.content.Context;
import android.util.Base64;

import cg_fido_client_date.LicenseDateException;
import cg_fido_client_query.LicenseItemNotFoundException;
import cg_fido_client_query.LicenseItemTypeException;
import cg_fido_client_license.LicenseExpiredException;
import cg_fido_client_verify.LicenseFormatException;
import cg_fido_client_verify.LicenseIdException;
import cg_fido_client_verify.LicenseRevokedException;

import com.miterio.exception.CGException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.fido.log.Log2;

import app.license.LicenseVerifier;
import app.license.License;

import telvinia.FidoClientException;

public class LicenseManager {

    /**
     * Verifier created in initialize; verify depends on it, so it stays null until initialize
     * assigns it.
     */
    private LicenseVerifier cgLicense;
    private static final String TAG = "LicenseManager";
    /**
     * Starts empty and getAppId sets it from the package name; checkId compares license ids
     * against it.
     */
    private String appId = "";
    /**
     * Assigned only after a license verifies; isAaidAllowed reads it once checkInit passes.
     */
    private CgFidoLicenseQuery licenseQuery;
    private static LicenseManager instance;
    /**
     * Guards initialization and the reads of isInit, so the write made in initialize is visible to
     * checkInit on other threads.
     */
    private static final Object LICENSE_LOCK = new Object();
    /**
     * Becomes true only at the end of an initialize call that threw nothing.
     */
    private boolean isInit = false;

    private LicenseManager() {
    }

    /**
     * Throws code 25013 unless an earlier initialize completed without throwing.
     */
    private void checkInit() throws CGException {
        synchronized(LICENSE_LOCK) {
            if (!isInit) {
                throw new CGException(25013, "License not init");
            }
        }
    }

    private void getAppId(Context context) throws CGException {
        // appId is overwritten before the check, so it already holds the empty name when error
        // 25130 is thrown.
        appId = context.getPackageName();
        Log2.debug("App Id: " + appId);
        if ("".equals(appId)) {
            throw new CGException(25130, "Can't get APP ID");
        }
    }

    /**
     * Creates the instance on the first call and returns that stored instance on later calls.
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

   private String readLicenseFile(Context context) throws CGException {
        try {
            // Only the first line of the CGFidoMobile.lic asset is read; an empty file makes
            // readLine return null, and that null goes to verify unchanged.
            InputStream inputStream = context.getAssets().open("CGFidoMobile.lic");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            return bufferedReader.readLine();
        } catch (Exception e) {
            Log2.error(TAG, "[license error]: " + e.getMessage());
            // Any failure while opening or reading the asset becomes code 25130, with the
            // underlying message appended.
            throw new CGException(25130, "License is not working: " +  e.getMessage());
        }
    }

    /**
     * Each license exception maps to its own code: id 25130, format 25131, date 25134, expired
     * 25136, revoked 25137. Any other license failure (signature, invalid) maps to 25130.
     */
    private License verify(String content) throws CGException {
        try {
            // Passes a fixed string literal along with the license text; cgLicense must already be
            // set, and initialize sets it before calling this.
            return cgLicense.verify("MFkwEwNAUhAZhy7JXCETMqQDaf3VDMvKRuDCsW/um6gVtILOWf+o5u20mxPh5eTaXHEysGpDLnQwoBDO4HP8YapO90sao6+fsJITUn/xcYTaV4fHTfWpQSqeiH==", content);
        } catch (LicenseIdException e) {
            throw new CGException(25130, e.getMessage());
        } catch (LicenseExpiredException e) {
            throw new CGException(25136, e.getMessage());
        } catch (LicenseRevokedException e) {
            throw new CGException(25137, e.getMessage());
        } catch (LicenseFormatException e) {
            throw new CGException(25131, e.getMessage());
        } catch (LicenseDateException e) {
            throw new CGException(25134, e.getMessage());
        } catch (FidoClientException e) {
            throw new CGException(25130, e.getMessage());
        }
    }

    /**
     * All steps run under LICENSE_LOCK, and their order matters: appId must be set before checkId
     * compares against it, and cgLicense must exist before verify uses it. A CGException from any
     * step propagates and leaves isInit unchanged, so after a failed first call isAaidAllowed
     * keeps throwing 25013.
     */
    public void initialize(Context context) throws CGException {
        synchronized(LICENSE_LOCK) {
            getAppId(context);
            cgLicense = new LicenseVerifier() {

                // One decode uses the URL-safe alphabet ('-' and '_') and the other uses the
                // standard alphabet; the verifier decides which one to call.
                @Override
                public byte[] base64UrlSafeDecode(String s) {
                    return Base64.decode(s, Base64.URL_SAFE);
                }

                @Override
                public byte[] base64Decode(String s) {
                    return Base64.decode(s, Base64.DEFAULT);
                }

                @Override
                public void checkId(String id) throws LicenseIdException {
                    // A null id is rejected before the com.miterio exemption below is checked, so
                    // those apps fail on a null id as well.
                    if (id == null) {
                        throw new LicenseIdException("License id is null");
                    }
                    boolean isAllow = false;
                    // Entries are split on semicolons; an empty entry, as in "a;;b", never matches
                    // because getAppId rejects an empty appId.
                    String[] ids = id.split(";");
                    // The loop does not stop at the first match; one matching entry is enough.
                    for (String i : ids) {
                        // an entry ending in ".*" allows every app id with that prefix
                        Pattern pattern = Pattern.compile("(.*\\.)\\*$", Pattern.CASE_INSENSITIVE);
                        // The captured prefix keeps its trailing dot, so entry "com.example.*"
                        // gives "com.example.", which allows "com.example.app" but not
                        // "com.example". The case flag has no effect on this pattern, and
                        // startsWith is case-sensitive.
                        Matcher matcher = pattern.matcher(i);
                        if (matcher.find()) {
                            String prefix = matcher.group(1);
                            if (appId.startsWith(prefix)) {
                                isAllow = true;
                            }
                        } else {
                            // An entry without the wildcard must equal appId exactly, case
                            // included.
                            if (appId.equals(i)) {
                                isAllow = true;
                            }
                        }
                    }
                    // Any app id that starts with com.miterio passes, whatever ids the license
                    // lists.
                    if (appId.startsWith("com.miterio")) {
                        isAllow = true;
                    }
                    if (!isAllow) {
                        throw new LicenseIdException("APP ID not correct." +
                                "Current id: [" + appId + "]");
                    }
                }

            };

            String l = readLicenseFile(context);
            // The verified License is wrapped so the aaid query is available; isInit becomes true
            // only after this succeeds.
            licenseQuery = new CgFidoLicenseQuery(verify(l));
            isInit = true;
        }

    }

    /**
     * Reports whether the license's aaid item contains detectAaid. A query error of either caught
     * type is logged as a warning and returns false instead of throwing.
     */
    public boolean isAaidAllowed(String detectAaid) throws CGException {
        checkInit();
        boolean result;
        try {
            result = licenseQuery.isAaidAllowed(detectAaid);
        } catch (LicenseItemNotFoundException | LicenseItemTypeException e) {
            Log2.warn("License query error: " + e.getMessage());
            result =  false;
        }
        return result;
    }

}
