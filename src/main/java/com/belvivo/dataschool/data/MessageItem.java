/*
 * Parses one message entry from JSON, turning InsertTime into a Date and a per-day group key that
 * getCatalog returns. compareTo sorts messages newest first through compareByDate. All fields are
 * set once in the constructor and only read afterwards.
 */
package com.belvivo.dataschool.data;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with anything but a MessageItem
 * throws ClassCastException.
 */
public class MessageItem implements Comparable {
    private static final String TAG = MessageItem.class.getSimpleName();

    private String refId;
    private String memberRefId;
    private String title;
    private String content;
    private String insertTime;
    private String type;

    private int isRead;
    private String readTime;

    private String url;

    private String createUserRefId;

    private Date date;

    private String dateGroup;

    private Uri iconUri;

    public MessageItem(JSONObject jo) throws JSONException {
        refId = JsonUtils.getString(jo, "RefId", "");
        memberRefId = JsonUtils.getString(jo, "MemberRefId", "");

        title = JsonUtils.getString(jo, "Title", "");
        content = JsonUtils.getString(jo, "Content", "");

        insertTime = JsonUtils.getString(jo, "InsertTime", "");

        // Tries the slash form first, e.g. "2015/03/08 14:05:00"; if that fails, tries the dash
        // form "2015-03-08 14:05:00". A time that reads in neither form throws, so DataItemList
        // skips this message.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            date = sdf.parse(insertTime);
        } catch (ParseException e) {
            Logger.logErrorMessage(TAG, insertTime + ", " + e.toString());
            e.printStackTrace();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = sdf1.parse(insertTime);
            } catch (ParseException e1) {
                Logger.logErrorMessage(TAG, insertTime + ", " + e.toString());
                e.printStackTrace();
                throw new JSONException(insertTime + ", " + e1.toString());
            }
        }

        // The group key uses slashes, e.g. "2015/03/08" followed by the weekday name in Chinese,
        // and every message of one calendar day gets the same key.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd EEEE", Locale.CHINA);
        dateGroup = sdf2.format(date);
        Logger.logWarn(TAG, "groupString = " + dateGroup);

        type = JsonUtils.getString(jo, "Type", "");
        iconUri = AppStorage.toUri(JsonUtils.getString(jo, "TypeIcon", ""));

        // Url falls back to null, not "", so a message without a link has a null url.
        url = JsonUtils.getString(jo, "Url", null);

        createUserRefId = JsonUtils.getString(jo, "CreateUserRefId", "");

        // IsRead defaults to 0 when missing.
        isRead = JsonUtils.getInt(jo, "IsRead", 0);

        readTime = JsonUtils.getString(jo, "ReadTime", "");
    }

    /**
     * Descending by time: returns -1 when this message is newer than msg, 1 when older, and 0 when
     * equal to the millisecond. A list sorted with it starts with the newest. Both dates are
     * non-null because the constructor throws otherwise.
     */
    public int compareByDate(MessageItem msg) {
        if (date.getTime() > msg.getDate().getTime()) {
            return -1;
        } else if (date.getTime() < msg.getDate().getTime()) {
            return 1;
        } else
            return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getRefId() {
        return refId;
    }

    public int getIsRead() {
        return isRead;
    }

    @Override
    public int compareTo(Object o) {
        return compareByDate((MessageItem) o);
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public Uri getTypeIcon() {
        return iconUri;
    }

    public String getCatalog() {
        return dateGroup;
    }
}
