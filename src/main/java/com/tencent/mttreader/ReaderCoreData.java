/*
 * Holds one chapter's paragraphs and the page start positions computed for them. Paragraphs are
 * read lazily from mInput in 8192-unit blocks by readMore, which the lookups call until they have
 * enough paragraphs or the input ends (mReadOver). Each added paragraph is also recorded, by title
 * and index, in ReaderMemoryCache; getParagraphByOffset uses that record to fetch a paragraph's
 * byte range straight from the file instead of reading sequentially up to it. The split thread
 * fills mPageList and checks mPageSplited, and clearLineInfo resets both.
 */
package com.tencent.mttreader;

import android.util.Log;

import com.tencent.mtt.external.reader.IReaderPurchaseView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

//每个Chapter图书内容的数据
//保存段落信息，对应段落信息对应的页信息
public class ReaderCoreData implements Serializable{
	private static final long serialVersionUID = 1L;
	public transient ReaderCore mCore; 
	public String mEncoding;
	public int mId;
	public int mStartByte;
	public int mEndByte;
	private boolean mReadOver;
	public boolean mIsDirty;
	public boolean mPageSplited;
	public ArrayList<ReaderPos> mPageList;
	private ArrayList<ReaderParagraph> mParagraphList;
	private HashMap<Integer, ReaderParagraph> mRandomReadParagraphMap;
	public byte[] mPrefixBuff;
	public int mPrefixBuffLen;
	public byte[] mPostBuff; //后缀buff
	public int mPostBuffLen;
	public char[] mPrefixBuffChar;
	public char[] mPostBuffChar;
	public int mType;
	public transient ReaderInput mInput;
	
	public int mPageHeight;
	
	// 付费相关
	public int mFakeType;
	public int mPrice;
	public transient IReaderPurchaseView mPurchaseView;
	
	public int mPVLayoutX, mPVLayoutY;
	
	public String mTitle;
	public boolean mStopRead = false;
	
	/**
	 * encoding must not be null, since it is lowercased here; the paragraph list starts empty and
	 * fills only through readMore.
	 */
	public ReaderCoreData(ReaderCore core, String encoding, int type) {
		mParagraphList = new ArrayList<ReaderParagraph>();
		mRandomReadParagraphMap = new HashMap<Integer, ReaderParagraph>();
		
		mEncoding = encoding.toLowerCase();
		mCore = core;
		mReadOver = false;
		mPageSplited = false;
		mPageList = new ArrayList<ReaderPos>();
		mIsDirty = false;
		mType = type;
		mPurchaseView = null;
	}

