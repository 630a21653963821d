package schoolserver;

import org.json.JSONObject;


/** Endpoints of the modules schoolservice and user behind the settings jobs: avatar, more apps, password, log-out. */
class Settings {
    static void register(SchoolServer server) {
        server.on("user/updateUserHead", Settings::updateHead);
        server.on("schoolservice/GetUserNavMenuHandler", call -> new JSONObject().put("Menus",
                call.server.state().getJSONObject("NavMenus").getJSONArray(call.user().getString("Role"))));
        server.on("schoolservice/ChangePasswordHandler", Settings::changePassword);
        server.on("schoolservice/ExitHandler", call -> {
            call.user();
            return null;
        });
    }

    /** Stores the posted data-URI picture as a file and makes its URL the account's avatar. */
    static Object updateHead(SchoolServer.Call call) throws Exception {
        JSONObject user = call.user();
        String image = call.body.optString("HeadImg");
        if (!image.contains("base64,")) throw new SchoolServer.Fail(1002, "头像图片无效");
        byte[] data = SchoolServer.dataUriBytes(image);
        user.put("AvatarUrl", call.server.putFile("Head/" + user.getString("UserId") + "-" + System.nanoTime() + ".jpg", data));
        call.msg = "头像修改成功";
        return null;
    }

    /** Checks the old password and stores the new one, so the next login needs it. */
    static Object changePassword(SchoolServer.Call call) throws Exception {
        JSONObject user = call.user();
        if (!user.getString("Password").equals(call.body.optString("OldPassword"))) {
            throw new SchoolServer.Fail(1003, "原密码错误");
        }
        if (call.body.optString("NewPassword").isEmpty()) throw new SchoolServer.Fail(1004, "新密码不能为空");
        user.put("Password", call.body.getString("NewPassword"));
        call.msg = "密码修改成功";
        return null;
    }
}
