/*
 * A vertically scrolling reader view that lays out chapter lines on demand as the scroll offset
 * moves, draws them onto the view canvas, and handles dragging, flinging, long-press text
 * selection and purchase views in special chapters. findPosByY is the core: from a known line it
 * walks one line at a time up or down, giving each line an absolute mLineYPos, crossing chapter
 * boundaries and queueing neighbouring chapters for loading. computeScroll advances the Scroller,
 * moves the controller's mCurrPos to the line at the top and clamps the scroll at the content
 * ends; onDraw then draws from mCurrPos. initPosition must run first, because it sets the margins
 * and the anchor line that every later position is measured from.
 */
package com.tencent.mttreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.tencent.mttreader.Animation.AnimationBase;

import java.util.ArrayList;

public class ReaderLinearView extends View implements IReaderView {

	/**
	 * Set whenever an event reports more than one pointer; cleared by an UP that reports one
	 * pointer or by CANCEL. While set, long-press and single tap are suppressed.
	 */
	private boolean multiTouch = false;
	/**
	 * Supplied by createBitmap; mBitmap is only tested for null, mDrawBitmap holds the frame drawn
	 * by saveCurrentFrame and mTmpBitmap the frame drawn by changeColorAnimated.
	 */
	private Bitmap mBitmap;
	private Bitmap mTmpBitmap;
	private Bitmap mDrawBitmap;

	/**
	 * Non-null while a colour-change animation is drawn in place of the text; onDraw clears it
	 * once the animation reports it has stopped.
	 */
	private AnimationBase mAnimation;
	private ReaderController mController;

	/**
	 * Scroll-offset bounds of the window that computeScrollRatio maps to 0..1; each is recomputed
	 * when the scroll reaches it, and initPosition sets both to 0 to force that.
	 */
	private int mTopY;
	private int mBottomY;

	/**
	 * Copied from the controller's visible rect top and bottom in initPosition.
	 */
	public int mTopMargin;
	public int mBottomMargin;
	private Scroller mScroller;
	private Canvas mCanvas;
	private Canvas mDrawCanvas;
	private Paint mBGPaint;
	private Rect mRect;
	private int mTouchSlop;
	private int mLongPressTimeout;
	/**
	 * In smoothScrollBy, calls more than this many milliseconds apart animate over this duration,
	 * while closer calls jump at once.
	 */
	private final int ANIMATED_SCROLL_GAP = 250;
	private long mLastScroll;
	private int mLastMotionY;
	private int mLastMotionX;

	/**
	 * Compared with getScrollY in computeScroll to decide whether scroll callbacks fire;
	 * initPosition sets it to the top margin.
	 */
	private float mLastY;

	private int mMinimumVelocity = 0;
	private int mMaximumVelocity = 0;

	private VelocityTracker mVelocityTracker = null;
	/**
	 * Makes onScrollBegin fire once per drag or fling; cleared when the scroll ends.
	 */
	private boolean isBegin = false;

	/**
	 * Only these two states are used; select mode is entered from the long-press runnable and left
	 * through exitSelectMode.
	 */
	private final int STATE_NORMAL = 0;
	private final int STATE_SELECT = 2;
	private int mState = STATE_NORMAL;
	/**
	 * Set by the long-press runnable so the UP that ends the press does not at once leave select
	 * mode; cleared at every UP.
	 */
	private boolean isLongPress = false;
	/**
	 * Set by fling, nextPage and prevPage; computeScroll reports the scroll end once the Scroller
	 * finishes while this is set.
	 */
	private boolean isFling = false;
	
	/**
	 * Special chapter that accepted the last DOWN; it receives the MOVE and UP events of that
	 * touch.
	 */
	private ReaderCoreData mCurrentPVRCD = null;
	/**
	 * Special chapters between the top and bottom of the screen, filled by showPurchaseView;
	 * mPVShow is true while it is non-empty.
	 */
	private ArrayList<ReaderCoreData> mPVRCDList = new ArrayList<ReaderCoreData>();
    private boolean mPVShow = false;

