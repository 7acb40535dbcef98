// Stand-in for the Getui push SDK's event: a code posted to the SDK's event queue.
package com.igexin.push.c;

public class c {

	public final int a;

	public c(int code) {
		a = code;
	}
}
