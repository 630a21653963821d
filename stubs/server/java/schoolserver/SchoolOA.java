package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;

/** Endpoints of the module SchoolOA: leave requests with their works, categories and model. */
class SchoolOA {
    static void register(SchoolServer server) {
        server.on("SchoolOA/GetAttendanceWorksHandler", call -> call.server.state().getJSONArray("AttendanceWorks"));
        server.on("SchoolOA/GetAttendanceCategoriesHandler", call -> call.server.state().getJSONArray("AttendanceCategories"));
        server.on("SchoolOA/GetAttendanceModel", call -> new JSONObject().put("modelName", call.server.state().getString("AttendanceModel")));
        server.on("SchoolOA/GetViewPage", call -> new JSONObject().put("url", "/OA/MyAttendance.aspx?user=" + call.user().getString("UserRefId")));
        server.on("SchoolOA/SubmitAttendance", SchoolOA::submit);
    }

    /** Checks the period and the category, then stores the request with its images as files. */
    static Object submit(SchoolServer.Call call) throws Exception {
        JSONObject leave = new JSONObject(call.body.toString()).put("UserRefId", call.user().getString("UserRefId"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        if (!format.parse(leave.getString("EndDateTime")).after(format.parse(leave.getString("StartDateTime")))) {
            throw new SchoolServer.Fail(3001, "结束时间须晚于开始时间");
        }
        if (call.server.find("AttendanceCategories", "ItemValue", leave.getString("Type")) == null) {
            throw new SchoolServer.Fail(3002, "请假类型不存在");
        }
        leave.put("Imgs", Events.store(call, leave.getJSONArray("Imgs")));
        Events.list(call, "Attendances").put(leave);
        return null;
    }
}
