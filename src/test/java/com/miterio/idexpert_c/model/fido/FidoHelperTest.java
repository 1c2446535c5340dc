/*
 * Exercises the FIDO helper classes against a MockWebServer that plays the gateway, using a
 * profile whose FIDO host points at it. FidoHelper's constructor fails its licence check, so the
 * first test only confirms that error, how FidoError presents it, and that the SDK then refuses
 * all work without any network call. The other tests call the pieces directly.
 * FidoOperationHandler posts the registration request and sends each kind of reply to the
 * callback, FidoResponseHandler posts the response, and FidoService handles delete and the
 * trusted-facet fetch. Replies arrive on other threads, so each test waits on the events queue
 * that the recording callback fills.
 */
package com.miterio.idexpert_c.model.fido;

import static org.junit.Assert.*;

import android.app.Application;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback;
import com.miterio.fidouaf.sdk.license.LicenseManager;
import com.miterio.fidouaf.util.ServerManagerCallBack;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import authenticator.Aaid;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Response;
import service.FidoResponseListener;
import service.FidoService;

@RunWith(RobolectricTestRunner.class)
public class FidoHelperTest {
    Application app;
    MockWebServer gateway;
    Profile profile;
    /**
     * A thread-safe queue, because callbacks fire on network threads while the test blocks in poll
     * with a 5 second limit.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Records what reaches the FidoCallback (FidoHelper's part, which its constructor never lets run). */
    final FidoCallback callback = new FidoCallback() {
        // Each entry names the callback method and its codes, so one string comparison shows both
        // which path ran and with what values.
        @Override public void onUafFailed(UafOperationResult r) { events.add("uafFailed:" + r.errorCode); }
        @Override public void onUafOperationFailed(String userHandle, UafOperationResult r) { events.add("uafOperationFailed:" + r.errorCode); }
        @Override public void onFidoError(int errorCode, String message) { events.add("fidoError:" + errorCode); }
        @Override public void onProfileReady(Profile p) { events.add("profileReady:" + p.getSn()); }
        @Override public void onMessage(String message) { events.add("message"); }
        @Override public void onError(int errorCode, String message) { events.add("error:" + errorCode + ":" + message); }
        @Override public void onFatal(int errorCode, String message) { events.add("fatal:" + errorCode + ":" + message); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server on a free port for each test; the FIDO host ends in /gw/, and the request
        // lines below show the service's paths resolving under it.
        gateway = new MockWebServer();
        gateway.start();
        profile = new Profile("SN01", "ik", "acct");
        profile.setFidoHost(gateway.url("/gw/").toString());
        // Matches the username inside the context of the request body built in
        // gatewayRepliesToTheRegistrationRequest.
        profile.setFidoName("SN01#000");
        profile.setAaid(Aaid.BIOMETRICS);
    }

    @After
    public void tearDown() throws Exception {
        gateway.shutdown();
    }

    @Test
    public void fidoJobFromTheAppEndsAtTheLicenceError() throws Exception {
        // The constructor throws at the licence check with code 25130, so no FidoHelper is ever
        // built in these tests.
        CGException e = assertThrows(CGException.class, () -> new FidoHelper(app, profile, true));
        assertEquals(25130, e.getErrorCode());
        assertTrue(e.getMessage().startsWith("License is not working"));

        // Register shows it as FIDO_CGException with the SDK's message.
        FidoErrorInfo info = FidoError.FIDO_CGException.toErrorInfo();
        // FIDO_CGException's title carries code 254 through fido_error_title; its message joins
        // the error text, the SDK message in brackets, a blank line and the general hint.
        assertEquals(app.getString(R.string.fido_error_title, 254), info.getTitle(app, false));
        assertEquals(app.getString(R.string.fido_error_fido_cgexception) + "\n[" + e.getLocalizedMessage() + "]\n\n"
                + app.getString(R.string.fido_hint_general), info.getMessage(app, e.getLocalizedMessage()));

        // Nothing behind the check opens: the licence answers no query and the SDK refuses every operation.
        assertEquals(25013, assertThrows(CGException.class, () -> LicenseManager.getInstance().isAaidAllowed("0076#0001")).getErrorCode());
        CgFidoClient client = CgFidoClient.getInstance(app);
        assertTrue(client.getUserRegisteredAuthenticatorList("x", "SN01#000").isEmpty());
        // The failure reaches the callback before uafOperation returns, since the events.poll
        // below does not wait.
        client.uafOperation("{\"uafProtocolMessage\":\"[]\"}", null, new UafOperationWithoutAaidCallback() {
            @Override public void onOperationComplete(String aaid, UafOperationResult r) { events.add("complete"); }
            @Override public void onOperationFailed(String aaid, UafOperationResult r) { events.add(FidoError.fromCode(r.errorCode).name()); }
        });
        assertEquals("SDK_NOT_INITIALIZED", events.poll());
        // No request reached the gateway, so the licence failure stops work before any network
        // call.
        assertEquals(0, gateway.getRequestCount());
    }

    @Test
    public void errorCodesMapToTheTextShown() {
        // Each UAF client status is shown as the FidoError of that name; the SDK's last own codes as UNKNOWN.
        for (ErrorCode code : ErrorCode.values()) {
            // Worked case: ErrorCode ids 166, 167 and 168 map to UNKNOWN, and every other id maps
            // to the FidoError with the same name.
            String expected = code.id >= 166 && code.id <= 168 ? "UNKNOWN" : code.name();
            assertEquals(expected, FidoError.fromCode(code.id).name());
        }
        // -1 maps to FG_GENERAL_ERROR, and 8 maps to UNKNOWN.
        assertEquals(FidoError.FG_GENERAL_ERROR, FidoError.fromCode(-1));
        assertEquals(FidoError.UNKNOWN, FidoError.fromCode(8));

        // getTitle returns null for USER_CANCELLED; with true, FG_66003_ERROR uses the register
        // title filled with its code.
        assertNull(FidoError.USER_CANCELLED.toErrorInfo().getTitle(app, true));
        assertEquals(app.getString(R.string.fido_register_error_title, 66003), FidoError.FG_66003_ERROR.toErrorInfo().getTitle(app, true));
        // A non-empty detail such as "66003,x" adds a bracketed line, while "" adds nothing,
        // leaving the text, one blank line and the connection hint.
        assertEquals(app.getString(R.string.fido_error_fg_66003_error) + "\n[66003,x]\n\n" + app.getString(R.string.fido_hint_general),
                FidoError.FG_66003_ERROR.toErrorInfo().getMessage(app, "66003,x"));
        assertEquals(app.getString(R.string.fido_error_connection_fg_failed) + "\n\n" + app.getString(R.string.fido_hint_connection_failed),
                FidoError.CONNECTION_FG_FAILED.toErrorInfo().getMessage(app, ""));
        // USER_LOCKOUT's message has no hint appended.
        assertEquals(app.getString(R.string.fido_error_user_lockout), FidoError.USER_LOCKOUT.toErrorInfo().getMessage(app, ""));
    }

    @Test
    public void gatewayRepliesToTheRegistrationRequest() throws Exception {
        FidoService service = new FidoService(profile.getFidoHost());
        FidoOperation operation = new FidoOperation(app, profile, CgFidoClient.getInstance(app), callback);
        // The context field is a JSON string inside JSON, so its quotes are escaped twice in the
        // Java literal.
        String body = "{\"context\":\"{\\\"username\\\":\\\"SN01#000\\\"}\",\"account\":\"acct\",\"sn\":\"SN01\"}";

        // A code 0 reply hands its uafRequest to the SDK, which (never initialised) refuses it.
        gateway.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"uafRequest\":\"[]\"}"));
        // The third argument is the AAID; with code 0 the handler passes uafRequest on, and the
        // refusal arrives through onUafFailed with SDK_NOT_INITIALIZED.
        new FidoOperationHandler(service, callback).execute(body, operation, "0076#0001");
        RecordedRequest request = gateway.takeRequest(5, TimeUnit.SECONDS);
        // The path is the host prefix /gw/ plus v1/ide/register/request, posted as JSON with the
        // body sent unchanged.
        assertEquals("POST /gw/v1/ide/register/request HTTP/1.1", request.getRequestLine());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals(body, request.getBody().readUtf8());
        // poll waits with a timeout because the reply is handled off the test thread.
        assertEquals("uafFailed:" + ErrorCode.SDK_NOT_INITIALIZED.id, events.poll(5, TimeUnit.SECONDS));

