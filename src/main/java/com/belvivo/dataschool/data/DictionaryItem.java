/*
 * Reads one dictionary entry from JSON into five strings that default to "" and a sequence number
 * that defaults to 0, and exposes the item name through getItemName.
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class DictionaryItem {
    private String refId;
    private String itemName;
    private String itemValue;
    private String itemComment;
    private String dictionaryItemRefId;
    private int sequenceNum;

    public DictionaryItem(JSONObject jo) {
        refId = JsonUtils.getString(jo, "RefId", "");
        itemName = JsonUtils.getString(jo, "ItemName", "");
        itemValue = JsonUtils.getString(jo, "ItemValue", "");
        itemComment = JsonUtils.getString(jo, "ItemComment", "");
        dictionaryItemRefId = JsonUtils.getString(jo, "DictionaryItemRefId", "");
        sequenceNum = JsonUtils.getInt(jo, "SequenceNum", 0);
    }

    public String getItemName() {
        return itemName;
    }
}
