/*
 * Holds three custom permission names as string constants in a nested permission class, so other
 * code can refer to them by field.
 */
package com.alrevo.medreminder;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.alrevo.medreminder.permission.C2D_MESSAGE";
        public static final java.lang.String MESSAGE="com.alrevo.medreminder.push.permission.MESSAGE";
        public static final java.lang.String MIPUSH_RECEIVE="com.alrevo.medreminder.permission.MIPUSH_RECEIVE";
    }
}
