/*
 * Stand-in for the host app's IReaderPurchaseView interface: the host draws and runs the purchase
 * view of a paid chapter and hands it to the reader with action 35. Only the members that the
 * reader calls are declared.
 */
package com.tencent.mtt.external.reader;

import android.graphics.Bitmap;

public interface IReaderPurchaseView {
	void initLayout(int type);

	void prepareDrawingCache(int width);

	Bitmap getDrawingCache();

	void updateViewState(int price);

	boolean touchHandle(int x, int y, int action, int chapterId);
}
