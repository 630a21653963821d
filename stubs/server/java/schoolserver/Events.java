package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;


/** Endpoints of the modules EventsManage, TeacherSignIn and TeacherService: event reports, sign-ins and the teacher list. */
class Events {
    static void register(SchoolServer server) {
        server.on("EventsManage/GetEventCategoriesHandler", Events::categories);
        server.on("EventsManage/GetViewPage", call -> new JSONObject().put("url", "/Events/MyEvents.aspx?user=" + call.user().getString("UserRefId")));
        server.on("EventsManage/SubmitEvent", Events::submit);
        server.on("TeacherSignIn/TeacherSignInHandler", Events::signIn);
        server.on("TeacherService/GetTeachersHandler", call -> new JSONObject().put("Teachers", call.server.state().getJSONArray("Teachers")));
    }

    /** The state's array of that name, made on first use. */
    static JSONArray list(SchoolServer.Call call, String name) throws Exception {
        if (!call.server.state().has(name)) call.server.state().put(name, new JSONArray());
        return call.server.state().getJSONArray(name);
    }

    /** Stores data-URI images as files; returns their URLs. */
    static JSONArray store(SchoolServer.Call call, JSONArray images) throws Exception {
        JSONArray urls = new JSONArray();
        for (int i = 0; images != null && i < images.length(); i++) {
            urls.put(call.server.putDataUri(images.getString(i), ".jpg"));
        }
        return urls;
    }

    /** This request carries the account and password in its body; they are checked as at log-in. */
    static Object categories(SchoolServer.Call call) throws Exception {
        JSONObject user = call.server.find("Accounts", "UserId", call.body.optString("UserId"));
        if (user == null || !user.getString("Password").equals(call.body.optString("Password"))) {
            throw new SchoolServer.Fail(1001, "账号或密码错误");
        }
        return call.server.state().getJSONArray("EventCategories");
    }

    static Object submit(SchoolServer.Call call) throws Exception {
        JSONObject event = new JSONObject(call.body.toString()).put("UserRefId", call.user().getString("UserRefId"));
        if (call.server.find("EventCategories", "ItemName", event.optString("Type")) == null) {
            throw new SchoolServer.Fail(4001, "事件类型不存在");
        }
        if (event.optString("Address").isEmpty() || event.optString("Content").isEmpty()) {
            throw new SchoolServer.Fail(4002, "请填写地点和内容");
        }
        event.put("Imgs", store(call, event.optJSONArray("Imgs")));
        list(call, "Events").put(event);
        call.msg = "上报成功";
        return null;
    }

    static Object signIn(SchoolServer.Call call) throws Exception {
        JSONObject record = SchoolServer.copy(call.body, "Longitude", "Latitude", "Category", "SignInTime", "DeviceID")
                .put("UserRefId", call.user().getString("UserRefId"));
        Double.parseDouble(record.getString("Longitude"));
        Double.parseDouble(record.getString("Latitude"));
        if (!record.getString("Category").matches("[01]")) throw new SchoolServer.Fail(5001, "签到类型错误");
        list(call, "SignIns").put(record);
        call.msg = record.getString("Category").equals("0") ? "签到成功" : "签退成功";
        return null;
    }
}
