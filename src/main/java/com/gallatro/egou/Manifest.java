/*
 * Exposes the app's custom JPUSH_MESSAGE permission name as a static string constant.
 */
package com.gallatro.egou;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.gallatro.egou.permission.JPUSH_MESSAGE";
    }
}
