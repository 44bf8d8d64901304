/*
 * Extends a reader position with a character index inside the line, so selections can be compared
 * character by character.
 */
package com.tencent.mttreader;

public class ReaderSelectPos extends ReaderPos{
	public int mCharId;
	public ReaderSelectPos(){
		super();
		mCharId = -1;
	}

	public ReaderSelectPos(int chapterId, int paraId, int lineId, int charId){
		super(chapterId, paraId, lineId);
		mCharId = charId;
	}

	public ReaderSelectPos(ReaderPos pos, int charId){
		super(pos);
		mCharId = charId;
	}

	public ReaderSelectPos(ReaderSelectPos pos){
		super(pos);
		mCharId = pos.mCharId;
	}

	public void set(ReaderSelectPos pos){
		super.set(pos);
		mCharId = pos.mCharId;
	}

	@Override
	public boolean equals(Object o){
		if(o instanceof ReaderSelectPos){
			ReaderSelectPos pos = (ReaderSelectPos) o;
			return super.equals(pos) && pos.mCharId == mCharId;
		}
		return false;
	}

	/**
	 * This overloads rather than overrides lessThan. Character ids break ties only when the
	 * argument's static type is ReaderSelectPos. For example, (1,2,3,4) is less than (1,2,3,7).
	 */
	public boolean lessThan(ReaderSelectPos pos){
		return super.lessThan(pos) || (super.equals(pos) && mCharId < pos.mCharId);
	}
}
