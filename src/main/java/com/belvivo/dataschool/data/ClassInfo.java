/*
 * Holds a class's name, principal, phone number and URL read from JSON, and writes them back with
 * toJson. Only the URL is changed on the way in: it passes through AppStorage.resolveUrl, so
 * toJson emits the resolved form, not the raw "URL" value.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.AppStorage;

public class ClassInfo {
    private String className;
    /**
     * Principal and phone number have no getters; toJson is the only way they leave the object.
     */
    private String principal;
    private String phoneNum;
    private String url;

    /**
     * 构造函数
     */
    public ClassInfo(JSONObject jsonObject){
        this.className = JsonUtils.getString(jsonObject,"ClassName","");
        this.principal = JsonUtils.getString(jsonObject,"Principal","");
        this.phoneNum = JsonUtils.getString(jsonObject,"PhoneNum","");
        // The URL is resolved here once, so feeding toJson output back into this constructor
        // passes the already-resolved value through resolveUrl a second time.
        this.url = AppStorage.resolveUrl(JsonUtils.getString(jsonObject,"URL",""));
    }

    public String getClassName() {
        return className;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("ClassName",this.className);
            obj.put("Principal",this.principal);
            obj.put("PhoneNum",this.phoneNum);
            obj.put("URL",this.url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
