package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static schoolserver.SchoolServer.contains;
import static schoolserver.SchoolServer.copy;
import static schoolserver.SchoolServer.now;

/**
 * Endpoints of the module StudentJobs: homework a teacher assigns to classes, the replies a
 * student (or a parent, for their child: seed "HomeworkFamilies") sends, and their grades.
 * A student's status for one homework: 0 unread, 1 read, 2 replied, 3 graded.
 */
class Homework {
    static void register(SchoolServer server) {
        server.on("StudentJobs/GetClassNoticeHandler", Homework::list);
        server.on("StudentJobs/GetNoticeType", call -> call.server.state().getJSONArray("HomeworkTypes"));
        server.on("StudentJobs/NewClassNoticeHandler", Homework::assign);
        server.on("StudentJobs/DeleteClassNoticeHandler", Homework::delete);
        server.on("StudentJobs/TGetNoticeDetailsHandler", call -> notice(call, homework(call, call.body.optString("ClassNoticeRefId")),
                call.body.optString("ClassName")));
        server.on("StudentJobs/TChecksStudentJobsHandler", Homework::byStatus);
        server.on("StudentJobs/SGetNoticeDetailsHandler", Homework::detail);
        server.on("StudentJobs/GetJobEvalItemHandler", call -> call.server.state().getJSONObject("HomeworkEvalItems"));
        server.on("StudentJobs/StudentJobGradeHandler", Homework::grade);
        server.on("StudentJobs/SJobsReplyHandler", call -> reply(call, null));
        server.on("StudentJobs/UpdateSJobsReplyHandler", call -> reply(call, ownJob(call)));
        server.on("StudentJobs/DeleteSJobsReplyHandler", Homework::deleteReply);
    }

