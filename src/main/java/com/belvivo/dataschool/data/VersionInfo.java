/*
 * Reads a version string and a download URL from JSON and can parse the version string as a float.
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.Logger;

public class VersionInfo {
    private static final String TAG = VersionInfo.class.getSimpleName();

    private String versionName;
    private String downloadUrl;

    public VersionInfo(JSONObject jsonObject){
        // With "0" as the fallback, a missing version parses to 0 in getVersionNumber.
        final String defaultValue = "0";
        versionName = JsonUtils.getString(jsonObject,"version_number",defaultValue);
        downloadUrl = JsonUtils.getString(jsonObject,"url","");
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Float.valueOf turns "2.5" into 2.5. "1.2.3" throws NumberFormatException, which is logged
     * and gives 0. "1.10" and "1.1" both parse to 1.1.
     */
    public float getVersionNumber() {
        try{
            return Float.valueOf(versionName);
        }catch (NumberFormatException e){
            Logger.logTrace(TAG,e.toString() + ", sVersionName = " + versionName);
            return 0;
        }
    }
}
