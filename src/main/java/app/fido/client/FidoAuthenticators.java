/*
 * Keeps two maps of authenticator clients keyed by aaid: every client built at construction, and
 * the subset LicenseManager permits. loadAllowedAuthenticators must run before any lookup that
 * uses the permitted set. On each call that set is narrowed further to clients whose isAvailable
 * is true. Key ID queries and lookups by aaid answer only from this narrowed set.
 */
package app.fido.client;

import android.content.Context;

import app.biometric.BiometricAuthenticator2;
import app.fido.log.Log2;
import app.fido.software.PatternAuthenticator;
import app.fido.storage.AuthenticatorConfig;
import app.fido.storage.AuthenticatorStorage;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.sdk.config.authenticator.biometric.BiometricAuthenticator;
import com.miterio.fidouaf.sdk.license.LicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class FidoAuthenticators {
	public final HashMap<String, AuthenticatorClient> allowedAuthenticators = new HashMap<>();
	public final HashMap<String, AuthenticatorClient> authenticators = new HashMap<>();

	public FidoAuthenticators(Context context, FidoClientConfig config) {
		initAuthenticators(context, config);
	}

	/**
	 * Creates the biometric and pattern authenticators. The biometric one requires a strong type
	 * unless the client config allows weak types, and the pattern one never does. A second client
	 * with the same aaid would replace the first in the map.
	 */
	public void initAuthenticators(Context context, FidoClientConfig config) {
		AuthenticatorConfig biometricAuthenticatorConfig = new AuthenticatorConfig();
		BiometricAuthenticator2 authenticator = new BiometricAuthenticator2(context, biometricAuthenticatorConfig);
		BiometricAuthenticator biometricAuthenticator = authenticator.biometricAuthenticator =
			config.getAuthenticator().getBiometricAuthenticator();
		AuthenticatorStorage backend = authenticator.backend;
		((AuthenticatorConfig) backend).requireStrong = !biometricAuthenticator.isAllowWeakType();
		authenticators.put(authenticator.authenticator.aaid, authenticator);

		AuthenticatorConfig patternAuthenticatorConfig = new AuthenticatorConfig();
		patternAuthenticatorConfig.requireStrong = false;
		AbstractAuthenticatorClient patternAuthenticator = new PatternAuthenticator(context, patternAuthenticatorConfig);
		authenticators.put(patternAuthenticator.authenticator.aaid, patternAuthenticator);
	}

	/**
	 * Merges the key IDs of every available permitted authenticator for the appId and skips
	 * duplicates, so a key ID reported by two authenticators appears once.
	 */
	public ArrayList getAllKeyIds(String appId) {
		ArrayList keyIds = new ArrayList();
		Iterator iterator = getAllowedAuthenticators().values().iterator();

		while (iterator.hasNext()) {
			AuthenticatorClient authenticator = (AuthenticatorClient) iterator.next();
			for (String keyId : authenticator.getKeyIds(appId)) {
				if (!keyIds.contains(keyId)) {
					keyIds.add(keyId);
				}
			}
		}

		Log2.debug("getAllAuthenticatorKeyIds: " + keyIds);
		return keyIds;
	}

	/**
	 * Returns the key ID of that aaid's authenticator for this app and user. It returns an empty
	 * string when the aaid is not permitted or not available.
	 */
	public String queryAuthenticator(String appId, String username, String aaid) {
		try {
			AuthenticatorClient authenticator = findAllowedAuthenticator(aaid);
			return authenticator.getKeyId(appId, username);
		} catch (CGFidoException e) {
			return "";
		}
	}

	/**
	 * The first loop reloads each client's store: the update clause runs after next(), so each
	 * client is reloaded right after it is fetched. Permitted clients are then added by aaid;
	 * nothing is removed here.
	 */
	public void loadAllowedAuthenticators() throws CGException {
		AuthenticatorClient authenticator;
		for (Iterator iterator = authenticators.values().iterator(); iterator.hasNext(); authenticator.reloadStore()) {
			authenticator = (AuthenticatorClient) iterator.next();
		}

		for (Iterator iterator = authenticators.values().iterator(); iterator.hasNext(); ) {
			authenticator = (AuthenticatorClient) iterator.next();
			if (LicenseManager.getInstance().isAaidAllowed(authenticator.getAuthenticator().aaid)) {
				allowedAuthenticators.put(authenticator.getAuthenticator().aaid, authenticator);
			}
		}

	}

	public AuthenticatorClient findAllowedAuthenticator(String aaid) throws CGFidoException {
		if (getAllowedAuthenticators().get(aaid) == null) {
			throw new CGFidoException(25001, "aaid: " + aaid + " authenticator not found");
		} else {
			return getAllowedAuthenticators().get(aaid);
		}
	}

	public AuthenticatorClient getAuthenticator(String aaid) throws CGFidoException {
		if (authenticators.get(aaid) == null) {
			throw new CGFidoException(25001, "aaid: " + aaid + " authenticator not found");
		} else {
			return authenticators.get(aaid);
		}
	}

	/**
	 * Builds a new map on each call, so changes in availability show up without reloading.
	 */
	public HashMap<String, AuthenticatorClient> getAllowedAuthenticators() {
		HashMap allowedAuth = new HashMap();
		for (AuthenticatorClient authenticator : allowedAuthenticators.values()) {
			if (authenticator.isAvailable()) {
				allowedAuth.put(authenticator.getAuthenticator().aaid, authenticator);
			}
		}
		return allowedAuth;
	}
}
