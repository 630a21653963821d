/*
 * Parses a server reply of the form {"head":{"errorCode":…,"msg":…},"body":…}. The constructor
 * fills the fields once; the getters just return them. The body is kept either as an object or as
 * an array. If parsing fails, errorCode stays 0 and errorMessage keeps the network-error text
 * unless a JSONException replaces it.
 */
package com.belvivo.dataschool.common;

import android.util.Log;

import com.belvivo.dataschool.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 解析服务器返回数据
 *
 */

public class ServerResponse {
    private static final String TAG = ServerResponse.class.getSimpleName();
    private JSONObject body = null;
    private JSONArray bodyArray = null;
    private int errorCode = 0;
    private String errorMessage = "连接异常，请检查网络连接";

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JSONObject getBody() {
        return body;
    }

    public JSONArray getBodyArray() {
        return bodyArray;
    }

    public ServerResponse(String httpResponse) {
        Logger.logWarn(TAG, "httpResponse = " + httpResponse);
        try {
            JSONObject root = new JSONObject(httpResponse);

            JSONObject head = JsonUtils.getJsonObject(root, "head");
            // With no "head", getInt and getString receive null and return 0 and the default text.
            errorCode = JsonUtils.getInt(head, "errorCode", 0);
            errorMessage = JsonUtils.getString(head, "msg", "连接异常，请检查网络连接");
            body = JsonUtils.getJsonObject(root, "body");
            // An array body is tried only when "body" is not an object, so at most one of body and
            // bodyArray is set, and both stay null when "body" is missing.
            if (body == null) {
                bodyArray = JsonUtils.getJsonArray(root, "body");
            }
            // 10000 is the success code
            if (10000 != errorCode) {
                Log.e(TAG, "error code = " + errorCode);
            }
        } catch (JSONException ex) {
            // Invalid JSON replaces the message with the exception text while errorCode keeps its
            // value, which is 0 if the failure came from the JSONObject constructor.
            errorMessage = ex.toString();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }
    }
}
