/*
 * Represents one homework entry parsed from JSON, or a bare header row, for lists ordered by date.
 * The JSON constructor parses InsertTime into a Date and derives a dateGroup key from it, so items
 * on the same day share one key. compareTo orders items newest first. Header items made by the
 * second constructor carry only a date and a group key.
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
 * Raw Comparable: compareTo casts its argument, so comparing with anything but a HomeworkItem
 * throws ClassCastException.
 */
public class HomeworkItem implements Comparable {
    private static final String TAG = HomeworkItem.class.getSimpleName();

    private String refId;
    private String memberRefId;
    private String title;
    private String content;
    private String insertTime;
    private Date date;
    private String type;
    private String createUserRefId;
    private int hwStatus;
    private boolean isHeader = false;

    private Uri typeIcon;

    private String dateGroup;

    public HomeworkItem(JSONObject jo) throws JSONException {
        refId = JsonUtils.getString(jo, "RefId", "");
        memberRefId = JsonUtils.getString(jo, "MemberRefId", "");

        title = JsonUtils.getString(jo, "Title", "");
        content = JsonUtils.getString(jo, "Content", "");

        insertTime = JsonUtils.getString(jo, "InsertTime", "");

        // Example inputs: "2015-03-08 14:05:00" first, then "2015/03/08 14:05:00". A time that
        // reads in neither form throws, so the list leaves this item out.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = sdf.parse(insertTime);
        } catch (ParseException e) {
            Logger.logErrorMessage(TAG, insertTime + ", " + e.toString());
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                date = sdf1.parse(insertTime);
            } catch (ParseException e1) {
                Logger.logErrorMessage(TAG, insertTime + ", " + e.toString());
                throw new JSONException(insertTime + ", " + e1.toString());
            }
        }

        // Day key with the weekday in Chinese, e.g. an InsertTime of "2015-03-08 14:05:00" gives
        // "2015-03-08" followed by the Chinese weekday name.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.CHINA);
        dateGroup = sdf2.format(date);

        type = JsonUtils.getString(jo, "Type", "");
        typeIcon = AppStorage.toUri(JsonUtils.getString(jo, "TypeIcon", ""));
        createUserRefId = JsonUtils.getString(jo, "CreateUserRefId", "");
        // HWStatus defaults to 0 when missing.
        hwStatus = JsonUtils.getInt(jo, "HWStatus", 0);
    }

    /**
     * Builds an item carrying only the header flag, group key and date. All other fields stay null
     * or zero.
     */
    public HomeworkItem(boolean isHeader, String dateGroup, Date date) {
        this.isHeader = isHeader;
        this.dateGroup = dateGroup;
        this.date = date;
    }

    /**
     * Orders by descending time: returns -1 when this item is later than msg, 1 when earlier, and
     * 0 on the same millisecond. Both items need a non-null date; a header built with a null date
     * throws NullPointerException here.
     */
    public int compareByDate(HomeworkItem msg) {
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

    public String getContent() {
        return content;
    }

    @Override
    public int compareTo(Object o) {
        return compareByDate((HomeworkItem) o);
    }

    public Date getDate() {
        return date;
    }

    public Uri getTypeIcon() {
        return typeIcon;
    }

    public String getDateGroup() {
        return dateGroup;
    }

    public int getHwStatus() {
        return hwStatus;
    }

    public boolean isHeader() {
        return isHeader;
    }
}
