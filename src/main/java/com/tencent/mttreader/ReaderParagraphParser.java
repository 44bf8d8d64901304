/*
 * Splits incoming chunks of a text file into paragraphs at CR and LF and adds each one to
 * coreData. An unfinished tail is carried to the next call in coreData's prefix buffer. The byte
 * overload checks that the chunk joins the parsed range, puts the carried bytes in front, and
 * hands off by encoding to a UTF-16BE scan, a UTF-16LE scan or a bytewise scan. The char overload
 * does the same for decoded text. Each scan advances coreData.mEndByte by the amount it used and
 * returns NEEDMOREBUFFER when no line break was found.
 */
package com.tencent.mttreader;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ReaderParagraphParser {
	private static final String TAG = "ReaderParagraphParser";

	/**
	 * One breaker is shared by every paragraph this parser creates.
	 */
	private LineBreaker mLineBreaker;

	public ReaderParagraphParser(){
		super();
		mLineBreaker = new LineBreaker("");
	}

	public LineBreaker getLineBreak(){
		return mLineBreaker;
	}

	/**
	 * Accepts only a chunk that continues right after mEndByte (counting the carried prefix) or
	 * ends exactly at mStartByte. Anything else returns PARSEPARA_RANGEERROR.
	 */
	public int parserParagraph(byte[] content, int startOffset, final int recvBufferSize, ReaderCoreData coreData) throws UnsupportedEncodingException {
        byte[] readBuffer = content;
        int cutBefore = recvBufferSize;

        //check offset.
        if (startOffset >= coreData.mEndByte && (startOffset - coreData.mPrefixBuffLen) == coreData.mEndByte) {
			// Example: with mEndByte 1000 and 24 carried bytes, a chunk at 1024 is accepted. The
			// buffer becomes the 24 carried bytes plus the chunk, and startOffset is moved back to
			// 1000, so paragraph offsets are measured from mEndByte.
			if (coreData.mPrefixBuffLen > 0) {
				readBuffer = new byte[coreData.mPrefixBuffLen + recvBufferSize];
				System.arraycopy(coreData.mPrefixBuff, 0, readBuffer, 0, coreData.mPrefixBuffLen);
				System.arraycopy(content, 0, readBuffer, coreData.mPrefixBuffLen, recvBufferSize);

				startOffset = startOffset - coreData.mPrefixBuffLen;
				cutBefore = coreData.mPrefixBuffLen + recvBufferSize;
			}
        }
        else if (startOffset < coreData.mStartByte && startOffset + recvBufferSize == (coreData.mStartByte)){
            //do nothing;
        }
        else{
            Log.e(TAG, "offset error offset:" + startOffset + coreData.getContentRangeString());
            return ErrorCode.PARSEPARA_RANGEERROR;
        }

        // A null encoding only picks the bytewise path here. The scans themselves still decode
        // with coreData.mEncoding.
        String curEncoding = coreData.mEncoding;
        if (curEncoding == null)
            curEncoding = SupportEncoding.UTF8;

        // Encoding names are matched case-insensitively against the SupportEncoding constants.
        if(curEncoding.equalsIgnoreCase(SupportEncoding.UTF16BE)){
            return parserParagraphUtf16BE(readBuffer, startOffset, cutBefore, coreData);
        }else if(curEncoding.equalsIgnoreCase(SupportEncoding.UTF16LE)){
            return parserParagraphUtf16LE(readBuffer, startOffset, cutBefore, coreData);
        }else {
            return parserParagraphDefault(readBuffer, startOffset, cutBefore, coreData);
        }
	}

	public int parserParagraph(char[] buffer, int startOffset, int recvBufferSize, ReaderCoreData coreData) throws UnsupportedEncodingException{
		int pos = 0;
		char c;
		int i;

		char[] readBuffer = buffer;
		int cutBefore = recvBufferSize;

		//check offset.
		if (startOffset >= coreData.mEndByte && (startOffset - coreData.mPrefixBuffLen) == coreData.mEndByte) {
            if (coreData.mPrefixBuffLen > 0) {
                readBuffer = new char[coreData.mPrefixBuffLen + recvBufferSize];
				System.arraycopy(coreData.mPrefixBuffChar, 0, readBuffer, 0, coreData.mPrefixBuffLen);
				System.arraycopy(buffer, 0, readBuffer, coreData.mPrefixBuffLen, recvBufferSize);

				startOffset = startOffset - coreData.mPrefixBuffLen;
				cutBefore = coreData.mPrefixBuffLen + recvBufferSize;
            }
		}
        else if (startOffset < coreData.mStartByte && startOffset + recvBufferSize == (coreData.mStartByte)){
            //do nothing;
        }
        else{
			Log.e(TAG, "offset error offset:" + startOffset + coreData.getContentRangeString());
            return ErrorCode.PARSEPARA_RANGEERROR;
        }


		for(i = 0; i < cutBefore; i++){
			c = readBuffer[i];
			if(c == '\r' || c == '\n'){
				// For CR LF, the CR is rewritten to LF and the LF is skipped, so the pair counts
				// as one break.
				boolean skipNextChar = false;
				
				//support "\r\n".
				if(c == '\r' && i + 1 < cutBefore && readBuffer[i + 1] == '\n') {
					skipNextChar = true;
					readBuffer[i] = '\n';
				}

				if(pos < i + 1) {
					// The paragraph text leaves out the break character, and its range runs from
					// startOffset + pos up to startOffset + i.
					coreData.addParagraph(new ReaderParagraph(new String(readBuffer, pos, i - pos), startOffset + pos, startOffset + i, mLineBreaker));	
				}
				
				if(skipNextChar) i++;

				//Check empty line.
				while(i + 1 < cutBefore){
					// Consumes any following LF or CR LF pairs so blank lines produce no
					// paragraphs. For "a\r\n\r\nb", the break at 1 skips to 2, then takes 3 and 4,
					// so the next paragraph starts at 5.
					if(readBuffer[i + 1] == '\n'){i++; continue;}
					if(readBuffer[i + 1] == '\r' && i + 2 < cutBefore && readBuffer[i + 2] == '\n'){i += 2; continue;}
					else break;
				}
				pos = i + 1;
			}
			else if((c & 0x80) == 0 && Character.isSpaceChar(c) && c != '\t'){
				readBuffer[i] = ' ';
			}
		}

		// The text after the last break is kept for the next call. The carry array is reallocated
		// only when the tail is longer than the previous carry length.
		if(pos < cutBefore) {
            if (cutBefore - pos > coreData.mPrefixBuffLen)
                coreData.mPrefixBuffChar = new char[cutBefore - pos];

            coreData.mPrefixBuffLen = cutBefore - pos;
            System.arraycopy(readBuffer, pos, coreData.mPrefixBuffChar, 0, coreData.mPrefixBuffLen);
        }
		else{
			coreData.mPrefixBuffLen = 0;
            coreData.mPrefixBuffChar = null;
		}
		
		
		// pos counts units consumed from startOffset, so mEndByte ends up at the start of the
		// carried tail. In this overload those units are chars.
		coreData.mEndByte += pos;
		
		// NEEDMOREBUFFER means no line break was found and the whole buffer was carried over.
		if(pos == 0)
			return ErrorCode.NEEDMOREBUFFER;
		else
			return ErrorCode.NOERROR;		
	}

	//Client should to determine if there is legal to use current encoding.
    private int parserParagraphDefault(byte[] readBuffer, int byteStart, int bufferSize, ReaderCoreData coreData) throws UnsupportedEncodingException {
        int pos = 0;
        int c;
        int i;

        // Only single CR or LF bytes split paragraphs. Any run of CR and LF bytes, in any order,
        // is consumed as one break.
        for(i = 0; i < bufferSize; i++){
            c = readBuffer[i];
            if(c == '\r' || c == '\n'){
                // Back-to-back breaks give pos == i, and no empty paragraph is added.
                if(pos < i)
                    coreData.addParagraph(new ReaderParagraph(new String(readBuffer, pos, i - pos, coreData.mEncoding), byteStart + pos, byteStart + i, mLineBreaker));
				while(i + 1 < bufferSize){
					if(readBuffer[i + 1] == '\n'){i++; continue;}
					if(readBuffer[i + 1] == '\r'){i++; continue;}
					else break;
				}
                pos = i + 1;
            }
            else{
                // The byte is sign-extended, so bytes 0x80 and above are negative and fail this
                // ASCII test.
                if((c & 0x80) == 0) {		//ascii code
					if(Character.isSpaceChar((char)c) && c != '\t') {
						readBuffer[i] = ' ';
					}
                }

            }
		}

		// Trailing bytes with no break after them, including a lone odd byte in the UTF-16 scans,
		// are carried in mPrefixBuff.
		if(pos < bufferSize) {
		    if (bufferSize - pos > coreData.mPrefixBuffLen)
                coreData.mPrefixBuff = new byte[bufferSize - pos];

            coreData.mPrefixBuffLen = bufferSize - pos;
            System.arraycopy(readBuffer, pos, coreData.mPrefixBuff, 0, coreData.mPrefixBuffLen);
        }
		else{
			coreData.mPrefixBuffLen = 0;
			coreData.mPrefixBuff = null;
		}


		coreData.mEndByte += pos;

		if(pos == 0)
			return ErrorCode.NEEDMOREBUFFER;
        else
            return ErrorCode.NOERROR;
    }

	/**
	 * Reads two-byte units, high byte first. A unit is a break only when its high byte is 0 and
	 * its low byte is CR or LF. For bytes 00 61 00 0A 00 62, the paragraph covers bytes 0 to 2 and
	 * pos becomes 4.
	 */
	private int parserParagraphUtf16BE(byte[] readBuffer, int byteStart, int bufferSize, ReaderCoreData coreData) throws UnsupportedEncodingException {
		int pos = 0;
		int i;

		for(i = 0; i + 1 < bufferSize; i+=2){
			if((readBuffer[i+1] == '\r' && readBuffer[i] == '\0') || (readBuffer[i+1] == '\n' && readBuffer[i] == '\0')){
				if(pos < i)
					coreData.addParagraph(new ReaderParagraph(new String(readBuffer, pos, i - pos, coreData.mEncoding), byteStart + pos, byteStart + i, mLineBreaker));
				while(i + 3 < bufferSize){
					if((readBuffer[i + 3] == '\n' && readBuffer[i+2] == '\0') || (readBuffer[i + 3] == '\r' && readBuffer[i+2] == '\0')){
						i+=2; 
						continue;}
					else break;
				}
				pos = i + 2;
			}
			else if(readBuffer[i] == '\0'){
				if(Character.isSpaceChar((char)readBuffer[i+1]) && readBuffer[i+1] != '\t') {
					readBuffer[i+1] = ' ';
				}				
			}
		}

		if(pos < bufferSize) {
			if (bufferSize - pos > coreData.mPrefixBuffLen)
				coreData.mPrefixBuff = new byte[bufferSize - pos];

			coreData.mPrefixBuffLen = bufferSize - pos;
			System.arraycopy(readBuffer, pos, coreData.mPrefixBuff, 0, coreData.mPrefixBuffLen);
		}
		else{
			coreData.mPrefixBuffLen = 0;
			coreData.mPrefixBuff = null;
		}

		coreData.mEndByte += pos;

		if(pos == 0)
			return ErrorCode.NEEDMOREBUFFER;
		else
			return ErrorCode.NOERROR;
	}

	/**
	 * Mirrors the UTF-16BE scan with the low byte first: CR or LF in the first byte and 0 in the
	 * second.
	 */
	private int parserParagraphUtf16LE(byte[] readBuffer, int byteStart, int bufferSize, ReaderCoreData coreData) throws UnsupportedEncodingException {
		int pos = 0;
		int i;

		for(i = 0; i + 1 < bufferSize; i+=2){
			if((readBuffer[i] == '\r' && readBuffer[i+1] == '\0') || (readBuffer[i] == '\n' && readBuffer[i+1] == '\0')){
				if(pos < i)
					coreData.addParagraph(new ReaderParagraph(new String(readBuffer, pos, i - pos, coreData.mEncoding), byteStart + pos, byteStart + i, mLineBreaker));
				while(i + 3 < bufferSize){
					if((readBuffer[i + 2] == '\n' && readBuffer[i+3] == '\0') || (readBuffer[i + 2] == '\r' && readBuffer[i+3] == '\0')){
						i+=2;
						continue;}
					else break;
				}
				pos = i + 2;
			}
			else if(readBuffer[i + 1] == '\0'){
				if(Character.isSpaceChar((char)readBuffer[i]) && readBuffer[i] != '\t') {
					readBuffer[i] = ' ';
				}
			}
		}

		if(pos < bufferSize) {
			if (bufferSize - pos > coreData.mPrefixBuffLen)
				coreData.mPrefixBuff = new byte[bufferSize - pos];

			coreData.mPrefixBuffLen = bufferSize - pos;
			System.arraycopy(readBuffer, pos, coreData.mPrefixBuff, 0, coreData.mPrefixBuffLen);
		}
		else{
			coreData.mPrefixBuffLen = 0;
			coreData.mPrefixBuff = null;
		}

		coreData.mEndByte += pos;

		if(pos == 0)
			return ErrorCode.NEEDMOREBUFFER;
		else
			return ErrorCode.NOERROR;
	}
}
