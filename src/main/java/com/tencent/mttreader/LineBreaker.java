package com.tencent.mttreader;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Marks where a line may end: after each char, 1 where a break is allowed (between words, between
 * CJK ideographs) and 2 where it is not.
 */
public class LineBreaker {
	private BreakIterator mIterator;

	public LineBreaker(String language) {
		mIterator = BreakIterator.getLineInstance(Locale.forLanguageTag(language));
	}

	/**
	 * breaks must have room for offset + length entries. Only that range is written.
	 */
	public synchronized void setLineBreaks(char[] text, int offset, int length, byte[] breaks) {
		mIterator.setText(new String(text, offset, length));
		for (int i = 0; i < length; i++) {
			breaks[offset + i] = 2;
		}
		for (int b = mIterator.next(); b != BreakIterator.DONE; b = mIterator.next()) {
			// next() gives the offset just after a break, so b - 1 is the last char before it. The
			// final boundary is length, so the last char is always 1.
			breaks[offset + b - 1] = 1;
		}
	}
}
