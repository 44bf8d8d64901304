/*
 * Stand-in for the host app's IReader interface: the host program that loads the reader owns the
 * real one. Only the members that MTTReader implements are declared.
 */
package com.tencent.mtt.external.reader;

import android.app.Activity;
import android.view.View;

import dalvik.system.DexClassLoader;

public interface IReader {
	void setActivity(Activity activity);

	void setRootView(View rootView);

	void setListener(IReaderCallbackListener listener);

	void openBook(String path, String type);

	void doAction(int actionId, Object arg, Object ret);

	boolean isDocumentTop();

	void toFinish();

	void setLibsPath(String path, String resourcePath);

	void addPlugin(DexClassLoader dexClassloader, String name);
}
