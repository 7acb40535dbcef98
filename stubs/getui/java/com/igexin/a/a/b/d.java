// Stand-in for the Getui push SDK's event queue: a(Object) queues an event, d() delivers the queued
// events in order. The app registers no handlers, so delivered events are kept in a list.
package com.igexin.a.a.b;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class d {

	private static final d INSTANCE = new d();

	private final LinkedList<Object> queue = new LinkedList<Object>();
	public final List<Object> delivered = new ArrayList<Object>();

	public static d c() {
		return INSTANCE;
	}

	public synchronized void a(Object event) {
		queue.add(event);
	}

	public synchronized void d() {
		while (!queue.isEmpty())
			delivered.add(queue.poll());
	}
}
