package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;


/** Endpoints of the module StudentService: a class's students and their photos. */
class StudentService {
    static void register(SchoolServer server) {
        server.on("StudentService/GetStudentsHandler", call -> {
            call.user();
            return new JSONObject().put("Students", students(call, call.body.optString("ClassName")));
        });
        server.on("StudentService/UploadStudentIconHandler", StudentService::uploadIcon);
    }

    static JSONArray students(SchoolServer.Call call, String className) throws Exception {
        JSONObject schoolClass = call.server.find("Classes", "ClassName", className);
        if (schoolClass == null) throw new SchoolServer.Fail(2001, "班级不存在：" + className);
        return schoolClass.getJSONArray("Students");
    }

    /**
     * Stores the photo of a student of one of the caller's classes; the body is its path under
     * /SchoolApps, as the app's student list reads it.
     */
    static Object uploadIcon(SchoolServer.Call call) throws Exception {
        JSONArray classes = call.user().getJSONArray("Classes");
        String refId = call.body.optString("RefId");
        for (int i = 0; i < classes.length(); i++) {
            JSONArray students = students(call, classes.getString(i));
            for (int j = 0; j < students.length(); j++) {
                JSONObject student = students.getJSONObject(j);
                if (student.getString("RefId").equals(refId)) {
                    call.server.putFile("Students/" + refId + ".jpg", image(call.body.optString("Icon")));
                    student.put("StudentPic", "/Files/Students/" + refId + ".jpg");
                    return SchoolServer.copy(student, "StudentPic");
                }
            }
        }
        throw new SchoolServer.Fail(2002, "学生不存在：" + refId);
    }

    /** The bytes of a "data:image/...;base64," URI; anything else is refused. */
    static byte[] image(String dataUri) {
        if (!dataUri.startsWith("data:image/") || !dataUri.contains(";base64,")) throw new SchoolServer.Fail(2003, "图片格式错误");
        return SchoolServer.dataUriBytes(dataUri);
    }
}