	public String getContentRangeString() {
		StringBuilder sb = new StringBuilder();
		sb.append("|rcd range:[");
		sb.append(mStartByte);
		sb.append(", ");
		sb.append(mEndByte);
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Only true once the whole input is read: the position must be on the last line of the last
	 * paragraph.
	 */
	public boolean isEndOfContent(ReaderPos pos) {
		return mReadOver
				&& pos.mParaId == mParagraphList.size() - 1
				&& pos.mLineId == mParagraphList.get(pos.mParaId)
				.getLineCount() - 1;
	}
	
	public boolean isStartOfContent(ReaderPos pos) {
		return pos.mParaId == 0
				&& pos.mLineId == 0;
	}

	public ReaderParagraph getParagraphByOffset(int id) { 
		// -1 means the last paragraph, as in getParagraphById.
		if(id == -1) {
			return getParagraphById(id);
		}
		
		ReaderParagraph p = null;
    	
		// Slices are looked up by mTitle, so chapters sharing a title share cache entries.
		ReaderMemoryCache.ParagraphCacheSlice cacheSlice = ReaderMemoryCache.getInstance().getParagraphById(mTitle, id);
		// After the whole chapter is read, or with no cached slice, the sequential list alone is
		// used.
		if (!mReadOver && cacheSlice != null) {
			byte[] buffer = new byte[cacheSlice.mByteEnd - cacheSlice.mByteStart];
	    	try {
	    		if (id < mParagraphList.size() && id >= 0) {
	    			p = mParagraphList.get(id);
	    			
	    			if (p == null) {
	    				Log.d("txt-reader", "return p1: " + p +", id: " + id);
	    			}
	    			
					return p;
				}
				
	    		// A paragraph fetched earlier by random read is reused instead of reading the file
	    		// again.
	    		if (mRandomReadParagraphMap.containsKey(cacheSlice.mId)) {
	    			
		    		p = mRandomReadParagraphMap.get(cacheSlice.mId);
		    		
		    		if (p == null) {
		    			Log.d("txt-reader", "return p2: " + p +", id: " + id);
		    		}
		    		
					return p;
				}
	    		
	    		// Reads the paragraph's bytes at their file offset and decodes them with the
	    		// chapter's encoding; the result is kept in mRandomReadParagraphMap until
	    		// addParagraph reaches the same index.
	    		int readlen = mInput.randomRead(cacheSlice.mByteStart, buffer, cacheSlice.mByteEnd - cacheSlice.mByteStart);
	    		if (readlen > 0) {
	    			p = new ReaderParagraph(new String(buffer, 0, buffer.length, mEncoding), 
	    					cacheSlice.mByteStart, cacheSlice.mByteEnd, mCore.getLineBreak());
	    			mRandomReadParagraphMap.put(cacheSlice.mId, p);
	    			
	    			Log.d("txt-reader", "getParagraphByOffset add id: " + cacheSlice.mId);
	    			Log.d("txt-reader", "getParagraphByOffset add size: " + mRandomReadParagraphMap.size());
	    			
	    			if (p == null) {
	    				Log.d("txt-reader", "return p3: " + p +", id: " + id);
	    			}
	    			
	    			return p;
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	// If the random read returned nothing or threw, fall back to reading sequentially.
	    	p = getParagraphById(id);
	    	
	    	if (p == null) {
				Log.d("txt-reader", "return p4: " + p +", id: " + id);
			}
	    	
		} else {
			p = getParagraphById(id);
			
			if (p == null) {
				Log.d("txt-reader", "return p0: " + p +", id: " + id + ", voer: " + mReadOver + ", slice: " + cacheSlice);
			}
		}
		
		return p;
	}
	
	public ReaderParagraph getParagraphById(int id) {
		// -1 forces the whole input to be read and then selects the last paragraph; otherwise
		// blocks are read until the list reaches the id or the input ends, and null is returned if
		// it never does.
		if(id == -1){
			while(!mReadOver) {
				readMore();
			}
			
			id = mParagraphList.size()-1;
		}else {
			while(id >= mParagraphList.size() && !mReadOver) {
				readMore();
			}
		}
		
		return id < mParagraphList.size() ? mParagraphList.get(id) : null;
	}

	public int getCurrentParagraphCount() {
		return mParagraphList.size();
	}

	/**
	 * Reads ahead until at least id+2 paragraphs exist, the input ends or mStopRead is set, then
	 * is true only when id equals the paragraph count; e.g. with 10 paragraphs read, 10 gives true
	 * and 9 gives false.
	 */
	public boolean isLastParagraph(int id) {
		while (id >= mParagraphList.size() - 1 && !mReadOver && !mStopRead) {
			readMore();
		}
		return id == mParagraphList.size();
	}
	
	/**
	 * Unlike isLastParagraph, reads nothing and is false until the input has ended.
	 */
	public boolean isLastP(int id) {
		return mReadOver && id == mParagraphList.size();
	}

	public int getParagraphIdx(ReaderParagraph rp) {
		return mParagraphList.indexOf(rp);
	}

	public void addParagraph(ReaderParagraph rp) {
		mParagraphList.add(rp);
		
		// The slice index is the new paragraph's position in the list.
		ReaderMemoryCache.ParagraphCacheSlice cacheSlice = new ReaderMemoryCache.ParagraphCacheSlice(rp.mLength, rp.mByteStart, rp.mByteEnd, mParagraphList.size() - 1);
		ReaderMemoryCache.getInstance().cacheParagraph(mTitle, cacheSlice);
		
		// A paragraph read sequentially replaces any random-read copy at the same index.
		if (mRandomReadParagraphMap != null && mRandomReadParagraphMap.containsKey(mParagraphList.size()-1)) {
			Log.d("txt-reader", "addParagraph remove id: " + (mParagraphList.size()-1));
			mRandomReadParagraphMap.remove(mParagraphList.size()-1);
			Log.d("txt-reader", "addParagraph remove size: " + mRandomReadParagraphMap.size());
		}
	}
	
	/**
	 * synchronized so two threads cannot read and parse the same block at once; callers loop on
	 * mReadOver.
	 */
	private synchronized void readMore() {
		if (mReadOver) {
			return;
		}
		
		final int buffLen = 8192;
		try {
			if(mInput.mBufferMode){
				char[] buffer = new char[buffLen];
				int readlen = mInput.readBuffer(buffer, buffLen);
				if (readlen > 0) {
					// The offset passed to the parser is mEndByte plus the length of bytes left
					// over from the previous block in the prefix buffer.
					mCore.parseBufferToParagraph(buffer, mEndByte + mPrefixBuffLen, readlen, this);
				}
	
				// A short or -1 read ends the input; leftover prefix data becomes the final
				// paragraph, and an empty chapter gets one empty paragraph so lookups always find
				// at least one.
				if (readlen == -1 || readlen < buffLen) {
					mReadOver = true;
					if (mPrefixBuffLen > 0) {
						addParagraph(new ReaderParagraph(new String(mPrefixBuffChar, 0, mPrefixBuffLen), mEndByte,
										mEndByte + mPrefixBuffLen, mCore.getLineBreak()));
					}
	
					if (mParagraphList.size() == 0) {
						addParagraph(new ReaderParagraph("", 0, 1, mCore.getLineBreak()));
					}
				}
			}else{
				byte[] buffer = new byte[buffLen];
				int readlen = mInput.readBuffer(buffer, buffLen);
				if (readlen > 0) {
					mCore.parseBufferToParagraph(buffer, mEndByte + mPrefixBuffLen, readlen, this);
				}
	
				if (readlen == -1 || readlen < buffLen) {
					mReadOver = true;
					if (mPrefixBuffLen > 0) {
						addParagraph(new ReaderParagraph(new String(mPrefixBuff, 0, mPrefixBuffLen, mEncoding), mEndByte,
										mEndByte + mPrefixBuffLen, mCore.getLineBreak()));
					}
	
					if (mParagraphList.size() == 0) {
						addParagraph(new ReaderParagraph("", 0, 1, mCore.getLineBreak()));
					}
				}
			}
		} catch (IOException e) {
			// A failed read ends the input, so the loops that wait for mReadOver stop.
			mReadOver = true;
			e.printStackTrace();
		}
	}

	public int getTotalCharCount(){
		return getCharCountBefore(mParagraphList.size());
	}
	
	/**
	 * Sums mLength of the first paragraphId paragraphs, clamped to the count read; e.g. lengths 3,
	 * 5, 2 give 8 for 2 and 10 for 7.
	 */
	public int getCharCountBefore(int paragraphId){
		int count = 0;
		
		if (mParagraphList.size() == 0) {
			count = 0;
		} else {
			if(paragraphId > mParagraphList.size())
				paragraphId = mParagraphList.size();
			
			for(int i=0; i<paragraphId; ++i){
				count += mParagraphList.get(i).mLength;
			}
		}
		
		return count;
	}

	/**
	 * Clearing mPageSplited and mPageList makes the split thread recompute pages the next time
	 * this chapter is queued.
	 */
	public void clearLineInfo() {
		for (ReaderParagraph rp : mParagraphList) {
			if (rp != null && !rp.mSpecial) {
				rp.clearLineInfo();
			}
		}

		mPageSplited = false;
		mPageList.clear();
	}

	/**
	 * Also closes the input, so no further paragraphs can be read after this.
	 */
	public void clear() {
		clearLineInfo();
		mParagraphList.clear();
		if (mInput != null)
			mInput.close();
	}

	public boolean isSpecialChapter() {
		return mType != 0;
	}


	public void setPVLayoutPosition(int x, int y) {
		mPVLayoutX = x;
		mPVLayoutY = y;
	}


	/**
	 * Converts screen coordinates to the purchase view's local ones using the position set by
	 * setPVLayoutPosition; mPurchaseView must be set.
	 */
	public boolean touchHandle(int x, int y, int action) {
		int localX = x - mPVLayoutX;
		int localY = y - mPVLayoutY;
		return mPurchaseView.touchHandle(localX, localY, action, mId);
	}

	public void dumpLineInfo() {
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}
}
