/*
 * Builds a list of MessageItem objects from a JSON array, one per element; an element that is not
 * a JSON object, or that the MessageItem constructor rejects with a JSONException, is skipped, so
 * the list can be shorter than the array.
 */
package com.belvivo.dataschool.common;

import java.util.ArrayList;

import com.belvivo.dataschool.data.MessageItem;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *
 * 将JSONArray转换为ArrayList<MessageItem>
 *
 */
public class DataItemList {
    private ArrayList<MessageItem> items;

    public DataItemList(JSONArray array) {
        items = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                MessageItem item = new MessageItem(array.getJSONObject(i));
                items.add(item);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public ArrayList<MessageItem> getItems() {
        return items;
    }
}
