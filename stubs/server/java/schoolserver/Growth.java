package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * The handlers of the web module Growth (type-3 pages under /SchoolApps/Web/Growth/): the page's
 * photos, voice note and video, posted with the page's URL parameters, kept as growth records.
 */
class Growth {
    static void register(SchoolServer server) {
        server.on("Web/Growth/SavePhotos", call -> save(call, "Imgs", "照片已保存"));
        server.on("Web/Growth/SaveVoice", call -> save(call, "VoiceAmr", "语音已保存"));
        server.on("Web/Growth/SaveVideo", call -> save(call, "VideoURL", "视频已保存"));
    }

    /** Stores the record: every field posted, with data URIs replaced by the URLs they are served at. */
    static Object save(SchoolServer.Call call, String taken, String msg) throws Exception {
        call.user();
        Object value = call.body.opt(taken);
        if (value == null || "".equals(value) || value instanceof JSONArray && ((JSONArray) value).length() == 0) {
            throw new SchoolServer.Fail(1002, "没有收到要保存的内容");
        }
        JSONObject record = new JSONObject(call.body.toString());
        JSONArray records = call.server.state().optJSONArray("GrowthRecords");
        if (records == null) call.server.state().put("GrowthRecords", records = new JSONArray());
        String name = "growth/" + (records.length() + 1);
        if (value instanceof JSONArray) {
            JSONArray urls = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                urls.put(file(call, name + "-" + i + ".jpg", ((JSONArray) value).getString(i)));
            }
            record.put(taken, urls);
        } else if (taken.equals("VoiceAmr")) {
            record.put(taken, file(call, name + ".amr", (String) value));
        }
        records.put(record);
        call.msg = msg;
        return null;
    }

    /** Stores a data URI's bytes as a served file; a value that is no data URI is refused. */
    static String file(SchoolServer.Call call, String name, String dataUri) {
        if (!dataUri.startsWith("data:") || !dataUri.contains(";base64,")) {
            throw new SchoolServer.Fail(1003, "文件格式不正确");
        }
        return call.server.putFile(name, SchoolServer.dataUriBytes(dataUri));
    }
}
