package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static schoolserver.SchoolServer.copy;

/** Endpoints of the modules schoolservice and user: log-in, profile, menu, unread dots, version. */
class Accounts {
    static void register(SchoolServer server) {
        server.on("schoolservice/LoginHandler", Accounts::login);
        server.on("schoolservice/GetUserSchoolProfileHandler", Accounts::profile);
        server.on("schoolservice/GetUserMenuHandler", call -> new JSONObject().put("Menus",
                call.server.state().getJSONObject("Menus").getJSONArray(call.user().getString("Role"))));
        server.on("user/GetReadLog", call -> call.user().getJSONObject("ReadLog"));
        server.on("schoolservice/GetVersionHandler", call -> call.server.state().getJSONObject("Version"));
    }

    /** Checks the account and password; the body is what UserInfo reads. */
    static Object login(SchoolServer.Call call) throws Exception {
        JSONObject user = call.server.find("Accounts", "LoginName", call.body.optString("UserId"));
        if (user == null || !user.getString("Password").equals(call.body.optString("Password"))) {
            throw new SchoolServer.Fail(1001, "账号或密码错误");
        }
        call.msg = "登录成功";
        return copy(user, "UserId", "UserRefId", "LoginName", "Name", "Alias");
    }

    /** The body is what UserSession reads, with the account's classes in full. */
    static Object profile(SchoolServer.Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject profile = copy(user, "Role", "Icon", "AvatarUrl", "AboutUrl", "QrCodeUrl", "CanUploadImages", "CanDeleteImages")
                .put("UserName", user.getString("Name"));
        JSONArray names = user.getJSONArray("Classes"), classes = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            classes.put(copy(call.server.find("Classes", "ClassName", names.getString(i)), "ClassName", "Principal", "PhoneNum", "URL"));
        }
        return profile.put("Classes", classes);
    }
}
