/*
 * Callback reporting transfer progress, with readType set to one of the three codes below.
 */
package com.hikvision.videoboxtools.util;

public interface ReadLisenter {
    public final static int  RECOVER_SIZE =-1;
    public final static int  SKIP_SIZE = 0;
    public final static int  READ_SIZE = 1;
    void readSize(int readType,long transferSize,long size);
}
