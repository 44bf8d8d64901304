/*
 * Collects paragraph slices per key while a text is being parsed, then publishes the finished list
 * for lookups. cacheParagraph appends slices to a pending list in mCachingMap, and cached(key)
 * moves that list into mCachedMap. Every lookup reads only mCachedMap, so a key returns nothing
 * until cached has been called for it. Once a key is cached, later cacheParagraph calls for it are
 * ignored. getInstance creates one shared instance on its first call and returns it afterwards.
 */
package com.tencent.mttreader;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ReaderMemoryCache {

	/**
	 * One paragraph's entry: its length, byte range and id. mOffsetInParagraph is not set by the
	 * constructor; getParagraphByOffset fills it in.
	 */
	public static class ParagraphCacheSlice {
		public int mId;
		public int mByteStart;
		public int mByteEnd;
		public int mLength;
		public int mOffsetInParagraph;

		public ParagraphCacheSlice(int len, int byteStart, int byteEnd, int id) {
			mLength = len;
			mByteStart = byteStart;
			mByteEnd = byteEnd;
			mId = id;
		}
	}

	private static ReaderMemoryCache sInstnace = null;
	private static final String TAG = "ReaderMemoryCache";
	/**
	 * Pending slice lists, keyed the same way as mCachedMap, that are still being filled by
	 * cacheParagraph.
	 */
	private HashMap<String, ArrayList<ParagraphCacheSlice>> mCachingMap = new HashMap<String, ArrayList<ParagraphCacheSlice>>();
	HashMap<String, ArrayList<ParagraphCacheSlice>> mCachedMap = new HashMap<String, ArrayList<ParagraphCacheSlice>>();

	public static ReaderMemoryCache getInstance() {
		if (sInstnace == null) {
			sInstnace = new ReaderMemoryCache();
		}
		return sInstnace;
	}

	public void cacheParagraph(String key, ParagraphCacheSlice slice) {
		// Empty keys, null slices and keys already in mCachedMap are dropped. Slices are appended
		// in call order, so list index equals arrival order, and getParagraphById relies on that.
		if (!TextUtils.isEmpty(key) && slice != null && !mCachedMap.containsKey(key)) {
			if (mCachingMap.containsKey(key)) {
				ArrayList<ParagraphCacheSlice> slices = mCachingMap.get(key);
				slices.add(slice);
			} else {
				ArrayList<ParagraphCacheSlice> slices = new ArrayList<ParagraphCacheSlice>();
				slices.add(slice);
				mCachingMap.put(key, slices);
			}
		}
	}

	public void clearCachingMap() {
		mCachingMap.clear();
	}

	public void dump(String key) {
		if (mCachingMap.containsKey(key)) {
			ArrayList<ParagraphCacheSlice> slices = mCachingMap.get(key);
			Log.d("txt-reader", "s key: " + key + ", size: " + slices.size());
		}

		if (mCachedMap.containsKey(key)) {
			ArrayList<ParagraphCacheSlice> slices = mCachedMap.get(key);
			Log.d("txt-reader", "c key: " + key + ", size: " + slices.size());
		}

	}

	/**
	 * Moves the pending list into mCachedMap and replaces any earlier cached list for the key. A
	 * key with no pending list leaves both maps unchanged.
	 */
	public void cached(String key) {
		if (!TextUtils.isEmpty(key) && mCachingMap.containsKey(key)) {
			ArrayList<ParagraphCacheSlice> lst = mCachingMap.get(key);
			if (mCachedMap.containsKey(key)) {
				mCachedMap.remove(key);
			}
			mCachedMap.put(key, lst);
			mCachingMap.remove(key);
			Log.d("txt-reader", "key: " + key + ", size: " + lst.size());
		}
	}

	public boolean hasCache(String key) {
		return !TextUtils.isEmpty(key) && mCachedMap.containsKey(key);
	}

	/**
	 * Walks the slices, adding up their lengths, and returns the first slice whose running total
	 * passes offset. For lengths 10 and 5 and offset 12, the totals are 10 then 15, so the second
	 * slice is returned with mOffsetInParagraph = 5 - 15 + 12 = 2. The shared slice object is
	 * modified in place. The result is null when offset reaches the sum of all lengths or the key
	 * is not cached.
	 */
	public ParagraphCacheSlice getParagraphByOffset(String key, int offset) {
		if (!TextUtils.isEmpty(key)) {
			if (mCachedMap.containsKey(key)) {
                int totalSize = 0;
                ArrayList<ParagraphCacheSlice> slices = mCachedMap.get(key);
                for (ParagraphCacheSlice tempSlice : slices) {
                    totalSize += tempSlice.mLength;
                    if (offset < totalSize) {
                        tempSlice.mOffsetInParagraph = tempSlice.mLength - totalSize + offset;
                        return tempSlice;
                    }
                }
            }
		}

		return null;
	}

    /**
     * paraId is used as a list index, not matched against mId.
     */
    public ParagraphCacheSlice getParagraphById(String key, int paraId) {
        ParagraphCacheSlice slice = null;

        if (!TextUtils.isEmpty(key) && paraId >= 0) {
            if (mCachedMap.containsKey(key)) {
                ArrayList<ParagraphCacheSlice> slices = mCachedMap.get(key);
                if (paraId < slices.size()) {
                    slice = slices.get(paraId);
                }
            }
        }

        return slice;
    }

    /**
     * Returns -1 for an empty key or a negative paraId, and 0 when the key is not cached.
     * Otherwise it sums the lengths of leading slices with mId below paraId and stops at the first
     * one that is not. For ids 0, 1, 2 with lengths 10, 5, 7 and paraId 2, the result is 15.
     */
    public int getPosition(String key, int paraId) {
        int position = -1;

        if (!TextUtils.isEmpty(key) && paraId >= 0) {
            position = 0;
            if (mCachedMap.containsKey(key)) {
                ArrayList<ParagraphCacheSlice> slices = mCachedMap.get(key);
                for (ParagraphCacheSlice tempSlice : slices) {
                    if (paraId > tempSlice.mId) {
                        position += tempSlice.mLength;
                    } else {
                        break;
                    }
                }
            }
        }

        return  position;
    }

}
