/*
 * Runs every queued task against one writable database in two passes: first each task's a, then
 * each task's c when d_3 is true or b otherwise. The database version is set to 2 before either
 * pass. Afterwards it submits a new c built with a fixed number and calls d on
 * com.igexin.a.a.b.d.c(). Its c() override closes cursor b and ignores any error.
 */
package com.igexin.push.c;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.igexin.push.a.j;
import com.igexin.push.core.f;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class a extends com.igexin.a.a.d.d {
    private static final String e = j.a;

    protected SQLiteDatabase    a;
    protected Cursor            b;
    List                        c;
    boolean                     d_3;

    public a() {
        super(1);
        this.c = new LinkedList();
    }

    /**
     * Tasks are kept in the order added, with no duplicate check, and run in that order.
     */
    public void a(com.igexin.push.core.c.a task) {
        this.c.add(task);
    }

    @Override
    public void a_() throws IOException, InterruptedException {
        super.a_();
        a = f.a().j().getWritableDatabase();
        a.setVersion(2);
        Iterator it = this.c.iterator();
        while ( it.hasNext() ) {
            com.igexin.push.core.c.a task = (com.igexin.push.core.c.a) it.next();
            task.a(a);
        }
        // No second-pass call runs until every task has finished its first pass.
        it = this.c.iterator();
        while ( it.hasNext() ) {
            com.igexin.push.core.c.a task = (com.igexin.push.core.c.a) it.next();
            if (this.d_3)
                task.c(a);
            else
                task.b(a);
        }
        com.igexin.a.a.b.d.c().a(new c(-980948));
        com.igexin.a.a.b.d.c().d();

    }

    @Override
    protected void e() {
    }

    @Override
    public final int b() {
        return -2147483639;
    }

    @Override
    public void c() {
        super.c();
        if (this.b != null) {
            try {
                this.b.close();
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void d() {
        super.d();
        this.z = true;
        this.U = true;
    }

}
