// Stand-in for the Getui push SDK's constants: a is the SDK's log tag.
package com.igexin.push.a;

public class j {

	public static final String a = "PushSdk";
}
