/*
 * Holds custom permission names as compile-time constants, each prefixed with the app's package
 * name, so code can refer to them through Manifest.permission instead of retyping the text.
 */
package com.lanneto.doctor;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.lanneto.doctor.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.lanneto.doctor.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.lanneto.doctor.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.lanneto.doctor.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.lanneto.doctor.permission.PUSH_WRITE_PROVIDER";
    }
}
