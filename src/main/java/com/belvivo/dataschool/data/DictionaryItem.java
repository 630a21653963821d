package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 * One dictionary entry. Missing strings become empty and a missing SequenceNum becomes 0.
 */
public class DictionaryItem {
    private String refId;
    private String itemName;
    private String itemValue;
    private String itemComment;
    private String dictionaryItemRefId;
    private int sequenceNum;

    public DictionaryItem(JSONObject jo) {
        refId = JsonUtils.getString2(jo, "RefId", "");
        itemName = JsonUtils.getString2(jo, "ItemName", "");
        itemValue = JsonUtils.getString2(jo, "ItemValue", "");
        itemComment = JsonUtils.getString2(jo, "ItemComment", "");
        dictionaryItemRefId = JsonUtils.getString2(jo, "DictionaryItemRefId", "");
        // Stored, but only the item name has a getter.
        sequenceNum = JsonUtils.getInt2(jo, "SequenceNum", 0);
    }

    public String getItemName() {
        return itemName;
    }
}
