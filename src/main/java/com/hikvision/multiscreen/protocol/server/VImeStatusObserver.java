package com.hikvision.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.utils.VImeStatusDefine;

/**
 * VImeStatus Observer.
 */
public class VImeStatusObserver {

    // VIME status object
    private VImeStatusDefine.VimeStatus mVImeStatus;

    /**
     * get VIME status.
     * 
     * @return VIME status
     */
    public VImeStatusDefine.VimeStatus getVImeStatus() {
        return mVImeStatus;
    }

    /**
     * Set VIME status.
     * 
     * @param mStatus,VIME status value.
     */
    public void setmVImeStatus(VImeStatusDefine.VimeStatus mStatus) {
        mVImeStatus = mStatus;
    }
}
