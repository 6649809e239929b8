/*
 * Runs one SQL statement from the web page off the UI thread and hands the ComResVO result as JSON
 * to a named JavaScript callback. doInBackground reads "query", "type", "callback" and the "data"
 * bind values. It then either reads rows ("R") or runs a write through a compiled statement, and
 * onPostExecute calls the callback with the result.
 */
package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.evratia.mplanet.App;
import com.evratia.mplanet.common.DatabaseOpenHelper;
import com.evratia.mplanet.common.vo.ComResVO;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteQuery extends AsyncTask<JSONObject, Void, String> {
    private Activity activity = null;
    private WebView webView = null;

    private String callbackFunc = null;

    public ExecuteQuery(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected String doInBackground(JSONObject... params) {
        String query = null;
        String type = null;
        String[] values = null;
        JSONObject parameter = params[0];

        try {
            query = parameter.getString("query");

            if (query == null || query.equals("")) {
                throw new JSONException("Not Found Query.");
            }

            type = parameter.getString("type");
            // Read after query and type, so if either of those is missing the JSONException leaves
            // callbackFunc null and onPostExecute calls nothing.
            callbackFunc = parameter.getString("callback");

            JSONArray data = parameter.getJSONArray("data");

            ArrayList<String> temp = new ArrayList<String>();
            for (int i = 0; i < data.length(); i++) {
                temp.add(data.getString(i));
            }

            values = new String[temp.size()];
            temp.toArray(values);
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
            ComResVO resVo = new ComResVO("JSONException : " + e.getMessage(), "F", 0, null);
            return resVo.getJSONObject().toString();
        }

        Cursor cursor = null;
        ComResVO resVo = null;
        DatabaseOpenHelper dbHelper = ((App) this.activity.getApplication()).getDbHelper();

        try {
            // Any type other than "R" takes the statement path. "I" returns the new row id; every
            // other type executes and reports count 0.
            if (type.equals("R")) {
                cursor = dbHelper.getDatabase().rawQuery(query, values);

                JSONArray list = new JSONArray();
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject temp = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            temp.put(cursor.getColumnName(i).toLowerCase(Locale.US), cursor.getString(i));
                        }

                        list.put(temp);
                    } while (cursor.moveToNext());
                }

                resVo = new ComResVO("", "S", cursor.getCount(), list);
                cursor.close();
            } else {
                SQLiteStatement sql = dbHelper.getStatement(query);

                for (int i = 0; i < values.length; i++) {
                    // SQLite bind indexes start at 1, so values[0] fills the first "?"; every
                    // value is bound as text.
                    sql.bindString(i + 1, values[i]);
                }

                long count = 0;

                if (type.equals("I")) {
                    count = sql.executeInsert();
                } else {
                    sql.execute();
                }

                // Clears the bound values after execution so the statement does not keep them.
                sql.clearBindings();

                // A write result has no list, so its JSON has no "list" key and count carries the
                // insert row id or 0.
                resVo = new ComResVO("", "S", count, null);
            }
        } catch (SQLiteException e) {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(this.getClass().getName(), "SQLiteException : " + e.getMessage());
            // Database failures also pass a null list, so error JSON from this class never has a
            // "list" key.
            resVo = new ComResVO("SQLiteException : " + e.getMessage(), "F", 0, null);
        } catch (JSONException e) {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
            resVo = new ComResVO("JSONException : " + e.getMessage(), "F", 0, null);
        }

        return resVo.getJSONObject().toString();
    }

    @Override
    protected void onPostExecute(String result) {
        if (callbackFunc != null && !callbackFunc.equals("")) {
            // The result is inserted as a literal, so the callback receives an object such as
            // {"exception":"","isSuccess":"S","count":1}.
            this.webView.loadUrl("javascript:" + callbackFunc + "(" + result + ");");
        }
    }

}
