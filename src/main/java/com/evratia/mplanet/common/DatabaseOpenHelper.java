/*
 * Opens the app's SQLite database on construction and keeps the open handle for callers. A new
 * file gets the APP_INFO table. An upgrade drops the tables and creates them again, so stored rows
 * are lost. openDatabase can swap the kept handle for one opened at the given dbPath.
 */
package com.evratia.mplanet.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private String dbFilePath = null;
	private String dbFileName = null;

	private SQLiteDatabase database = null;

	public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, String dbPath) {
		super(context, name, cursorFactory, DATABASE_VERSION);
		this.dbFilePath = dbPath;
		this.dbFileName = name;

		// getWritableDatabase runs onCreate or onUpgrade right here, so building the helper does
		// the disk work and table setup at once.
		this.database = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			String[] sqls = this.getCreateQueries();
			
			for (int i = 0; i < sqls.length; i++) {
				database.execSQL(sqls[i]);
			}
		} catch (SQLiteException e) {
			// Errors are only logged, so a failed creation leaves the database without APP_INFO
			// while its version is still recorded as current.
			Log.e(this.getClass().getName(), "Table creation fail.(" + e.getMessage() + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		// With DATABASE_VERSION at 1 this never runs; raising it to 2 drops APP_INFO and recreates
		// it empty.
		if (oldVersion < newVersion) {
			try {
				String[] sqls = this.getDropQueries();
				
				for (int i = 0; i < sqls.length; i++) {
					database.execSQL(sqls[i]);
				}
			} catch (SQLiteException e) {
				Log.e(this.getClass().getName(), "Table drop fail.(" + e.getMessage() + ")");
			}

			// tableCreate
			this.onCreate(database);
		}
	}

	public SQLiteDatabase getDatabase() {
		return this.database;
	}

	public SQLiteStatement getStatement(String sql) {
		return this.database.compileStatement(sql);
	}

	public SQLiteDatabase openDatabase(int mode) {

		SQLiteDatabase db = null;
		try {
			// Opens dbFilePath + "/" + dbFileName directly rather than the file the helper manages
			// by name; on failure null is returned and the kept handle stays as it was.
			this.database = SQLiteDatabase.openDatabase(this.dbFilePath + "/" + this.dbFileName, null, mode);
			db = this.database;
		} catch (SQLiteException e) {
			Log.e(this.getClass().getName(), "Database open fail.(" + e.getMessage() + ")");
		}
		return db;
	}

	@Override
	public synchronized void close() {

		// Closes whichever handle is kept, which may be the one from openDatabase, before the
		// helper's own.
		if (this.database != null)
			this.database.close();

		super.close();
	}

	private String[] getCreateQueries() {

		ArrayList<String> jndbList = new ArrayList<String>();
		StringBuffer jndbDdl = new StringBuffer();

		// APP_INFO
		jndbDdl.append("CREATE TABLE IF NOT EXISTS APP_INFO (");
		jndbDdl.append("  INFO_ID TEXT NOT NULL PRIMARY KEY,");
		jndbDdl.append("  INFO_DESC TEXT");
		jndbDdl.append(")");
		jndbList.add(jndbDdl.toString());

		String[] sqls = new String[jndbList.size()];
		jndbList.toArray(sqls);
		return sqls;
	}

	private String[] getDropQueries() {

		ArrayList<String> jndbList = new ArrayList<String>();
		jndbList.add("DROP TABLE IF EXISTS APP_INFO");
		String[] sqls = new String[jndbList.size()];
		jndbList.toArray(sqls);
		return sqls;
	}

}
