package com.hikvision.multiscreen.http;

/**
 * @ClassName: HiHttpException
 * @Description: Support HTTP protocol encapsulates exception class, the caller
 *               must be prepared to capture.
 * 
 */
public class HiHttpException extends RuntimeException {

    /**
     * Unchecked, so the compiler never forces callers to catch it; they must catch it
     * deliberately.
     */
    private static final long serialVersionUID = 123456L;

    /**
     * <p>
     * Creates a new HiHttpException.
     * </p>
     * 
     * @param msg
     *            The exception message indicating what went wrong.
     */
    public HiHttpException(String msg) {
        super(msg);
    }
}
