/*
 * Persists authenticator key records as JSON, with one preference entry per appId whose value is a
 * JSON object mapping user account to a serialized record. Every read parses the whole object for
 * that appId and every write re-serializes it through DataFileStore. The preferences field must be
 * assigned before any method runs, since each one reads it. Dates are converted by DateAdapter.
 */
package app.fido.client;

import android.content.Context;
import android.content.SharedPreferences;

import app.fido.storage.DataFileStore;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AuthenticatorStore {

	public final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();
	public final String storeName;
	public SharedPreferences preferences;
	public final Context context;

	public AuthenticatorStore(Context context, String storeName) {
		this.context = context.getApplicationContext();
		this.storeName = storeName;
	}

	/**
	 * An appId with no stored string, or an empty one, counts as having no entries; every lookup
	 * and write checks this first.
	 */
	public boolean hasEntries(String appId) {
		return !"".equals(preferences.getString(appId, ""));
	}

	/**
	 * Older records kept the account under userName; when userAccount is missing it is filled from
	 * that field, so {"userName":"bob"} yields userAccount bob.
	 */
	public AuthenticatorStoreData toAuthenticatorData(JsonElement jsonElement) {
		AuthenticatorStoreData data = gson.fromJson(jsonElement, AuthenticatorStoreData.class);
		// compatible store data userName field
		if (data.userAccount == null && jsonElement.getAsJsonObject().has("userName")) {
			data.userAccount = jsonElement.getAsJsonObject().get("userName").getAsString();
		}
		return data;
	}

	public AuthenticatorStoreData findEntry(String appId, String userName) {
		if (hasEntries(appId)) {
			JsonObject entries = JsonParser.parseString(DataFileStore.read(preferences, appId)).getAsJsonObject();
			if (entries.has(userName)) {
				return toAuthenticatorData(entries.get(userName));
			}
		}
		return null;
	}

	/**
	 * Scans every account stored for the appId and returns the first record whose keyId equals the
	 * given one, or null.
	 */
	public AuthenticatorStoreData findByKeyId(String appId, String keyId) {
		if (hasEntries(appId)) {
			JsonObject entries = JsonParser.parseString(DataFileStore.read(preferences, appId)).getAsJsonObject();
			Set<String> usernames = entries.keySet();
			for (String username : usernames) {
				AuthenticatorStoreData data = toAuthenticatorData(entries.get(username));
				if (data.keyId.equals(keyId)) {
					return data;
				}
			}
		}
		return null;
	}

	/**
	 * Checks each stored record against every requested key ID and returns the first record with a
	 * match; records are visited in the JSON object's key order, so with two matches the earlier
	 * account wins.
	 */
	public AuthenticatorStoreData findByKeyIds(String appId, List keyIds) {
		if (hasEntries(appId)) {
			JsonObject entries = JsonParser.parseString(DataFileStore.read(preferences, appId)).getAsJsonObject();
			Set<String> usernames = entries.keySet();
			for (String username : usernames) {
				AuthenticatorStoreData data = toAuthenticatorData(entries.get(username));
				for (String keyId : (List<String>) keyIds) {
					if (data.keyId.equals(keyId)) {
						return data;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the record for userName if present or adds it otherwise; when the appId has nothing
	 * stored, addEntry starts a new object.
	 */
	public void saveEntry(String appId, String userName, AuthenticatorStoreData data) {
		if (hasEntries(appId)) {
			JsonObject entries = JsonParser.parseString(DataFileStore.read(preferences, appId)).getAsJsonObject();
			entries.add(userName, gson.toJsonTree(data, AuthenticatorStoreData.class));
			DataFileStore.write(preferences, appId, gson.toJson(entries));
		} else {
			addEntry(appId, userName, data);
		}
	}

	public void addEntry(String appId, String userName, AuthenticatorStoreData data) {
		JsonObject entries;
		if (hasEntries(appId)) {
			entries = JsonParser.parseString(DataFileStore.read(preferences, appId)).getAsJsonObject();
		} else {
			entries = new JsonObject();
		}
		entries.add(userName, gson.toJsonTree(data, AuthenticatorStoreData.class));
		DataFileStore.write(preferences, appId, gson.toJson(entries));
	}

	/**
	 * Does nothing when the appId has no entries; an absent userName leaves the object unchanged,
	 * though it is still rewritten.
	 */
	public void removeEntry(String appId, String userName) {
		if (hasEntries(appId)) {
			JsonObject entries = JsonParser.parseString(DataFileStore.read(preferences, appId)).getAsJsonObject();
			entries.remove(userName);
			DataFileStore.write(preferences, appId, gson.toJson(entries));
		}
	}

	/**
	 * Treats every preference key as an appId and flattens all accounts' records into one list.
	 */
	public ArrayList<AuthenticatorStoreData> loadAll(){
		ArrayList allEntries=new ArrayList();
		Map<String, ?> store = preferences.getAll();
		Set<String> appids = store.keySet();
		for (String appid : appids) {
			JsonObject entries = JsonParser.parseString(DataFileStore.read(preferences, appid)).getAsJsonObject();
			Set<String> usernames = entries.keySet();
			for (String username : usernames) {
				Objects.toString(entries.get(username));
				AuthenticatorStoreData data = toAuthenticatorData(entries.get(username));
				allEntries.add(data);
			}
		}
		return allEntries;
	}
}
