/*
 * Stand-in for the host's purchase view: billing can't be had here. It draws a solid panel with
 * the word "Buy" and the price, darker while a touch is held on it, reports the touches inside it
 * and answers unpaid, so the chapter stays locked.
 */
package com.tencent.mtt.external.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class StandInPurchaseView implements IReaderPurchaseView {
	private static final int HEIGHT = 160;
	private static final int COLOR_NORMAL = 0xffe0a030;
	private static final int COLOR_PRESSED = 0xffa06010;

	private Bitmap mCache;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mPressed;
	public int mTouchX, mTouchY, mTouchAction = -1, mTouchChapterId, mTouchCount;

	public void initLayout(int type) {
	}

	public void prepareDrawingCache(int width) {
		mCache = Bitmap.createBitmap(width, HEIGHT, Bitmap.Config.ARGB_8888);
	}

	public Bitmap getDrawingCache() {
		return mCache;
	}

	public void updateViewState(int price) {
		if (mCache == null)
			return;
		Canvas c = new Canvas(mCache);
		c.drawColor(mPressed ? COLOR_PRESSED : COLOR_NORMAL);
		mPaint.setColor(0xff000000);
		mPaint.setTextSize(36);
		c.drawText("Buy  " + price, 40, HEIGHT / 2 + 12, mPaint);
	}

	public boolean touchHandle(int x, int y, int action, int chapterId) {
		boolean inside = mCache != null && x >= 0 && y >= 0 && x < mCache.getWidth() && y < HEIGHT;
		if (inside || mPressed) {
			mTouchX = x;
			mTouchY = y;
			mTouchAction = action;
			mTouchChapterId = chapterId;
			mTouchCount++;
			System.out.println("purchase view touch " + action + " at " + x + "," + y + " chapter " + chapterId + ": unpaid");
		}
		mPressed = inside && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		return inside;
	}
}
