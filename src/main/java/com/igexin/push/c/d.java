/*
 * Base for one database job. a_ puts a writable database in c, runs the subclass's a, and, only if
 * f_2 was set, submits f_2 and calls d on com.igexin.a.a.b.d.c(). The constructor can supply
 * ContentValues as e for the subclass.
 */
package com.igexin.push.c;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.igexin.push.a.j;
import com.igexin.push.core.f;

import java.io.IOException;

public abstract class d extends com.igexin.a.a.d.d {

    private static final String a_5 = j.a;

    protected SQLiteDatabase c;
    protected Cursor         d_3;
    protected ContentValues  e;

    public c                 f_2;

    public d() {
        super(1);
    }

    public d(ContentValues e) {
        super(1);
        this.e = e;
    }

    @Override
    public void a_() throws IOException, InterruptedException {
        super.a_();
        c = f.a().j().getWritableDatabase();
        a();
        if (this.f_2 != null) {
            com.igexin.a.a.b.d.c().a(f_2);
            com.igexin.a.a.b.d.c().d();
        }
    }

    public abstract void a();

    @Override
    protected void e() {
    }

    @Override
    public final int b() {
        return -2147483640;
    }

    @Override
    public void c() {
        super.c();
        // Skips a cursor that is null or already closed; a close error is printed, not thrown.
        if (this.d_3 != null && !this.d_3.isClosed()) {
            try {
                this.d_3.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void d() {
        this.z = true;
        this.U = true;
    }

}
