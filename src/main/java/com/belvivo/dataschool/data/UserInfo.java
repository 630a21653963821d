/*
 * An account record read from JSON and written back by toJson under the same nine keys, so its
 * output can be passed to the constructor again. The setters change only the login token, account,
 * password and the two flags. The id, login name, name and alias stay fixed after construction.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

// Keys: UserId, UserRefId, LoginName, Name, Alias, Account, Password, AliasSet, LoggedIn
public class UserInfo {
    private String userId;
    private String userRefId;
    private String loginName;
    private String name;
    private String alias;
    private String account;
    private String password;
    private boolean aliasSet;
    private boolean loggedIn;

    public UserInfo(JSONObject jsonObject){
        this.userId = JsonUtils.getString(jsonObject,"UserId","");
        this.userRefId = JsonUtils.getString(jsonObject,"UserRefId","");
        this.loginName = JsonUtils.getString(jsonObject,"LoginName","");
        this.name = JsonUtils.getString(jsonObject,"Name","");
        this.alias = JsonUtils.getString(jsonObject,"Alias","");
        this.account = JsonUtils.getString(jsonObject,"Account","");
        this.password = JsonUtils.getString(jsonObject,"Password","");
        this.aliasSet = JsonUtils.getBoolean(jsonObject,"AliasSet",false);
        // LoggedIn defaults to true while AliasSet defaults to false, so a stored record that
        // lacks the LoggedIn key reads back as logged in.
        this.loggedIn = JsonUtils.getBoolean(jsonObject,"LoggedIn",true);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserRefId() {
        return userRefId;
    }

    /**
     * The UserRefId is the login token: clearing it on logout makes LoginActivity ask again.
     */
    public void setToken(String token) {
        // The new value is what getUserRefId returns and what toJson writes under UserRefId.
        this.userRefId = token;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAliasSet() {
        return aliasSet;
    }

    public void setAliasSet(boolean aliasSet) {
        this.aliasSet = aliasSet;
    }

    /**
     * This class has no getter for the flag; it only reaches other code through toJson.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Writes every field, Password included, under the keys the constructor reads. Booleans are
     * stored as JSON booleans.
     */
    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("UserId",this.userId);
            obj.put("UserRefId",this.userRefId);
            obj.put("LoginName",this.loginName);
            obj.put("Name",this.name);
            obj.put("Alias",this.alias);
            obj.put("Account",this.account);
            obj.put("Password",this.password);
            obj.put("AliasSet",this.aliasSet);
            obj.put("LoggedIn",this.loggedIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
