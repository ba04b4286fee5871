/*
 * Holds a single VIME status value with a getter and setter; it starts null, and no other code in
 * the class reads or changes it.
 */
package com.selnelor.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.utils.VImeStatusDefine;

public class VImeStatusObserver {
    VImeStatusDefine.VimeStatus mVImeStatus;

    public VImeStatusDefine.VimeStatus getVImeStatus() {
        return mVImeStatus;
    }

    public void setmVImeStatus(VImeStatusDefine.VimeStatus status) {
        this.mVImeStatus = status;
    }
}
