/*
 * Collects a role's account values, set one at a time as strings, and turns them into a
 * JSONObject. ICC_SDK_T.putAcctData quotes that object's text into its page call. Nothing here
 * reads the values back, so toJSONObject is their only way out.
 */
package com.melrodor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A role's data for the page, under the keys that ICC_SDK.putAcctData(String, int) reads.
 */
public class ICC_AcctData {
    private String balance;
    private String created;
    /**
     * The only value that is not a string; toJSONObject nests it as an object under "extra", so
     * the page receives structure rather than text.
     */
    private JSONObject extra;
    private String id;
    private String lv;
    private String partyId;
    private String partyName;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private String vip;

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    /**
     * Unset values are left out.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("balance", balance);
            json.putOpt("created", created);
            json.putOpt("extra", extra);
            json.putOpt("id", id);
            json.putOpt("lv", lv);
            json.putOpt("partyId", partyId);
            json.putOpt("partyName", partyName);
            json.putOpt("roleId", roleId);
            json.putOpt("roleName", roleName);
            json.putOpt("serverId", serverId);
            json.putOpt("serverName", serverName);
            json.putOpt("vip", vip);
        } catch (JSONException e) {
            // A failure is printed and not rethrown, and any key put before it stays in the
            // returned object.
            e.printStackTrace();
        }
        // Never null; when no setter was called the result is an empty object.
        return json;
    }
}
