/*
 * Brings the app's local SQLite database up to date in the background, then closes the activity
 * that started the task. On the worker thread, doInBackground first checks for the info table. If
 * it is missing, every table is dropped and a whole database file is downloaded over HTTP into the
 * activity's database path; the task gives up if the table is still missing afterwards. Otherwise
 * it reads three last-sync dates from the info table. For locations, countries and vessel records
 * in turn, it asks the server how many rows changed since that date, pulls them page by page and
 * upserts them, and stamps today's date into the matching info column only when every page
 * succeeded. All steps share the one helper held by the App instance, and onPostExecute finishes
 * the activity on the UI thread whatever the outcome.
 */
package com.evratia.mplanet.sample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import com.evratia.mplanet.App;
import com.evratia.mplanet.common.DatabaseOpenHelper;
import com.evratia.mplanet.common.Util;
import com.mellelix.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the activity as its only parameter and hands the same activity back as its result so
 * onPostExecute can finish it; only params[0] is ever read.
 */
public class InitTask extends AsyncTask<Activity, Void, Activity> {

    /**
     * Whole database file fetched by downloadDBFile when the info table is missing; the response
     * body is written byte for byte to the database path.
     */
    private static final String DOWNLOAD_URL = "http://m.shipping.example/mobile/app.sqlite";
    /**
     * Endpoint for every count and page request; the six requests differ in their f_cmd value and
     * in the date and index parameters sent with it.
     */
    private static final String SERVER_URL = "http://m.shipping.example/mobile/COMMON.do";
    /**
     * Page size for the row fetches; the start_idx and end_idx spans sent are 1..2000, 2001..4000
     * and so on.
     */
    private static final int AMOUNT = 2000;

    @SuppressLint("SdCardPath") @Override
    protected Activity doInBackground(Activity... params) {
        // All database access in this task goes through this one helper, and the cast requires the
        // activity's application to be an App.
        DatabaseOpenHelper dbHelper = ((App) params[0].getApplication()).getDbHelper();

        // A missing info table means there is no usable database yet, so every existing table is
        // dropped before the downloaded file is written over the database path.
        if (isFirstInstall(dbHelper)) {
            dropTables(dbHelper);

            // The target is the database file whose name comes from the database_file_name string
            // resource.
            downloadDBFile(params[0].getDatabasePath(params[0].getString(R.string.database_file_name)).getPath());

            // The download failed: there is no database to update
            if (isFirstInstall(dbHelper)) {
                return params[0];
            }
        }

        String countryUpdateDate = null;
        String locationUpdateDate = null;
        String vslCntrUpdateDate = null;
        String query = "SELECT COUNTRY, LOCATION, VSL_CNTR FROM IHANJIN_INFO";

        Cursor dataCursor = dbHelper.getDatabase().rawQuery(query, null);
        // Only the first row of the info table is read. Each column holds the last date its data
        // set was synced, in the yyyy-MM-dd form written below, and the date is sent to the server
        // with a time appended.
        if (dataCursor.moveToFirst()) {
            countryUpdateDate = dataCursor.getString(0);
            locationUpdateDate = dataCursor.getString(1);
            vslCntrUpdateDate = dataCursor.getString(2);
        }
        dataCursor.close();

        // Today's date as yyyy-MM-dd
        StringBuffer updateValue = new StringBuffer();
        // Calendar months are zero-based, hence the +1, and values under 10 get a leading zero, so
        // month index 2 becomes "03" and day 7 becomes "07".
        Calendar now = Calendar.getInstance();
        updateValue.append(now.get(Calendar.YEAR));
        updateValue.append("-");
        updateValue.append((now.get(Calendar.MONTH) + 1) < 10 ?
                "0" + (now.get(Calendar.MONTH) + 1) : (now.get(Calendar.MONTH) + 1));
        updateValue.append("-");
        updateValue.append(now.get(Calendar.DAY_OF_MONTH) < 10 ?
                "0" + now.get(Calendar.DAY_OF_MONTH) : now.get(Calendar.DAY_OF_MONTH));

        // A count of 0 means either that nothing changed or that the request failed; in both cases
        // the table and its date are left as they are.
        long locationUpdateCount = checkLocationUpdate(locationUpdateDate);
        if (locationUpdateCount > 0) {
            // The LOCATION date moves to today only when every page was applied. On failure the
            // old date stays, so the next run asks again from the same date. The UPDATE has no
            // WHERE clause, so it stamps every row of the info table.
            if (locationUpdate(locationUpdateDate, locationUpdateCount, dbHelper)) {
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE IHANJIN_INFO ");
                sql.append("SET LOCATION = ?");
                SQLiteStatement sqLiteStatement = dbHelper.getStatement(sql.toString());
                // All three stamps bind the same date string built once above.
                sqLiteStatement.bindString(1, updateValue.toString());
                sqLiteStatement.execute();
            }
        }

        // Countries go through the same count, fetch and stamp steps, whether or not the location
        // step succeeded.
        long countryUpdateCount = checkCountryUpdate(countryUpdateDate);
        if (countryUpdateCount > 0) {
            if (countryUpdate(countryUpdateDate, countryUpdateCount, dbHelper)) {
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE IHANJIN_INFO ");
                sql.append("SET COUNTRY = ?");
                SQLiteStatement sqLiteStatement = dbHelper.getStatement(sql.toString());
                sqLiteStatement.bindString(1, updateValue.toString());
                sqLiteStatement.execute();
            }
        }

        // Vessel records are synced last, by the same steps.
        long vslCntrUpdateCount = checkVslCntrUpdate(vslCntrUpdateDate);
        if (vslCntrUpdateCount > 0) {
            if (vslCntrUpdate(vslCntrUpdateDate, vslCntrUpdateCount, dbHelper)) {
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE IHANJIN_INFO ");
                sql.append("SET VSL_CNTR = ?");
                SQLiteStatement sqLiteStatement = dbHelper.getStatement(sql.toString());
                sqLiteStatement.bindString(1, updateValue.toString());
                sqLiteStatement.execute();
            }
        }

        return params[0];
    }

