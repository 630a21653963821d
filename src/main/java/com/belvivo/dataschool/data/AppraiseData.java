/*
 * Reads an appraisal (an integer score, two lists of strings and a free-text comment) from a
 * JSONObject. toJson writes it back under the same keys the constructor reads. The constructor
 * fills the lists once. The getters return those same list objects, so any change a caller makes
 * to them shows up in later toJson output.
 */
package com.belvivo.dataschool.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.Logger;

public class AppraiseData {
    private static final String TAG = AppraiseData.class.getSimpleName();

    private int score;
    /**
     * Both lists are set at declaration, so each is an empty list rather than null when the JSON
     * has no matching array.
     */
    private ArrayList<String> goodAppraises = new ArrayList<String>();
    private ArrayList<String> badAppraises = new ArrayList<String>();
    private String comment;

    public AppraiseData(JSONObject jsonObject){
        this.score = JsonUtils.getInt(jsonObject,"Score",0);
        JSONArray jsonArray = JsonUtils.getJsonArray(jsonObject,"GoodAppraise");
        if(jsonArray != null && jsonArray.length() > 0){
            for(int i = 0;i < jsonArray.length();i++){
                // Each element is read in its own try, so one element that getString rejects is
                // logged and skipped while the others still load; a failure at index 1 of three
                // leaves two entries.
                try{
                    goodAppraises.add(jsonArray.getString(i));
                }catch (JSONException e){
                    Logger.logErrorMessage(TAG, e.toString());
                }
            }
        }

        // The same loop runs again for "BadAppraise", reusing the jsonArray variable.
        jsonArray = JsonUtils.getJsonArray(jsonObject,"BadAppraise");
        if(jsonArray != null && jsonArray.length() > 0){
            for(int i = 0;i < jsonArray.length();i++){
                try{
                    badAppraises.add(jsonArray.getString(i));
                }catch (JSONException e){
                    Logger.logErrorMessage(TAG, e.toString());
                }
            }
        }

        this.comment = JsonUtils.getString(jsonObject,"Comment","");
    }

    public ArrayList<String> getBadAppraises() {
        return badAppraises;
    }

    public ArrayList<String> getGoodAppraises() {
        return goodAppraises;
    }

    public int getScore() {
        return score;
    }

    public String getComment() {
        return comment;
    }

    /**
     * 转换成JSONObject对象
     */
    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("Score",score);

            // The array is always written, even when the list is empty, so the output always
            // carries both appraisal keys.
            JSONArray array = new JSONArray();
            for(int i = 0;i<goodAppraises.size();i++){
                array.put(goodAppraises.get(i));
            }
            obj.put("GoodAppraise",array);

            array = new JSONArray();
            for(int i = 0;i<badAppraises.size();i++){
                array.put(badAppraises.get(i));
            }
            obj.put("BadAppraise",array);

            obj.put("Comment",this.comment);
        } catch (JSONException e) {
            // On failure the partly filled obj is still returned, holding only the keys put before
            // the exception.
            e.printStackTrace();
        }
        return obj;
    }
}
