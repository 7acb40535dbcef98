// Stand-in for the Getui push SDK's base task (a unit of work its worker threads run): a_() does the
// work, c() releases what the work held, d() ends the task; z and U mark it done and released.
package com.igexin.a.a.d;

import java.io.IOException;

public abstract class d {

	public boolean z;
	public boolean U;

	// kind: the SDK's worker kind for the task; the stand-in runs tasks on the caller's thread.
	public d(int kind) {
	}

	// Runs the task's preparation hook; subclasses do their work after calling this.
	public void a_() throws IOException, InterruptedException {
		e();
	}

	protected abstract void e();

	// The task's type code.
	public abstract int b();

	public void c() {
	}

	public void d() {
	}
}
