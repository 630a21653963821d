package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints of the module MoralPort: binding moral-education QR cards to the calling teacher. */
class MoralPort {
    static void register(SchoolServer server) {
        server.on("MoralPort/MoralQRCodeBindHandler", MoralPort::bind);
    }

    /** Binds each card not bound yet; cards already bound come back in the error body. */
    static Object bind(SchoolServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONArray codes = call.body.getJSONArray("MoralQRCodes"), cards = call.server.state().getJSONArray("MoralCards"), errors = new JSONArray();
        for (int i = 0; i < codes.length(); i++) {
            JSONObject code = codes.getJSONObject(i);
            JSONObject card = call.server.find("MoralCards", "CodeNum", code.getString("CodeNum"));
            if (card != null) {
                JSONObject teacher = call.server.find("Teachers", "RefId", card.getString("TeacherRefId"));
                errors.put(new JSONObject().put("number", card.getString("CodeNum")).put("type", "已绑定")
                        .put("teacherName", teacher.getString("TeacherName")));
            } else {
                cards.put(SchoolServer.copy(code, "CodeNum", "VaildCode").put("TeacherRefId", user.getString("UserRefId")));
            }
        }
        if (errors.length() == 0) return null;
        SchoolServer.Fail fail = new SchoolServer.Fail(4001, errors.length() + "张卡已被绑定");
        fail.body = new JSONObject().put("errorMessage", errors);
        throw fail;
    }
}
