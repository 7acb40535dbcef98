// Stand-in for the Getui push SDK's database step: a(db) first, then b(db) or c(db), all on the SDK's
// database.
package com.igexin.push.core.c;

import android.database.sqlite.SQLiteDatabase;

public interface a {

	void a(SQLiteDatabase db);

	void b(SQLiteDatabase db);

	void c(SQLiteDatabase db);
}
