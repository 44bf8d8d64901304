/*
 * Passes byte or char buffers to one shared paragraph parser, which fills the given ReaderCoreData
 * and returns a result code. The parser's UnsupportedEncodingException is turned into
 * ErrorCode.UNSUPPORT_ENCODING, so callers get a code instead of an exception.
 */
package com.tencent.mttreader;

import java.io.UnsupportedEncodingException;

public class ReaderCore {
	private ReaderParagraphParser mParagraphParser = new ReaderParagraphParser();

	public LineBreaker getLineBreak(){
		return mParagraphParser.getLineBreak();
	}
	
	public int parseBufferToParagraph(byte[] buff, int offset, int length,
			ReaderCoreData rcd) {
		try {
			return mParagraphParser.parserParagraph(buff, offset, length, rcd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ErrorCode.UNSUPPORT_ENCODING;
	}

	public int parseBufferToParagraph(char[] buff, int offset, int length,
			ReaderCoreData rcd) {
		try {
			return mParagraphParser.parserParagraph(buff, offset, length, rcd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ErrorCode.UNSUPPORT_ENCODING;
	}
}
