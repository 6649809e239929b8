/*
 * Carries the result of a query or request back to the web page. It holds exception text, a
 * success flag, a row count and a JSON array of rows, and turns them into one JSONObject that
 * callers stringify.
 */
package com.evratia.mplanet.common.vo;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComResVO {
    private String exception = null;
    /**
     * Holds "S" or "F" as set by the callers here; the no-argument constructor starts it at "F".
     */
    private String isSuccess = null;
	private long count = 0;
	private JSONArray list = null;
	
	public ComResVO() {
		this.exception = "";
		this.isSuccess = "F";
		this.list = new JSONArray();
	}
	
	public ComResVO(String exception, String isSuccess, long count, JSONArray list) {
		this.exception = exception;
        this.isSuccess = isSuccess;
		this.count = count;
		this.list = list;
	}
	
	public String getException() {
		return exception;
	}
	public void setException(String exception) {
		this.exception = exception;
	}

    public String isSuccess() {
        return isSuccess;
    }

    public void setSuccess(String isSuccess) {
        this.isSuccess = isSuccess;
    }

	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
	public JSONArray getList() {
		return list;
	}
	public void setList(JSONArray list) {
		this.list = list;
	}
	
	/**
	 * On JSONException the result is null rather than a partial object. When list is null, as
	 * ExecuteQuery passes for writes and failures, org.json drops the mapping, so the output has
	 * no "list" key.
	 */
	public JSONObject getJSONObject() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("exception", this.exception);
            jsonObject.put("isSuccess", this.isSuccess);
			jsonObject.put("count", this.count);
			jsonObject.put("list", this.list);
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
			jsonObject = null;
		}
		
		return jsonObject;
	}
}
