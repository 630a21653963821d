/*
 * Builds JSON request bodies for a school service's HTTP endpoints and starts asynchronous
 * requests whose results go back through an Android Handler. Each public method puts its
 * parameters into a body object and obtains a Message stamped with the caller's what and arg1,
 * sometimes also arg2. It then hands both to a plain or gzip sender, using either the default
 * timeout or an explicit one. The senders wrap the body in an envelope with a header built from
 * the stored user, then start an HttpRequestTask on a new executor and return that task. A
 * JSONException while building a body prints a stack trace and makes the method return null
 * instead of a task.
 */
package com.belvivo.dataschool.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.belvivo.dataschool.common.HttpRequestTask;
import com.belvivo.dataschool.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a Context, which is used to read the stored user for each request header and, in
 * getEventCategories, for the body. The methods share no other mutable state. Every call builds
 * its own body, Message and task, so several requests can be started one after another without
 * interfering.
 */
public class ApiClient {
	private static final String logTag = ApiClient.class.getSimpleName();
	protected Context context;

	/**
	 * The Context is kept as given. buildHeader reads the stored user through it on every request
	 * rather than once here, so a user stored after construction appears in the headers of later
	 * requests.
	 */
	public ApiClient(Context context){
		this.context = context;
	}

	/**
	 * The body is {"type":"1"}. The key is lowercase and the value is the string "1", not a
	 * number. The method returns null only if building the body throws a JSONException.
	 */
	public HttpRequestTask getVersion(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();

		try{
			body.put("type", "1");

			// Message.obtain takes a message from Android's global pool. Copying what and arg1
			// onto it lets the Handler that gets this message back tell which request produced the
			// result and in which caller context.
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			// Uses the plain sender with its default timeout of 90. The returned task is whatever
			// the sender produced, so null can also come from a failure inside the sender.
			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolservice/GetVersionHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts the standard envelope with an empty body to an outside public site instead of a school
	 * endpoint. The header still carries the stored user's fields when a user is stored. No try
	 * block is needed because nothing here can throw JSONException before the sender is called.
	 */
	public HttpRequestTask checkNetwork(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://m.baidu.com", body);
		return requestTask;
	}

	/**
	 * Credentials and the fixed MemberRefId go in the body. Before any user is stored, buildHeader
	 * returns an empty header, so on a first login the body is the only place the user id appears.
	 * A null userId or password removes that key, because JSONObject.put with a null value drops
	 * the mapping.
	 */
	public HttpRequestTask login(Handler handler, int what, int arg1, String userId, String password){
		JSONObject body = new JSONObject();

		try{
			body.put("UserId", userId);
			body.put("Password", password);
			body.put("MemberRefId", "YOUR_MEMBER_REF_ID");

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolservice/LoginHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends an empty body. The only user-specific data in this request is the header that
	 * buildHeader fills from the stored user.
	 */
	public HttpRequestTask getUserMenu(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolservice/GetUserMenuHandler.ashx", body);
		return requestTask;
	}

	/**
	 * Coordinates, category and time are passed through as strings without parsing or validation,
	 * so the caller must format them. Any null argument drops its key from the body instead of
	 * sending a null value.
	 */
	public HttpRequestTask signIn(Handler handler, int what, int arg1, String longitude, String latitude, String category,
								  String signInTime, String deviceId){
		JSONObject body = new JSONObject();

		try{
			body.put("Longitude", longitude);
			body.put("Latitude", latitude);
			body.put("Category", category);
			body.put("SignInTime", signInTime);
			body.put("DeviceID", deviceId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/TeacherSignIn/TeacherSignInHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same shape as getUserMenu: empty body, default plain sender, and only the header identifies
	 * the user.
	 */
	public HttpRequestTask getUserNavMenu(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolservice/GetUserNavMenuHandler.ashx", body);
		return requestTask;
	}

	public HttpRequestTask getSchoolProfile(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolservice/GetUserSchoolProfileHandler.ashx", body);
		return requestTask;
	}

	/**
	 * This is the first method here to use the gzip sender. That sender differs from the plain one
	 * only in the mode value it passes to HttpRequestTask.
	 */
	public HttpRequestTask getSchoolNewsCover(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolnews/GetSchoolNewsCover.ashx", body);
		return requestTask;
	}

	/**
	 * classNameList is put as a single string under ClassName. If several classes are meant, the
	 * caller must already have encoded them into that one string, because no splitting or array
	 * building happens here.
	 */
	public HttpRequestTask getReadLog(Handler handler, int what, int arg1, String classNameList){
		JSONObject body = new JSONObject();

		try{
			body.put("ClassName", classNameList);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/user/GetReadLog.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * HeadImg is sent as one string exactly as given, so any encoding of the image is done by the
	 * caller before this call.
	 */
	public HttpRequestTask updateUserHead(Handler handler, int what, int arg1, String headImg){
		JSONObject body = new JSONObject();

		try{
			body.put("HeadImg", headImg);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/user/updateUserHead.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Paging values go in as JSON numbers under "start" and "length". For example, start=20 and
	 * size=10 produce {"start":20,"length":10}. The parameter is named size, but the wire key is
	 * length.
	 */
	public HttpRequestTask getSchoolNews(Handler handler, int what, int arg1, int start, int size){
		JSONObject body = new JSONObject();

		try{
			body.put("start", start);
			body.put("length", size);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolnews/GetSchoolNews.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Empty body sent through the gzip sender with the default timeout. The student-side
	 * counterpart is getStudentNoticeType, which uses a different endpoint.
	 */
	public HttpRequestTask getNoticeType(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/GetNoticeType.ashx", body);
		return requestTask;
	}

	public HttpRequestTask getTemplateList(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/GetTemplateListHandler.ashx", body);
		return requestTask;
	}

	/**
	 * Puts the single template reference under TemplateRefId. A null reference removes the key
	 * rather than sending null.
	 */
	public HttpRequestTask getTemplateDetail(Handler handler, int what, int arg1, String templateRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("TemplateRefId", templateRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/GetTemplateDetailHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The notice reference and the class name go in side by side. Both are plain strings, and
	 * either one drops out of the body if it is null.
	 */
	public HttpRequestTask getClassMembers(Handler handler, int what, int arg1, String noticeRefId, String className){
		JSONObject body = new JSONObject();

		try{
			body.put("NoticeRefId", noticeRefId);
			body.put("ClassName", className);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/ClassMembersHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The class list, images and voices are nested as JSONArrays, and the text goes under
	 * strContent as a string. Compare sendNotice, which sends MessageContent as an array. The only
	 * change from the default gzip path is a timeout of 150 instead of 90.
	 */
	public HttpRequestTask sendClassNotice(Handler handler, int what, int arg1, String title, String type,
										   JSONArray className, JSONArray imgs, JSONArray voices, String msgContent){
		JSONObject body = new JSONObject();

		try{
			body.put("Title", title);
			body.put("Type", type);
			body.put("ClassName", className);
			body.put("Voices", voices);
			body.put("strContent", msgContent);
			body.put("Imgs", imgs);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequestWithTimeout(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/NewClassNoticeHandler.ashx", body, 150L);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shares the Title, Type, ClassName and Imgs keys with sendClassNotice, but content goes under
	 * MessageContent as a JSONArray, there is no Voices key, and the default timeout is used.
	 */
	public HttpRequestTask sendNotice(Handler handler, int what, int arg1, String title, String type,
										   JSONArray className, JSONArray msgContent, JSONArray imgs){
		JSONObject body = new JSONObject();

		try{
			body.put("Title", title);
			body.put("Type", type);
			body.put("ClassName", className);
			body.put("MessageContent", msgContent);
			body.put("Imgs", imgs);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/SendNoticeHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both passwords go in the body through the plain sender. The header still holds the stored
	 * user's fields, so a stored user must exist for the header to identify whose password is
	 * being changed.
	 */
	public HttpRequestTask changePassword(Handler handler, int what, int arg1, String oldPwd, String newPwd){
		JSONObject body = new JSONObject();

		try{
			body.put("OldPassword", oldPwd);
			body.put("NewPassword", newPwd);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolservice/ChangePasswordHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The key is the lowercase "className", unlike the "ClassName" used by most other methods.
	 * Keep the casing exactly as written. Type is a string, and start and size become the numeric
	 * "start" and "length" fields.
	 */
	public HttpRequestTask getClassNotice(Handler handler, int what, int arg1, String type, String className,
										  int start, int size){
		JSONObject body = new JSONObject();

		try{
			body.put("Type", type);
			body.put("className", className);
			body.put("start", start);
			body.put("length", size);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/GetClassNotice.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The notice is identified under NoticeRefId. The same key is used by getClassMembers and
	 * deleteClassNotice, but those methods call different endpoints.
	 */
	public HttpRequestTask deleteNotice(Handler handler, int what, int arg1, String refId){
		JSONObject body = new JSONObject();

		try{
			body.put("NoticeRefId", refId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/DeleteNotice.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The detail lookup uses ClassNoticeRefId rather than NoticeRefId, together with the class
	 * name, so the caller must pass the class notice reference and not a general notice reference.
	 */
	public HttpRequestTask getClassNoticeDetail(Handler handler, int what, int arg1, String refId, String clsName){
		JSONObject body = new JSONObject();

		try{
			body.put("ClassNoticeRefId", refId);
			body.put("ClassName", clsName);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/GetClassNoticeHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * ftRef is sent as FeedbackRefId. The message content and images are nested arrays that are
	 * put exactly as the caller built them.
	 */
	public HttpRequestTask sendPatriarchFeedback(Handler handler, int what, int arg1, String noticeRefId, String ftRef, JSONArray imgs,
												 JSONArray msgContent){
		JSONObject body = new JSONObject();

		try{
			body.put("NoticeRefId", noticeRefId);
			body.put("FeedbackRefId", ftRef);
			body.put("MessageContent", msgContent);
			body.put("Imgs", imgs);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/PatriarchFeedbackHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends only FeedbackRefId. It is the same key that sendPatriarchFeedback fills, so a
	 * reference obtained there can be passed here.
	 */
	public HttpRequestTask getHomeWorkFeedback(Handler handler, int what, int arg1, String homeworkFtRef){
		JSONObject body = new JSONObject();

		try{
			body.put("FeedbackRefId", homeworkFtRef);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/GetHomeWorkFeedbackHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pairs a notice with one student reference under StudentRefId. This is a plain string, unlike
	 * the one-element array getStudentNoticeDetail sends under SUserRefId.
	 */
	public HttpRequestTask getStudentFeedbackList(Handler handler, int what, int arg1, String noticeRefId, String studentRef){
		JSONObject body = new JSONObject();

		try{
			body.put("NoticeRefId", noticeRefId);
			body.put("StudentRefId", studentRef);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolNotice/GetStudentFeedbackListHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This method and the next three each send an empty body through the gzip sender with the
	 * default timeout. They differ only in endpoint.
	 */
	public HttpRequestTask getAttendanceCategories(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolOA/GetAttendanceCategoriesHandler.ashx", body);
		return requestTask;
	}

	public HttpRequestTask getAttendanceWorks(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolOA/GetAttendanceWorksHandler.ashx", body);
		return requestTask;
	}

	public HttpRequestTask getAttendanceModel(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolOA/GetAttendanceModel.ashx", body);
		return requestTask;
	}

	public HttpRequestTask getOaViewPage(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolOA/GetViewPage.ashx", body);
		return requestTask;
	}

	/**
	 * The hours and minutes are sent as separate JSON numbers and are not combined. For example,
	 * effectHour=1 and effectMin=30 give "AttendanceHours":1 and "AttendanceMinutes":30, not 90
	 * minutes. helperCount is sent as a string under AttendanceCount, and category goes under
	 * Type.
	 */
	public HttpRequestTask submitAttendance(Handler handler, int what, int arg1, String startDT, String endDT, String category,
											String helperCount, int effectHour, int effectMin, String deferFlag, String content,
											JSONArray works, JSONArray imgs, JSONArray courses){
		JSONObject body = new JSONObject();

		try{
			body.put("StartDateTime", startDT);
			body.put("EndDateTime", endDT);
			body.put("Type", category);
			body.put("AttendanceCount", helperCount);
			body.put("AttendanceHours", effectHour);
			body.put("AttendanceMinutes", effectMin);
			body.put("DeferFlag", deferFlag);
			body.put("Content", content);
			body.put("Works", works);
			body.put("Imgs", imgs);
			body.put("Courses", courses);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolOA/SubmitAttendance.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Besides the header, copies the stored user's id and password and the fixed MemberRefId into
	 * the body. The result of AppStorage.getUserInfo is used without a null check here, so a user
	 * must already be stored before this is called.
	 */
	public HttpRequestTask getEventCategories(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();

		try{
			UserInfo userInfo = AppStorage.getUserInfo(context);
			body.put("UserId", userInfo.getUserId());
			body.put("Password", userInfo.getPassword());
			body.put("MemberRefId", "YOUR_MEMBER_REF_ID");

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/EventsManage/GetEventCategoriesHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	public HttpRequestTask getEventViewPage(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/EventsManage/GetViewPage.ashx", body);
		return requestTask;
	}

	/**
	 * position is sent under Address and category under Type. The request uses the gzip sender
	 * with a timeout of 180, the longest one in this class.
	 */
	public HttpRequestTask submitEvent(Handler handler, int what, int arg1, String content, String category,
									   String position, JSONArray imgs){
		JSONObject body = new JSONObject();

		try{
			body.put("Content", content);
			body.put("Type", category);
			body.put("Address", position);
			body.put("Imgs", imgs);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequestWithTimeout(handler, msg, "http://www.campus-apps.example/SchoolApps/EventsManage/SubmitEvent.ashx", body, 180L);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the plain sender. The two dates are passed as strings unchanged, and the tag goes under
	 * the uppercase key TAG, the same key uploadFinalDraft uses.
	 */
	public HttpRequestTask getDraftTitleList(Handler handler, int what, int arg1, String startDate, String endDate, String tag){
		JSONObject body = new JSONObject();

		try{
			body.put("StartDate", startDate);
			body.put("EndDate", endDate);
			body.put("TAG", tag);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/DocResource/GetDraftTitleList.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The endpoint path is spelled GetDratfTagHandler. It must stay exactly as written to match
	 * the server path.
	 */
	public HttpRequestTask getDraftTags(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/DocResource/GetDratfTagHandler.ashx", body);
		return requestTask;
	}

	/**
	 * The certificate methods from here through getCertificateContent all use the plain sender
	 * with the default timeout.
	 */
	public HttpRequestTask getCertificateResourceList(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/CertificateResource/GetUploadedCertificateResourceListHandler.ashx", body);
		return requestTask;
	}

	public HttpRequestTask getCertificateCategories(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/CertificateResource/GetCertificateCategoryHandler.ashx", body);
		return requestTask;
	}

	/**
	 * Puts only the category. getCertificateHelperDoc sends an identical body to a different
	 * endpoint.
	 */
	public HttpRequestTask getCertificateParams(Handler handler, int what, int arg1, String category){
		JSONObject body = new JSONObject();

		try{
			body.put("Category", category);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/CertificateResource/GetCertificateParamsByCategory.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	public HttpRequestTask getCertificateHelperDoc(Handler handler, int what, int arg1, String category){
		JSONObject body = new JSONObject();

		try{
			body.put("Category", category);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/CertificateResource/GetCertificateHelperDoc.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Category plus a caller-built JSONArray under Data. The array is nested as given, with no
	 * copying or validation of its entries.
	 */
	public HttpRequestTask submitCertificateResource(Handler handler, int what, int arg1, String category, JSONArray data){
		JSONObject body = new JSONObject();

		try{
			body.put("Category", category);
			body.put("Data", data);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/CertificateResource/SubmitCertificateResourceHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * index is not sent to the server. It rides on the Message as arg2, so whatever handles the
	 * reply gets the caller's index back with the result.
	 */
	public HttpRequestTask deleteCertificateContent(Handler handler, int what, int arg1, int index, String resourceRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("CertificateResourceRefId", resourceRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = index;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/CertificateResource/DeleteUploadedCertificateResourceContent.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same single key as deleteCertificateContent, but there is no arg2, because a read carries no
	 * caller index.
	 */
	public HttpRequestTask getCertificateContent(Handler handler, int what, int arg1, String resourceRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("CertificateResourceRefId", resourceRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/CertificateResource/GetUploadedCertificateResourceContentHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * JSONObject.put with a null value would remove the key. Mapping a null refId to an empty
	 * string keeps APPDocResourceDraftRefId in the body on every call.
	 */
	public HttpRequestTask uploadPictures(Handler handler, int what, int arg1, String resourceRefId, JSONArray pictures){
		JSONObject body = new JSONObject();

		try{
			body.put("APPDocResourceDraftRefId", (resourceRefId == null) ? "" : resourceRefId);
			body.put("Pictures", pictures);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/DocResource/UploadPicturesHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike uploadPictures, resourceRefId is put directly here, so a null reference drops
	 * APPDocResourceDraftRefId from the body entirely.
	 */
	public HttpRequestTask uploadFinalDraft(Handler handler, int what, int arg1, String title, String resourceRefId,
											JSONArray data, String tag){
		JSONObject body = new JSONObject();

		try{
			body.put("Title", title);
			body.put("APPDocResourceDraftRefId", resourceRefId);
			body.put("TAG", tag);
			body.put("Data", data);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/DocResource/UploadFinalDraft.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads one draft by APPDocResourceDraftRefId through the plain sender. A null reference
	 * leaves the body empty.
	 */
	public HttpRequestTask getDraftContent(Handler handler, int what, int arg1, String resourceRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("APPDocResourceDraftRefId", resourceRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/DocResource/GetDraftContent.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * As in deleteCertificateContent, the caller's index travels back only through arg2 and is
	 * never sent to the server.
	 */
	public HttpRequestTask deleteDraft(Handler handler, int what, int arg1, int index, String resourceRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("APPDocResourceDraftRefId", resourceRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = index;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/DocResource/DeleteDraft.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends an empty body. Nothing in this class clears the stored user, so later headers keep
	 * carrying the user's fields unless other code removes them.
	 */
	public HttpRequestTask exit(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolservice/ExitHandler.ashx", body);
		return requestTask;
	}

	public HttpRequestTask getAssessmentItems(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/ClassroomAssessment/GetAssessmentItems.ashx", body);
		return requestTask;
	}

	/**
	 * itemId is sent under the key Assessment and idCard under IDCard. Both are strings and go to
	 * the plain sender.
	 */
	public HttpRequestTask setAssessmentRecord(Handler handler, int what, int arg1, String idCard, String itemId){
		JSONObject body = new JSONObject();

		try{
			body.put("IDCard", idCard);
			body.put("Assessment", itemId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/ClassroomAssessment/SetAssessmentRecord.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Empty body through the plain sender. getStudents is the class-filtered counterpart.
	 */
	public HttpRequestTask getTeachers(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/TeacherService/GetTeachersHandler.ashx", body);
		return requestTask;
	}

	public HttpRequestTask getStudents(Handler handler, int what, int arg1, String className){
		JSONObject body = new JSONObject();

		try{
			body.put("ClassName", className);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentService/GetStudentsHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The single student id is wrapped in a one-element JSONArray under SUserRefId. For example,
	 * stuId "s1" is sent as ["s1"], not as a bare string.
	 */
	public HttpRequestTask getStudentNoticeDetail(Handler handler, int what, int arg1, String noticeId, String stuId, String className){
		JSONObject body = new JSONObject();

		try{
			body.put("ClassNoticeRefId", noticeId);
			JSONArray sUserIds = new JSONArray();
			sUserIds.put(stuId);
			body.put("SUserRefId", sUserIds);
			body.put("ClassName", className);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/SGetNoticeDetailsHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The teacher-side variant sends no student array, only the notice reference and the class
	 * name, and it uses a different endpoint.
	 */
	public HttpRequestTask getTeacherNoticeDetail(Handler handler, int what, int arg1, String noticeId, String className){
		JSONObject body = new JSONObject();

		try{
			body.put("ClassNoticeRefId", noticeId);
			body.put("ClassName", className);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/TGetNoticeDetailsHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends only InspectCode through the plain sender. The same code value is passed again to
	 * uploadInspectPicture.
	 */
	public HttpRequestTask getUrlByInspectCode(Handler handler, int what, int arg1, String inspect){
		JSONObject body = new JSONObject();

		try{
			body.put("InspectCode", inspect);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/Inspect/GetUrlByCodeHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Despite its plural name, pictures is one string sent under the singular key Picture,
	 * together with the code and a status string.
	 */
	public HttpRequestTask uploadInspectPicture(Handler handler, int what, int arg1, String inspectCode, String status, String pictures){
		JSONObject body = new JSONObject();

		try{
			body.put("InspectCode", inspectCode);
			body.put("Status", status);
			body.put("Picture", pictures);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/Inspect/UploadPicHandle.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The student id goes under the generic key RefId and the icon string under Icon. Any encoding
	 * of the icon is done by the caller.
	 */
	public HttpRequestTask uploadStudentIcon(Handler handler, int what, int arg1, String stuId, String icon){
		JSONObject body = new JSONObject();

		try{
			body.put("RefId", stuId);
			body.put("Icon", icon);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentService/UploadStudentIconHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * DocsRefId selects the document folder. The same key is used by createTeacherDocumentDocs,
	 * uploadTeacherDocument and uploadDocFiles.
	 */
	public HttpRequestTask getTeacherDocumentDocs(Handler handler, int what, int arg1, String docRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("DocsRefId", docRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/TeacherDocument/GetTeacherDocumentDocsHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends a name and a reference together. Whether the reference means the new folder or its
	 * parent is decided by the server, not here.
	 */
	public HttpRequestTask createTeacherDocumentDocs(Handler handler, int what, int arg1, String docName, String docRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("DocsName", docName);
			body.put("DocsRefId", docRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/TeacherDocument/NewTeacherDocumentDocsHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends RefId and Type to the server. The caller's index is returned only through the
	 * Message's arg2.
	 */
	public HttpRequestTask deleteTeacherDocument(Handler handler, int what, int arg1, int index, String refId, String type){
		JSONObject body = new JSONObject();

		try{
			body.put("RefId", refId);
			body.put("Type", type);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = index;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/TeacherDocument/DeleteTeacherDocumentHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The file content is sent as one string under DocumentByteArray, so the caller must already
	 * have encoded the bytes. The request uses the default gzip timeout.
	 */
	public HttpRequestTask uploadTeacherDocument(Handler handler, int what, int arg1, String type, String docRefId,
												 String docName, String fileName, String fileContent){
		JSONObject body = new JSONObject();

		try{
			body.put("DocumentType", type);
			body.put("DocsRefId", docRefId);
			body.put("DocsName", docName);
			body.put("DocumentName", fileName);
			body.put("DocumentByteArray", fileContent);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/TeacherDocument/FileUploadHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds exactly the same body as getClassNotice, including the lowercase className key, but
	 * sends it to a different endpoint.
	 */
	public HttpRequestTask getStudentClassNotice(Handler handler, int what, int arg1, String type, String className,
										  int start, int size){
		JSONObject body = new JSONObject();

		try{
			body.put("Type", type);
			body.put("className", className);
			body.put("start", start);
			body.put("length", size);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/GetClassNoticeHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	public HttpRequestTask getStudentNoticeType(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/GetNoticeType.ashx", body);
		return requestTask;
	}

	/**
	 * Uses NoticeRefId like deleteNotice, but goes to a different endpoint.
	 */
	public HttpRequestTask deleteClassNotice(Handler handler, int what, int arg1, String noticeRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("NoticeRefId", noticeRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/DeleteClassNoticeHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The three lists are copied in order into JSONArrays. For example, refId ["a","b"] becomes
	 * "JobRefId":["a","b"], and an empty list becomes []. A null list throws NullPointerException,
	 * which this JSONException handler does not catch, so it reaches the caller. Score is a JSON
	 * number, and the timeout is 150.
	 */
	public HttpRequestTask gradeStudentJob(Handler handler, int what, int arg1, ArrayList<String> refId,
									String classNoticeRefId, int score, String comment, ArrayList<String> praise,
									ArrayList<String> criticize){
		JSONObject body = new JSONObject();


		try{
			JSONArray refIds = new JSONArray();
			for (int i = 0; i < refId.size(); i++) {
				refIds.put(refId.get(i));
			}
			body.put("JobRefId", refIds);
			body.put("ClassNoticeRefId", classNoticeRefId);
			body.put("Score", score);
			body.put("EvalComment", comment);
			JSONArray praises = new JSONArray();
			for (int i = 0; i < praise.size(); i++) {
				praises.put(praise.get(i));
			}
			body.put("Praise", praises);
			JSONArray criticizes = new JSONArray();
			for (int i = 0; i < criticize.size(); i++) {
				criticizes.put(criticize.get(i));
			}
			body.put("Criticize", criticizes);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequestWithTimeout(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/StudentJobGradeHandler.ashx", body, 150L);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Empty body through the gzip sender with the default timeout.
	 */
	public HttpRequestTask getJobEvalItems(Handler handler, int what, int arg1){
		JSONObject body = new JSONObject();
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;

		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/GetJobEvalItemHandler.ashx", body);
		return requestTask;
	}

	/**
	 * Type is put as an int here, while most other methods send Type as a string. The value's JSON
	 * type must match what this endpoint expects.
	 */
	public HttpRequestTask checkStudentJob(Handler handler, int what, int arg1, String classNoticeRefId, String className,
										   int type){
		JSONObject body = new JSONObject();

		try{
			body.put("ClassNoticeRefId", classNoticeRefId);
			body.put("ClassName", className);
			body.put("Type", type);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/TChecksStudentJobsHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the same keys as sendClassNotice (Title, ClassName, strContent, Imgs and Voices) plus
	 * ClassNoticeRefId to link the reply to its notice. The timeout is 150.
	 */
	public HttpRequestTask submitStudentJobReply(Handler handler, int what, int arg1, String title, String className,
												 String content, String noticeRefId, JSONArray imgs, JSONArray voices){
		JSONObject body = new JSONObject();

		try{
			body.put("Title", title);
			body.put("ClassName", className);
			body.put("strContent", content);
			body.put("ClassNoticeRefId", noticeRefId);
			body.put("Imgs", imgs);
			body.put("Voices", voices);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequestWithTimeout(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/SJobsReplyHandler.ashx", body, 150L);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes a reply by JobRefId alone.
	 */
	public HttpRequestTask deleteStudentJobReply(Handler handler, int what, int arg1, String jobRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("JobRefId", jobRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/DeleteSJobsReplyHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the same body as submitStudentJobReply plus JobRefId to name the reply being replaced,
	 * and a longer timeout of 180 instead of 150.
	 */
	public HttpRequestTask updateStudentJobReply(Handler handler, int what, int arg1, String jobRefId, String title, String className,
												 String content, String noticeRefId, JSONArray imgs, JSONArray voices){
		JSONObject body = new JSONObject();

		try{
			body.put("JobRefId", jobRefId);
			body.put("Title", title);
			body.put("ClassName", className);
			body.put("strContent", content);
			body.put("ClassNoticeRefId", noticeRefId);
			body.put("Imgs", imgs);
			body.put("Voices", voices);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequestWithTimeout(handler, msg, "http://www.campus-apps.example/SchoolApps/StudentJobs/UpdateSJobsReplyHandler.ashx", body, 180L);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The caller-built QR code array is nested under MoralQRCodes unchanged.
	 */
	public HttpRequestTask bindMoralQrCodes(Handler handler, int what, int arg1, JSONArray qrCodes){
		JSONObject body = new JSONObject();

		try{
			body.put("MoralQRCodes", qrCodes);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/MoralPort/MoralQRCodeBindHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The endpoint URL comes from the caller. Entries from others are put first, so Duration and
	 * VideoURL overwrite any entries with the same keys. For example, others
	 * {"Duration":"x","Title":"t"} with duration "12" yields Duration "12" and Title "t". A null
	 * others map throws NullPointerException, which propagates to the caller.
	 */
	public HttpRequestTask uploadVideo(Handler handler, int what, int arg1, String uploadUrl, String url, String duration,
									   HashMap<String, String> others){
		JSONObject body = new JSONObject();

		try{
			for (Map.Entry<String, String> pair: others.entrySet()){
				body.put(pair.getKey(), pair.getValue());
			}
			body.put("Duration", duration);
			body.put("VideoURL", url);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendJsonRequest(handler, msg, uploadUrl, body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * duration is truncated toward zero and sent as a string. For example, 4.9 becomes "4", and
	 * 0.5 becomes "0". A null Double throws NullPointerException. As in uploadVideo, the fixed
	 * keys are put after others and win on a clash.
	 */
	public HttpRequestTask uploadVoice(Handler handler, int what, int arg1, String uploadUrl, String voiceAmr, Double duration,
									   HashMap<String, String> others){
		JSONObject body = new JSONObject();

		try{
			for (Map.Entry<String, String> pair: others.entrySet()){
				body.put(pair.getKey(), pair.getValue());
			}
			body.put("Duration", String.valueOf(duration.intValue()));
			body.put("VoiceAmr", voiceAmr);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, uploadUrl, body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Here the order is reversed: Imgs is put before the entries from others. An "Imgs" entry in
	 * others would therefore replace the array with a string value.
	 */
	public HttpRequestTask uploadImagesWithParams(Handler handler, int what, int arg1, String uploadUrl, JSONArray newImgs,
										  HashMap<String, String> others){
		JSONObject body = new JSONObject();

		try{
			body.put("Imgs", newImgs);

			for (Map.Entry<String, String> pair: others.entrySet()){
				body.put(pair.getKey(), pair.getValue());
			}

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, uploadUrl, body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the folder reference and name with the files array under Document. FileUploadHandler
	 * is the single-file counterpart that uploadTeacherDocument uses.
	 */
	public HttpRequestTask uploadDocFiles(Handler handler, int what, int arg1, String refId, String name, JSONArray files){
		JSONObject body = new JSONObject();
		try{
			body.put("DocsRefId", refId);
			body.put("DocsName", name);
			body.put("Document", files);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/TeacherDocument/FilesUploadHandler.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The Folders key is added only when the list is non-null and non-empty. For example,
	 * ["Sports","Trip"] becomes "Folders":["Sports","Trip"], while null or an empty list leaves
	 * the key out altogether.
	 */
	public HttpRequestTask uploadAlbumImages(Handler handler, int what, int arg1, JSONArray newImgs, String title,
											 List<String> folders){
		JSONObject body = new JSONObject();

		try{
			body.put("Imgs", newImgs);
			body.put("Title", title);
			if (folders != null && folders.size() > 0){
				JSONArray folderArr = new JSONArray();
				for (String folder: folders){
					folderArr.put(folder);
				}
				body.put("Folders", folderArr);
			}

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/SchoolAlbums/UploadImages.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The caller passes a ready-made Message instead of what and arg1, so the caller sets every
	 * field. The Message then belongs to the started task and should not be reused.
	 */
	public HttpRequestTask getUploadFolderList(Handler handler, Message msg){
		JSONObject body = new JSONObject();
		HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolAlbums/GetUploadFolderList.ashx", body);
		return requestTask;
	}

	/**
	 * The endpoint path segment is schoolAlbums in lowercase here, while UploadImages uses
	 * SchoolAlbums. Both spellings are kept exactly as written. The paging keys are start and
	 * length, as elsewhere.
	 */
	public HttpRequestTask getAlbumFolderList(Handler handler, int what, int arg1, String className, int start, int size){
		JSONObject body = new JSONObject();

		try{
			body.put("ClassName", className);
			body.put("start", start);
			body.put("length", size);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolAlbums/GetAlbumFolderList.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pages through one album under AlbumRefId, using the same numeric start and length keys as
	 * the other list calls.
	 */
	public HttpRequestTask getThumbnailList(Handler handler, int what, int arg1, String refId, int start, int size){
		JSONObject body = new JSONObject();

		try{
			body.put("AlbumRefId", refId);
			body.put("start", start);
			body.put("length", size);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolAlbums/GetThumbnailList.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Both the album reference and the image reference are sent, so the image is identified within
	 * its album rather than by ImgRefId alone.
	 */
	public HttpRequestTask deleteAlbumImage(Handler handler, int what, int arg1, String albumRefId, String imgRefId){
		JSONObject body = new JSONObject();

		try{
			body.put("AlbumRefId", albumRefId);
			body.put("ImgRefId", imgRefId);

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;

			HttpRequestTask requestTask = sendGzipJsonRequest(handler, msg, "http://www.campus-apps.example/SchoolApps/schoolAlbums/DeleteImage.ashx", body);
			return requestTask;

		}catch (JSONException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * This is the default path for the plain sender, with a timeout of 90. Calls that need longer
	 * go through sendJsonRequestWithTimeout directly.
	 */
	protected HttpRequestTask sendJsonRequest(Handler handler, Message msg, String url, JSONObject body){
        return sendJsonRequestWithTimeout(handler, msg, url, body, 90L);
    }

    /**
     * Wraps the body in an envelope of the form {"head":{...},"body":{...}}. The head is rebuilt
     * from the stored user on every call.
     */
    protected HttpRequestTask sendJsonRequestWithTimeout(Handler handler, Message msg, String url, JSONObject body, long timeOut){
        HttpRequestTask requestTask = null;

        try{
            JSONObject httpBody = new JSONObject();
            httpBody.put("head", buildHeader());
            // A null body leaves the "body" key out of the envelope. Every public method in this
            // class passes a newly created object, so the key is present for all of them.
            if (body != null) {
                httpBody.put("body", body);
            }

            // The task receives two parameters: the URL first and the serialized envelope second.
            String[] urlAndBody = {url, httpBody.toString()};

            // The third argument is 1 here and 0 in sendGzipJsonRequestWithTimeout. It is the only
            // difference between the two send paths.
            requestTask = new HttpRequestTask(handler, msg, 1, timeOut);
            // Each request starts on its own newly created cached thread pool. Requests therefore
            // do not wait behind each other on a shared executor.
            requestTask.executeOnExecutor(Executors.newCachedThreadPool(), urlAndBody);

        }catch (JSONException e){
            // When the envelope cannot be built, no task is created, and the method returns null.
            e.printStackTrace();
        }
        return requestTask;
    }

	/**
	 * This is the default path for the gzip sender, with the same timeout of 90 as the plain
	 * sender.
	 */
	protected HttpRequestTask sendGzipJsonRequest(Handler handler, Message msg, String url, JSONObject body){
		return sendGzipJsonRequestWithTimeout(handler, msg, url, body, 90L);
	}

	/**
	 * Builds the same envelope as sendJsonRequestWithTimeout. Only the mode value given to
	 * HttpRequestTask differs.
	 */
	protected HttpRequestTask sendGzipJsonRequestWithTimeout(Handler handler, Message msg, String url, JSONObject body,
															long timeOut){
		HttpRequestTask requestTask = null;

		try{
			JSONObject httpBody = new JSONObject();
			httpBody.put("head", buildHeader());
			if (body != null) {
				httpBody.put("body", body);
			}

			String[] urlAndBody = {url, httpBody.toString()};

			// Mode 0 marks the gzip path. The handler, message and timeout are passed through
			// unchanged.
			requestTask = new HttpRequestTask(handler, msg, 0, timeOut);
			requestTask.executeOnExecutor(Executors.newCachedThreadPool(), urlAndBody);

		}catch (JSONException e){
			e.printStackTrace();
		}
		return requestTask;
	}

    // Request header identifying the member and the stored user; empty when no user is stored.
    protected JSONObject buildHeader(){
        // The stored user is read on every call. A user stored by a successful login is therefore
        // included in the headers of all requests sent afterwards.
        JSONObject info = new JSONObject();
		UserInfo userInfo = AppStorage.getUserInfo(context);
		
		if (userInfo != null){
			try {
				// The member reference is the same literal that login and getEventCategories put
				// in their bodies. The header does not include the password.
				info.put("MemberRefId", "YOUR_MEMBER_REF_ID");

				if (userInfo != null){
					info.put("UserRefId", userInfo.getUserRefId());
					info.put("UserId", userInfo.getUserId());
				}

			}catch (JSONException e){
                // If a put fails partway, keys already written stay in info, and the partly filled
                // header is still returned.
                e.printStackTrace();
            }
		}

        return info;
    }
}
