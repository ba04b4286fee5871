package com.hikvision.multiserverjar;

public final class R {
    public static final class string {
        public static final int default_R2_device_name = 2131099648;
    }
}
