/*
 * Holds one laid-out line of a paragraph: its character range, each character's x position plus a
 * right edge, and vertical metrics. adjustXPos finishes the x positions once the line's width is
 * known.
 */
package com.tencent.mttreader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

//line 里放置跟显示位置相关信息
public class ReaderLine implements Serializable {
	private static final long serialVersionUID = 1L;
	public int mLineStart;
	public int mLineEnd;
	public float mLineYPos;	// 行顶(绝对坐标)
	public float mPageYPos;	// 行顶(页内坐标)
	public float[] mLineXPos;
	public boolean isFirstLine;
	public boolean isLastLine;
	public float mDescent;
	public float mAscent; 
	public boolean mVisiable;
	public float mGapAfterLine;
	public ReaderParagraph mParagraph;
	public float widthGap;
	public int mPaintType;

	public ReaderLine(int s, int e, float[] x, int pt, ReaderParagraph para) {
		mLineStart = s;
		mLineEnd = e;
		// One more slot than characters: the last slot holds the line's right edge, which
		// adjustXPos fills in.
		mLineXPos = new float[e - s + 1];
		System.arraycopy(x, 0, mLineXPos, 0, e - s);
		mAscent = 0;
		mDescent = 0;
		isFirstLine = false;
		isLastLine = false;
		mPaintType = pt;
		mParagraph = para;
		mVisiable = true;
	}

	public ReaderLine() {
		mDescent = 0;
		mAscent = 0;
		mVisiable = true;
	}

	/**
	 * Example with 4 characters, lWidth 90 and vWidth 100: xSpace is 10/3, characters move right
	 * by 0, 3.33, 6.67 and 10, and the right edge becomes 100. A last line, a single character or
	 * non-novel mode keeps natural spacing and ends at lWidth.
	 */
	public void adjustXPos(float lWidth, float vWidth, boolean isNovelMode) {
		int size = mLineEnd - mLineStart;
		if (isLastLine || size == 1
				|| !isNovelMode) {
			mLineXPos[mLineEnd - mLineStart] = lWidth;
			return;
		}

		// 小说模式下把剩余宽度平均分到字间
		float xSpace = (vWidth - lWidth) / (size - 1);

		for (int k = 0; k <= size - 1 ; ++k) {
			mLineXPos[k] += k * xSpace;
		}
		mLineXPos[mLineEnd - mLineStart] = vWidth;
	}

	public String dumpLineInfo(ReaderCoreData rcd) {
		return "";
	}

	/**
	 * Lines with no paragraph are special lines.
	 */
	public boolean isSpecialLine() {
		return (mParagraph == null);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}
}