    static Object list(SchoolServer.Call call) throws Exception {
        String className = call.body.optString("className");
        inClass(call, className);
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = call.server.state().getJSONArray("Homework");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject hw = all.getJSONObject(i);
            if (contains(hw.getJSONArray("ClassName"), className)) found.add(hw);
        }
        JSONArray rows = new JSONArray();
        int start = call.body.optInt("start"), end = Math.min(found.size(), start + call.body.optInt("length"));
        for (JSONObject hw : found.subList(Math.min(start, end), end)) {
            rows.put(new JSONObject().put("RefId", hw.get("RefId")).put("MemberRefId", "").put("Title", hw.get("Title"))
                    .put("Content", hw.get("strContent")).put("InsertTime", hw.get("Date")).put("Type", hw.get("Type"))
                    .put("TypeIcon", "").put("CreateUserRefId", hw.get("TeacherRefId"))
                    .put("HWStatus", teacher(call) ? 0 : status(call.server, hw, student(call, call.user().getString("UserRefId")))));
        }
        return rows;
    }

    static Object assign(SchoolServer.Call call) throws Exception {
        JSONObject user = onlyTeacher(call);
        JSONArray classes = call.body.optJSONArray("ClassName");
        if (call.body.optString("Title").isEmpty() || classes == null || classes.length() == 0) {
            throw new SchoolServer.Fail(1002, "请填写标题并选择班级");
        }
        for (int i = 0; i < classes.length(); i++) inClass(call, classes.getString(i));
        JSONObject hw = new JSONObject().put("RefId", UUID.randomUUID().toString()).put("Title", call.body.getString("Title"))
                .put("Type", call.body.optString("Type")).put("strContent", call.body.optString("strContent")).put("Date", now())
                .put("ClassName", classes).put("TeacherRefId", user.get("UserRefId")).put("TeacherName", user.get("Name"))
                .put("TeacherIcon", user.get("Icon")).put("Read", new JSONArray());
        attach(call, hw);
        call.server.state().getJSONArray("Homework").put(hw);
        call.msg = "作业已发布";
        return null;
    }

    static Object delete(SchoolServer.Call call) throws Exception {
        JSONObject hw = homework(call, call.body.optString("NoticeRefId"));
        if (!hw.getString("TeacherRefId").equals(onlyTeacher(call).getString("UserRefId"))) {
            throw new SchoolServer.Fail(1003, "只能删除自己布置的作业");
        }
        remove(call.server.state().getJSONArray("Homework"), hw);
        JSONArray replies = call.server.state().getJSONArray("HomeworkReplies");
        for (int i = replies.length() - 1; i >= 0; i--) {
            if (replies.getJSONObject(i).getString("ClassNoticeRefId").equals(hw.getString("RefId"))) replies.remove(i);
        }
        call.msg = "删除成功";
        return null;
    }

    /** The students of the class in the status asked for, with their reply if any. */
    static Object byStatus(SchoolServer.Call call) throws Exception {
        onlyTeacher(call);
        JSONObject hw = homework(call, call.body.optString("ClassNoticeRefId"));
        JSONArray students = call.server.find("Classes", "ClassName", call.body.optString("ClassName")).getJSONArray("Students");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i), job = job(call.server, hw, s.getString("RefId"));
            if (status(call.server, hw, s.getString("RefId")) != call.body.optInt("Type")) continue;
            JSONObject row = new JSONObject().put("ClassNoticeRefId", hw.get("RefId")).put("SUserRefId", s.get("RefId"))
                    .put("StudentName", s.get("StudentName")).put("strIcon", s.get("StudentPic"));
            if (job != null) {
                row.put("JobRefId", job.get("JobRefId")).put("Date", job.get("Date")).put("strContent", job.get("strContent"));
                if (job.has("Appraise")) row.put("JobScore", job.getJSONObject("Appraise").get("Score"));
            }
            rows.put(row);
        }
        return rows;
    }

    /** The homework and one student's reply; a student or parent reading it marks it read. */
    static Object detail(SchoolServer.Call call) throws Exception {
        JSONObject hw = homework(call, call.body.optString("ClassNoticeRefId"));
        JSONArray ids = call.body.optJSONArray("SUserRefId");
        String student = teacher(call) ? ids.getString(0) : student(call, call.user().getString("UserRefId"));
        if (!teacher(call) && !contains(hw.getJSONArray("Read"), student)) hw.getJSONArray("Read").put(student);
        JSONObject job = job(call.server, hw, student);
        return new JSONObject().put("Notice", notice(call, hw, call.body.optString("ClassName")))
                .put("Jobs", job == null ? new JSONArray() : new JSONArray().put(job));
    }

    static Object grade(SchoolServer.Call call) throws Exception {
        onlyTeacher(call);
        int score = call.body.optInt("Score", -1);
        if (score < 0 || score > 5) throw new SchoolServer.Fail(1004, "评分应为0到5星");
        JSONArray ids = call.body.getJSONArray("JobRefId");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject job = call.server.find("HomeworkReplies", "JobRefId", ids.getString(i));
            if (job == null || !job.getString("ClassNoticeRefId").equals(call.body.optString("ClassNoticeRefId"))) {
                throw new SchoolServer.Fail(1005, "作业回复不存在");
            }
            job.put("Appraise", new JSONObject().put("Score", score).put("GoodAppraise", call.body.optJSONArray("Praise"))
                    .put("BadAppraise", call.body.optJSONArray("Criticize")).put("Comment", call.body.optString("EvalComment")));
        }
        call.msg = "评分成功";
        return null;
    }

    /** A new reply (job null) or a change of the caller's ungraded reply. */
    static Object reply(SchoolServer.Call call, JSONObject job) throws Exception {
        if (call.body.optString("Title").isEmpty()) throw new SchoolServer.Fail(1002, "标题不能为空");
        if (job == null) {
            if (teacher(call)) throw new SchoolServer.Fail(1003, "只有学生和家长可以回复作业");
            JSONObject hw = homework(call, call.body.optString("ClassNoticeRefId"));
            String studentId = student(call, call.user().getString("UserRefId"));
            if (job(call.server, hw, studentId) != null) throw new SchoolServer.Fail(1006, "已回复过这份作业");
            JSONObject s = studentOf(call.server, studentId);
            job = new JSONObject().put("JobRefId", UUID.randomUUID().toString()).put("ClassNoticeRefId", hw.get("RefId"))
                    .put("StudentRefId", studentId).put("StudentName", s.get("StudentName")).put("StudentIcon", s.get("StudentPic"));
            call.server.state().getJSONArray("HomeworkReplies").put(job);
            if (!contains(hw.getJSONArray("Read"), studentId)) hw.getJSONArray("Read").put(studentId);
        }
        job.put("Title", call.body.getString("Title")).put("strContent", call.body.optString("strContent")).put("Date", now());
        attach(call, job);
        call.msg = "提交成功";
        return null;
    }

    static Object deleteReply(SchoolServer.Call call) throws Exception {
        remove(call.server.state().getJSONArray("HomeworkReplies"), ownJob(call));
        call.msg = "删除成功";
        return null;
    }

    /** The caller's reply named by JobRefId, refused once graded. */
    static JSONObject ownJob(SchoolServer.Call call) throws Exception {
        JSONObject job = call.server.find("HomeworkReplies", "JobRefId", call.body.optString("JobRefId"));
        if (job == null || teacher(call) || !job.getString("StudentRefId").equals(student(call, call.user().getString("UserRefId")))) {
            throw new SchoolServer.Fail(1005, "作业回复不存在");
        }
        if (job.has("Appraise")) throw new SchoolServer.Fail(1007, "作业已评分，不能修改或删除");
        return job;
    }

    /** The homework as ClassNotice, with the counts of the given class's students by status. */
    static JSONObject notice(SchoolServer.Call call, JSONObject hw, String className) throws Exception {
        int[] counts = new int[4];
        JSONObject group = call.server.find("Classes", "ClassName", className);
        JSONArray students = group == null ? new JSONArray() : group.getJSONArray("Students");
        for (int i = 0; i < students.length(); i++) counts[status(call.server, hw, students.getJSONObject(i).getString("RefId"))]++;
        return copy(hw, "Title", "strContent", "Date", "Imgs", "Voices", "TeacherRefId", "TeacherName", "TeacherIcon")
                .put("ClassNoticeRefId", hw.get("RefId")).put("Unread", counts[0]).put("Read", counts[1])
                .put("Reply", counts[2]).put("Marking", counts[3]);
    }

    /** Stores the posted Imgs and Voices data URIs as files and puts their URLs on the item. */
    static void attach(SchoolServer.Call call, JSONObject item) throws Exception {
        JSONArray imgs = new JSONArray(), voices = new JSONArray();
        JSONArray posted = call.body.optJSONArray("Imgs");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            imgs.put(posted.getString(i).startsWith("http") ? posted.getString(i) : call.server.putDataUri(posted.getString(i), ".jpg"));
        }
        posted = call.body.optJSONArray("Voices");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            String duration = String.valueOf(posted.getJSONObject(i).optInt("duration"));
            voices.put(new JSONObject().put("Url", call.server.putDataUri(posted.getJSONObject(i).getString("voiceAmr"), ".amr"))
                    .put("Duration", duration).put("Length", duration));
        }
        item.put("Imgs", imgs).put("Voices", voices);
    }

    static int status(SchoolServer server, JSONObject hw, String studentId) throws Exception {
        JSONObject job = job(server, hw, studentId);
        if (job != null) return job.has("Appraise") ? 3 : 2;
        return contains(hw.getJSONArray("Read"), studentId) ? 1 : 0;
    }

    static JSONObject job(SchoolServer server, JSONObject hw, String studentId) throws Exception {
        JSONArray replies = server.state().getJSONArray("HomeworkReplies");
        for (int i = 0; i < replies.length(); i++) {
            JSONObject job = replies.getJSONObject(i);
            if (job.getString("ClassNoticeRefId").equals(hw.getString("RefId")) && job.getString("StudentRefId").equals(studentId)) return job;
        }
        return null;
    }

    static JSONObject homework(SchoolServer.Call call, String refId) {
        call.user();
        JSONObject hw = call.server.find("Homework", "RefId", refId);
        if (hw == null) throw new SchoolServer.Fail(1005, "作业不存在");
        return hw;
    }

    /** The student a parent account stands for (a student account stands for itself). */
    static String student(SchoolServer.Call call, String userRefId) throws Exception {
        return call.server.state().getJSONObject("HomeworkFamilies").optString(userRefId, userRefId);
    }

    static JSONObject studentOf(SchoolServer server, String studentId) throws Exception {
        JSONArray classes = server.state().getJSONArray("Classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONArray students = classes.getJSONObject(i).getJSONArray("Students");
            for (int j = 0; j < students.length(); j++) {
                if (students.getJSONObject(j).getString("RefId").equals(studentId)) return students.getJSONObject(j);
            }
        }
        throw new SchoolServer.Fail(1005, "学生不存在");
    }

    static boolean teacher(SchoolServer.Call call) {
        return "Teacher".equals(call.user().optString("Role"));
    }

    static JSONObject onlyTeacher(SchoolServer.Call call) {
        if (!teacher(call)) throw new SchoolServer.Fail(1003, "只有老师可以操作");
        return call.user();
    }

    static void inClass(SchoolServer.Call call, String className) throws Exception {
        if (!contains(call.user().getJSONArray("Classes"), className)) throw new SchoolServer.Fail(1008, "不是本班成员");
    }

    static void remove(JSONArray array, JSONObject item) {
        for (int i = array.length() - 1; i >= 0; i--) if (array.opt(i) == item) array.remove(i);
    }
}
