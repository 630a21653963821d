package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import static schoolserver.SchoolServer.contains;
import static schoolserver.SchoolServer.copy;

/**
 * Endpoints of the module SchoolNotice: class notices, their types and templates, and the
 * parents' feedback on them. A parent acts for the student that "Guardians" names by its UserId.
 */
class Notices {
    static void register(SchoolServer server) throws Exception {
        JSONObject files = server.state().getJSONObject("NoticeFiles");
        for (Iterator<String> names = files.keys(); names.hasNext(); ) {
            String name = names.next();
            server.putFile(name, Base64.getDecoder().decode(files.optString(name)));
        }
        server.on("SchoolNotice/GetClassNotice", Notices::list);
        server.on("SchoolNotice/DeleteNotice", Notices::delete);
        server.on("SchoolNotice/GetClassNoticeHandler", Notices::detail);
        server.on("SchoolNotice/GetNoticeType", call -> call.server.state().getJSONArray("NoticeTypes"));
        server.on("SchoolNotice/SendNoticeHandler", Notices::send);
        server.on("SchoolNotice/GetTemplateListHandler", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject t : items(call.server.state().getJSONArray("Templates"))) {
                list.put(copy(t, "Grade", "TemplateRefId", "Subject", "Title", "Lesson"));
            }
            return new JSONObject().put("TemplateList", list);
        });
        server.on("SchoolNotice/GetTemplateDetailHandler", call -> copy(found(call, "Templates", "TemplateRefId",
                call.body.optString("TemplateRefId")), "Title", "MessageContent", "Imgs"));
        server.on("SchoolNotice/ClassMembersHandler", Notices::members);
        server.on("SchoolNotice/GetStudentFeedbackListHandler", Notices::feedbackList);
        server.on("SchoolNotice/GetHomeWorkFeedbackHandler", Notices::feedback);
        server.on("SchoolNotice/PatriarchFeedbackHandler", Notices::reply);
    }

    static List<JSONObject> items(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.optJSONObject(i));
        return items;
    }

    static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }

    static JSONObject found(SchoolServer.Call call, String array, String key, String value) {
        JSONObject item = call.server.find(array, key, value);
        if (item == null) throw new SchoolServer.Fail(2001, "记录不存在或已删除");
        return item;
    }

    static boolean isTeacher(SchoolServer.Call call) {
        return "Teacher".equals(call.user().optString("Role"));
    }

    static JSONObject teacher(SchoolServer.Call call) {
        if (!isTeacher(call)) throw new SchoolServer.Fail(2002, "只有教师可以操作");
        return call.user();
    }

    static void inClass(JSONObject user, String className) throws Exception {
        if (!contains(user.getJSONArray("Classes"), className)) throw new SchoolServer.Fail(2003, "不是本班成员");
    }

    static String studentOf(SchoolServer.Call call, String userId) {
        return call.server.state().optJSONObject("Guardians").optString(userId);
    }

    /** The class's notices, newest first, from start for length; Content is the first text message. */
    static Object list(SchoolServer.Call call) throws Exception {
        String className = call.body.optString("className");
        inClass(call.user(), className);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject n : items(call.server.state().getJSONArray("Notices"))) {
            if (contains(n.getJSONArray("ClassName"), className)) found.add(n);
        }
        found.sort((a, b) -> b.optString("InsertTime").compareTo(a.optString("InsertTime")));
        JSONArray page = new JSONArray();
        int start = call.body.optInt("start");
        for (JSONObject n : found.subList(Math.min(start, found.size()), Math.min(found.size(), start + call.body.optInt("length", 20)))) {
            String content = "";
            for (JSONObject m : items(n.getJSONArray("MessageContent"))) if (content.isEmpty()) content = m.optString("strContent");
            page.put(copy(n, "RefId", "Title", "InsertTime", "Type", "TypeIcon", "CreateUserRefId")
                    .put("MemberRefId", call.user().getString("UserRefId")).put("Content", content).put("Url", "")
                    .put("IsRead", contains(n.getJSONArray("ReadBy"), call.user().getString("UserId")) ? 1 : 0).put("ReadTime", ""));
        }
        return page;
    }

    static Object delete(SchoolServer.Call call) throws Exception {
        JSONObject notice = found(call, "Notices", "RefId", call.body.optString("NoticeRefId"));
        if (!notice.getString("CreateUserRefId").equals(teacher(call).getString("UserRefId"))) {
            throw new SchoolServer.Fail(2004, "只能删除自己发布的通知");
        }
        JSONArray notices = call.server.state().getJSONArray("Notices");
        notices.remove(items(notices).indexOf(notice));
        call.msg = "删除成功";
        return null;
    }

    /** The notice's messages and pictures; marks it read; the class's read, replied and unread counts. */
    static Object detail(SchoolServer.Call call) throws Exception {
        JSONObject notice = found(call, "Notices", "RefId", call.body.optString("ClassNoticeRefId"));
        String className = call.body.optString("ClassName");
        inClass(call.user(), className);
        JSONArray readBy = notice.getJSONArray("ReadBy");
        if (!contains(readBy, call.user().getString("UserId"))) readBy.put(call.user().getString("UserId"));
        List<String> readers = new ArrayList<>();
        for (int i = 0; i < readBy.length(); i++) readers.add(studentOf(call, readBy.getString(i)));
        List<JSONObject> students = items(call.server.find("Classes", "ClassName", className).getJSONArray("Students"));
        int read = 0, replied = 0;
        for (JSONObject s : students) {
            if (readers.contains(s.getString("RefId"))) read++;
            if (!feedbacks(call, notice.getString("RefId"), s.getString("RefId")).isEmpty()) replied++;
        }
        return copy(notice, "MessageContent", "Imgs").put("Unreaded", read).put("Reply", replied).put("Unread", students.size() - read);
    }

    /** Stores a data URI's bytes as a file; returns its path relative to the app folder. */
    static String store(SchoolServer.Call call, String dataUri, String ext) {
        return call.server.putDataUri(dataUri, ext).replaceFirst("^http://[^/]+/SchoolApps", "");
    }

    /** The posted messages as stored: with their sender and time, each voice as a stored file. */
    static JSONArray messages(SchoolServer.Call call) throws Exception {
        JSONArray in = call.body.optJSONArray("MessageContent"), out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject m = in.getJSONObject(i);
            JSONObject stored = copy(m, "messageType", "duration").put("strContent", m.optString("strContent"))
                    .put("strRefId", call.user().getString("UserId")).put("strName", call.user().getString("Name"))
                    .put("strIcon", call.user().getString("Icon")).put("strTime", now()).put("showDate", true);
            if (m.getInt("messageType") == 2) stored.put("voiceAmrUrl", store(call, m.getString("voiceAmr"), ".amr"));
            out.put(stored);
        }
        return out;
    }

    static JSONArray images(SchoolServer.Call call) throws Exception {
        JSONArray in = call.body.optJSONArray("Imgs"), out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) out.put(store(call, in.getString(i), ".jpg"));
        return out;
    }

    static Object send(SchoolServer.Call call) throws Exception {
        JSONObject user = teacher(call);
        JSONArray classes = call.body.optJSONArray("ClassName");
        if (call.body.optString("Title").isEmpty() || call.body.optString("Type").isEmpty() || classes == null || classes.length() == 0) {
            throw new SchoolServer.Fail(2005, "标题、类型和班级不能为空");
        }
        for (int i = 0; i < classes.length(); i++) inClass(user, classes.getString(i));
        call.server.state().getJSONArray("Notices").put(new JSONObject().put("RefId", UUID.randomUUID().toString())
                .put("Title", call.body.getString("Title")).put("Type", call.body.getString("Type")).put("TypeIcon", "")
                .put("ClassName", classes).put("InsertTime", now()).put("CreateUserRefId", user.getString("UserRefId"))
                .put("MessageContent", messages(call)).put("Imgs", images(call)).put("ReadBy", new JSONArray()));
        call.msg = "发布成功";
        return null;
    }

    static List<JSONObject> feedbacks(SchoolServer.Call call, String noticeRefId, String studentRefId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject f : items(call.server.state().getJSONArray("Feedbacks"))) {
            if (f.getString("NoticeRefId").equals(noticeRefId) && f.getString("StudentRefId").equals(studentRefId)) found.add(f);
        }
        return found;
    }

    /** The class's students who responded to the notice, in the order of their names' first letters. */
    static Object members(SchoolServer.Call call) throws Exception {
        inClass(teacher(call), call.body.optString("ClassName"));
        String notice = found(call, "Notices", "RefId", call.body.optString("NoticeRefId")).getString("RefId");
        List<JSONObject> students = items(call.server.find("Classes", "ClassName", call.body.optString("ClassName")).getJSONArray("Students"));
        students.sort((a, b) -> a.optString("FirstLetter").compareTo(b.optString("FirstLetter")));
        JSONArray list = new JSONArray();
        for (JSONObject s : students) {
            List<JSONObject> entries = feedbacks(call, notice, s.getString("RefId"));
            int unread = 0;
            for (JSONObject f : entries) if (f.getInt("State") == 0) unread++;
            if (!entries.isEmpty()) list.put(new JSONObject().put("StudentRefId", s.getString("RefId"))
                    .put("StudentId", s.getString("StudentName")).put("StudentIcon", s.getString("StudentPic"))
                    .put("Count", entries.size()).put("StudentState", unread > 0 ? 0 : 1).put("Unread", unread));
        }
        return new JSONObject().put("Students", list);
    }

    /** A student's feedback entries on a notice; a parent asks with its own UserId, for its student. */
    static Object feedbackList(SchoolServer.Call call) throws Exception {
        String student = call.body.optString("StudentRefId");
        if (!isTeacher(call)) {
            if (!student.equals(call.user().getString("UserId"))) throw new SchoolServer.Fail(2003, "不是本班成员");
            student = studentOf(call, student);
        }
        JSONArray list = new JSONArray();
        for (JSONObject f : feedbacks(call, call.body.optString("NoticeRefId"), student)) {
            list.put(copy(f, "StudentRefId", "FeedbackTime", "FeedbackRefId", "State").put("StudentId", "").put("StudentIcon", ""));
        }
        return new JSONObject().put("Students", list);
    }

    /** One feedback conversation; a teacher reading an unread one marks it read. */
    static Object feedback(SchoolServer.Call call) throws Exception {
        JSONObject f = found(call, "Feedbacks", "FeedbackRefId", call.body.optString("FeedbackRefId"));
        if (isTeacher(call) && f.getInt("State") == 0) f.put("State", 1);
        return copy(f, "MessageContent", "Imgs");
    }

    /** A parent's new feedback (no FeedbackRefId), or messages added to a conversation. */
    static Object reply(SchoolServer.Call call) throws Exception {
        JSONArray messages = messages(call), images = images(call);
        if (messages.length() == 0 && images.length() == 0) throw new SchoolServer.Fail(2006, "提交内容不能为空");
        String ref = call.body.optString("FeedbackRefId");
        JSONObject f;
        if (ref.isEmpty()) {
            if (isTeacher(call)) throw new SchoolServer.Fail(2002, "只有家长可以提交");
            f = new JSONObject().put("FeedbackRefId", UUID.randomUUID().toString())
                    .put("NoticeRefId", found(call, "Notices", "RefId", call.body.optString("NoticeRefId")).getString("RefId"))
                    .put("StudentRefId", studentOf(call, call.user().getString("UserId")))
                    .put("MessageContent", new JSONArray()).put("Imgs", new JSONArray());
            call.server.state().getJSONArray("Feedbacks").put(f);
        } else {
            f = found(call, "Feedbacks", "FeedbackRefId", ref);
        }
        for (int i = 0; i < messages.length(); i++) f.getJSONArray("MessageContent").put(messages.get(i));
        for (int i = 0; i < images.length(); i++) f.getJSONArray("Imgs").put(images.get(i));
        f.put("FeedbackTime", now()).put("State", isTeacher(call) ? 3 : 0);
        call.msg = "提交成功";
        return null;
    }
}
