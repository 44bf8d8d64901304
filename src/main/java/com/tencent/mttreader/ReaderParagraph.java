/*
 * Holds one paragraph's characters, its byte range in the source and a per-character break flag
 * from LineBreaker. The list of laid-out ReaderLine objects is built lazily. breakToLine measures
 * each character, splits the text into lines once, and on later calls only looks up a line index.
 * mLock guards mBreaked and the line list in breakToLine and clearLineInfo, and clearLineInfo
 * forces the next breakToLine to lay the lines out again. getLineById and getLineCount report
 * nothing until the paragraph has been broken.
 */
package com.tencent.mttreader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class ReaderParagraph implements  Serializable{

	private static final long serialVersionUID = 1465194385597491868L;
	public boolean mBreaked;
	public int mLength;
	public char mContent[];
	public byte mBreaks[];
	public float mPosition[];
	public int mByteStart;
	public int mByteEnd;
	public boolean mSpecial;
	private ArrayList<ReaderLine> mLineList;
	public ReentrantLock mLock;

	/**
	 * Builds an empty paragraph: no content, zero length, mSpecial set to true.
	 */
	public ReaderParagraph(){
		super();
		mLock = new ReentrantLock();
		mContent = null;
		mLength = 0;
		mByteStart = 0;
		mByteEnd = 0;
		mBreaks = null;
		mSpecial = true;
		mLineList = new ArrayList<ReaderLine>();
	}

	/**
	 * Copies the text into mContent and asks the line breaker to fill one break flag per
	 * character.
	 */
	public ReaderParagraph(String content, int byteStart, int byteEnd, LineBreaker lineBreaker){
		super();
		mLock = new ReentrantLock();
		mContent = new char[content.length()];
		mLength = content.length();
		content.getChars(0, content.length(), mContent, 0);
		mByteStart = byteStart;
		mByteEnd = byteEnd;
		mBreaks = new byte[content.length()];
		lineBreaker.setLineBreaks(mContent, 0, content.length(), mBreaks);
		mLineList = new ArrayList<ReaderLine>();
	}

	public void clearLineInfo(){
		mLock.lock();
		mBreaked = false;
		mLineList.clear();
		mLock.unlock();
	}

	/**
	 * Returns the index of the line that starts at needReturnLineIndexMarkPos. It returns 0 when
	 * no line starts there, when the mark is 0, or when allocating the work arrays fails. If the
	 * allocation fails, it returns before taking the lock.
	 */
	public int breakToLine(ReaderCoreData coreData, ReaderLayoutConfig layoutConfig, int needReturnLineIndexMarkPos){
		ReaderLine rl;
		int i, k;
		int breakable = -1;
		float breakablePos = 0;
		float pos = layoutConfig.mVisiableRect.left;
		boolean firstline = false;
		int start = 0;
		int tempRet = 0;

		float tmpPos[];
		char tmpOneChar[];
		try {
			// tmpPos holds each character's x position relative to the current line's start. Only
			// slot 0 of tmpOneChar is used, for measuring one character at a time.
			tmpPos = new float[mLength + 1];
			tmpOneChar = new char[255];
		} catch (Throwable t) {
		    t.printStackTrace();
		    return 0;
		}
		mLock.lock();
		if (mBreaked) {
			Iterator<ReaderLine> ite = mLineList.iterator();
			while (ite.hasNext()) {
				ReaderLine tmpLine = ite.next();
				if (tmpLine.mLineStart == needReturnLineIndexMarkPos) {
					tempRet = mLineList.indexOf(tmpLine);
					break;
				}
			}
			mLock.unlock();
			return tempRet;
		}
		mLineList.clear();
		for (i = start; i < mLength; i++) {
			if (i == 0) {
				pos = layoutConfig.mFirstLineIndent+layoutConfig.mVisiableRect.left;
				firstline = true;
			}
			tmpOneChar[0] = mContent[i];
			float advance = layoutConfig.mHelper.getWidth(tmpOneChar, 0, 1);
			tmpPos[i - start] = pos;
			pos += advance;
			// A line ends when the pen passes the right edge, or at the mark position so the mark
			// always begins a new line.
			if (((pos > layoutConfig.mVisiableRect.right) || ((needReturnLineIndexMarkPos > 0) && (i == needReturnLineIndexMarkPos)))) {
				if (breakable == -1) {
					breakable = i;
					breakablePos = pos - advance; // no break opportunity yet: the word is wider than a line
				}
				rl = new ReaderLine(start, breakable, tmpPos,
						layoutConfig.mPaintType, this);
				rl.mAscent = -layoutConfig.mPaint.ascent();
				rl.mDescent = layoutConfig.mPaint.descent();
				rl.mGapAfterLine = (rl.mAscent + rl.mDescent)
						* layoutConfig.mLineGapPercent;
				rl.isFirstLine = firstline;
				rl.isLastLine = false;
				rl.adjustXPos(breakablePos, layoutConfig.mVisiableRect.right, layoutConfig.mIsNovelMode);
				firstline = false;

				mLineList.add(rl);

				// Carries the characters from the last break point up to i onto the next line by
				// shifting them to the left edge. With a left edge of 0 and breakablePos 300, a
				// character at x 310 moves to 10.
				for (k = breakable; k <= i; k++) {
					tmpPos[k - breakable] = tmpPos[k - start]
							- breakablePos
							+ layoutConfig.mVisiableRect.left;
				}
				start = breakable;
				pos = pos - breakablePos
						+ layoutConfig.mVisiableRect.left;

				breakable = -1;
				if ((needReturnLineIndexMarkPos) > 0
						&& i == needReturnLineIndexMarkPos) {
					// The line just added ends at the mark, so the list size is the index of the
					// line that starts at it.
					tempRet = mLineList.size();
				}
			} else if (mBreaks[i] != 2) {
				breakable = i + 1;
				breakablePos = pos;
			}
		}
		// The last line adds the paragraph gap to the line gap.
		rl = new ReaderLine(start, i, tmpPos, layoutConfig.mPaintType,
				this);
		rl.mAscent = -layoutConfig.mPaint.ascent();
		rl.mDescent = layoutConfig.mPaint.descent();
		rl.mGapAfterLine = (rl.mAscent + rl.mDescent)
				* (layoutConfig.mLineGapPercent + layoutConfig.mParagraphGapPercent);
		rl.isFirstLine = firstline;
		rl.isLastLine = true;
		rl.adjustXPos(pos, layoutConfig.mVisiableRect.width(), layoutConfig.mIsNovelMode);
		mLineList.add(rl);
		mBreaked = true;
		mLock.unlock();
		return tempRet;
	}

	public void addLine(ReaderLine line){
	    mLineList.add(line);
	}

	/**
	 * Returns null until breakToLine has run, and for out-of-range ids.
	 */
	public ReaderLine getLineById(int id){
		if(mBreaked && id>=0 && id<mLineList.size()){
			return mLineList.get(id);
		}
		else
			return null;
	}

	public int getLineCount(){
		if(mBreaked){
			return mLineList.size();
		}else
			return 0;
	}

	private void writeObject(ObjectOutputStream s)
			throws IOException {
		s.defaultWriteObject();
	}

	private void readObject(ObjectInputStream s)
			throws IOException, ClassNotFoundException {
		s.defaultReadObject();
	}


}
