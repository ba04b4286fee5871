package com.hikvision.multiscreen.protocol.message;

/**
 * Text state of one VIME edit: the editor's input type and IME options, the source text and
 * cursor, and the real (edited) text and cursor.
 */
public class VImeTextInfo {

	private int mInputType;
	private int mImeOption;
	private String mSrcText;
	private int mSrcCursor;
	private String mRealText;
	private int mRealCursor;

	public VImeTextInfo(int inputType, int imeOption, String srcText, int srcCursor, String realText,
			int realCursor) {
		mInputType = inputType;
		mImeOption = imeOption;
		mSrcText = srcText;
		mSrcCursor = srcCursor;
		mRealText = realText;
		mRealCursor = realCursor;
	}

	public int getInputType() {
		return mInputType;
	}

	public int getImeOption() {
		return mImeOption;
	}

	public String getSrcText() {
		return mSrcText;
	}

	public int getSrcCursor() {
		return mSrcCursor;
	}

	public String getRealText() {
		return mRealText;
	}

	public int getRealCursor() {
		return mRealCursor;
	}
}
