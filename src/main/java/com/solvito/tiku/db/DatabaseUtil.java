/*
 * Keeps one row per recording id in a SQLite table, with a download status string and a local file
 * path. queryByVodId reads a row into a LiveVod, and UpdateVodId writes one.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * 录制件下载记录的数据库，以 vodId 为键
 */
public class DatabaseUtil extends SQLiteOpenHelper {
	private static final String TABLE = "livevod";

	public DatabaseUtil(Context context) {
		// Passes schema version 1 to the helper, which calls onCreate only when the database file
		// does not exist yet.
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// vodId is the primary key, so there is at most one row per id, and an update can hit at
		// most one row.
		db.execSQL("CREATE TABLE " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 没有记录时返回空的 LiveVod（status 为 ""）
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "status", "localPath" },
				"vodId = ?", new String[] { vodId }, null, null, null);
		try {
			// When no row matches, moveToFirst is false and the LiveVod keeps its "" defaults, so
			// an unknown id reads as status "".
			if (cursor.moveToFirst()) {
				vod.status = cursor.getString(0);
				vod.localPath = cursor.getString(1);
			}
		} finally {
			cursor.close();
		}
		return vod;
	}

	// 写入状态和本地路径，没有记录时新增
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		SQLiteDatabase db = getWritableDatabase();
		// update returns the number of rows changed. A result of 0 means no row has this id yet,
		// so the key is added to the same values and the row is inserted.
		if (db.update(TABLE, values, "vodId = ?", new String[] { vodId }) == 0) {
			values.put("vodId", vodId);
			db.insert(TABLE, null, values);
		}
	}
}
