/*
 * Static lists shared across the app and set by whatever code loads them. Nothing here fills them;
 * clearCache sets all five back to null.
 */
package com.belvivo.dataschool.utils;

import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.data.CertificateCategoryData;
import com.belvivo.dataschool.data.DrawerMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists loaded once and kept in memory until the user logs out; null until loaded.
 */
public class AppCache {
    public static ArrayList<String> assessmentTitles;
    public static ArrayList<AttendanceData> attendanceCategories;
    public static ArrayList<AttendanceData> attendanceWorks;
    public static HashMap<String, ArrayList<DrawerMenuItem>> categoryMenus;
    public static ArrayList<CertificateCategoryData> certificateCategories;

    /**
     * Every field, the menu map included, returns to null, the same state as before any list was
     * loaded.
     */
    public static void clearCache() {
        assessmentTitles = null;
        attendanceCategories = null;
        attendanceWorks = null;
        categoryMenus = null;
        certificateCategories = null;
    }
}
