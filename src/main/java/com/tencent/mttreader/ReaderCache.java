/*
 * Writes chapter 1's data to a file with Java serialization and reads it straight back, returning
 * the copy read back, or null if any step throws. Transient fields (mCore, mInput, mPurchaseView)
 * are not written, so they are null in the returned copy.
 */
package com.tencent.mttreader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ReaderCache {
	private ReaderController mController;

	public ReaderCache(ReaderController rc) {
		mController = rc;
	}

	public ReaderCoreData saveToCacheFile(String cacheFileName) {
		try {
			ReaderCoreData rcd = mController.getChapterData(1);

			try (FileOutputStream fos = new FileOutputStream(cacheFileName);
					ObjectOutputStream os = new ObjectOutputStream(fos)) {
				os.writeObject(rcd);
			}

			try (FileInputStream fis = new FileInputStream(cacheFileName);
					ObjectInputStream is = new ObjectInputStream(fis)) {
				return (ReaderCoreData) is.readObject();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}
}