        gateway.enqueue(new MockResponse().setBody("{\"code\":66003,\"msg\":\"x\"}"));
        // A non-zero code in an HTTP 200 reply goes to onError with that code and msg.
        new FidoOperationHandler(service, callback).execute(body, operation, "");
        assertEquals("error:66003:x", events.poll(5, TimeUnit.SECONDS));

        gateway.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        // HTTP 500 goes to onFatal with the HTTP status and the raw body.
        new FidoOperationHandler(service, callback).execute(body, operation, "");
        assertEquals("fatal:500:boom", events.poll(5, TimeUnit.SECONDS));

        gateway.shutdown();
        // With the server stopped the connection fails, and the handler reports it through
        // onMessage.
        new FidoOperationHandler(service, callback).execute(body, operation, "");
        assertEquals("message", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void gatewayResponseDeleteAndFacets() throws Exception {
        FidoService service = new FidoService(profile.getFidoHost());
        // The facet id is the FIDO host plus v1/ide/facets.
        assertEquals(gateway.url("/gw/v1/ide/facets").toString(), service.getFacetId());

        gateway.enqueue(new MockResponse().setBody("{\"code\":0}"));
        // Code 0 on register/response ends in onProfileReady with this profile's serial.
        new FidoResponseHandler(profile, service, callback).startRequest("{}", "{\"uafResponse\":\"[]\"}");
        assertEquals("POST /gw/v1/ide/register/response HTTP/1.1", gateway.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        assertEquals("profileReady:SN01", events.poll(5, TimeUnit.SECONDS));

        gateway.enqueue(new MockResponse().setBody("{\"code\":0}"));
        // onResponse receives the HTTP status, 200 here, not a code from the body.
        service.postDeleteRequest("{\"account\":\"acct\",\"sn\":\"SN01\"}", new FidoResponseListener() {
            @Override public void onFailure(Throwable throwable) { events.add("failed"); }
            @Override public void onResponse(int code, String body, Response<String> originResponse) { events.add("deleted:" + code); }
        });
        RecordedRequest delete = gateway.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /gw/v1/ide/register/delete HTTP/1.1", delete.getRequestLine());
        assertEquals("{\"account\":\"acct\",\"sn\":\"SN01\"}", delete.getBody().readUtf8());
        assertEquals("deleted:200", events.poll(5, TimeUnit.SECONDS));

        // The SDK's trusted-facet fetch: the body, or the HTTP code.
        gateway.enqueue(new MockResponse().setBody("{\"trustedFacets\":[]}"));
        // Replies are served in queue order: the first fetch gets the body, and the second gets
        // the 404, reported as "code = 404".
        gateway.enqueue(new MockResponse().setResponseCode(404));
        ServerManagerCallBack facets = new ServerManagerCallBack() {
            @Override public void onSuccess(String body) { events.add(body); }
            @Override public void onFailure(String error) { events.add(error); }
        };
        service.sendRequest(service.getFacetId(), facets);
        assertEquals("{\"trustedFacets\":[]}", events.poll(5, TimeUnit.SECONDS));
        service.sendRequest(service.getFacetId(), facets);
        assertEquals("code = 404", events.poll(5, TimeUnit.SECONDS));
        // The register/response and delete requests were taken earlier, so this takeRequest
        // returns the first facet fetch and shows that it is a GET.
        assertEquals("GET /gw/v1/ide/facets HTTP/1.1", gateway.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }
}
