package com.hikvision.multiscreen.protocol.utils;

/**
 * Message that drives the VIME client state machine.
 */
public class VImeStateMachineDriverMessage {
}
