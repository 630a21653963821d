/*
 * Carries a document's type, name and content string and writes them into a JSON object under
 * DocumentType, DocumentName and DocumentByteArray.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDocument {
    private String documentType;
    private String documentName;
    private String documentByteArray;

    public UploadDocument() {}

    public UploadDocument(String type, String name, String byteArray) {
        documentType = type;
        documentName = name;
        documentByteArray = byteArray;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            // Fields left null, as with the no-argument constructor, are left out of the JSON,
            // since org.json drops keys put with null.
            jo.put("DocumentType", documentType);
            jo.put("DocumentName", documentName);
            jo.put("DocumentByteArray", documentByteArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }
}
