/*
 * Holds a code number and its validation code, both set once by the constructor, and writes them
 * into JSON under CodeNum and VaildCode. A failing put is logged, and the partial object is
 * returned.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.utils.Logger;

public class VerifyCode {
    private static final String TAG = VerifyCode.class.getSimpleName();

    private String codeNum;

    private String validCode;

    public VerifyCode(String code, String valid) {
        codeNum = code;
        validCode = valid;
    }

    public String getCodeNum() {
        return codeNum;
    }

    public String getValidCode() {
        return validCode;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("CodeNum", codeNum);
            jo.put("VaildCode", validCode);
        } catch (JSONException e) {
            Logger.logErrorMessage(TAG, e.toString());
        }

        return jo;
    }
}
