// Stand-in for the Getui push SDK's core state: a() the instance, j() the SDK's database helper on the
// context PushManager was given. The database holds the feedback receipts PushManager records.
package com.igexin.push.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class f {

	private static final f INSTANCE = new f();

	private Context context;
	private SQLiteOpenHelper helper;

	public static f a() {
		return INSTANCE;
	}

	// A new context (another app start) gets its own database helper.
	public synchronized void a(Context context) {
		if (context != this.context)
			helper = null;
		this.context = context;
	}

	// Version 2: the SDK's database task (com.igexin.push.c.a) sets the database to version 2.
	public synchronized SQLiteOpenHelper j() {
		if (helper == null)
			helper = new SQLiteOpenHelper(context, "pushsdk.db", null, 2) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE feedback (taskid TEXT, messageid TEXT, actionid INTEGER)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		return helper;
	}
}
