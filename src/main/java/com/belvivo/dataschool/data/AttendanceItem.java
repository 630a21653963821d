/*
 * A value pair built by the caller and serialized with toJson. It has no getters, so toJson is its
 * only output.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

// Keys: ItemName, SelectedValue
public class AttendanceItem {
    private String itemName;
    private String selectedValue;

    public AttendanceItem(String itemName, String selectedValue) {
        this.itemName = itemName;
        this.selectedValue = selectedValue;
    }

    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("ItemName",this.itemName);
            obj.put("SelectedValue",this.selectedValue);
        } catch (JSONException e) {
            // A null field does not throw here; JSONObject.put with a null value leaves that key
            // out of the object.
            e.printStackTrace();
        }
        return obj;
    }
}
