/*
 * Static helpers that read a typed value from a JSONObject and return a caller-supplied default,
 * or null for objects and arrays, instead of throwing. A null object is accepted by every helper.
 * A missing key or a value of the wrong type is logged at trace or warn level.
 */
package com.belvivo.dataschool.common;

import com.belvivo.dataschool.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 获取Json值的工具类
 *
 */
public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * org.json may convert a numeric string to the requested type. Anything it cannot convert
     * throws a JSONException, which is turned into defaultValue.
     */
    public static double getDouble(JSONObject jsonObject, String query,
                                    double defaultValue) {
        if (jsonObject != null) {
            try {
                return jsonObject.getDouble(query);
            } catch (JSONException e) {
                Logger.logTrace(TAG, "getDouble(" + query + "), " + e.toString());
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static int getInt(JSONObject jsonObject, String query,
                              int defaultValue) {
        if (jsonObject != null) {
            try {
                return jsonObject.getInt(query);
            } catch (JSONException e) {
                Logger.logTrace(TAG, "getInt(" + query + "), " + e.toString());
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static String getString(JSONObject jsonObject, String query,
                                    String defaultString) {
        // The result starts as the default so that every failure path falls back to it.
        String result = defaultString;

        if (jsonObject != null) {
            try {
                result = jsonObject.getString(query);
            } catch (JSONException e) {
                Logger.logTrace(TAG, "getString(" + query + "), " + e.toString());
                result = defaultString;
            }

            // An empty value counts as absent: for example, {"msg":""} returns defaultString.
            if (result != null && result.length() == 0) {
                result = defaultString;
            }

            // A JSON null, or the literal text "null", is also replaced by defaultString.
            if (result != null && result.equals("null")) {
                result = defaultString;
            }

            return result;
        } else {
            return defaultString;
        }
    }

    /**
     * optJSONArray gives null both when the key is missing and when its value is not an array, so
     * callers cannot tell those cases apart.
     */
    public static JSONArray getJsonArray(JSONObject jsonObject, String query) {
        if (jsonObject != null) {
            JSONArray result = jsonObject.optJSONArray(query);
            if (result == null) {
                Logger.logWarn(TAG, "getJSONArray, result is null, query = " + query);
                return result;
            } else {
                return result;
            }

        } else {
            Logger.logTrace(TAG, "getJSONArray, object is null, query" + query);
            return null;
        }
    }

    public static boolean getBoolean(JSONObject jsonObject, String query,
                               boolean defaultValue) {
        if (jsonObject != null) {
            try {
                return jsonObject.getBoolean(query);
            } catch (JSONException e) {
                Logger.logTrace(TAG, "getBoolean(" + query + "), " + e.toString());
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Like getJsonArray, this returns null for a missing key, a non-object value, or a null input
     * object, and never throws.
     */
    public static JSONObject getJsonObject(JSONObject jsonObject, String query) {

        if (jsonObject != null) {
            JSONObject result = jsonObject.optJSONObject(query);

            if (result == null) {
                Logger.logWarn(TAG, "getJSONObject, result is null, query = " + query);
                return result;
            } else {
                return result;
            }

        } else {
            Logger.logTrace(TAG, "getJSONObject, object is null, query = " + query);
            return null;
        }

    }
}
