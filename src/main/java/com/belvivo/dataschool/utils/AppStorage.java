/*
 * Keeps file locations under the public Downloads folder and the signed-in user's data (user info,
 * school profile, selected class index) in static fields. Each save method sets the in-memory
 * field and then commits it to the "Preference" SharedPreferences, as a JSON string or an int.
 * Each getter returns the cached field, or, when it is empty (null or -1) and a Context is
 * available, rebuilds it from the stored value. File helpers create the DataSchool directory on
 * demand before returning a path inside it, and the delete helpers remove those files again.
 */
package com.belvivo.dataschool.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.data.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStorage {

    private static final String logTag = AppStorage.class.getSimpleName();

    /**
     * Both paths are fixed once, in the static block below, as sibling folders inside public
     * Downloads, and carry no trailing slash.
     */
    private static final String dataDir;
    private static final String docDir;

    /**
     * A null value means the data has not been loaded yet or has been cleared; the getters then
     * fall back to preferences.
     */
    private static volatile UserInfo userInfo = null;

    private static volatile UserSession schoolProfile = null;

    /**
     * The value -1 marks "not yet read"; getClassIndex replaces it with the stored value, or 0 if
     * nothing is stored.
     */
    private static int classIndex = -1;

    static {
        dataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DataSchool";
        docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DataSchoolDoc";
    }

    /**
     * Only paths starting with "/" get the server prefix, so "/img/a.jpg" becomes the base URL
     * plus "/img/a.jpg". Any other string, such as an absolute URL, is returned unchanged. A null
     * path throws NullPointerException.
     */
    public static String resolveUrl(String path) {
        if (path.startsWith("/"))
            return "http://www.campus-portal.example/SchoolApps" + path;

        return path;
    }

    public static Uri toUri(String path) {
        return Uri.parse(resolveUrl(path));
    }

    /**
     * The directory is created so the caller can write straight away, but the file itself is not
     * created. Every call returns the same name, so each new capture overwrites the last one.
     */
    public static File getTempImageFile() {
        File dir = new File(dataDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dataDir, "dataschool_temp.jpg");
    }

    public static File getCropTempFile() {

        File dir = new File(dataDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dataDir + "/dataschool_crop_temp.jpg");
    }

    /**
     * If the destination already exists, FileOutputStream truncates it. Any failure propagates to
     * the caller after the streams are closed.
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {

        FileInputStream is = null;
        FileOutputStream os = null;

        if (!destFile.exists()) {
            destFile.createNewFile();
        }
        //io处理部分		
        FileChannel fcin = null;
        FileChannel fcout = null;
        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(destFile);

            fcin = is.getChannel();
            fcout = os.getChannel();
            // 获取大文件大小
            long size = fcin.size();
            long pos = 0;

            // 循环传输直到全部复制完成
            do {
                // transferFrom can move fewer bytes than requested, so pos advances by the count
                // actually copied. For example, with size 10 MB and a first transfer of 8 MB, the
                // next call asks for the remaining 2 MB at offset 8 MB.
                pos = pos + fcout.transferFrom(fcin, pos, size - pos);
            } while (pos < size);
        } catch (Exception e) {
            // 复制失败时抛给调用方
            throw e;
        } finally {
            // The channels and streams are closed in finally, so they are released on both success
            // and failure.
            if (fcin != null) {
                fcin.close();
            }
            if (is != null) {
                is.close();
            }
            if (fcout != null) {
                fcout.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    public static String getApkPath() {
        File dir = new File(dataDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dataDir + "/DataSchool.apk";
    }

    /**
     * Children are deleted first, depth-first, because File.delete fails on a directory that is
     * not empty.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                deleteRecursive(new File(fileOrDirectory + "/" + child));
            }
        }

        fileOrDirectory.delete();
    }

    public static void clearDataDir() {
        deleteRecursive(new File(dataDir));
    }

    /**
     * getApkPath also recreates the data directory as a side effect.
     */
    public static void deleteApk() {
        File file = new File(getApkPath());

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The stored record is overwritten with a copy whose token is null and whose logged-in flag is
     * false, so the other fields survive. The cache is then dropped. When nothing is cached,
     * preferences are left untouched.
     */
    public static void clearUserInfo(Context context) {
        if (userInfo != null) {
            userInfo.setToken(null);
            userInfo.setLoggedIn(false);

            SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = pref.edit();
            preferenceEditor.putString("UserInfo", userInfo.toJson().toString());
            preferenceEditor.commit();

            userInfo = null;
        }
    }

    public static void saveUserInfo(Context context, UserInfo user) {
        userInfo = user;

        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = pref.edit();
        // A null user is stored as "", which getUserInfo treats as "nothing stored".
        preferenceEditor.putString("UserInfo", userInfo != null ? userInfo.toJson().toString() : "");
        preferenceEditor.commit();
    }

    public static void saveSchoolProfile(Context context, UserSession profile) {
        schoolProfile = profile;

        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = pref.edit();
        // The same "" convention applies here as for user info.
        preferenceEditor.putString("UserSchoolProfile", schoolProfile != null ? schoolProfile.toJson().toString() : "");
        preferenceEditor.commit();
    }

    public static void saveClassIndex(Context context, int index) {
        classIndex = index;

        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = pref.edit();
        // commit writes synchronously, so the value is on disk before the method returns.
        preferenceEditor.putInt("UserSchoolProfileClassIndex", classIndex);
        preferenceEditor.commit();
    }

    public static UserInfo getUserInfo(Context context) {

        // Without a Context, only the cache is returned and preferences are not consulted.
        if (context == null)
            return userInfo;

        if (userInfo == null) {
            Logger.logWarn(logTag, "sUserInfo is null");
            SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);

            if (pref != null) {
                String str = pref.getString("UserInfo", "");

                if (str.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(str);
                        // If parsing fails, the cache stays null, so the next call reads and
                        // parses preferences again.
                        userInfo = new UserInfo(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return userInfo;
    }

    public static UserSession getSchoolProfile(Context context) {

        // Same pattern as getUserInfo: null Context means the cache only, and a parse failure
        // leaves the cache null so the next call retries.
        if (context == null)
            return schoolProfile;

        if (schoolProfile == null) {
            Logger.logWarn(logTag, "sUserSchoolProfile is null");
            SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);

            if (pref != null) {
                String str = pref.getString("UserSchoolProfile", "");

                if (str.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(str);
                        schoolProfile = new UserSession(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return schoolProfile;
    }

    public static int getClassIndex(Context context) {
        if (classIndex == -1) {
            SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);

            if (pref != null) {
                // The result (0 when nothing is stored) is cached, so later calls skip
                // preferences. A null Context while the value is -1 throws NullPointerException.
                classIndex = pref.getInt("UserSchoolProfileClassIndex", 0);
            }
        }

        return classIndex;
    }

    public static String getDataDir() {
        return dataDir;
    }

    public static String getDocDir() {
        return docDir;
    }
}
