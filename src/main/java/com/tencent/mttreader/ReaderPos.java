/*
 * Holds a chapter, paragraph and line index triple, with -1 meaning unset. It supports copying,
 * equality on all three fields and a chapter-first ordering.
 */
package com.tencent.mttreader;

import java.io.Serializable;

public class ReaderPos implements Serializable {
	private static final long serialVersionUID = 1L;
	public int mChapterId;
	public int mParaId;
	public int mLineId;

	/**
	 * -1 in every field marks a position that has not been set.
	 */
	public ReaderPos(){
		super();
		mChapterId = -1;
		mParaId = -1;
		mLineId = -1;
	}

	public ReaderPos(int chapterId, int paraId, int lineId){
		super();
		mChapterId = chapterId;
		mParaId = paraId;
		mLineId = lineId;
	}

	public ReaderPos(ReaderPos pos){
		super();
		mChapterId = pos.mChapterId ;
		mParaId = pos.mParaId;
		mLineId = pos.mLineId;
	}

	public void set(ReaderPos pos){
		mChapterId = pos.mChapterId;
		mParaId = pos.mParaId;
		mLineId = pos.mLineId;
	}

	public void set(int chapter, int para, int line){
		mChapterId = chapter;
		mParaId = para;
		mLineId = line;
	}

	@Override
	public boolean equals(Object o){
		if(o instanceof ReaderPos){
			ReaderPos pos = (ReaderPos) o;
			return pos.mChapterId == mChapterId &&
					pos.mParaId == mParaId &&
					pos.mLineId == mLineId;
		}
		return false;
	}

	/**
	 * Compares chapter first, then paragraph, then line. (1,5,0) is less than (2,0,0), and (2,0,1)
	 * is less than (2,0,3).
	 */
	public boolean lessThan(ReaderPos pos){
		return (mChapterId < pos.mChapterId )
				|| (mChapterId == pos.mChapterId && mParaId < pos.mParaId)
				|| (mChapterId == pos.mChapterId && mParaId == pos.mParaId && mLineId < pos.mLineId);

	}

	@Override
	public String toString(){
		return "chapterID:" + mChapterId + ", ParaId:" + mParaId + ", lineID:" + mLineId;
	}
}
