/*
 * Declares the operations the FIDO client uses to drive one authenticator. These cover key and
 * registration lookups by app id and user, policy matching, availability, store reload and reset,
 * plus register, authenticate and deregister. Registration and authentication report through an
 * AsmResponseCallback, while deregister returns nothing.
 */
package app.fido.client;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;

import java.util.ArrayList;
import java.util.List;

public interface AuthenticatorClient {
    boolean hasKeyIn(String appID, List<String> keyIDs);

    String getKeyId(String appId, String username);

    void removeKey(String appID, String username);

    Authenticator getAuthenticator();

    ArrayList<String> getKeyIds(String appID);

    boolean isRegistered(String appId, String username);

    RegisteredAuthenticator getRegisteredAuthenticator(String appId, String username);

    void reloadStore() throws CGException;

    boolean isAvailable();

    AvailableAuthenticator getAvailableAuthenticator();

    boolean hasPreferredAuthenticator(Policy policy, String appID);

    ArrayList<RegisteredAuthenticator> getRegisteredAuthenticators(Policy policy, String appID);

    void reset() throws CGException;

    /**
     * The outcome is delivered through the callback, not returned.
     */
    void startAuthentication(AsmRequest asmRequest, FidoClientActivity controller, AsmResponseCallback callback);

    void deregister(AsmRequest asmRequest);

    void register(AsmRequest asmRequest, FidoClientActivity controller, AsmResponseCallback callback);
}
