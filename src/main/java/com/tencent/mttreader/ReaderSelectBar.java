/*
 * Draws a selection handle at a screen point and remembers the drawn rectangle for touch hit
 * tests. It also checks whether its stored position lies within a start and end range.
 */
package com.tencent.mttreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ReaderSelectBar {
	public ReaderSelectPos mPos;
    public static int selectYOffset = -50;
	public Rect mRect;
	public Paint mPaint;
	private ReaderController mController = null;

	public ReaderSelectBar(ReaderController controller){
		super();
		mPos = new ReaderSelectPos();
		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mRect = new Rect();
		mController = controller;
	}

	public void setCursorPos(ReaderSelectPos pos){
		mPos.set(pos);
	}

	/**
	 * Falls back to a 40 by 80 gray rectangle when the reader has no bitmap. Either way mRect
	 * keeps the drawn area for isInBarRect, so draw must run before hit tests.
	 */
	public void draw(Canvas canvas, int x, int y){
		Bitmap selectBarBitmap = mController.mReader.selectBarBitmap;
		if(selectBarBitmap == null) {
            mRect.set(x - 20, y, x + 20, y + 80);
            canvas.drawRect(mRect, mPaint);
        } else{
            int w = selectBarBitmap.getWidth();
            mRect.set(x - w/2, y, x + w/2, y + selectBarBitmap.getHeight());
			canvas.drawBitmap(selectBarBitmap, x - w/2, y, mPaint);
        }
	}

	/**
	 * Start is inclusive and end is exclusive. Both lessThan calls take ReaderPos arguments, so
	 * they use the chapter, paragraph and line ordering, and the character index is not compared.
	 */
	public boolean isInRegion(ReaderPos start, ReaderPos end){
		return (start.equals(mPos) || start.lessThan(mPos) ) && (mPos.lessThan(end));
	}

	public boolean isInBarRect(int x, int y){
		return mRect.contains(x, y);
	}
}
