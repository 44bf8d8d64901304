/*
 * Measures text widths for a Paint. At construction it compares advance width with glyph bounds
 * for a sample CJK character and picks one method for all later measurements. Single CJK
 * ideographs use a width cached by refresh.
 */
package com.tencent.mttreader;

import android.graphics.Paint;
import android.graphics.Rect;

public class MeasureTextHelper {

	// true: the glyph bounds are wider than the advance, so measure by bounds
	boolean mMeasureByBounds;
	Rect mRect;

	Paint mPaint;
	/**
	 * For example, an advance of 40 with bounds 42 wide makes every later measurement use bounds.
	 */
	public MeasureTextHelper(Paint paint) {
		mPaint = paint;
		mRect=new Rect();
		mPaint.getTextBounds("中",0,1,mRect);
		if(mPaint.measureText("中")<mRect.width()){
			mMeasureByBounds = true;
		}else{
			mMeasureByBounds = false;
		}
	}
	
	/**
	 * Zero until refresh runs. refresh must be called again after the paint's size or typeface
	 * changes, or single ideographs keep the old width.
	 */
	float mCharWidth;
	public float getWidth(char[] s, int start, int count) {
		// CJK unified ideographs all share the cached width
		if(count==1&&Character.codePointAt(s, start)>=0x4E00&&Character.codePointAt(s, start)<=0x9FA5)
			return mCharWidth;
		if(mMeasureByBounds){
			mPaint.getTextBounds(s, start, count, mRect);
			
			return mRect.width();
		}
		
		return mPaint.measureText(new String(s,start,count));
	}
	
	public float getWidth(String string){
		if(mMeasureByBounds){
			mPaint.getTextBounds(string, 0, string.length(), mRect);
			return mRect.width();
		}
		return mPaint.measureText(string);
	}

	public void refresh() {
		if(mMeasureByBounds){
			mPaint.getTextBounds("中",0,1,mRect);
			mCharWidth=mRect.width();
		}else{
			mCharWidth=mPaint.measureText("中");
		}

	}
}
