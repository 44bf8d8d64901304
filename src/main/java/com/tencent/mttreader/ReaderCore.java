package com.tencent.mttreader;

import java.io.UnsupportedEncodingException;

/**
 * Thin wrapper over the paragraph parser.
 */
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
		// -5 is returned when the parser reports an unsupported encoding.
		return -5;
	}

	public int parseBufferToParagraph(char[] buff, int offset, int length,
			ReaderCoreData rcd) {
		try {
			return mParagraphParser.parserParagraph(buff, offset, length, rcd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return -5;
	}
}
