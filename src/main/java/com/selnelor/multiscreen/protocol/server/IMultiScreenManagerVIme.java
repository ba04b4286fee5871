package com.selnelor.multiscreen.protocol.server;

/**
 * This interface defines the VIME control API of the multiscreen manager.
 */
public interface IMultiScreenManagerVIme {
    /**
     * Control VIME operation.
     */
    void controlVImeOperation();

}
