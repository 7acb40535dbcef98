/*
 * Holds one string constant naming the app's custom permission, nested under permission.
 */
package com.evdatra.canes.worker;

public final class Manifest {
    public static final class permission {
        public static final String worker="getui.permission.GetuiService.com.parsec.canes.worker";
    }
}
