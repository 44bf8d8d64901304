/*
 * Reads content as bytes from a file or as chars from a string: the byte overload of readBuffer
 * returns -1 in string mode, the char overload returns -1 in file mode, and randomRead returns -1
 * without a RandomAccessFile, which the string constructor never creates. A file is opened twice,
 * so sequential block reads and seeks by byte offset do not move each other's position.
 */
package com.tencent.mttreader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;

/**
 * Sequential reader over a file or a string; mBufferMode selects which one readBuffer and skip
 * use. close releases the file's two handles.
 */
public class ReaderInput {

	private BufferedInputStream mFS;
	private RandomAccessFile mRandomAccess;
	private StringReader mSS;
	
	public boolean mBufferMode;
	
	public ReaderInput(File f) throws FileNotFoundException {
		mFS = new BufferedInputStream(new FileInputStream(f));
		mRandomAccess = new RandomAccessFile(f, "r");
		mSS = null;
		mBufferMode = false;
	}
	
	/**
	 * IOException is printed and swallowed, so callers cannot tell whether the skip happened.
	 */
	public void skip(int v) {
		try {
			if(mBufferMode) {
				mSS.skip(v);
			} else {
				mFS.skip(v);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public ReaderInput(String s) {
		mSS = new StringReader(s);
		mFS = null;
		mBufferMode = true;
	}
	
	public int readBuffer(byte[] b, int len) throws IOException {
		return (mFS == null) ? -1 : mFS.read(b, 0, len);
	}
	
	public int readBuffer(char[] b, int len) throws IOException {
		return (mSS == null) ? -1 : mSS.read(b, 0, len);
	}
	
	/**
	 * pos is an absolute byte offset in the file, independent of how far the buffered stream has
	 * read.
	 */
	public int randomRead(int pos, byte[] b, int len) throws IOException {
		int ret = -1;
		
		if(mRandomAccess!=null) {
			mRandomAccess.seek(pos);
			ret = mRandomAccess.read(b, 0, len);
		}
		
		return ret;
	}

	public void close() {
		try {
			if(mFS != null)
				mFS.close();
			if(mRandomAccess != null)
				mRandomAccess.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
