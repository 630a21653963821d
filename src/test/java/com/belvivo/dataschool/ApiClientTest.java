/*
 * Calls ApiClient directly and checks the raw replies. Each call's returned task goes to
 * standIn.await; the reply Message the handler copied is then decoded with ServerResponse. The
 * what and arg values given to each call come back on that message.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.UnreadCounts;
import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The request protocol against the stand-in server: HttpRequestTask, ApiClient, ServerResponse. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ApiClient apiClient = new ApiClient(context);
    private Message reply;
    /**
     * The message is copied with Message.obtain because the looper recycles the original once the
     * callback returns; returning true marks it handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        reply = Message.obtain(msg);
        return true;
    });

    private ServerResponse login(String password) throws Exception {
        // Awaiting the task returned by login ensures the handler has stored reply before its
        // "response" string is read.
        standIn.await(apiClient.login(handler, 0, 0, "teacher1", password));
        return new ServerResponse(reply.getData().getString("response"));
    }

    @Test
    public void loginSucceeds() throws Exception {
        ServerResponse response = login("123456");
        // 10000 is the success code; 1001 below is the error code for wrong credentials, which
        // comes with the server's message.
        assertEquals(10000, response.getErrorCode());
        UserInfo userInfo = new UserInfo(response.getBody());
        assertEquals("7A1C2E10-0001-4000-8000-000000000001", userInfo.getUserRefId());
        assertEquals("王芳", userInfo.getName());
    }

    @Test
    public void wrongPasswordGivesServerError() throws Exception {
        ServerResponse response = login("wrong");
        assertEquals(1001, response.getErrorCode());
        assertEquals("账号或密码错误", response.getErrorMessage());
    }

    @Test
    public void gzipRequestAndReply() throws Exception {
        // The logged-in user is saved to AppStorage before getReadLog runs.
        AppStorage.saveUserInfo(context, new UserInfo(login("123456").getBody()));
        standIn.await(apiClient.getReadLog(handler, 16, 0, "一年级(1)班"));
        ServerResponse response = new ServerResponse(reply.getData().getString("response"));
        assertEquals(10000, response.getErrorCode());
        // One notice is counted as read in the reply's body.
        assertEquals(1, new UnreadCounts(response.getBody()).getNoticeIsRead());
        assertEquals("一年级(1)班", standIn.server.lastRequest("user/GetReadLog").getJSONObject("body").getString("ClassName"));
    }

    @Test
    public void timeCheckGivesDate() throws Exception {
        standIn.await(apiClient.checkNetwork(handler, 38, 0));
        // The what value 38 given to checkNetwork comes back unchanged on the reply.
        assertEquals(38, reply.what);
        assertEquals(10000, new ServerResponse(reply.getData().getString("response")).getErrorCode());
        // The reply's Date must be within one minute of the device clock, so it holds the server's
        // current time in milliseconds.
        assertTrue(Math.abs(reply.getData().getLong("Date") - System.currentTimeMillis()) < 60000);
    }
}
