package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints of the module ClassroomAssessment: the assessment items and a record per student card tapped. */
class ClassroomAssessment {
    static void register(SchoolServer server) {
        server.on("ClassroomAssessment/GetAssessmentItems", call -> {
            call.user();
            return call.server.state().getJSONArray("AssessmentItems");
        });
        server.on("ClassroomAssessment/SetAssessmentRecord", ClassroomAssessment::record);
    }

    /** Stores an item for the student whose card was tapped; the message names both. */
    static Object record(SchoolServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject card = call.server.find("StudentCards", "IDCard", call.body.optString("IDCard"));
        if (card == null) throw new SchoolServer.Fail(5001, "未登记的卡片：" + call.body.optString("IDCard"));
        String item = call.body.optString("Assessment");
        JSONArray items = call.server.state().getJSONArray("AssessmentItems");
        boolean known = false;
        for (int i = 0; i < items.length(); i++) known |= items.getString(i).equals(item);
        if (!known) throw new SchoolServer.Fail(5002, "未知的评价项目：" + item);
        JSONArray classes = call.server.state().getJSONArray("Classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONArray students = classes.getJSONObject(i).getJSONArray("Students");
            for (int j = 0; j < students.length(); j++) {
                if (students.getJSONObject(j).getString("RefId").equals(card.getString("RefId"))) {
                    call.msg = students.getJSONObject(j).getString("StudentName") + "：" + item;
                }
            }
        }
        call.server.state().getJSONArray("AssessmentRecords").put(new JSONObject().put("IDCard", card.getString("IDCard"))
                .put("StudentRefId", card.getString("RefId")).put("Assessment", item).put("Teacher", user.getString("UserRefId")));
        return null;
    }
}
