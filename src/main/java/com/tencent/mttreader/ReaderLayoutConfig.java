/*
 * Bundles the paint, visible area, spacing and mode settings for text layout, with a text measurer
 * built from the paint.
 */
package com.tencent.mttreader;

import android.graphics.Paint;
import android.graphics.Rect;

public class ReaderLayoutConfig  {
	public Paint mPaint;
	public Rect mVisiableRect;
	public MeasureTextHelper mHelper;
	public int mPaintType;
	public float mFirstLineIndent;
	
	public float mLineGapPercent;
	public float mParagraphGapPercent;

	public Boolean mIsNovelMode;

	public ReaderLayoutConfig(Paint p, int type) {
		mPaint = p;
		mPaintType = type;
		// Built from the paint given here; assigning a new mPaint later leaves mHelper measuring
		// with the old one.
		mHelper = new MeasureTextHelper(mPaint);
	}
}
