/*
 * Serves autocomplete data to the web page as a JSON string, either from the local SQLite database
 * or from a remote request. execute picks the path by the "type" key. "D" runs a parameterized SQL
 * query and wraps the rows in ComResVO. "R" sends name-value pairs and parses the reply as JSON or
 * XML, depending on the xml2json_useflg string resource. Failures in either path come back as an
 * "F" ComResVO string rather than an exception.
 */
package com.evratia.mplanet.modules;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.evratia.mplanet.App;
import com.evratia.mplanet.common.DatabaseOpenHelper;
import com.evratia.mplanet.common.Util;
import com.evratia.mplanet.common.vo.ComResVO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class AutoComplete {
    private Activity activity = null;

    public AutoComplete(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null when "type" is missing or is neither "D" nor "R", since no branch sets result
     * then.
     */
    public String execute(JSONObject parameter) {
        String result = null;

        try {
            if (parameter.getString("type").equals("D")) {
                JSONObject queryParameter = parameter.getJSONObject("query");
                result = this.executeQuery(queryParameter);
            } else if (parameter.getString("type").equals("R")) {
                JSONObject requestParameter = parameter.getJSONObject("request");
                result = this.request(requestParameter);
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
        }

        return result;
    }

    /**
     * Expects "query" as SQL text and "data" as an array of bind values. Each element is read with
     * getString, so [1, "a"] binds "1" and "a".
     */
    private String executeQuery(JSONObject parameter) {
        String query = null;
        String[] values = null;

        try {
            query = parameter.getString("query");

            // An empty query takes the same path as a missing key and yields "F" with exception
            // text "JSONException : Not Found Query.".
            if (query == null || query.equals("")) {
                throw new JSONException("Not Found Query.");
            }

            JSONArray data = parameter.getJSONArray("data");

            ArrayList<String> temp = new ArrayList<String>();
            for (int i = 0; i < data.length(); i++) {
                temp.add(data.getString(i));
            }

            values = new String[temp.size()];
            temp.toArray(values);
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
            // Passes a null list, so this JSON has no "list" key, unlike the database failures
            // below, which send an empty array.
            ComResVO resVo = new ComResVO("JSONException : " + e.getMessage(), "F", 0, null);
            return resVo.getJSONObject().toString();
        }

        Cursor cursor = null;
        ComResVO resVo = null;
        // The database helper comes from the application object, so the activity's application
        // must be an App.
        DatabaseOpenHelper dbHelper = ((App)this.activity.getApplication()).getDbHelper();

        try {
            cursor = dbHelper.getDatabase().rawQuery(query, values);

            JSONArray list = new JSONArray();
            if (cursor.moveToFirst()) {
                do {
                    JSONObject temp = new JSONObject();

                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Column names are lowercased with Locale.US so keys do not depend on the
                        // device locale, e.g. USER_NM becomes "user_nm". Every value is read as a
                        // string.
                        temp.put(cursor.getColumnName(i).toLowerCase(Locale.US), cursor.getString(i));
                    }

                    list.put(temp);
                } while (cursor.moveToNext());
            }

            // count is the cursor's row count, so it matches the number of objects in list.
            resVo = new ComResVO("", "S", cursor.getCount(), list);
            cursor.close();
        } catch (SQLiteException e) {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(this.getClass().getName(), "SQLiteException : " + e.getMessage());
            resVo = new ComResVO("SQLiteException : " + e.getMessage(), "F", 0, new JSONArray());
        } catch (JSONException e) {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
            resVo = new ComResVO("JSONException : " + e.getMessage(), "F", 0, new JSONArray());
        }

        return resVo.getJSONObject().toString();
    }

    private String request(JSONObject parameter) {
        String url = null;
        Properties properties = new Properties();
        String data = null;
        String list = null;

        try {
            url = parameter.getString("url");

            JSONObject nvp = parameter.getJSONObject("data");
            Iterator<String> key = nvp.keys();

            while (key.hasNext()) {
                String temp_key = key.next();
                // Every value is stored as a string, so numbers and booleans in "data" are sent as
                // text.
                properties.put(temp_key, nvp.getString(temp_key));
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
            ComResVO resVo = new ComResVO("JSONException : " + e.getMessage(), "F", 0, new JSONArray());
            return resVo.getJSONObject().toString();
        }

        // 기존 방식으로 HttpURLConnection을 이용할 시 AutoComplete는 기존 Util.connection을 이용하고
        // WebSvc형식 사용시나 xml2json_useflg = true로 입력된 경우는 WebSvc방식으로 연결합니다.
        if(this.activity.getResources().getIdentifier("xml2json_useflg", "string", this.activity.getPackageName()) == 0
                || "".equalsIgnoreCase(this.activity.getString(this.activity.getResources().getIdentifier("xml2json_useflg", "string", this.activity.getPackageName())))
                || "false".equalsIgnoreCase(this.activity.getString(this.activity.getResources().getIdentifier("xml2json_useflg", "string", this.activity.getPackageName())))) {
        	// Util.connection is used when xml2json_useflg is absent, empty or "false" (case
        	// ignored). Only "true" selects connectionForWebSvc; any other value leaves data null.
        	data = Util.connection(url, properties);
        } else  if("true".equalsIgnoreCase(this.activity.getString(this.activity.getResources().getIdentifier("xml2json_useflg", "string", this.activity.getPackageName())))){
        	data = Util.connectionForWebSvc(url, properties);
        }

        try {
            if (data == null) {
                // A null reply from either connection, or an unrecognized flag value, is reported
                // as "Request Fail.".
                ComResVO resVo = new ComResVO("Request Fail.", "F", 0, new JSONArray());
                list = resVo.getJSONObject().toString();
            }
            // 기존 String 값을 JSON형태로 변환하는 부분입니다. 
            else if(this.activity.getResources().getIdentifier("xml2json_useflg", "string", this.activity.getPackageName()) == 0
                    || "".equalsIgnoreCase(this.activity.getString(this.activity.getResources().getIdentifier("xml2json_useflg", "string", this.activity.getPackageName())))
                    || "false".equalsIgnoreCase(this.activity.getString(this.activity.getResources().getIdentifier("xml2json_useflg", "string", this.activity.getPackageName())))) {
            	// The reply must be a JSON object. "isSuccess" is then set to "S" on it,
            	// overwriting any value the server sent; a reply that is not an object throws into
            	// the catch below.
            	JSONObject conFinJSON = new JSONObject(data);
            	conFinJSON.put("isSuccess", "S");
            	list = conFinJSON.toString();
            }
            // XML형식(WebSvc방식으로 넘어온 XML형식의 값을 JSON형태로 변환하는 부분입니다. 
            else  if("true".equalsIgnoreCase(this.activity.getString(this.activity.getResources().getIdentifier("xml2json_useflg", "string", this.activity.getPackageName())))){
            	// XML.toJSONObject turns the XML reply into nested objects keyed by element name
            	// before "isSuccess" is added.
            	JSONObject conFinJSON = XML.toJSONObject(data);
            	conFinJSON.put("isSuccess", "S");
            	list = conFinJSON.toString();
            }
        } catch (Exception e) {
            // Catches any Exception, so a parse failure in either format becomes an "F" result
            // with an empty list.
            Log.e(this.getClass().getName(), "Exception : " + e.getMessage());
            ComResVO resVo = new ComResVO("Exception : " + e.getMessage(), "F", 0, new JSONArray());
            list = resVo.getJSONObject().toString();
        }

        Log.d("AutoComplete", "list : " + list);

        return list;
    }

}
