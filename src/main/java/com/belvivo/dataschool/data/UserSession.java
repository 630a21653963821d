/*
 * The signed-in user's role, profile links, photo permissions and class list, parsed from server
 * JSON and written back by toJson under the same keys. The role string decides isTeacher and
 * isStudent; any other value makes both false. The current class comes from this list combined
 * with the class index that AppStorage keeps, so the list order must stay the same as when that
 * index was stored.
 */
package com.belvivo.dataschool.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.AppStorage;

// Keys: Role ("Teacher", "Student" or "Parent"), UserName, Icon, AvatarUrl, AboutUrl, QrCodeUrl, CanUploadImages, CanDeleteImages, Classes (ClassInfo objects)
public class UserSession {
    private String role;
    private String userName;
    private String icon;
    private String avatarUrl;
    private String aboutUrl;
    private String qrCodeUrl;
    private boolean canUploadImages;
    private boolean canDeleteImages;
    /**
     * Initialized where it is declared, so a missing Classes array leaves an empty list rather
     * than null.
     */
    private ArrayList<ClassInfo> classes = new ArrayList<ClassInfo>();

    public UserSession(JSONObject jsonObject) throws JSONException {
        this.role = JsonUtils.getString(jsonObject,"Role","");
        this.userName = JsonUtils.getString(jsonObject,"UserName","");
        this.icon = JsonUtils.getString(jsonObject,"Icon","");
        this.avatarUrl = JsonUtils.getString(jsonObject,"AvatarUrl","");
        this.aboutUrl = JsonUtils.getString(jsonObject,"AboutUrl","");
        this.qrCodeUrl = JsonUtils.getString(jsonObject,"QrCodeUrl","");
        this.canUploadImages = JsonUtils.getBoolean(jsonObject,"CanUploadImages",false);
        this.canDeleteImages = JsonUtils.getBoolean(jsonObject,"CanDeleteImages",false);
        // A null result, when Classes is absent, is skipped. An element that is not an object
        // makes getJSONObject throw JSONException, which the constructor passes on to its caller.
        JSONArray array = JsonUtils.getJsonArray(jsonObject,"Classes");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                classes.add(new ClassInfo(array.getJSONObject(i)));
            }
        }
    }

    public boolean isTeacher() {
        // The constant is compared first, so a missing or empty role is never a teacher.
        return "Teacher".equals(role);
    }

    /** The student side: a student or a student's parent. */
    public boolean isStudent() {
        // Example: the role "Admin" gives false here and also false from isTeacher.
        return "Student".equals(role) || "Parent".equals(role);
    }

    /**
     * True unless the user has exactly one class: the current class is then chosen from the list.
     */
    public boolean isClassInfoMissing() {
        // With zero classes this is also true, and getCurrentClass then returns null for any
        // stored index.
        return classes.size() != 1;
    }

    public boolean canUploadImages() {
        return canUploadImages;
    }

    /**
     * Whether the user may delete album photos.
     */
    public boolean canDeleteImages() {
        return canDeleteImages;
    }

    public String getUserName() {
        return userName;
    }

    public String getIcon() {
        return icon;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getAboutUrl() {
        return aboutUrl;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public ArrayList<ClassInfo> getClasses() {
        // Returns the field itself, not a copy, so changes the caller makes to the list change
        // this session.
        return classes;
    }

    /**
     * Names come out in the same order as getClasses, so position i here matches the class index
     * that getCurrentClass resolves.
     */
    public ArrayList<String> getClassNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (ClassInfo classInfo : classes) {
            names.add(classInfo.getClassName());
        }
        return names;
    }

    /**
     * The class at the stored class index, or null when there is none.
     */
    public ClassInfo getCurrentClass(Context context) {
        int index = AppStorage.getClassIndex(context);
        // The range check covers a stale or unset index. For example, a stored 2 with two classes,
        // or any negative value, gives null.
        return index >= 0 && index < classes.size() ? classes.get(index) : null;
    }

    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("Role",this.role);
            obj.put("UserName",this.userName);
            obj.put("Icon",this.icon);
            obj.put("AvatarUrl",this.avatarUrl);
            obj.put("AboutUrl",this.aboutUrl);
            obj.put("QrCodeUrl",this.qrCodeUrl);
            obj.put("CanUploadImages",this.canUploadImages);
            obj.put("CanDeleteImages",this.canDeleteImages);
            JSONArray array = new JSONArray();
            for (ClassInfo classInfo : classes) {
                // Each ClassInfo writes itself, so the Classes array can be parsed back by the
                // constructor.
                array.put(classInfo.toJson());
            }
            obj.put("Classes",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