    @Override
    protected void onPostExecute(Activity activity) {
        // The activity is finished after the download or the syncs, however they ended; no outcome
        // is passed back from doInBackground.
        activity.finish();
        super.onPostExecute(activity);
    }

    // The info table is missing until the database file has been downloaded once
    private boolean isFirstInstall(DatabaseOpenHelper dbHelper) {
        // Starts true and is cleared only when the query runs without throwing, so any exception,
        // including a missing table, leaves it true.
        boolean isFileNotFound = true;

        try {
            String query = "SELECT * FROM IHANJIN_INFO";
            Cursor c = dbHelper.getDatabase().rawQuery(query, null);

            // The row count is only logged, so an empty table still counts as installed.
            Log.d("iCargo", c.getCount() + "");
            c.close();

            isFileNotFound = false;
        } catch (Exception e) {
            Log.d("iCargo", "Not Found IHANJIN_INFO.");
        }

        return isFileNotFound;
    }

    /**
     * Streams the response body to the given path. Any failure is only logged, so the caller
     * detects a failed download by checking again for the info table.
     */
    private void downloadDBFile(String filepath) {
        try {
            URL url = new URL(DOWNLOAD_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // FileOutputStream creates or truncates the file at the database path before any bytes
            // arrive.
            FileOutputStream fos = new FileOutputStream(new File(filepath));
            InputStream is = conn.getInputStream();

            // Copies the body in 32 KiB chunks; read returns -1 at end of stream, which ends the
            // loop.
            byte[] buffer = new byte[1024 * 32];
            int size = 0;

            while ((size = is.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
            }

            is.close();
            fos.close();
            conn.disconnect();
        } catch (Exception e) {
            Log.e("iCargo", "File Download Fail.");
        }
    }

    /**
     * Drops every table listed in sqlite_master inside one transaction. The transaction is marked
     * successful even when a drop throws, so tables dropped before an error stay dropped.
     */
    private void dropTables(DatabaseOpenHelper dbHelper) {
        dbHelper.getDatabase().beginTransaction();

        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT name FROM SQLITE_MASTER ");
            sql.append("WHERE TYPE = ?");
            // Binding "table" as the type leaves indexes, views and triggers out of the list.
            String[] selectionArgs = new String[]{"table"};

            Cursor tableCursor = dbHelper.getDatabase().rawQuery(sql.toString(), selectionArgs);

            if (tableCursor.moveToFirst()) {
                do {
                    String tableName = tableCursor.getString(0);
                    // The table name is concatenated because SQLite cannot bind identifiers in
                    // DDL.
                    SQLiteStatement sqLiteStatement = dbHelper.getStatement("DROP TABLE " + tableName);
                    sqLiteStatement.execute();

                    sqLiteStatement.close();
                } while (tableCursor.moveToNext());
            }
            tableCursor.close();
        } catch (Exception e) {
            Log.e("iCargo", "Table Drop Error.");
        }

        dbHelper.getDatabase().setTransactionSuccessful();
        dbHelper.getDatabase().endTransaction();
    }

    /**
     * Asks the server how many location rows changed since the given date. The count is read from
     * the pagerows field of the first element of list, and a null response or malformed JSON
     * yields 0, which the caller treats as nothing to fetch.
     */
    private long checkLocationUpdate(String updateDate) {
        long resultCount = 0L;

        Properties parameters = new Properties();
        parameters.put("f_cmd", "11");
        // The stored yyyy-MM-dd date gets the time 00:00:00 appended, making it a midnight
        // timestamp.
        parameters.put("eai_evnt_dt", updateDate + " 00:00:00");

        // A null result is treated as a failed request and turned into a JSONException, so one
        // catch handles both cases.
        String result = Util.connection(SERVER_URL, parameters);

        try {
            if (result == null) {
                throw new JSONException("No Data.");
            }

            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("list");

            // The count arrives as a string and is parsed with Long.valueOf, so "4500" becomes
            // 4500.
            resultCount = Long.valueOf(jsonArray.getJSONObject(0).getString("pagerows"));
        } catch (JSONException e) {
            Log.e("iCargo", "Server Connection Fail.");
        }

        return resultCount;
    }

    /**
     * Fetches maxCount rows in pages and upserts each row into MDM_LOCATION by LOC_CD. Each page
     * is its own transaction, so pages before a failed one stay committed while the method returns
     * false; true means every page was applied.
     */
    private boolean locationUpdate(String updateDate, long maxCount, DatabaseOpenHelper dbHelper) {
        // Rows are fetched in pages of AMOUNT
        int repeat = (int) (maxCount / AMOUNT);
        // Rounds up to whole pages: maxCount 4500 gives 4500 / 2000 = 2, plus 1 for the remaining
        // 500, so 3 pages; maxCount 4000 gives exactly 2.
        repeat = maxCount % AMOUNT != 0 ? repeat + 1 : repeat;

        for (int i = 0; i < repeat; i++) {
            // Page i asks for rows AMOUNT*i+1 to AMOUNT*(i+1), so the last end_idx can exceed
            // maxCount; with a count of 4500 the third page asks for 4001..6000.
            int startIdx = ((AMOUNT * i) + 1);
            int endIdx = (AMOUNT * (i + 1));

            Properties parameters = new Properties();
            parameters.put("f_cmd", "12");
            parameters.put("eai_evnt_dt", updateDate + " 00:00:00");
            parameters.put("start_idx", startIdx + "");
            parameters.put("end_idx", endIdx + "");

            String result = Util.connection(SERVER_URL, parameters);

            try {
                if (result == null) {
                    throw new JSONException("No Data.");
                }

                JSONObject resultJson = new JSONObject(result);
                JSONArray dataArray = resultJson.getJSONArray("list");

                // The transaction begins only after the response has parsed, so a null or
                // malformed response never leaves one open.
                dbHelper.getDatabase().beginTransaction();

                // An empty list commits an empty transaction and the loop moves on to the next
                // page.
                for (int j = 0; j < dataArray.length(); j++) {
                    JSONObject rowData = dataArray.getJSONObject(j);
                    StringBuffer checkSql = new StringBuffer();

                    // Upsert by check first: a code already present is updated, and an unknown one
                    // is inserted.
                    checkSql.append("SELECT COUNT(*) FROM MDM_LOCATION WHERE LOC_CD = ?");
                    String[] checkArgs = new String[]{
                            rowData.getString("locCd")
                    };

                    Cursor checkCursor = dbHelper.getDatabase().rawQuery(checkSql.toString(), checkArgs);

                    long count = 0;
                    if (checkCursor.moveToFirst()) {
                        count = checkCursor.getLong(0);
                    }
                    checkCursor.close();

                    if (count == 0) {
                        StringBuffer insertSql = new StringBuffer();
                        insertSql.append("INSERT INTO MDM_LOCATION (LOC_CD, LOC_NM, STE_CD, CALL_PORT_FLG, CONTI_CD, LOC_LAT, LOC_LON) ");
                        insertSql.append("VALUES (?, ?, ?, ?, ?, ?, ?)");
                        SQLiteStatement sqLiteStatement = dbHelper.getStatement(insertSql.toString());
                        // Every field, latitude and longitude included, is bound as text. A
                        // missing key throws JSONException, which aborts the whole page.
                        sqLiteStatement.bindString(1, rowData.getString("locCd"));
                        sqLiteStatement.bindString(2, rowData.getString("locNm"));
                        sqLiteStatement.bindString(3, rowData.getString("steCd"));
                        sqLiteStatement.bindString(4, rowData.getString("callPortFlg"));
                        sqLiteStatement.bindString(5, rowData.getString("contiCd"));
                        sqLiteStatement.bindString(6, rowData.getString("locLat"));
                        sqLiteStatement.bindString(7, rowData.getString("locLon"));
                        sqLiteStatement.executeInsert();
                    } else {
                        StringBuffer updateSql = new StringBuffer();
                        updateSql.append("UPDATE MDM_LOCATION ");
                        updateSql.append("SET LOC_NM = ?, STE_CD = ?, CALL_PORT_FLG = ?, ");
                        updateSql.append("  CONTI_CD = ?, LOC_LAT = ?, LOC_LON = ? ");
                        updateSql.append("WHERE LOC_CD = ? ");
                        SQLiteStatement sqLiteStatement = dbHelper.getStatement(updateSql.toString());
                        sqLiteStatement.bindString(1, rowData.getString("locNm"));
                        sqLiteStatement.bindString(2, rowData.getString("steCd"));
                        sqLiteStatement.bindString(3, rowData.getString("callPortFlg"));
                        sqLiteStatement.bindString(4, rowData.getString("contiCd"));
                        sqLiteStatement.bindString(5, rowData.getString("locLat"));
                        sqLiteStatement.bindString(6, rowData.getString("locLon"));
                        // The key is bound last because it fills the WHERE placeholder that
                        // follows the SET list.
                        sqLiteStatement.bindString(7, rowData.getString("locCd"));
                        sqLiteStatement.execute();
                    }
                }

                dbHelper.getDatabase().setTransactionSuccessful();
                dbHelper.getDatabase().endTransaction();
            } catch (JSONException e) {
                Log.e("iCargo", "Server Connection Fail.");
                // A row failed after the transaction began: ending it rolls this page back
                if (dbHelper.getDatabase().inTransaction()) {
                    dbHelper.getDatabase().endTransaction();
                }

                // Returning false skips all later pages and keeps the caller from advancing the
                // LOCATION date.
                return false;
            }
        }

        return true;
    }

    /**
     * The same count request as for locations, sent with its own f_cmd value; it returns 0 on any
     * failure.
     */
    private long checkCountryUpdate(String updateDate) {
        long resultCount = 0L;

        Properties parameters = new Properties();
        parameters.put("f_cmd", "13");
        parameters.put("eai_evnt_dt", updateDate + " 00:00:00");

        String result = Util.connection(SERVER_URL, parameters);

        try {
            if (result == null) {
                throw new JSONException("No Data.");
            }

            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("list");

            resultCount = Long.valueOf(jsonArray.getJSONObject(0).getString("pagerows"));
        } catch (JSONException e) {
            Log.e("iCargo", "Server Connection Fail.");
        }

        return resultCount;
    }

    /**
     * Pages country rows exactly as locationUpdate does and upserts them into MDM_COUNTRY keyed by
     * CNT_CD. The same per-page commit and false-on-first-failure rules apply.
     */
    private boolean countryUpdate(String updateDate, long maxCount, DatabaseOpenHelper dbHelper) {
        int repeat = (int) (maxCount / AMOUNT);
        repeat = maxCount % AMOUNT != 0 ? repeat + 1 : repeat;

        for (int i = 0; i < repeat; i++) {
            int startIdx = ((AMOUNT * i) + 1);
            int endIdx = (AMOUNT * (i + 1));

            Properties parameters = new Properties();
            parameters.put("f_cmd", "14");
            parameters.put("eai_evnt_dt", updateDate + " 00:00:00");
            parameters.put("start_idx", startIdx + "");
            parameters.put("end_idx", endIdx + "");

            String result = Util.connection(SERVER_URL, parameters);

            try {
                if (result == null) {
                    throw new JSONException("No Data.");
                }

                JSONObject resultJson = new JSONObject(result);
                JSONArray dataArray = resultJson.getJSONArray("list");

                dbHelper.getDatabase().beginTransaction();

                for (int j = 0; j < dataArray.length(); j++) {
                    JSONObject rowData = dataArray.getJSONObject(j);
                    StringBuffer checkSql = new StringBuffer();

                    // CNT_CD decides between insert and update; the other three fields are
                    // overwritten on a match.
                    checkSql.append("SELECT COUNT(*) FROM MDM_COUNTRY WHERE CNT_CD = ?");
                    String[] checkArgs = new String[]{
                            rowData.getString("cntCd")
                    };

                    Cursor checkCursor = dbHelper.getDatabase().rawQuery(checkSql.toString(), checkArgs);

                    long count = 0;
                    if (checkCursor.moveToFirst()) {
                        count = checkCursor.getLong(0);
                    }
                    checkCursor.close();

                    if (count == 0) {
                        StringBuffer insertSql = new StringBuffer();
                        insertSql.append("INSERT INTO MDM_COUNTRY (CNT_CD, CNT_NM, CUST_CONTI_CD, CURR_CD) ");
                        insertSql.append("VALUES (?, ?, ?, ?)");
                        SQLiteStatement sqLiteStatement = dbHelper.getStatement(insertSql.toString());
                        sqLiteStatement.bindString(1, rowData.getString("cntCd"));
                        sqLiteStatement.bindString(2, rowData.getString("cntNm"));
                        sqLiteStatement.bindString(3, rowData.getString("custContiCd"));
                        sqLiteStatement.bindString(4, rowData.getString("currCd"));
                        sqLiteStatement.executeInsert();
                    } else {
                        StringBuffer updateSql = new StringBuffer();
                        updateSql.append("UPDATE MDM_COUNTRY ");
                        updateSql.append("SET CNT_NM = ?, CUST_CONTI_CD = ?, CURR_CD = ? ");
                        updateSql.append("WHERE CNT_CD = ?");
                        SQLiteStatement sqLiteStatement = dbHelper.getStatement(updateSql.toString());
                        // Bind order follows the SET list, with CNT_CD last for the WHERE clause.
                        sqLiteStatement.bindString(1, rowData.getString("cntNm"));
                        sqLiteStatement.bindString(2, rowData.getString("custContiCd"));
                        sqLiteStatement.bindString(3, rowData.getString("currCd"));
                        sqLiteStatement.bindString(4, rowData.getString("cntCd"));
                        sqLiteStatement.executeInsert();
                    }
                }

                dbHelper.getDatabase().setTransactionSuccessful();
                dbHelper.getDatabase().endTransaction();
            } catch (JSONException e) {
                Log.e("iCargo", "Server Connection Fail.");
                // A row failed after the transaction began: ending it rolls this page back
                if (dbHelper.getDatabase().inTransaction()) {
                    dbHelper.getDatabase().endTransaction();
                }

                // A failed page stops the loop, so the COUNTRY date in the info table keeps its
                // old value.
                return false;
            }
        }

        return true;
    }

    /**
     * Count request for vessel rows, with the same parsing and the same 0-on-failure rule as the
     * other two count requests.
     */
    private long checkVslCntrUpdate(String updateDate) {
        long resultCount = 0L;

        Properties parameters = new Properties();
        parameters.put("f_cmd", "15");
        parameters.put("eai_evnt_dt", updateDate + " 00:00:00");

        String result = Util.connection(SERVER_URL, parameters);

        try {
            if (result == null) {
                throw new JSONException("No Data.");
            }

            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("list");

            resultCount = Long.valueOf(jsonArray.getJSONObject(0).getString("pagerows"));
        } catch (JSONException e) {
            Log.e("iCargo", "Server Connection Fail.");
        }

        return resultCount;
    }

    /**
     * Pages vessel rows into MDM_VSL_CNTR keyed by VSL_CD, with one transaction per page and a
     * false result on the first failed page.
     */
    private boolean vslCntrUpdate(String updateDate, long maxCount, DatabaseOpenHelper dbHelper) {
        int repeat = (int) (maxCount / AMOUNT);
        repeat = maxCount % AMOUNT != 0 ? repeat + 1 : repeat;

        for (int i = 0; i < repeat; i++) {
            int startIdx = ((AMOUNT * i) + 1);
            int endIdx = (AMOUNT * (i + 1));

            Properties parameters = new Properties();
            parameters.put("f_cmd", "16");
            parameters.put("eai_evnt_dt", updateDate + " 00:00:00");
            parameters.put("start_idx", startIdx + "");
            parameters.put("end_idx", endIdx + "");

            String result = Util.connection(SERVER_URL, parameters);

            try {
                if (result == null) {
                    throw new JSONException("No Data.");
                }

                JSONObject resultJson = new JSONObject(result);
                JSONArray dataArray = resultJson.getJSONArray("list");

                dbHelper.getDatabase().beginTransaction();

                for (int j = 0; j < dataArray.length(); j++) {
                    JSONObject rowData = dataArray.getJSONObject(j);
                    StringBuffer checkSql = new StringBuffer();

                    // VSL_CD decides between insert and update for each row in the page.
                    checkSql.append("SELECT COUNT(*) FROM MDM_VSL_CNTR WHERE VSL_CD = ?");
                    String[] checkArgs = new String[]{
                            rowData.getString("vslCd")
                    };

                    Cursor checkCursor = dbHelper.getDatabase().rawQuery(checkSql.toString(), checkArgs);

                    long count = 0;
                    if (checkCursor.moveToFirst()) {
                        count = checkCursor.getLong(0);
                    }
                    checkCursor.close();

                    if (count == 0) {
                        StringBuffer insertSql = new StringBuffer();
                        insertSql.append("INSERT INTO MDM_VSL_CNTR (VSL_CD, VSL_ENG_NM, CRR_CD, FDR_DIV_CD) ");
                        insertSql.append("VALUES (?, ?, ?, ?)");
                        SQLiteStatement sqLiteStatement = dbHelper.getStatement(insertSql.toString());
                        sqLiteStatement.bindString(1, rowData.getString("vslCd"));
                        sqLiteStatement.bindString(2, rowData.getString("vslEngNm"));
                        sqLiteStatement.bindString(3, rowData.getString("crrCd"));
                        sqLiteStatement.bindString(4, rowData.getString("fdrDivCd"));
                        sqLiteStatement.executeInsert();
                    } else {
                        StringBuffer updateSql = new StringBuffer();
                        updateSql.append("UPDATE MDM_VSL_CNTR ");
                        updateSql.append("SET VSL_ENG_NM = ?, CRR_CD = ?, FDR_DIV_CD = ? ");
                        updateSql.append("WHERE VSL_CD = ?");
                        SQLiteStatement sqLiteStatement = dbHelper.getStatement(updateSql.toString());
                        // Bind order follows the SET list, with VSL_CD last for the WHERE clause.
                        sqLiteStatement.bindString(1, rowData.getString("vslEngNm"));
                        sqLiteStatement.bindString(2, rowData.getString("crrCd"));
                        sqLiteStatement.bindString(3, rowData.getString("fdrDivCd"));
                        sqLiteStatement.bindString(4, rowData.getString("vslCd"));
                        sqLiteStatement.executeInsert();
                    }
                }

                dbHelper.getDatabase().setTransactionSuccessful();
                dbHelper.getDatabase().endTransaction();
            } catch (JSONException e) {
                Log.e("iCargo", "Server Connection Fail.");
                // A row failed after the transaction began: ending it rolls this page back
                if (dbHelper.getDatabase().inTransaction()) {
                    dbHelper.getDatabase().endTransaction();
                }

                // Returning false leaves the VSL_CNTR date unchanged, so the next run requests the
                // same range again.
                return false;
            }
        }

        // True only when every page, or no page at all, was processed without a JSON or response
        // failure.
        return true;
    }
}
