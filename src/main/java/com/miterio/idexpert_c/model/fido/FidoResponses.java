package com.miterio.idexpert_c.model.fido;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

import app.log.AppLogger;

/**
 *Fido 逻辑分类
 *
 */
public abstract class FidoResponses {

    /**
     * http响应Http 的响应代码是200(OK)
     * @param code Http 状态码
     * @param response Request返回的响应
     * @param callback 这个区分状态的接口
     * @return success 成功返回状态，其余的不成功
     */
    public static boolean handleResponse(int code, Response<String> response, FidoEventListener callback) {
        // Stays empty when there is no error body or reading it fails, so onFatal then gets "".
        String body = "";
        // http response code  是200(OK)
        // 是不是成功的请求
        if (code == 200) {
            // A 200 body must be a JSON object, or parsing throws. If it has no "code", the method
            // returns false without calling the callback.
            JsonObject responseBody = JsonParser.parseString(response.body()).getAsJsonObject();
            if (responseBody.has("code")) {
                int pushCode = responseBody.get("code").getAsInt();
                // Server返回状态是0 是响应是成功
                if (pushCode == 0) { // success
                    return true;
                } else if (responseBody.has("msg")) { // not success
                    // A nonzero server code goes to onError with msg, or with "" when msg is
                    // absent.
                    callback.onError(pushCode, responseBody.get("msg").getAsString());
                } else {
                    callback.onError(pushCode, "");
                }
            }
        } else {
            // http response code  不是200(OK)
            try {
                if (response.errorBody() != null) {
                    body = response.errorBody().string();
                }
            } catch (Exception e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.FIDO, e);
            }

            // Any non-200 HTTP status is reported through onFatal with the raw error body.
            callback.onFatal(code, body);
        }

        return false;
    }

    /**
     * Server返回状态是0 是响应是成功,建立fido 转换
     * @param body raw string
     * @return json string
     */
    public static String wrapUafProtocolMessage(String body) {
        // For example, {"uafRequest":"X"} becomes {"uafProtocolMessage":"X"}. uafRequest must be a
        // string.
        JsonObject wrap = new JsonObject();
        wrap.addProperty("uafProtocolMessage", JsonParser.parseString(body)
                .getAsJsonObject()
                .get("uafRequest")
                .getAsString());
        return wrap.toString();
    }

}
