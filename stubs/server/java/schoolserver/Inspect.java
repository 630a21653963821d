package schoolserver;

import org.json.JSONObject;

/** Endpoints of the module Inspect: a scanned point's page and the inspection results. */
class Inspect {
    static void register(SchoolServer server) {
        server.on("Inspect/GetUrlByCodeHandler", call -> {
            call.user();
            return new JSONObject().put("url", point(call).getString("Url"));
        });
        server.on("Inspect/UploadPicHandle", Inspect::upload);
    }

    static JSONObject point(SchoolServer.Call call) {
        JSONObject point = call.server.find("InspectPoints", "InspectCode", call.body.optString("InspectCode"));
        if (point == null) throw new SchoolServer.Fail(3001, "无效的巡检码：" + call.body.optString("InspectCode"));
        return point;
    }

    /** Stores a result of a known point: its status, its photo and who inspected it. */
    static Object upload(SchoolServer.Call call) throws Exception {
        JSONObject user = call.user(), point = point(call);
        if (call.body.optString("Status").isEmpty()) throw new SchoolServer.Fail(3002, "请填写巡检状况");
        JSONObject record = SchoolServer.copy(call.body, "InspectCode", "Status").put("Inspector", user.getString("UserRefId"));
        int count = call.server.state().getJSONArray("InspectRecords").length();
        record.put("Picture", call.server.putFile("Inspect/" + point.getString("InspectCode") + "-" + count + ".jpg",
                StudentService.image(call.body.optString("Picture"))));
        call.server.state().getJSONArray("InspectRecords").put(record);
        return null;
    }
}