	/**
	 * Runs the long-press and auto-scroll runnables on the thread that built the view.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Keeps the controller and caches the platform touch slop, long-press timeout and fling speed
	 * limits.
	 */
	public ReaderLinearView(Context context, ReaderController	controller) {
		super(context);
		mController = controller;
		mScroller = new Scroller(context);
		mCanvas = new Canvas();
		mDrawCanvas = new Canvas();
		mBGPaint = new Paint();
		mRect = new Rect();
		ViewConfiguration configuration = ViewConfiguration
				.get(getContext());

		// When no configuration is returned, slop, timeout and velocity limits all stay 0.
		if (configuration != null) {
			mTouchSlop = configuration.getScaledTouchSlop();
			mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
			mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
			mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		}
		
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT,
				Gravity.CENTER_HORIZONTAL));
		
	}
	/**
	 * Resets the layout so the line at pos starts at the top margin with scroll offset 0; every
	 * other line position is later derived from this anchor by findPosByY. A null pos does
	 * nothing.
	 */
	public void initPosition(ReaderPos pos) {
		if (pos != null) {
			if(mPVShow)
				hidePurchaseView();
			ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
			ReaderParagraph para = mController.getParagraphBreaked(rcd,
					pos.mParaId);
			ReaderLine line = null;
			if(para != null)
				line = para.getLineById(pos.mLineId);
			mTopMargin = mController.mVisiualRect.top;
			mBottomMargin = mController.mVisiualRect.bottom;
			// Puts the baseline one ascent below the top margin; with ascent 30 and top margin 60
			// the baseline is 90 and the line top is 60.
			if (line != null)
				line.mLineYPos = line.mAscent + mTopMargin;
			
			preparePurchaseChapter(rcd);
			mLastY = mTopMargin;
			// With both bounds and the scroll at 0, the next computeScrollRatio call meets both
			// the top and the bottom test and rebuilds its window.
			mBottomY = 0;
			mTopY = 0;
			scrollTo(0, 0);
			showPurchaseView();
			int apiLevel = Build.VERSION.SDK_INT;
			// On API levels 11 to 16 the view is switched to a software layer.
			if (apiLevel > 10 && apiLevel <= 16) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}
	/**
	 * Expects three bitmaps: the checked one, the temporary one and the draw target. Any failure,
	 * such as an array shorter than three, nulls all three, which disables saveCurrentFrame and
	 * changeColorAnimated.
	 */
	public void createBitmap(Bitmap[] bitmaps) {
		try {
			mBitmap = bitmaps[0];
			mTmpBitmap = bitmaps[1];
			mDrawBitmap = bitmaps[2];
			mDrawCanvas.setBitmap(mDrawBitmap);
		} catch (Throwable e) {
			e.printStackTrace();
            mBitmap = null;
            mTmpBitmap = null;
            mDrawBitmap = null;
		}
	}

	/**
	 * Finds the line under the visible bottom edge and scrolls so that its top meets the visible
	 * top, so a partly shown line reappears whole. With scroll 1000, visible top 60, bottom 1800
	 * and that line's top at 2780, dy is 2780 - 1060 = 1720.
	 */
	public void nextPage() {
		ReaderPos pos = findPosByY(getCurrPos(), getScrollY() + mController.mVisiualRect.bottom);
		ReaderLine rl = mController.getLineByPos(pos);
		smoothScrollBy(0, (int)(rl.mLineYPos - rl.mAscent - (getScrollY()+mController.mVisiualRect.top)));
		// Marking this as a fling makes computeScroll report the scroll end when it settles.
		isFling = true;
		hidePurchaseView();

	}
	public void prevPage() {
		// Looks one visible height above the current top and scrolls so that the line found there
		// starts at the visible top.
		ReaderPos posTop = findPosByY(getCurrPos(), getScrollY() - mController.mVisiualRect.height() + mController.mVisiualRect.top);
		ReaderLine rl = mController.getLineByPos(posTop);
		smoothScrollBy(0,
				(int) (rl.mLineYPos - rl.mAscent - (getScrollY() + mController.mVisiualRect.top)));
		isFling = true;
		hidePurchaseView();
	}

	public void stopAnimation() {
		if (mAnimation != null) {
			mAnimation.terminate();
			mAnimation = null;
			postInvalidate();
		}
	}

	/**
	 * Line at the visible top edge, found from the controller's current position; null before any
	 * position is set.
	 */
	public ReaderPos getCurrPos() {
		return mController.mCurrPos == null ? null : findPosByY(
				mController.mCurrPos, getScrollY() + mTopMargin);
	}

	/**
	 * Chapter of the line at the bottom of the view, or 0 when there is no current position.
	 */
	public int getBottomChapterId() {
		return mController.mCurrPos == null ? 0 : findPosByY(
				mController.mCurrPos, getScrollY() + mController.mHeight).mChapterId;
	}
	
	/**
	 * Only for special chapters: stacks the chapter's opening lines from 0 into mPageYPos, marking
	 * them visible, while they end above the view height less 400 dp. The following paragraphs'
	 * remaining lines are then hidden, stopping where the paragraph or the next one satisfies
	 * isLastParagraph, so those closing paragraphs keep their visibility.
	 */
	public void preparePurchaseChapter(ReaderCoreData rcd) {
		if (rcd == null || !rcd.isSpecialChapter())
			return;

		int bottom = mController.mHeight - mController.mReader.DP2Pixel(400);
		float oy = 0;
		ReaderPos p = new ReaderPos(0, 0, 0);
		ReaderParagraph para = mController.getParagraphBreaked(rcd,
				p.mParaId);
		ReaderLine rl = para.getLineById(p.mLineId);
		float lh = rl.mAscent + rl.mDescent;
		// Each line takes its ascent plus descent plus gap; with line height 50 and gap 10, lines
		// start at 0, 60, 120 and so on while start plus 50 stays under the limit.
		while ((oy + lh) < bottom) {
			rl.mVisiable = true;
			rl.mPageYPos = rl.mAscent + oy;
			oy = oy + lh + rl.mGapAfterLine;
			p.mLineId++;
			if (p.mLineId == para.getLineCount()) {
				p.mParaId++;
				if(rcd.isLastParagraph(p.mParaId))
					break;
				para = mController.getParagraphBreaked(rcd,
						p.mParaId);
				p.mLineId = 0;
			}
			rl = para.getLineById(p.mLineId);
			lh = rl.mAscent + rl.mDescent;
		}
		// Continues from where the first loop stopped, so the hidden part starts right after the
		// last visible line.
		while (!rcd.isLastParagraph(p.mParaId)&& !rcd.isLastParagraph(p.mParaId+1)) {
			para = mController.getParagraphBreaked(rcd,	p.mParaId);
			for (int i = p.mLineId; i < para.getLineCount(); i++)
				para.getLineById(i).mVisiable = false;
			p.mParaId++;
			p.mLineId = 0;
		}
	}
	
	/**
	 * Returns a copy of startPos moved to the line whose band, from its top down to its descent
	 * plus its gap after, contains y. Positions are stacked from startPos's mLineYPos, so each
	 * line visited gets a new mLineYPos. Invisible lines are passed over without using any height.
	 * At a chapter edge it loads the neighbouring chapter; at chapter 1 going up, at chapter
	 * getChapterNum()-1 going down, or when loading returns null, it returns the edge line even
	 * though y lies beyond it.
	 */
	public ReaderPos findPosByY(ReaderPos startPos, int y) {

		ReaderPos pos = new ReaderPos(startPos);

		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		ReaderParagraph para = mController.getParagraphBreaked(rcd,
				pos.mParaId);
		
		ReaderLine line = para.getLineById(pos.mLineId);
		// An unknown start line returns the copy unchanged.
		if(line==null)
			return pos;
		// A special line in a special chapter is given a fixed 120 dp gap after it each time it is
		// visited, so both walk directions lay it out the same way.
		if(rcd.isSpecialChapter()&&line.isSpecialLine())
			line.mGapAfterLine =  mController.mReader.DP2Pixel(120);
		float t;
		float lineTop = line.mLineYPos - line.mAscent;
		float lineBottom = line.mDescent + line.mLineYPos + line.mGapAfterLine;
		while (true) {
			// Moving up: the previous line is placed so that its band ends where the current top
			// is. With current top 500 and a line of ascent 30, descent 10 and gap 5, its baseline
			// is 485 and its top 455.
			if (y < lineTop) {	//上
				if (rcd.isStartOfContent(pos)) {
					if(pos.mChapterId == 1)
						return pos;
					rcd = mController.getChapterDataWithLoading(pos.mChapterId - 1);
					if(rcd == null)
						return pos;
					preparePurchaseChapter(rcd);
					pos.mChapterId--;
					// After stepping back a chapter, the chapter before that one is queued as
					// well.
					mController.mService.addTask(pos.mChapterId - 1, 0, 0);
					para = mController.getParagraphBreaked(rcd, -1);
					pos.mParaId = rcd.getParagraphIdx(para);
					pos.mLineId = para.getLineCount() - 1;
					line = para.getLineById(pos.mLineId);
				} else {
					pos.mLineId--;
					if (pos.mLineId < 0) {
						pos.mParaId--;
						para = mController.getParagraphBreaked(rcd,
								pos.mParaId);
						pos.mLineId = para.getLineCount() - 1;
						line = para.getLineById(pos.mLineId);
					} else
						line = para.getLineById(pos.mLineId);
					// Skipping with continue leaves lineTop as it was, so the next visible line
					// above is stacked straight on top.
					if (!line.mVisiable)
						continue;
				}
				if(rcd.isSpecialChapter()&&line.isSpecialLine())
					line.mGapAfterLine =  mController.mReader.DP2Pixel(120);
				t = lineTop - line.mDescent - line.mGapAfterLine;
				line.mLineYPos = t;
				lineBottom = lineTop;
				lineTop = t - line.mAscent;
			} else if (y >= lineBottom) {
				if (rcd.isEndOfContent(pos)) {
					// The walk stops at the last chapter, id getChapterNum()-1, as the upward walk
					// stops at chapter 1.
					if(pos.mChapterId == mController.getChapterNum() -1)
						return pos;
					rcd = mController.getChapterDataWithLoading(pos.mChapterId + 1);
					if(rcd == null)
						return pos;
					preparePurchaseChapter(rcd);
					pos.mChapterId++;
					// After stepping forward a chapter, the chapter after that one is queued as
					// well.
					mController.mService.addTask(pos.mChapterId + 1, 0, 0);
					pos.mParaId = 0;
					para = mController.getParagraphBreaked(rcd,
							pos.mParaId);
					pos.mLineId = 0;
					if(para != null)
						line = para.getLineById(pos.mLineId);
				} else {
					pos.mLineId++;
					if (pos.mLineId >= para.getLineCount()) {
						pos.mParaId++;
						para = mController.getParagraphBreaked(rcd,
								pos.mParaId);
						pos.mLineId = 0;
						if(para != null)
							line = para.getLineById(pos.mLineId);
					} else
						line = para.getLineById(pos.mLineId);
					if (line != null && !line.mVisiable)
						continue;
				}
				if(rcd.isSpecialChapter()&&line.isSpecialLine())
					line.mGapAfterLine =  mController.mReader.DP2Pixel(120);
				lineTop = lineBottom;
				line.mLineYPos = t = lineTop + line.mAscent;
				lineBottom = t + line.mDescent + line.mGapAfterLine;
			} else
				return pos;
		}
	}

	/**
	 * Obtains a tracker lazily; delVelocityTracker recycles it and clears the field so the next
	 * touch gets a fresh one.
	 */
	private void initVelocityTrackerIfNotExists() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
	}

	private void delVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
	/**
	 * True from DOWN until the end of UP handling; showSelectMenu waits for it to clear.
	 */
	private boolean isInTouch;

	/**
	 * Always takes the event. A second pointer turns on multiTouch, which cancels auto-scroll and a
	 * pending long-press and blocks tap until the touch ends. In select mode the parent is asked
	 * not to steal the gesture, so bar drags are not intercepted.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		// Coordinates below are view coordinates; adding getScrollY converts them to content
		// coordinates.
		final int action = event.getAction();
		if(event.getPointerCount() > 1){
			multiTouch = true;
			mHandler.removeCallbacks(mAutoScroll);
			mHandler.removeCallbacks(mLongPressed);
		}
		
		ViewParent parent = getParent();
		if (mState == STATE_SELECT && parent != null)
			parent.requestDisallowInterceptTouchEvent(true);

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = (int) event.getY();
			mLastMotionX = (int) event.getX();
			initVelocityTrackerIfNotExists();
			mVelocityTracker.addMovement(event);
			isInTouch = true;
			isDragging = false;
			if (mState == STATE_SELECT) {
				hideSelectMenu();

				// Bars are hit-tested in content coordinates, so the touch y has the scroll offset
				// added.
				if (mController.mSelectBar1
						.isInBarRect(mLastMotionX, mLastMotionY + getScrollY())) {
					Log.d("Reader", "current=selectbar1");
					mCurrentBar = mController.mSelectBar1;
				} else if (mController.mSelectBar2.isInBarRect(mLastMotionX,
						mLastMotionY + getScrollY())) {
					Log.d("Reader", "current=selectbar2");
					mCurrentBar = mController.mSelectBar2;
				} else {
					Log.d("Reader", "current=null");
					mCurrentBar = null;
				}
			}

			// A DOWN stops any running fling or animated scroll.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				mScroller.forceFinished(true);
			}
			// A long press is scheduled only in normal state, with one pointer and the toolbar
			// hidden; a drag start, a tap UP, CANCEL or a second pointer removes it.
			if(mState==STATE_NORMAL&&!multiTouch&&(!mController.mReader.isToolBarShow())){
				mHandler.postDelayed(mLongPressed, mLongPressTimeout);
			}
			
			// The first special chapter whose purchase view accepts the DOWN captures the rest of
			// this touch.
			if(mPVShow&&(!mController.mReader.isToolBarShow())){
			    for (ReaderCoreData rcd : mPVRCDList) {
                    if(rcd.touchHandle((int)event.getX()+this.getScrollX(), (int)event.getY()+this.getScrollY(), event.getAction() & MotionEvent.ACTION_MASK)){
                        mCurrentPVRCD = rcd;
                        break;
                    }
                }
			   postInvalidate();    	
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			Log.e("Reader", "ACTION_POINTER_DOWN");
			break;
		case MotionEvent.ACTION_UP:
			// A captured purchase view takes the UP, and the rest of the UP handling below is
			// skipped.
			if(mCurrentPVRCD != null && (!mController.mReader.isToolBarShow())){
			    mCurrentPVRCD.touchHandle((int)event.getX()+this.getScrollX(), (int)event.getY()+this.getScrollY(), event.getAction() & MotionEvent.ACTION_MASK);
			    mCurrentPVRCD = null;
			    postInvalidate();
			    break;
			}
			// Until the controller finishes opening, a release after a drag neither flings nor fires
			// scroll-end, but the touch still ends below.
			if (isDragging && !mController.openComplete) {
				isDragging = false;
			} else if (isDragging) {
				// Velocity is in pixels per second, capped at the platform maximum. It is negated
				// because a finger moving down means scrolling toward earlier content.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int initialVelocity = 0;
				try{
					initialVelocity = (int) mVelocityTracker.getYVelocity();
				}catch(Throwable t){
				}
				
				if (Math.abs(initialVelocity) > mMinimumVelocity) {
					fling(-initialVelocity);
				} else {
					// A release too slow to fling ends the scroll at once.
					isBegin = false;
					showPurchaseView();
					mController.mReader.onScrollEnd(computeScrollRatio());
				}
				isDragging = false;

			} else {
				// Without a drag: in select mode a tap away from both bars exits the mode unless
				// it ends a long press, and releasing a bar stops auto-scroll; in normal single
				// touch the long press is cancelled and a tap is reported.
				if (multiTouch || mState == STATE_SELECT) {
					if (mState == STATE_SELECT && mCurrentBar == null
							&& !isLongPress) {
						exitSelectMode();
					} else if(mState == STATE_SELECT&& mCurrentBar != null&&mIsAutoScroll) {
						mIsAutoScroll = false;
						mHandler.removeCallbacks(mAutoScroll);
					}
				} else {
					mHandler.removeCallbacks(mLongPressed);
					onSingleTap(mLastMotionX, mLastMotionY);
				}
			}
			mCurrentBar = null;
			isInTouch = false;
			showSelectMenu();
			showPurchaseView();
			mCurrentBar = null;
			isLongPress = false;
			if (mVelocityTracker != null) {
				mVelocityTracker.clear();
			}
			// multiTouch is cleared only when the UP reports a single pointer.
			if (event.getPointerCount() == 1) {
				multiTouch = false;
			}
			delVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:	
            if (mState == STATE_SELECT && mCurrentBar == null && !isLongPress) {
                exitSelectMode();
            } else if (mState == STATE_SELECT && mCurrentBar != null&& mIsAutoScroll) {
                mIsAutoScroll = false;
                mHandler.removeCallbacks(mAutoScroll);
            }
			mCurrentPVRCD = null;
			multiTouch = false;
			mHandler.removeCallbacks(mLongPressed);
			delVelocityTracker();
			break;
		case MotionEvent.ACTION_MOVE:
			int y = (int) event.getY();
			final int x = (int) event.getX();
			// A positive delta means the finger moved up, which scrolls the content forward.
			final int deltaY = mLastMotionY - y;
			final int deltaX = mLastMotionX - x;
			
			if(mCurrentPVRCD != null && (!mController.mReader.isToolBarShow())){
				mCurrentPVRCD.touchHandle((int)event.getX()+this.getScrollX(), (int)event.getY()+this.getScrollY(), event.getAction() & MotionEvent.ACTION_MASK);
				postInvalidate();
			    break;
			}
			if (!isDragging) {
				// A drag starts once either axis reaches the slop (y with >=, x with >), in normal
				// state or in select mode with no bar held; only the vertical delta is ever
				// scrolled.
				if ((mState == this.STATE_NORMAL || mState == this.STATE_SELECT && mCurrentBar == null) && (Math.abs(deltaY) >= mTouchSlop || Math.abs(deltaX)>mTouchSlop)) {
					isDragging = true;
					mHandler.removeCallbacks(mLongPressed);
					mScroller.abortAnimation();
					mScroller.forceFinished(true);
					isFling = false;
					hidePurchaseView();
				}
			}
			if (isDragging) {
				// Before opening completes the drag is recognised but nothing scrolls, and the
				// last motion point is not moved, so the delta builds up.
				if(!mController.openComplete)
					break;
				initVelocityTrackerIfNotExists();
				mVelocityTracker.addMovement(event);
				// Updating the last point on each move makes every move scroll only by its own
				// increment.
				mLastMotionY = y;
				mLastMotionX = x;
                if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				smoothScrollBy(0, deltaY);
			}

			if (mState == STATE_SELECT && mCurrentBar != null) {
				mLastMotionY = y;
				mLastMotionX = x;
				// Holding a bar above or below the visible rect starts the repeating auto-scroll;
				// coming back inside stops it.
				if (y < mController.mVisiualRect.top || y > mController.mVisiualRect.bottom) {
					if (!mIsAutoScroll) {
						mHandler.post(mAutoScroll);
					}
				} else {
					if (mIsAutoScroll) {
						mIsAutoScroll = false;
						mHandler.removeCallbacks(mAutoScroll);
					}
				}
				// The bar follows the finger only inside the visible rect; with top 60 and bottom
				// 1800, a finger at 1900 is treated as 1800.
				y = Math.max(Math.min(y,mController.mVisiualRect.bottom),mController.mVisiualRect.top);
				ReaderSelectPos spos = mController.findSelectPos(x, y + ReaderSelectBar.selectYOffset + getScrollY());
				ReaderCoreData rcd = mController.getChapterData(spos.mChapterId) ;
				// A bar is not moved into a special chapter, and auto-scroll stops there.
				if(rcd.isSpecialChapter()){
					mIsAutoScroll = false;
					mHandler.removeCallbacks(mAutoScroll);
					break;
				}
				// The two bars may not meet: a move onto the other bar is undone. If the order
				// inverts, the controller fields are swapped so mSelectBar1 stays first, while
				// mCurrentBar still holds the same object.
				ReaderSelectPos savedPos = new ReaderSelectPos();
				savedPos.set(mCurrentBar.mPos);
				mCurrentBar.setCursorPos(spos);

				if (mController.mSelectBar1.mPos
						.equals(mController.mSelectBar2.mPos)) {
					mCurrentBar.setCursorPos(savedPos);
				} else if (mController.mSelectBar2.mPos
						.lessThan(mController.mSelectBar1.mPos)) {
					ReaderSelectBar tmp = mController.mSelectBar1;
					mController.mSelectBar1 = mController.mSelectBar2;
					mController.mSelectBar2 = tmp;
				}

				mController.checkSelectBarPos();

				postInvalidate();
			}

			break;
		}

		return true;

	}

	

	private void onSingleTap(int x, int y) {
		 mController.mReader.onSingleTap(x, y);
	}

	/**
	 * The fling has no vertical limits; computeScroll clamps it at the content ends.
	 */
	public void fling(int velocityY) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		isFling = true;
		mScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0,
				Integer.MIN_VALUE, Integer.MAX_VALUE);
		invalidate();
	}

	/**
	 * Example: a call 300 ms after the previous one animates over 250 ms, while one 100 ms after
	 * it cancels any animation and scrolls directly, which is the usual case during a drag.
	 */
	public final void smoothScrollBy(int dx, int dy) {

		long duration = AnimationUtils.currentAnimationTimeMillis()
				- mLastScroll;
		if (duration > ANIMATED_SCROLL_GAP) {

			mScroller.startScroll(getScrollX(), getScrollY(), dx, dy,
					ANIMATED_SCROLL_GAP);

		} else {
			if (!mScroller.isFinished()) {

				mScroller.abortAnimation();
				mScroller.forceFinished(true);

			}

			scrollBy(dx, dy);
		}
		mLastScroll = AnimationUtils.currentAnimationTimeMillis();
		invalidate();
	}

	/**
	 * Draws visible lines from startPos down, stacking them from the start line's own mLineYPos as
	 * findPosByY does, until the next line lies below height. It goes on into following chapters,
	 * queueing the one after each, and stops when a chapter does not load or a paragraph is
	 * missing.
	 */
	public void drawInternal(Canvas canvas, ReaderPos startPos,
			float height) {
		ReaderPos pos = new ReaderPos(startPos);

		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		ReaderParagraph para = mController.getParagraphBreaked(rcd,
				pos.mParaId);
		if (para == null)
			return;
		ReaderLine line = para.getLineById(pos.mLineId);
		float oy = line.mLineYPos - line.mAscent;
		while (oy - line.mAscent <= height) {
			if (line.mVisiable) {
				oy += line.mAscent;
				// A special line shows its chapter's purchase view: the cached drawing is painted
				// at the line top, and that top is stored as the view's layout position so touches
				// can be mapped onto it.
				if(!line.isSpecialLine()){
					mController.drawLine(canvas, pos, para, line, oy,
							mState == STATE_SELECT);					
				} else {
					rcd.mPurchaseView.updateViewState(rcd.mPrice);
					if(rcd.mPurchaseView.getDrawingCache()!=null)
				       canvas.drawBitmap(rcd.mPurchaseView.getDrawingCache(), 0,oy-line.mAscent,null);
					rcd.setPVLayoutPosition(0, (int) (oy - line.mAscent));
				}
				// Invisible lines never reach this step, so they take no height.
				oy = oy + line.mDescent + line.mGapAfterLine;
			}
			if (rcd.isEndOfContent(pos)) {
				pos.mChapterId++;
				rcd = mController.getChapterDataWithLoading(pos.mChapterId);
				if(rcd ==null)
					break;
				mController.mService.addTask(pos.mChapterId+1, 0, 0);
				pos.mParaId = 0;
				para = mController.getParagraphBreaked(rcd, pos.mParaId);
				pos.mLineId = 0;
				line = para.getLineById(pos.mLineId);
			} else {
				pos.mLineId++;
				if (pos.mLineId >= para.getLineCount()) {
					pos.mParaId++;
					para = mController.getParagraphBreaked(rcd, pos.mParaId);
					pos.mLineId = 0;
					if (para == null)
						break;
					line = para.getLineById(pos.mLineId);
				} else
					line = para.getLineById(pos.mLineId);
			}
		}

	}
	/**
	 * Runs only after the controller reports open complete. It advances the Scroller, moves
	 * mCurrPos to the line at the view top, clamps the scroll at the content ends and fires the
	 * scroll callbacks; any failure inside is printed and ignored.
	 */
	public void computeScroll() {
	    if(mController.openComplete) {
		try {
            boolean needRecycle = false;
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postInvalidate();
			} else
			    if(isFling){
				isFling = false;
				isBegin = false;
				needRecycle = true;
				
				showSelectMenu();
				showPurchaseView();
				mController.mReader.onScrollEnd(computeScrollRatio());
			}
			int currY = getScrollY();

			ReaderPos posTop = findPosByY(mController.mCurrPos, currY);
            if(posTop == null)
                return;
			mController.mCurrPos.set(posTop);
			mController.mReader.notifyChapterChange(getCurrPos().mChapterId);

			ReaderPos posBottom = findPosByY(mController.mCurrPos, currY
					+ mController.mVisiualRect.bottom);
			int scrollTop = Integer.MIN_VALUE;
			ReaderLine rl;
			// The top line can only be a content start above the scroll when findPosByY could go
			// no higher, so the scroll is clamped to put that line at the top margin. With line
			// top 60 and top margin 60 the clamp is 0, so a scroll of -40 becomes 0.
			if (mController.getChapterData(posTop.mChapterId).isStartOfContent(posTop)) {
				rl = mController.getLineByPos(posTop);
				int lineTop = (int) (rl.mLineYPos - rl.mAscent);
				scrollTop = lineTop - mTopMargin;
				if (currY < scrollTop) {
					// Reaching the beginning is reported only for chapter 1.
					if (posTop.mChapterId == 1) {
						mController.mReader.notifyAtTheBegin();
					}

					scrollTo(0, scrollTop);
					mScroller.abortAnimation();
				}
			}
			if (mController.getChapterData(posBottom.mChapterId).isEndOfContent(posBottom)) {
				rl = mController.getLineByPos(posBottom);
				int lineBottom = (int) (rl.mLineYPos + rl.mDescent + rl.mGapAfterLine);
				// The bottom clamp puts the last line's bottom at the visible bottom, but never
				// above the top clamp, so short content stays at the top.
				int scrollBottom = Math.max(scrollTop, lineBottom
						- mController.mVisiualRect.bottom);

				if (currY > scrollBottom) {
					if (posBottom.mChapterId == mController.getChapterNum() - 1) {
						mController.mReader.notifyAtTheEnd();
					}
					// The clamped offset is then moved down, if needed, so that a line starts
					// exactly at the top margin, and mCurrPos is updated to match.
					posTop = findPosByY(mController.mCurrPos, scrollBottom);
					rl = mController.getLineByPos(posTop);
					scrollBottom = (int)Math.max(scrollBottom, rl.mLineYPos - rl.mAscent - mTopMargin);
					scrollTo(0, scrollBottom);
					mScroller.abortAnimation();
					mController.mCurrPos.set(findPosByY(posTop, scrollBottom));
					mScroller.forceFinished(true);
				}
			}
			if(needRecycle)
			    recyleMemory(mController.mCurrPos, posBottom);
			// Scroll callbacks fire only during a drag or fling, with begin sent once per gesture.
			if (getScrollY() != mLastY) {
				if (isFling || isDragging) {
					if (!isBegin) {
						isBegin = true;
						mController.mReader.onScrollBegin(computeScrollRatio());
					}
					mController.mReader.onScroll(computeScrollRatio());
				}
			}

		} catch(Throwable t) {
			t.printStackTrace();
		}

		super.computeScroll();
	    }
	}

	/**
	 * Frees the line layout of paragraphs outside the range on screen, widened to keep the
	 * selection. With paragraphs 5 to 9 on screen and bars in 3 and 12, paragraphs 3 to 12 are
	 * kept. A bar at -1 is clamped to 0, which keeps everything from 0. Nothing is freed in
	 * NovelMode or when the screen spans two chapters.
	 */
	private void recyleMemory(ReaderPos start, ReaderPos end) {
		if (mController.mReader.NovelMode)
			return;
		if(start.mChapterId != end.mChapterId)
			return;
		int startP = start.mParaId;
		int endP = end.mParaId;
		// keep the paragraphs of the current selection
		if (mState == STATE_SELECT) {
			int i = mController.mSelectBar1.mPos.mParaId;
			int j = mController.mSelectBar2.mPos.mParaId;
			i = i < 0 ? 0 : i;
			startP = Math.min(startP, i);
			j = j < 0 ? 0 : j;
			endP = Math.max(endP, j);
		}

		ReaderCoreData rcd = mController.getChapterData(start.mChapterId);
		for (int k = 0; k < rcd.getCurrentParagraphCount(); ++k) {
			if (k < startP || k > endP) {
				ReaderParagraph rp = rcd.getParagraphById(k);
				rp.clearLineInfo();
			}
		}
	}

	/**
	 * Checks again at run time, since a second pointer or a state change may have come after it
	 * was posted.
	 */
	Runnable mLongPressed = new Runnable() {
		public void run() {
			if (!multiTouch && mState == STATE_NORMAL) {
				isLongPress = true;
				enterSelectMode();
			}

		}
	};

	private boolean mIsAutoScroll = false;
	/**
	 * While a bar is held outside the visible rect, scrolls 100 px toward that side every 100 ms
	 * and re-places the bar at the clamped finger point, with the same no-meet and swap rules as
	 * MOVE. It reposts itself until removed; with no bar held it only sets the flag.
	 */
	Runnable mAutoScroll = new Runnable() {
		public void run() {

			mIsAutoScroll = true;

			if (mCurrentBar != null) {
				int dy = 0;
				if (mLastMotionY > mController.mVisiualRect.bottom)
					dy = 100;
				else if (mLastMotionY < mController.mVisiualRect.top)
					dy = -100;
				smoothScrollBy(0, dy);

				int y = Math.max(Math.min(mLastMotionY,mController.mVisiualRect.bottom),mController.mVisiualRect.top);
				
				ReaderSelectPos spos = mController.findSelectPos(mLastMotionX, 
						y + ReaderSelectBar.selectYOffset + getScrollY());
				// check other bar position
				ReaderSelectPos savedPos = new ReaderSelectPos();
				savedPos.set(mCurrentBar.mPos);
				mCurrentBar.setCursorPos(spos);

				if (mController.mSelectBar1.mPos
						.equals(mController.mSelectBar2.mPos))
					mCurrentBar.setCursorPos(savedPos);
				else if (mController.mSelectBar2.mPos
						.lessThan(mController.mSelectBar1.mPos)) {
					ReaderSelectBar tmp = mController.mSelectBar1;
					mController.mSelectBar1 = mController.mSelectBar2;
					mController.mSelectBar2 = tmp;
				}

				mController.checkSelectBarPos();

				mHandler.postDelayed(mAutoScroll, 100);

				postInvalidate();
			}
		}
	};

	private boolean isDragging = false;

	/**
	 * Only in NovelMode: draws a fixed top bar with the chapter title and, if accessories are on,
	 * a bottom bar with battery and time. Translating by oy keeps them fixed on screen while the
	 * content scrolls, and the last translate undoes it.
	 */
	private void drawAccessory(Canvas canvas, int oy) {

		// 画电池
		if (mController.mReader.NovelMode) {
			// The title comes from the chapter of the line at the top margin.
			ReaderPos pos = findPosByY(mController.mCurrPos, oy + mTopMargin);
			ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);

			canvas.translate(0, oy);
			canvas.save();
			canvas.clipRect(0, 0, mController.mWidth, mTopMargin);
			mBGPaint.setColor(mController.mTopbarPaint.getColor());
			mBGPaint.setAlpha(0xf2);
			if(mController.mWallPaper != null)
				canvas.drawBitmap(mController.mWallPaper, 0, 0, mBGPaint);
			else
				canvas.drawRect(0, 0, mController.mWidth, mTopMargin, mBGPaint);
			if (rcd.mTitle != null)
				canvas.drawText(rcd.mTitle, mController.mReader.DP2Pixel(25), mController.mReader.DP2Pixel(25), mController.mTopbarPaint);

			canvas.restore();

			canvas.save();

			canvas.clipRect(0, mBottomMargin, mController.mWidth,
					mController.mHeight);
			if (mController.mReader.AccessoryEnable) {
				if(mController.mWallPaper != null)
					canvas.drawBitmap(mController.mWallPaper, 0, mBottomMargin, mBGPaint);
				else
					canvas.drawRect(0, mBottomMargin, mController.mWidth,
						mController.mHeight, mBGPaint);

				if (mController.mReader.batteryBg != null) {
					// The battery fill width is the icon width less 5, scaled by mBatteryPercent;
					// width 45 and 0.5 give 20 px.
					canvas.drawRect(
							mController.mVisiualRect.left + 1,
							mController.mHeight - mController.mReader.DP2Pixel(11) - mController.mReader.batteryBg.getHeight() + 1,
							(int)(mController.mVisiualRect.left+(mController.mReader.batteryBg.getWidth() - 5)*mController.mReader.mBatteryPercent),
							mController.mHeight - mController.mReader.DP2Pixel(11) - 1, 
							mController.mTopbarPaint);
					canvas.drawBitmap(mController.mReader.batteryBg, mController.mVisiualRect.left,
							mController.mHeight - mController.mReader.DP2Pixel(11) - mController.mReader.batteryBg.getHeight(), mController.mTopbarPaint);
					canvas.drawText(
							mController.mReader.mTime,
							mController.mVisiualRect.left + mController.mReader.batteryBg.getWidth()+ mController.mReader.DP2Pixel(5),
							mController.mHeight -  mController.mReader.DP2Pixel(11), mController.mTopbarPaint);
					
				} else
					canvas.drawText(mController.mReader.mTime, mController.mVisiualRect.left,  mController.mHeight -  mController.mReader.DP2Pixel(11), mController.mTopbarPaint);

			}
			canvas.restore();
			canvas.translate(0, -oy);
		}
	}
	
	/**
	 * Gives a zero-width rect at the character's x, from the line top to the baseline plus
	 * descent, in content coordinates; a character before the line start uses the first x.
	 */
	public void getSelectPosRect(ReaderSelectPos pos,Rect rect){
	    ReaderLine rl = mController.getLineByPos(pos);
        int l = (int)rl.mLineXPos[pos.mCharId - rl.mLineStart < 0 ? 0
                : pos.mCharId - rl.mLineStart];
        int t = (int)(rl.mLineYPos - rl.mAscent);
        int b =  (int)(rl.mLineYPos + rl.mDescent);
        rect.set(l, t, l, b);
	}
	private void drawSelectBar(Canvas canvas) {
		if (mState == STATE_SELECT) {
					
			ReaderSelectBar sb = mController.mSelectBar1;
			getSelectPosRect(sb.mPos,mRect);
			// Each bar is drawn at the bottom-left of its caret rect.
			sb.draw(canvas, mRect.left,mRect.bottom);

			sb = mController.mSelectBar2;
			getSelectPosRect(sb.mPos,mRect);
			sb.draw(canvas, mRect.left,mRect.bottom);
		}
	}
	@Override
    public void onDraw(Canvas canvas) {
	    // Nothing is drawn until opening completes.
	    if(mController.openComplete){
	    mController.notifyCanDisplay();        
			if (mBitmap != null && mAnimation != null) {

				if (!mAnimation.AnimateStopped()) {
					// The animation draws in view coordinates, so the scroll offset is added and
					// removed around it, and another frame is requested; once it stops, normal
					// drawing resumes in the same pass.
					canvas.translate(getScrollX(), getScrollY());
					mAnimation.DrawCanvas(canvas);
					canvas.translate(-getScrollX(), -getScrollY());
					postInvalidate();
					return;
				} else {
					mAnimation = null;
				}
			}
			// Order matters: background, then text, then the fixed bars, then the selection bars
			// on top.
			mController.drawBG(canvas, getScrollY());
			drawInternal(canvas, mController.mCurrPos , getScrollY() + mController.mHeight);
			drawAccessory(canvas, getScrollY());
			drawSelectBar(canvas);
			super.onDraw(canvas);
		}
	}

	public void refresh() {
		postInvalidate();
	}

	/**
	 * Selects one character at the pressed point: bar1 on it and bar2 on the next, or, at the
	 * line's last character, bar2 on it and bar1 on the one before. With line end 20 and character
	 * 19, bar2 is 19 and bar1 is 18. A special chapter is not selectable, and any failure restores
	 * normal state.
	 */
	private void enterSelectMode() {
		try {
			ReaderSelectPos  spos = mController.findSelectPos(mLastMotionX, mLastMotionY + getScrollY());
			ReaderLine rl = mController.getLineByPos(spos);
			ReaderCoreData rcd = mController.getChapterData(spos.mChapterId) ;
			if(rcd.isSpecialChapter()){
				return;
			}
			mState = STATE_SELECT;

			if (spos.mCharId < rl.mLineEnd - 1) {
				mController.mSelectBar1.setCursorPos(spos);
				spos.mCharId++;
				mController.mSelectBar2.setCursorPos(spos);
			} else {
				mController.mSelectBar2.setCursorPos(spos);
				spos.mCharId--;
				mController.mSelectBar1.setCursorPos(spos);
			}

			mController.checkSelectBarPos();

			mController.mReader.enterSelectMode();
			postInvalidate();
		} catch (Throwable e) {
			e.printStackTrace();
			mState = STATE_NORMAL;
		}
	}

	/**
	 * Bars are reset to -1 positions, which recyleMemory treats as paragraph 0.
	 */
	public void exitSelectMode() {
		mState = STATE_NORMAL;
		if (mIsAutoScroll) {
			mIsAutoScroll = false;
			mHandler.removeCallbacks(mAutoScroll);
		}

		mController.mSelectBar1.mPos.set(-1, -1, -1);
		mController.mSelectBar2.mPos.set(-1, -1, -1);
		mController.mReader.hideSelectMenu();
		mController.mReader.exitSelectMode();
		
		postInvalidate();
	}
	
	
	public boolean isSelectMode(){
	    return mState ==STATE_SELECT;
	}
	/**
	 * On one line the region spans both carets; across lines it spans the full visible width from
	 * bar1's top to bar2's bottom.
	 */
	private void getSelectRegion(Rect rect) {

		if (isSelectMode()) {
			ReaderPos pos1 = mController.mSelectBar1.mPos;
			ReaderPos pos2 = mController.mSelectBar2.mPos;

			if (pos1.mChapterId == pos2.mChapterId
					&& pos1.mParaId == pos2.mParaId
					&& pos1.mLineId == pos2.mLineId) {
				Rect r = new Rect();
				getSelectPosRect(mController.mSelectBar1.mPos,r);
				getSelectPosRect(mController.mSelectBar2.mPos,rect);
				rect.left = r.left;
			} else {
				int l = mController.mVisiualRect.left;
				int r = mController.mVisiualRect.right;
				getSelectPosRect(mController.mSelectBar1.mPos,rect);
				int t = rect.top;
				getSelectPosRect(mController.mSelectBar2.mPos,rect);
				int b = rect.bottom;
				rect.set(l, t, r, b);

			}

		}
	}

	/**
	 * Shows the menu only when no scroll is running, no bar is held and no finger is down. The
	 * region is clipped to the screen and converted to view coordinates; with region 900 to 2500,
	 * scroll 1000 and height 1920, the menu rect is 0 to 1500.
	 */
	public void showSelectMenu() {
		if (mState == STATE_SELECT && mScroller.isFinished()
				&& mCurrentBar == null && !isInTouch) {
			Rect rect = new Rect();
			getSelectRegion(rect);
			if( rect.bottom >= getScrollY() && rect.top <= getScrollY() + mController.mHeight){
				rect.top = Math.max(rect.top,getScrollY());
				rect.bottom = Math.min(rect.bottom,getScrollY() + mController.mHeight);
				rect.offset(-getScrollX(), -getScrollY());
				mController.mReader.showSelectMenu(rect);
			}
		}
	}

	public void hideSelectMenu() {
		mController.mReader.hideSelectMenu();
	}
	private ReaderSelectBar mCurrentBar;
    
	/**
	 * Renders the current screen into mDrawBitmap; the first translate maps content coordinates
	 * onto the bitmap and the last one undoes it.
	 */
	public void saveCurrentFrame() {
		if(mBitmap != null){
			mCanvas.setBitmap(mDrawBitmap);
			mCanvas.translate(-getScrollX(), -getScrollY());
			mController.drawBG(mCanvas, getScrollY());
			drawInternal(mCanvas, mController.mCurrPos, getScrollY() + mController.mHeight);
			drawAccessory(mCanvas, getScrollY());
			mCanvas.translate(getScrollX(), getScrollY());
		}
	}

	/**
	 * Renders the screen again into mTmpBitmap and starts the controller's alpha animation from
	 * mDrawBitmap to it, so the frame from saveCurrentFrame fades into the new one.
	 */
	public void changeColorAnimated() {
		if(mBitmap != null){
			mCanvas.setBitmap(mTmpBitmap);
			mCanvas.translate(-getScrollX(), -getScrollY());
			mController.drawBG(mCanvas, getScrollY());
			drawInternal(mCanvas, mController.mCurrPos, getScrollY() + mController.mHeight);
			drawAccessory(mCanvas, getScrollY());
			mCanvas.translate(getScrollX(), getScrollY());
	
			mAnimation = mController.mAlphaAnimation;
			mAnimation.setParameter(mDrawBitmap, mTmpBitmap,
					AnimationBase.DIRECTION.RTOL, true);
			mAnimation.StartAnimation();
		}
	}
	
	/**
	 * Maps the scroll offset into a window reaching about three screen heights above and below,
	 * rebuilt when the scroll passes either end. With mTopY 0, mBottomY 3000 and scroll 1500 the
	 * ratio is 0.5; a rebuild also reports the thumb size, e.g. 1920 / (3000 + 1800) = 0.4.
	 * NovelMode always gives 1.
	 */
	private float computeScrollRatio(){
		if(mController.mReader.NovelMode)
			return 1.0f;
		
		int currY = getScrollY();
		boolean calcateThumb = false;		
		if(currY >= mBottomY){
			calcateThumb = true;
			ReaderPos pos = findPosByY(mController.mCurrPos, getScrollY()
                    + mController.mHeight * 3);
            ReaderLine rl = mController.getLineByPos(pos);			
            mBottomY = (int) (rl.mLineYPos + rl.mDescent + rl.mGapAfterLine - mController.mVisiualRect.bottom);
            
		}
		
		if(currY <= mTopY){
			calcateThumb = true;
			ReaderPos pos = findPosByY(mController.mCurrPos, getScrollY()
					- mController.mHeight*3);
			ReaderLine rl = mController.getLineByPos(pos);
			mTopY = (int) (rl.mLineYPos
					- rl.mAscent - mController.mVisiualRect.top);
		}
		if(calcateThumb){
			mController.mReader.notifyScrollThumbRatio((float) mController.mHeight / (mBottomY - mTopY + mController.mVisiualRect.bottom));
		}
		float ratio = (float)(getScrollY() - mTopY)/(mBottomY-mTopY);
		return ratio;
	}
	
	/**
	 * Holds the special chapters now on screen, from the top chapter to the bottom one, so that
	 * touches reach their purchase views.
	 */
	public void showPurchaseView() {
		ReaderPos pos = getCurrPos();
		if (pos == null)
			return;
		mPVRCDList.clear();
		// Chapters are scanned from the top chapter to the bottom one inclusive, skipping any that
		// are not loaded.
		for (int id = pos.mChapterId; id <= getBottomChapterId(); id++) {
			ReaderCoreData rcd = mController.getChapterData(id);
			if (rcd != null && rcd.isSpecialChapter())
				mPVRCDList.add(rcd);
		}
		mPVShow = !mPVRCDList.isEmpty();
	}
	
	/**
	 * Returns whether anything was shown, and drops any captured touch target.
	 */
	public boolean hidePurchaseView() {
	    boolean result = false;
	    if(mPVShow){
	    	Log.d("Reader", "hidePurchaseView");
	        mPVRCDList.clear();
	        mPVShow = false;
	        mCurrentPVRCD = null;
	        result = true;
	    }
		return result;
	}
}
