/*
 * Reads a file for transfer and reports progress to an optional listener. It can skip to a resume
 * offset before the first read, and another thread can stop it through interrupt.
 */
package com.hikvision.videoboxtools.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileTransferInputStream extends FileInputStream {
	private volatile boolean isInterruptted = false;
	private ReadLisenter lisenter = null;
	public static final String READ_INTERRUPT_EXCEPTION= "read interrupted";
	public long transferSize = 0;
	
	public FileTransferInputStream(String path, long skip) throws FileNotFoundException {
		super(path);
		transferSize = 0;
		if (skip >= 0) {
			skipSize = skip;
		}
	}

	public void setReadLisenter(ReadLisenter lisenter) {
		this.lisenter = lisenter;
	}
	private long skipSize = 0;
	private Integer trick = new Integer(0);

	@Override
	public int read(byte[] b) throws IOException {
		// The resume offset is applied lazily on the first read and counted as already
		// transferred.
		if (skipSize != 0) {
			skip(skipSize);
			transferSize += skipSize;
			if (lisenter != null) {
				lisenter.readSize(ReadLisenter.SKIP_SIZE, transferSize,skipSize);
			}
			skipSize = 0;
		}
		if(isInterruptted) {
			throw new IOException(READ_INTERRUPT_EXCEPTION);
		}
		int size = super.read(b);
		// At end of file, -1 is not added to the total, but it is still passed to the listener.
		if (size > 0) {
			transferSize += size;
		}
		
		if (lisenter != null) {
			lisenter.readSize(ReadLisenter.READ_SIZE, transferSize, size);
		}
		try {
			synchronized (trick) {
				// Every read pauses about 5 ms, which caps the transfer speed.
				trick.wait(5);
			}
		} catch (Exception e) {			
		}
		return size;
	}
	
	public void interrupt() {
		isInterruptted = true;
	}
}
