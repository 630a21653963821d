/*
 * Splits a URL into its path, its directory and a map of query parameters, then answers lookups on
 * those parts. parseUrl fills all three. The path getters join the directory with a parameter
 * value. buildUrl rebuilds the URL with a scan result placed in the parameter named by ScanFlag.
 * Calling parseUrl again adds to params rather than clearing it.
 */
package com.belvivo.dataschool.data;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.belvivo.dataschool.utils.Logger;

public class UrlParser {

    private static final String TAG = UrlParser.class.getSimpleName();

    private String url;

    private String baseFull;

    private String base;

    /**
     * Keys and values are stored decoded; iteration follows HashMap order, which is not fixed.
     */
    private HashMap<String, String> params = new HashMap<>();

    public UrlParser(String _url) {
        parseUrl(_url);
    }

    public String getUrl() {
        return url;
    }

    public void parseUrl(String _url) {
        try {
            url = _url;
            // The URL is decoded once, for both the query and the base. If the URL has no "?",
            // substring throws and the generic catch logs it.
            String link = URLDecoder.decode(url, "UTF-8");

            baseFull = link.substring(0, link.indexOf("?"));

            Logger.logWarn(TAG, "baseFull = " + baseFull);

            base = baseFull.substring(0, baseFull.lastIndexOf("/") + 1);

            Logger.logWarn(TAG, "base = " + base);

            String query = link.substring(link.indexOf("?") + 1, link.length());
            // Because the string was decoded before splitting, an encoded "&" or "=" inside a
            // value acts as a separator here.
            String[] pairs = query.split("&");
            if (pairs != null && pairs.length > 0) {
                for (int i = 0; i < pairs.length; i++) {
                    // A pair without "=" throws, and parsing stops there; pairs read before it
                    // stay in params. A repeated key keeps its last value. The value runs from the
                    // first "=" to the end, and may be empty or hold "=" itself.
                    String[] keyValue = pairs[i].split("=", 2);
                    params.put(keyValue[0], keyValue[1]);

                    Logger.logWarn(TAG, keyValue[0] + " = " + keyValue[1]);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.logErrorMessage(TAG, "parseUrl = " + _url + ", " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.logErrorMessage(TAG, "parseUrl = " + _url + ", " + e.toString());
        }
    }

    /**
     * Returns null unless ScanFlag is present. ScanFlag's value names the target key. For
     * ScanFlag=Code, Code=old, A=1, the result is baseFull, "?", A=1 and ScanFlag=Code in map
     * order, then Code=<scanResult>&MemberRefId=<fixed id>. Any incoming MemberRefId is replaced
     * by the fixed one. Other values go through Uri.encode; scanResult is appended as given.
     */
    public String buildUrl(String scanResult) {
        if (!hasScanFlag())
            return null;

        StringBuffer stringBuffer = new StringBuffer();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!entry.getKey().equals(params.get("ScanFlag"))
                    && !entry.getKey().equals("MemberRefId")) {
                if (stringBuffer.length() != 0)
                    stringBuffer.append("&");
                stringBuffer.append(entry.getKey() + "=" + Uri.encode(entry.getValue()));
            }
        }

        if (stringBuffer.length() != 0)
            stringBuffer.append("&");
        stringBuffer.append(String.format("%s=%s&%s=%s",
                params.get("ScanFlag"), scanResult,
                "MemberRefId", "F2FE59C6-7B2A-455A-89D2-828FC936AB5C"));

        return baseFull + "?" + stringBuffer.toString();
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public String getPicPath() {
        if (!hasTakePic())
            return null;

        return base + params.get("TakePic");
    }

    public boolean hasTakePic() {
        return params.containsKey("TakePic");
    }

    public String getVoicePath() {
        if (!hasTakeVoice())
            return null;
        return base + params.get("TakeVoice");
    }

    public boolean hasTakeVoice() {
        return params.containsKey("TakeVoice");
    }

    public String getVideoPath() {
        if (!hasTakeVideo())
            return null;
        return base + params.get("TakeVideo");
    }

    public boolean hasTakeVideo() {
        return params.containsKey("TakeVideo");
    }

    public boolean hasScanFlag() {
        return params.containsKey("ScanFlag");
    }

    public boolean hasModule() {
        return params.containsKey("Module");
    }
}
