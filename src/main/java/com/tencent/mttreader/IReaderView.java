package com.tencent.mttreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Page view driven by the reader controller; positions are exchanged as ReaderPos values.
 */
public interface IReaderView {
	/**
	 * Paint the reader
	 * @param canvas
	 * 				The canvas to draw
	 */
	void onDraw(Canvas canvas);
	/**
	 * 
	 * @return the position ScrollX
	 */
	int getScrollX();

	/**
	 * 
	 * @return the position ScrollY
	 */
	int getScrollY();

	/**
	 * Go to the next page
	 */
	void nextPage();

	/**
	 * Go to the previous page
	 */
	void prevPage();

	void refresh();

	/**
	 * Create the bitmaps of the reader
	 * @param bitmaps
	 * 				Bitmaps to draw the pages into
	 */
	void createBitmap(Bitmap[] bitmaps);

	boolean isSelectMode();
	void stopAnimation();
	void saveCurrentFrame();
	void changeColorAnimated();
	boolean hidePurchaseView();
	ReaderPos getCurrPos();
	int getBottomChapterId();
	/**
	 * Returns a position derived from pos at vertical offset y within the page.
	 */
	ReaderPos findPosByY(ReaderPos pos, int y);
	void initPosition(ReaderPos pos);

	/**
	 * Leaves text selection mode; isSelectMode reports whether it is active.
	 */
	void exitSelectMode();
}
