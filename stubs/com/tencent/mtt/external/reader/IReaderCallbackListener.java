/*
 * Stand-in for the host app's IReaderCallbackListener interface: the host implements it and hands
 * it to the reader. Only the members that MTTReader calls are declared.
 */
package com.tencent.mtt.external.reader;

public interface IReaderCallbackListener {
	void callbackAction(int actionId, Object arg, Object ret);

	void onSingleTap(int x, int y);

	void onScrollBegin(float ratio);

	void onScroll(float ratio);

	void onScrollEnd(float ratio);

	void onScaleBegin(float scaleRatio);

	void onScaleEnd(float scaleRatio);

	void notifyScrollThumbRatio(float ratio);

	void openBookFailed();
}
