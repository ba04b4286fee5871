/*
 * Loads the vime_jni native library when the class initializes and exposes its native registration
 * check.
 */
package com.hikvision.multiscreen.protocol.utils;

public class VImeManager {

    /**
     * Native registration check.
     */
    public native int HI_RegCheck();

    static {
        System.loadLibrary("vime_jni");
    }
}
