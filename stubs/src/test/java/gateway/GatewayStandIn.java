// Stand-in for the push gateway (<base>/PushGateway/PS: form bodies "operation=...", JSON replies
// {code, message, ...}) and the registration/IDE server (<base>/RegisterGateway/GatewayServlet: "action=...",
// replies {returnCode, msg}), which cannot be had here. Written from the app's calls (SendDataTask,
// Profile(JSONObject)/getParams, Register.setPushKey, PushData, PushManager.downloadTimeoutHistory,
// RecordManager.saveHistory, UmengHelper, MainActivity/PushVerifyFragment get_unverified_push,
// PushFirstGeneration, PushSecondGeneration). State is kept in memory and every reply is worked out from it.
// Not served: the FIDO gateway of service.FidoService, offline (checkSum) registration data, UAF responses.
package gateway;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class GatewayStandIn extends Dispatcher implements Closeable {
    public static final String PUSH_PATH = "/PushGateway/PS";
    public static final String REGISTER_PATH = "/RegisterGateway/GatewayServlet";
    /** Codes answered, as the app's texts name them: rejected, no longer pending, parameter error, registration rejected. */
    public static final int REJECTED = 66001, NOT_PENDING = 66002, NOT_FOUND = 66003, REGISTER_REJECTED = 4321;

    /** One request as received: method, path, raw body and its form fields URL-decoded. */
    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> fields = new LinkedHashMap<>();

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
            for (String pair : body.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) fields.put(pair.substring(0, i), decode(pair.substring(i + 1)));
            }
        }
    }

    /** A token issued by issueRegistration; deviceId, pushId and pushKey are known once the device registered. */
    public static final class Device {
        public String sn, account, registerId, ik;
        public volatile String deviceId, pushId, pushKey;
    }

    /** A push queued by the operator's side; status: pending, confirmed, cancelled or timeout. */
    public static final class Push {
        public String sn, title, pgId, challenge, agentCode, content;
        public long requestTime, vt;
        public volatile String status = "pending";
    }

    /** A second-generation QR verification request; account is the userAccount that fetched it. */
    public static final class QrVerify {
        public String qrId, challenge, verifyData;
        public volatile String account, status = "pending";
    }

    private final String recordKey;
    private final SecureRandom random = new SecureRandom();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Push> pushes = new LinkedHashMap<>();
    private final Map<String, QrVerify> qrVerifies = new HashMap<>();
    private final Map<String, Integer> nextCodes = new HashMap<>();
    private final Map<String, Integer> nextStatuses = new HashMap<>();
    private int serial;
    private final LocalHttps https;

    /** recordKey: the HMAC key the app signs offlineUploadPushId's "record" with. Starts serving at once. */
    public GatewayStandIn(String recordKey) throws IOException {
        this(recordKey, 0);
    }

    /** Serving on port (0: a free one); 18443 is the port of the second-generation gateways "<pg>.gateway.example". */
    public GatewayStandIn(String recordKey, int port) throws IOException {
        this.recordKey = recordKey;
        https = new LocalHttps(this, port);
    }

    public String baseUrl() {
        return https.baseUrl();
    }

    public String pgUrl() {
        return baseUrl() + PUSH_PATH;
    }

    public String registerUrl() {
        return baseUrl() + REGISTER_PATH;
    }

    /** Issues a token for account: the registration JSON the app reads with Profile(JSONObject). */
    public synchronized JSONObject issueRegistration(String account) throws JSONException {
        Device d = new Device();
        d.sn = hex(5);
        d.account = account;
        d.registerId = hex(8);
        d.ik = hex(16);
        devices.put(d.sn, d);
        return new JSONObject().put("url", registerUrl()).put("account", account).put("sn", d.sn)
                .put("registerId", d.registerId).put("ik", d.ik);
    }

    /**
     * Registration data as the registration server hands it out: AES-CBC under the app's key, the IV first. A QR code
     * carries the bytes in Base64; a cgide:// link carries their hex text in URL-safe Base64.
     */
    public static String seal(JSONObject registration, byte[] key, boolean forLink) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(registration.toString().getBytes(StandardCharsets.UTF_8));
        byte[] bytes = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, bytes, 0, iv.length);
        System.arraycopy(sealed, 0, bytes, iv.length, sealed.length);
        return forLink ? Base64.getUrlEncoder().encodeToString(hex(bytes).getBytes(StandardCharsets.US_ASCII))
                : Base64.getEncoder().encodeToString(bytes);
    }

    public synchronized Device device(String sn) {
        return devices.get(sn);
    }

    /** The operator's side: queues a push for sn (vt in seconds; agentCode null unless for a QR push). */
    public synchronized Push queuePush(String sn, String title, String message, int vt, String agentCode) throws JSONException {
        Push p = new Push();
        p.sn = sn;
        p.title = title;
        p.pgId = "PG" + (++serial) + hex(4);
        p.challenge = hex(16);
        p.agentCode = agentCode;
        p.requestTime = now();
        p.vt = vt;
        Device d = devices.get(sn);
        p.content = new JSONObject().put("sn", sn).put("account", d != null ? d.account : null)
                .put("vt", vt).put("Url", pgUrl()).put("PG_ID", p.pgId).put("challenge", p.challenge)
                .put("message", message).put("requestTime", String.valueOf(p.requestTime))
                .put("agentCode", agentCode).toString();
        pushes.put(p.pgId, p);
        return p;
    }

    /** The operator's side: a push answerable only within radiusKm of (lat, lon), the fence named in otherInfo. */
    public synchronized Push queueFencedPush(String sn, String title, String message, double lat, double lon, int radiusKm) throws JSONException {
        Push p = queuePush(sn, title, message, 60, null);
        JSONObject fence = new JSONObject().put("markName", "Office").put("lat", lat).put("lon", lon).put("radius", radiusKm);
        p.content = new JSONObject(p.content).put("otherInfo", new JSONObject().put("GeoFence", new JSONArray().put(fence))).toString();
        return p;
    }

    /** The operator's side: opens a QR verification for application; the QR carries the returned object's qrId. */
    public synchronized QrVerify queueQrVerify(String application, JSONObject otherInfo) throws JSONException {
        QrVerify q = new QrVerify();
        q.qrId = hex(3).substring(1); // five characters, as the user may type them
        q.challenge = hex(16);
        JSONObject data = new JSONObject().put("challenge", q.challenge).put("application", application)
                .put("timeStamp", now()).put("otherInfo", otherInfo);
        q.verifyData = Base64.getUrlEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
        qrVerifies.put(q.qrId, q);
        return q;
    }

    /** The next reply to this operation/action carries code (with the reply names of its server). */
    public synchronized void failNext(String operation, int code) {
        nextCodes.put(operation, code);
    }

    /** The next reply to this operation/action is this HTTP status with an empty body (200: empty result). */
    public synchronized void statusNext(String operation, int httpStatus) {
        nextStatuses.put(operation, httpStatus);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The latest request whose operation or action is name, or null. */
    public synchronized Request last(String name) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            Map<String, String> f = requests.get(i).fields;
            if (name.equals(f.get("operation")) || name.equals(f.get("action"))) return requests.get(i);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        https.close();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest recorded) {
        Request req = new Request(recorded.getMethod(), recorded.getPath(), recorded.getBody().readUtf8());
        requests.add(req);
        boolean push = PUSH_PATH.equals(req.path);
        if (!push && !REGISTER_PATH.equals(req.path)) return new MockResponse().setResponseCode(404);
        String name = req.fields.get(push ? "operation" : "action");
        try {
            Integer status = nextStatuses.remove(name);
            if (status != null) return new MockResponse().setResponseCode(status);
            Integer code = nextCodes.remove(name);
            JSONObject reply = code != null ? reply(push, code, "failure set by the test")
                    : push ? pushGateway(String.valueOf(name), req.fields) : registration(String.valueOf(name), req.fields);
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
        } catch (JSONException | RuntimeException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private JSONObject pushGateway(String operation, Map<String, String> f) throws JSONException {
        Push p = pushes.get(f.get("pg_id"));
        switch (operation) {
            case "receive_confirm_msg_challenge":
                if (p == null || !p.challenge.equals(f.get("challenge"))) return reply(true, NOT_FOUND, "unknown push");
                if (!p.status.equals("pending") || expired(p)) return reply(true, NOT_PENDING, "push is no longer pending");
                if (!signatureMatches(devices.get(p.sn), p.challenge, f.get("signature")))
                    return reply(true, REJECTED, "signature does not match");
                p.status = "confirmed";
                return reply(true, 0, "success");
            case "cancel_confirm_msg":
            case "time_out_msg":
                if (p == null) return reply(true, NOT_FOUND, "unknown push");
                if (!p.status.equals("pending")) return reply(true, NOT_PENDING, "push is no longer pending");
                p.status = operation.equals("time_out_msg") ? "timeout" : "cancelled";
                return reply(true, 0, "success");
            case "dump_fail_push_msg": {
                JSONArray snList = new JSONArray(f.get("snList"));
                List<String> sns = new ArrayList<>();
                for (int i = 0; i < snList.length(); i++) sns.add(snList.getString(i));
                long from = Long.parseLong(f.get("from"));
                JSONArray history = new JSONArray();
                for (Push q : pushes.values()) {
                    boolean failed = q.status.equals("timeout") || (q.status.equals("pending") && expired(q));
                    if (failed && q.requestTime >= from && sns.contains(q.sn))
                        history.put(new JSONObject().put("title", q.title).put("message", q.content));
                }
                return reply(true, 0, "success").put("Push_History", history);
            }
            case "get_unverified_push": {
                String sn = f.get("sn");
                if (sn != null && !registered(sn, f.get("pushId"))) return reply(true, REJECTED, "push id does not match");
                JSONArray messages = new JSONArray();
                Push latest = null;
                for (Push q : pushes.values()) {
                    if (q.status.equals("pending") && !expired(q) && (sn == null || sn.equals(q.sn)) && registered(q.sn, f.get("pushId"))) {
                        messages.put(new JSONObject().put("pushTitle", q.title).put("pushContent", q.content));
                        latest = q;
                    }
                }
                if (sn == null) return reply(true, 0, "success").put("pushMessages", messages);
                if (latest == null) return reply(true, NOT_FOUND, "no push");
                return reply(true, 0, "success").put("pushTitle", latest.title).put("pushContent", latest.content);
            }
            case "get_qrcode_push":
                if (!registered(f.get("sn"), f.get("pushId"))) return reply(true, REJECTED, "push id does not match");
                for (Push q : pushes.values()) {
                    if (q.status.equals("pending") && !expired(q) && q.sn.equals(f.get("sn")) && f.get("agentCode").equals(q.agentCode))
                        return reply(true, 0, "success").put("pushTitle", q.title).put("pushContent", q.content);
                }
                return reply(true, NOT_FOUND, "no push for this agent code");
            case "get_qrcode_verify_data": {
                QrVerify q = qrVerifies.get(f.get("qrId"));
                if (q == null) return reply(true, NOT_FOUND, "unknown qrId");
                q.account = f.get("userAccount");
                return reply(true, 0, "success").put("verifyData", q.verifyData);
            }
            case "send_qrcode_verify_result": {
                QrVerify q = qrVerifies.get(f.get("qrId"));
                if (q == null) return reply(true, NOT_FOUND, "unknown qrId");
                if (!q.status.equals("pending")) return reply(true, NOT_PENDING, "request is no longer pending");
                JSONObject answer = new JSONObject(new String(Base64.getUrlDecoder()
                        .decode(f.get("appMessage").replaceAll("\\s", "")), StandardCharsets.UTF_8));
                if (answer.getString("operation").equals("cancel")) {
                    q.status = "cancelled";
                    return reply(true, 0, "success");
                }
                if (!signatureMatches(devices.get(answer.getString("sn")), q.challenge, answer.optString("signature")))
                    return reply(true, REJECTED, "signature does not match");
                q.status = "confirmed";
                return reply(true, 0, "success");
            }
            default:
                return reply(true, NOT_FOUND, "unknown operation");
        }
    }

    private JSONObject registration(String action, Map<String, String> f) throws JSONException {
        Device d = devices.get(f.get("motpSn"));
        if (d == null || !d.account.equals(f.get("account"))) return reply(false, REGISTER_REJECTED, "unknown token");
        switch (action) {
            case "UserRegister":
                if (!d.registerId.equals(f.get("registerId"))) return reply(false, REGISTER_REJECTED, "registerId does not match");
                d.deviceId = f.get("deviceId");
                d.pushId = f.get("pushId");
                // The key both sides hold: the first 32 hex digits of SHA-256(ik), then those of SHA-256(deviceId).
                d.pushKey = hex(sha256(d.ik)).substring(0, 32) + hex(sha256(d.deviceId)).substring(0, 32);
                return reply(false, 0, "success");
            case "offlineUploadPushId":
                String record = Base64.getEncoder().encodeToString(hmac(recordKey.getBytes(StandardCharsets.UTF_8), d.sn));
                if (!record.equals(f.get("record"))) return reply(false, REGISTER_REJECTED, "record does not match");
                d.pushId = f.get("pushId");
                return reply(false, 0, "success");
            case "offlineCancelPushActivate":
                if (d.pushId == null || !d.pushId.equals(f.get("pushId"))) return reply(false, NOT_FOUND, "push id does not match");
                d.pushId = null;
                return reply(false, 0, "success");
            default:
                return reply(false, NOT_FOUND, "unknown action");
        }
    }

    private static JSONObject reply(boolean push, int code, String message) throws JSONException {
        return new JSONObject().put(push ? "code" : "returnCode", code).put(push ? "message" : "msg", message);
    }

    private boolean registered(String sn, String pushId) {
        Device d = devices.get(sn);
        return d != null && d.pushId != null && d.pushId.equals(pushId);
    }

    private static boolean expired(Push p) {
        return now() - p.requestTime >= p.vt;
    }

    /** The signature of a challenge: HMAC-SHA256 keyed with the hex-decoded push key, as hex. */
    private static boolean signatureMatches(Device d, String challenge, String signature) {
        if (d == null || d.pushKey == null || signature == null) return false;
        byte[] key = new byte[d.pushKey.length() / 2];
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(d.pushKey.substring(2 * i, 2 * i + 2), 16);
        return hex(hmac(key, challenge)).equalsIgnoreCase(signature);
    }

    private static byte[] hmac(byte[] key, String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
