/*
 * Renders chapter text a page at a time into three off-screen bitmaps and turns pages with
 * animations, driven by touch or by direct calls. onTouchEvent moves between normal, drag and
 * select states. A drag asks prepareNextPage or preparePrevPage to paint the neighbouring page,
 * then runs a controller-made animation between that bitmap and the current one. onDraw steps the
 * animation until it stops, then animationFinish swaps the bitmaps and writes the new position
 * into the controller's shared current position. drawPageForward lays out and paints one page and
 * returns where the following page starts. A turn that needs an unloaded chapter is recorded as
 * pending for refresh to retry.
 */
package com.tencent.mttreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.tencent.mttreader.Animation.AnimationAlpha;
import com.tencent.mttreader.Animation.AnimationBase;
import com.tencent.mttreader.Animation.AnimationBase.DIRECTION;
import com.tencent.mttreader.Animation.AnimationBase.SCROLLMODE;

public class ReaderPageView extends View implements IReaderView  {
	private ReaderController mController;
	private Rect mRect;
	private int mTouchSlop; // 滑动距离极限
	private int mLastMotionX;
	private int mLastMotionY;
	/**
	 * Filled by createBitmap; animationFinish swaps these references instead of copying pixels, so
	 * after a completed turn mCurrBitmap holds the page now shown and the old one becomes the
	 * spare.
	 */
	private Bitmap mCurrBitmap;
	private Bitmap mNextBitmap;
	private Bitmap mPrevBitmap;
	/**
	 * One canvas reused for all off-screen drawing and pointed at a bitmap with setBitmap right
	 * before each use; it stays null until createBitmap runs.
	 */
	private Canvas mCanvas;
	/**
	 * Non-null from the start of a page turn until onDraw sees it stopped or a new down event
	 * finishes it.
	 */
	private AnimationBase mAnimation;
	/**
	 * Set as soon as a second pointer appears and cleared on an up with one pointer left, so a
	 * two-finger gesture never ends in a single tap.
	 */
	private boolean multiTouch = false;

	
	//状态
	private final int STATE_NORMAL = 0;
	private final int STATE_DRAG = 1;
	private final int STATE_SELECT = 2;
	/**
	 * NORMAL becomes DRAG when a move passes the slop and SELECT through the long-press runnable;
	 * DRAG returns to NORMAL on up, and every state does on cancel or exitSelectMode.
	 */
	private int mState = STATE_NORMAL; 
	/**
	 * The select bar caught by the down event in select mode, or null when the touch hit neither
	 * bar.
	 */
	private ReaderSelectBar mCurrentBar;
	
	//速度相关
	private int mMinimumVelocity = 0;
	private int mMaximumVelocity = 0;
	private int mLongPressTimeout = 500;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * Start positions of the pages painted into mNextBitmap and mPrevBitmap; animationFinish
	 * copies one into the current position, chosen by the animation's direction, then clears it.
	 */
	ReaderPos mNextPos = null;
	ReaderPos mPrevPos = null;
	
	//pending状态
	private final int PENDING_NONE = 0;
	private final int PENDING_NEXTPAGE = 1;
	private final int PENDING_PREVPAGE = 2;
	/**
	 * Set by prepareNextPage or preparePrevPage when the neighbouring chapter is not loaded yet;
	 * only a successful nextPage or prevPage resets it.
	 */
	private int mPendingState = PENDING_NONE;
	
	/**
	 * Set by the long-press runnable so the up event that ends the long press does not leave the
	 * select mode it just entered.
	 */
	private boolean isLongPress = false;
	
	/**
	 * True when the purchase data's touchHandle claimed the gesture at the down event; moves and
	 * the up then go only to it.
	 */
	private boolean mPVActive = false;
	/**
	 * Chapter data whose purchase view is showing; showPurchaseView sets it only for a special
	 * chapter.
	 */
	private ReaderCoreData mCurrentPVRCD;
	
	/**
	 * Obtained lazily and kept across gestures; up and cancel only clear it.
	 */
	private void initVelocityTrackerIfNotExists() {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
	}

	/**
	 * Clearing, recycling and nulling means the next initVelocityTrackerIfNotExists obtains a
	 * fresh tracker.
	 */
	private void delVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
	
	public ReaderPageView(Context context, ReaderController rc) {
		super(context);
		mController = rc;
		mRect  = new Rect();
		// Touch constants come from the system, scaled for density; if no configuration is
		// returned, slop and velocities stay 0 and the long-press timeout stays 500 ms.
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		if (configuration != null) {
			mTouchSlop = configuration.getScaledTouchSlop(); // 设置滑动其他控件距离极限。
			mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
			mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
			mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();	
		}
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT,
				Gravity.CENTER_HORIZONTAL));
	}
	
	/**
	 * Created on the constructing thread; it runs the long-press runnable after the timeout.
	 */
	final Handler mHandler = new Handler();
	
	//初始化阅读位置
	public void initPosition(ReaderPos pos){
		// A purchase view left over from an earlier position is dropped before the new chapter is
		// inspected.
		if (mCurrentPVRCD != null)
			hidePurchaseView();
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		ReaderPos tmp = new ReaderPos(pos);
		if (rcd != null) {
			if (rcd.isSpecialChapter()) 
				showPurchaseView();
			else if (rcd.mPageSplited) 
				for (int k = 0; k < rcd.mPageList.size(); k++) 
					if (rcd.mPageList.get(k).lessThan(tmp) || rcd.mPageList.get(k).equals(tmp)) 
						mController.mCurrPos.set(rcd.mPageList.get(k));
					else
						break;	
		}
	}
	
	/**
	 * Returns the controller's own position object, so callers that change it move the reader.
	 */
	@Override
	public ReaderPos getCurrPos() {
		return mController.mCurrPos;
	}
	
	/**
	 * Falls back to chapter 0 while no position is set.
	 */
	@Override
	public int getBottomChapterId() {
		return mController.mCurrPos != null ? mController.mCurrPos.mChapterId : 0;
	}
	
	/**
	 * Expects at least three bitmaps in the order current, next, previous; on any failure all
	 * three are nulled, so nextPage and prevPage then move the position without animating.
	 */
	@Override
	public void createBitmap(Bitmap[] bmpa) {
		try {
			mCurrBitmap = bmpa[0];
			mNextBitmap = bmpa[1];
			mPrevBitmap = bmpa[2];
			mCanvas = new Canvas();
		} catch (Throwable t) {
			t.printStackTrace();
			mCurrBitmap = null;
			mNextBitmap = null;
			mPrevBitmap = null;
		}
	}
	
	/**
	 * Drops the animation without animationFinish, so the position stays put and no bitmaps are
	 * swapped.
	 */
	public void stopAnimation() {
		Log.d("Reader", "stopAnimation");
		if (mAnimation != null) {
			mAnimation.terminate();
			mAnimation = null;
		}
	}
	
	/**
	 * Handles touches before the controller reports open complete: it only tells taps from drags.
	 * Here the horizontal threshold is half the slop, e.g. slop 16 turns a 9 px sideways move into
	 * a drag.
	 */
	private void simpleOnTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int y = (int) ev.getY();
		final int x = (int) ev.getX();
		
		if (ev.getPointerCount() > 1)
			multiTouch = true;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: 
			mLastMotionY = (int) ev.getY();
			mLastMotionX = (int) ev.getX();
			break;
			
		case MotionEvent.ACTION_MOVE: 
			final int deltaY = mLastMotionY - y;
			final int deltaX = mLastMotionX - x;
			
			if (mState == STATE_NORMAL && 
					(Math.abs(deltaY) >= mTouchSlop || Math.abs(deltaX) > mTouchSlop/2)) 
				mState = STATE_DRAG;
			break;
			
		case MotionEvent.ACTION_CANCEL: 
			mState = STATE_NORMAL;
			break;
			
		case MotionEvent.ACTION_UP:
			if (mState == STATE_DRAG) {
				mState = STATE_NORMAL;
			} else if (multiTouch) {
				//do nothing
			} else {
				// The tap reports the down coordinates, not where the finger lifted.
				onSingleTap(mLastMotionX, mLastMotionY);
			}
			if (ev.getPointerCount() == 1)
				multiTouch = false;
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Until the content has opened, neither paging nor selection runs.
		if (!mController.openComplete)
			simpleOnTouchEvent(ev);
		else{
			final int y = (int) ev.getY();
			final int x = (int) ev.getX();
			final int action = ev.getAction();
			// A second finger cancels any pending long press.
			if (ev.getPointerCount() > 1) {
				multiTouch = true;
				mHandler.removeCallbacks(mLongPressed);
			}
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: 
				mLastMotionY = (int) ev.getY();
				mLastMotionX = (int) ev.getX();
				
				//检测是否在selectbar上
				initVelocityTrackerIfNotExists();
				mVelocityTracker.addMovement(ev);
				// In select mode a new down hides the menu and decides which bar, if any, this
				// gesture will drag.
				if (mState == STATE_SELECT) {
					hideSelectMenu();
					if (mController.mSelectBar1.isInBarRect(mLastMotionX, mLastMotionY))
						mCurrentBar = mController.mSelectBar1;
					else if (mController.mSelectBar2.isInBarRect(mLastMotionX, mLastMotionY))
						mCurrentBar = mController.mSelectBar2;
					else 
						mCurrentBar = null;
				}
				// A down during a turn ends it at once: animationFinish commits the target page
				// and swaps the bitmaps unless the animation was scrolling backward, and only then
				// is the animation dropped.
				if (mAnimation != null) {
					animationFinish();
					mAnimation.terminate();
					mAnimation = null;
					postInvalidate();
				}
				
				// The long-press timer starts only in normal state with the toolbar hidden; move,
				// second pointer, tap and cancel remove it.
				if (mState == STATE_NORMAL && !mController.mReader.isToolBarShow()) {
					mHandler.postDelayed(mLongPressed, mLongPressTimeout);
				}
				
				// The purchase view sees the down event first, and its return value decides
				// whether it owns the rest of the gesture.
				if (mCurrentPVRCD != null && !mController.mReader.isToolBarShow()) {
					mPVActive = mCurrentPVRCD.touchHandle((int)ev.getX(), (int)ev.getY(), ev.getAction() & MotionEvent.ACTION_MASK);
					//交给购买视图处理后重绘
					postInvalidate();
				}
				break;
				
			case MotionEvent.ACTION_MOVE: 
				final int deltaY = mLastMotionY - y;
				int deltaX = mLastMotionX - x;
				
				// While the purchase view owns the gesture, moves go only to it and the early
				// return skips paging and selection.
				if (mPVActive && !mController.mReader.isToolBarShow()) {
					if (mCurrentPVRCD != null)
						mCurrentPVRCD.touchHandle((int)ev.getX(), (int)ev.getY(), ev.getAction() & MotionEvent.ACTION_MASK);
					postInvalidate();
					return true;
				}
				
				// A drag starts on the first move past the slop on either axis. A positive deltaX
				// means the finger went left, e.g. down at x=500 and move to 470 gives 30, which
				// paints the next page and animates right to left.
				if (mState == STATE_NORMAL && 
						(Math.abs(deltaY) >= mTouchSlop || Math.abs(deltaX) > mTouchSlop)) {
					mState = STATE_DRAG;
					mHandler.removeCallbacks(mLongPressed);
					mController.mReader.onScrollBegin(1.0f);
					if (deltaX > 0 && mNextBitmap != null) {
						mCanvas.setBitmap(mNextBitmap);
						ReaderPos pos = prepareNextPage(mCanvas, mController.mCurrPos);
						if (pos != null) {
							// When a purchase view was showing, the current bitmap is repainted
							// from the current position before the animation starts using it.
							if (hidePurchaseView())
								saveCurrentFrame();
							mNextPos = pos;
							mAnimation = mController.createAnimation();
							mAnimation.setParameter(mCurrBitmap, mNextBitmap, DIRECTION.RTOL, false);
							mAnimation.StartAnimation();
							mAnimation.startScrolling(x, y);
							postInvalidate();
						}
					} else if (deltaX < 0 && mPrevBitmap != null){
						mCanvas.setBitmap(mPrevBitmap);
						ReaderPos pos = preparePrevPage(mCanvas, mController.mCurrPos);
						if (pos != null) {
							if (hidePurchaseView())
								saveCurrentFrame();
							mPrevPos = pos;
							mAnimation = mController.createAnimation();
							mAnimation.setParameter(mPrevBitmap, mCurrBitmap, DIRECTION.LTOR, false);
							mAnimation.StartAnimation();
							mAnimation.startScrolling(x, y);
							postInvalidate();
						}
					}
				}
				
				// Deltas are now measured from the animation's start point. If the finger crosses
				// back past it, the opposite neighbour is painted and the animation re-pointed.
				// E.g. start x=400 going right to left and finger at 420 gives -20, so the
				// previous page is prepared.
				if (mState == STATE_DRAG) {
					initVelocityTrackerIfNotExists();
					mVelocityTracker.addMovement(ev);
					if (mAnimation != null) {
						int dy = mAnimation.getStartY() - y;
						deltaX = mAnimation.getStartX() - x;
						boolean canScroll = true;
						if (deltaX > 0 && mAnimation.getDirection() == DIRECTION.LTOR && mNextBitmap != null) {
							mCanvas.setBitmap(mNextBitmap);
							ReaderPos pos = prepareNextPage(mCanvas, mController.mCurrPos);
							if (pos != null) {
								mNextPos = pos;
								mAnimation.setParameter(mCurrBitmap, mNextBitmap, DIRECTION.RTOL, false);
							} else {
								canScroll = false;
							}
						}
						if (deltaX < 0 && mAnimation.getDirection() == DIRECTION.RTOL && mPrevBitmap != null){
							mCanvas.setBitmap(mPrevBitmap);
							ReaderPos pos = preparePrevPage(mCanvas, mController.mCurrPos);
							if (pos != null) {
								mPrevPos = pos;
								mAnimation.setParameter(mPrevBitmap, mCurrBitmap, DIRECTION.LTOR, false);

							} else
								canScroll = false;
						}
						// With no neighbour on that side, canScroll is false and the animation
						// holds its last frame.
						if (canScroll)
							mAnimation.scrollTo(x, y);
					}
				}
				
				// The finger is mapped to a text position shifted by selectYOffset. A move that
				// would make both bars meet is undone, and crossed bars are swapped so mSelectBar1
				// stays first in text order.
				if (mState == STATE_SELECT && mCurrentBar != null) {
					ReaderSelectPos spos = mController.findSelectPos(x, y + ReaderSelectBar.selectYOffset);
					ReaderSelectPos savedPos = new ReaderSelectPos();
					savedPos.set(mCurrentBar.mPos);
					mCurrentBar.setCursorPos(spos);
					if (mController.mSelectBar1.mPos.equals(mController.mSelectBar2.mPos)) {
						//两个选择条重合时，恢复原位置
						mCurrentBar.setCursorPos(savedPos);
					} else if (mController.mSelectBar2.mPos.lessThan(mController.mSelectBar1.mPos)) {
						//左右交叉，交换
						ReaderSelectBar tmp = mController.mSelectBar1;
						mController.mSelectBar1 = mController.mSelectBar2;
						mController.mSelectBar2 = tmp;
					}
					mController.checkSelectBarPos();
					postInvalidate();
				}
				break;
			
			case MotionEvent.ACTION_UP:
				if (mPVActive && !mController.mReader.isToolBarShow()) {
					if (mCurrentPVRCD != null)
						mCurrentPVRCD.touchHandle((int)ev.getX(), (int)ev.getY(), ev.getAction() & MotionEvent.ACTION_MASK);
					mPVActive = false;	
					postInvalidate();
					break;
				}
				//抬手时
				if (mState == STATE_DRAG) {
					// Velocity is in pixels per second, capped at the maximum. Below the minimum
					// it counts as 0, so the animation settles by position. With no animation, a
					// rightward fling (positive X) turns back and a leftward one turns forward.
					final VelocityTracker velocityTracker = mVelocityTracker;
					velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int initialVelocity = 0;

					try{
						initialVelocity = (int)velocityTracker.getXVelocity();
					} catch(Throwable e) {
						initialVelocity = 0;
					}
					
					if (mAnimation != null) {
						mAnimation.scrollRelease((int) ev.getX(), (int)ev.getY(), 
								Math.abs(initialVelocity) > mMinimumVelocity ? initialVelocity : 0);
						mAnimation.forceScroll();
					} else {
						if (Math.abs(initialVelocity) > mMinimumVelocity) {
							if (initialVelocity > 0) 
								prevPage();
							else
								nextPage();
						}
					}
					mState = STATE_NORMAL;
				} else if (multiTouch) {
					//do nothing
				} else if (mState == STATE_SELECT) {
					//do nothing
				} else {
					// A plain tap cancels the pending long press before reporting.
					mHandler.removeCallbacks(mLongPressed);
					onSingleTap(mLastMotionX, mLastMotionY);
				}
				// A tap that missed both bars ends select mode, except on the up that finishes the
				// long press which entered it.
				if (mState == STATE_SELECT && mCurrentBar == null && !isLongPress) {
					exitSelectMode();
				}
				if (mState == STATE_SELECT) {
					showSelectMenu();
				}
				isLongPress = false;
				if (mVelocityTracker != null)
					mVelocityTracker.clear();
				if (ev.getPointerCount() == 1)
					multiTouch = false;
				break;
			
			// Cancel resets every piece of gesture state and stops any animation without
			// committing it.
			case MotionEvent.ACTION_CANCEL: 
				mState = STATE_NORMAL;
				mPVActive = false;
				multiTouch = false;
				mHandler.removeCallbacks(mLongPressed);
				if (mVelocityTracker != null)
					mVelocityTracker.clear();
				if (mAnimation != null)
					mAnimation.terminate();
				break;
			}
		}
		return true;
	}
	
	/**
	 * Taps while a turn is still moving are ignored.
	 */
	private void onSingleTap(int x, int y) {
		//检查点击时动画是否已经停下来了
		if (mAnimation == null || mAnimation.AnimateStopped())
			mController.mReader.onSingleTap(x, y);
	}
	
	/**
	 * Without bitmaps this only moves the current position. With them it paints the next page and
	 * plays a full turn from the bottom-right corner, released at once with velocity 0; the
	 * position changes later in animationFinish.
	 */
	public void nextPage() {
		Log.d("Reader", "nextPage");
		if (mCurrBitmap == null) {
			ReaderPos pos = prepareNextPage(null, mController.mCurrPos);
			if (pos == null)
				return;
			mController.mCurrPos = pos;
		} else {
			// Ignored while another animation exists.
			if (mAnimation != null)
				return;
			mCanvas.setBitmap(mNextBitmap);
			ReaderPos pos = prepareNextPage(mCanvas, mController.mCurrPos);
			if (pos == null)
				return;
			if (hidePurchaseView())
				saveCurrentFrame();
			mNextPos = pos;
			mAnimation = mController.createAnimation();
			mAnimation.setParameter(mCurrBitmap, mNextBitmap, DIRECTION.RTOL, true);
			mAnimation.StartAnimation();
			mAnimation.startScrolling(mController.mWidth, mController.mHeight);
			mAnimation.scrollRelease(mController.mWidth, mController.mHeight, 0);
		}
		// Reached only after a successful turn; a failed prepare returns early and leaves any
		// pending state set, so refresh can retry it.
		mPendingState = PENDING_NONE;
		postInvalidate();
		Log.d("Reader", "nextPage end");
	}
	
	/**
	 * Mirror of nextPage: paints the previous page and plays a left-to-right turn that starts at
	 * x=0.
	 */
	public void prevPage() {
		if (mCurrBitmap == null) {
			ReaderPos pos = preparePrevPage(null, mController.mCurrPos);
			if (pos == null)
				return;
			mController.mCurrPos = pos;
		} else {
			if (mAnimation != null)
				return;
			mCanvas.setBitmap(mPrevBitmap);
			ReaderPos pos = preparePrevPage(mCanvas, mController.mCurrPos);
			if (pos == null)
				return;
			if (hidePurchaseView())
				saveCurrentFrame();
			mPrevPos = pos;
			mAnimation = mController.createAnimation();
			mAnimation.setParameter(mPrevBitmap, mCurrBitmap, DIRECTION.LTOR, true);
			mAnimation.StartAnimation();
			mAnimation.startScrolling(0, mController.mHeight);
			mAnimation.scrollRelease(0, mController.mHeight, 0);
		}
		mPendingState = PENDING_NONE;
		postInvalidate();
	}
	
	/**
	 * An alpha animation is a colour change and commits nothing. Backward mode means the turn was
	 * abandoned. Otherwise the target is copied into the shared position with set, which keeps the
	 * same object, and its bitmap becomes current.
	 */
	private void animationFinish() {
		if (!(mAnimation instanceof AnimationAlpha)) {
			boolean needRecyle = false;
			if (mAnimation.getMode() != SCROLLMODE.AnimatedScrollingBackward) {
				if (mAnimation.getDirection() == DIRECTION.LTOR) {
					if (mController.mCurrPos.mChapterId != mPrevPos.mChapterId) 
						needRecyle = true;
					mController.mCurrPos.set(mPrevPos);
					Bitmap a = mPrevBitmap;
					mPrevBitmap = mCurrBitmap;
					mCurrBitmap = a;
					mPrevPos = null;
				} else if (mAnimation.getDirection() == DIRECTION.RTOL) {
					if (mController.mCurrPos.mChapterId != mNextPos.mChapterId) 
						needRecyle = true;
					mController.mCurrPos.set(mNextPos);
					Bitmap a = mNextBitmap;
					mNextBitmap = mCurrBitmap;
					mCurrBitmap = a;
					mNextPos = null;
				}

				// Reports the 1-based page number, e.g. the 5th entry of 12 gives (chapter, 5,
				// 12); an unpaginated chapter reports 0, 0, 0.
				ReaderPos pos = getCurrPos();
				ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
				if (rcd != null && rcd.mPageSplited)
					mController.mReader.onNotifyChagePage(pos.mChapterId, findCurrIdx(rcd, pos) + 1, rcd.mPageList.size());
				else
					mController.mReader.onNotifyChagePage(0, 0, 0);
				
				// Fires only when the committed page lies in another chapter.
				if (needRecyle) 
					mController.mReader.notifyChapterChange(mController.mCurrPos.mChapterId);
			}
			// Runs even after an abandoned turn, so the purchase view comes back for a special
			// chapter.
			showPurchaseView();
		}
	}
	
	/**
	 * k is 1-based, so k=1 selects the first page start. Out of range or unpaginated returns false
	 * and leaves the position unchanged; no page-change notice is sent.
	 */
	public boolean gotoPage(int k) {
		ReaderPos pos = getCurrPos();
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		boolean found = false;
		if (rcd.mPageSplited && k > 0 && k <= rcd.mPageList.size()) {
			mController.mCurrPos.set(rcd.mPageList.get(k - 1));
			postInvalidate();
			found = true;
		}
		return found;
	}
	
	/**
	 * Linear scan for an exact page start; -1 when pos falls between page starts.
	 */
	private int findCurrIdx(ReaderCoreData rcd, ReaderPos pos) {
		int currIdx = -1;
		for (int k = 0; k < rcd.mPageList.size(); k++)
			if (rcd.mPageList.get(k).equals(pos)) {
				currIdx = k;
				break;
			}
		return currIdx;
	}
	
	/**
	 * Title at 25 dp from the top left; page counter right-aligned to the visible rect 11 dp above
	 * the bottom; battery fill width is (icon width - 5) times mBatteryPercent, e.g. a 45 px icon
	 * at 0.5 gives 20 px.
	 */
	private void drawAccessory(Canvas c, ReaderPos pos) {
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		Paint topbarPaint = mController.mTopbarPaint;
		MTTReader reader = mController.mReader;
		Rect visibleRect  = mController.mVisiualRect;
		int height = mController.mHeight;
		if (rcd.mTitle != null) 
			c.drawText(rcd.mTitle, 
					reader.DP2Pixel(25), reader.DP2Pixel(25), 
					topbarPaint);
		if (rcd.mPageSplited) {
			int cur = findCurrIdx(rcd, pos) + 1;
			int total = rcd.mPageList.size();
			String text = cur + "/" + total;
			// Adding 0.5 rounds the measured width to the nearest pixel.
			int l = (int)(topbarPaint.measureText(text) + 0.5f);
			c.drawText(cur + "/" + total,  
					mController.mVisiualRect.right - l, 
					mController.mHeight - reader.DP2Pixel(11), 
					topbarPaint);
		}
		if (reader.AccessoryEnable) {
			if (reader.batteryBg != null) {
				c.drawRect(visibleRect.left + 1, 
						height - reader.DP2Pixel(11) - reader.batteryBg.getHeight() + 1, 
						(int)(visibleRect.left + (reader.batteryBg.getWidth() - 5) * reader.mBatteryPercent), 
						height - reader.DP2Pixel(11) - 1, topbarPaint);
				
				c.drawBitmap(reader.batteryBg, visibleRect.left, 
						height - reader.DP2Pixel(11) - reader.batteryBg.getHeight(), topbarPaint);
				c.drawText(reader.mTime, 
						visibleRect.left + reader.batteryBg.getWidth() + reader.DP2Pixel(5), 
						height - reader.DP2Pixel(11), topbarPaint);
			} else {
				c.drawText(reader.mTime, 
						visibleRect.left, 
						height - reader.DP2Pixel(11), topbarPaint);
			}
		}
	}
	
	/**
	 * Walks lines from pos, painting each one that fits, and returns the first line that did not
	 * fit, which is the next page's start. Missing chapter, paragraph or line returns pos
	 * unchanged. The canvas, even null, is handed straight to drawBG guards and drawLine.
	 */
	private ReaderPos drawPageForward(Canvas c, ReaderPos pos) {
		long start = System.currentTimeMillis();
		
		//根据ID寻找章节数据
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		if (rcd == null)
			return pos;
		Rect visibleRect = mController.mVisiualRect;
		
		// A special chapter keeps 400 dp at the bottom for its purchase view.
		int bottom;
		if (!rcd.isSpecialChapter())
			bottom = visibleRect.bottom;
		else 
			bottom = mController.mHeight - mController.mReader.DP2Pixel(400);
		
		if (c != null) {
			mController.drawBG(c, 0);
			drawAccessory(c, pos);
		}
		
		Bitmap pvBmp = null;
		// The purchase view's cached drawing height can shrink the text area further.
		if (rcd.isSpecialChapter() && rcd.mPurchaseView != null && c != null) {
			rcd.mPurchaseView.updateViewState(rcd.mPrice);
			if (rcd.mPurchaseView.getDrawingCache() != null) {
				pvBmp = rcd.mPurchaseView.getDrawingCache();
				bottom = Math.min(bottom, mController.mVisiualRect.bottom - pvBmp.getHeight());
			}
		}
		
		float oy = visibleRect.top;
		ReaderPos p = new ReaderPos(pos);
		ReaderParagraph para = mController.getParagraphBreaked(rcd, p.mParaId);
		if (para == null)
			return pos;
		ReaderLine rl = para.getLineById(p.mLineId);
		if (rl == null) {
			Log.e("txt-reader", "drawPageForward: no line at " + p);
			ReaderMemoryCache.getInstance().dump(rcd.mTitle);
			return pos;
		}
		float lh = rl.mAscent + rl.mDescent;
		
		float textBottom = 0.0f;
		// 遍历
		do {
			if (oy + lh  >= bottom)
				break;
			if (rcd.isSpecialChapter() && rl.mParagraph == null)
				break;
			if (rcd.isSpecialChapter() && rl.isSpecialLine())
				rl.mGapAfterLine = 0.0f;
			// The recorded y is used later by getSelectPosRect to place select bars.
			rl.mPageYPos = rl.mAscent + oy;
			mController.drawLine(c, p, para, rl, oy + rl.mAscent, mState == STATE_SELECT);
			
			// textBottom tracks the bottom of the last drawn line without its trailing gap, so
			// that a special chapter's page height ends at ink, not at spacing.
			oy += lh + rl.mGapAfterLine;
			textBottom = oy;
			textBottom -= rl.mGapAfterLine;
			
			p.mLineId++;
			if (p.mLineId == para.getLineCount()) {
				p.mParaId++;
				
				// A normal chapter returns the end marker at once, which prepareNextPage reads as
				// the end of the chapter; a special chapter breaks out to record its page height.
				if (rcd.isLastP(p.mParaId)) {
					if (!rcd.isSpecialChapter()) {
						return p;
					} else {
						break;
					}
				}
				
				para = mController.getParagraphBreaked(rcd, p.mParaId);
				if (para == null)
					break;
				p.mLineId = 0;
			}
			
			rl = para.getLineById(p.mLineId);
			lh = rl.mAscent + rl.mDescent;
		} while (true);
		
		// If no line was drawn, textBottom is still 0, so bottom becomes 0.
		bottom = (int)Math.min(bottom, textBottom);
		// The purchase view is centred in the space below the text, e.g. visible bottom 1800, text
		// bottom 1000 and a 400 px bitmap gives y = (800 - 400) / 2 + 1000 = 1200.
		if (rcd.isSpecialChapter()) {
			rcd.mPageHeight = bottom;
			if (pvBmp != null) {
				int h = mController.mVisiualRect.bottom - bottom;
				rcd.setPVLayoutPosition(0, (h - pvBmp.getHeight()) / 2 + bottom);
				c.drawBitmap(pvBmp, 0, (h - pvBmp.getHeight()) / 2 + bottom, null);
			}
		}
		
		return p;
	}
	
	/**
	 * Runs the layout walk with a null canvas to get only the next page's start.
	 */
	public ReaderPos findNextPageStart(ReaderPos pos){
		return drawPageForward(null, pos);
	}
	
	public ReaderPos findPrevPageStart(ReaderPos pos){
		// Walks backward from the line before pos, adding line heights until one more would not
		// fit in the visible height, then steps forward one line. Returns null at the start of
		// content; a special chapter always starts at its beginning.
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		//假如当前位置在起始位置，直接返回null
		if (rcd.isStartOfContent(pos))
			return null;
		
		//假如特殊章节，直接从章节开头开始
		if (rcd.isSpecialChapter())
			return new ReaderPos(pos.mChapterId, 0, 0);
		
		// E.g. height 600 and 40 px per line, 30 of it text: lines fit while h+30 < 600, so 15
		// lines fit, h reaches 600, and the 16th stops the walk.
		float h = 0.0f;
		ReaderPos p = new ReaderPos(pos);
		ReaderParagraph para = null;
		ReaderLine rl = null;
		if (p.mLineId > 0) {
			p.mLineId--;
			para = mController.getParagraphBreaked(rcd, p.mParaId);
			if (para != null)
				rl = para.getLineById(p.mLineId);
		} else if (p.mParaId > 0) {
			p.mParaId--;
			para = mController.getParagraphBreaked(rcd, p.mParaId);
			if (para != null) {
				p.mLineId = para.getLineCount() - 1;
				rl = para.getLineById(p.mLineId);
			}
		}
		// If no earlier line can be resolved, p is returned as already stepped.
		if (rl == null)
			return p;
		
		float lh = rl.mAscent + rl.mDescent;
		do {
			if (h + lh  >= mController.mVisiualRect.height())
				break;
			h += rl.mGapAfterLine + lh;
			
			if (p.mLineId > 0) {
				p.mLineId--;
				para = mController.getParagraphBreaked(rcd, p.mParaId);
				if (para != null)
					rl = para.getLineById(p.mLineId);
			} else if (p.mParaId > 0) {
				p.mParaId--;
				para = mController.getParagraphBreaked(rcd, p.mParaId);
				if (para != null) {
					p.mLineId = para.getLineCount() - 1;
					rl = para.getLineById(p.mLineId);
				}
			} else {
				break;
			}
			lh = rl.mAscent + rl.mDescent;
		} while (true);
		
		// When the walk ended on the chapter's first line, that line starts the page.
		if (p.mLineId == 0 && p.mParaId == 0)
			return p;
		
		// Otherwise p is the line that did not fit, so the page starts on the line after it, or on
		// the next paragraph's first line.
		if (para != null && p.mLineId < para.getLineCount() - 1) {
			p.mLineId++;
			return p;
		}

		// The step into the next paragraph is skipped when that index is the end marker.
		if (!rcd.isLastP(p.mParaId + 1)) {
			p.mParaId++;
			p.mLineId = 0;
		}
		return p;
	}
	
	/**
	 * A paginated chapter takes the next entry after an exact match, or the first entry after p,
	 * and null after the last. Otherwise layout finds the start, and a special chapter counts as
	 * one page. A usable start is painted into c; anything else tries the next chapter.
	 */
	public ReaderPos prepareNextPage(Canvas c, ReaderPos p){
		ReaderPos pos = null;
		ReaderCoreData rcd = mController.getChapterData(p.mChapterId);
		if (rcd == null) {
			pos = null;
		} else {
			if (rcd.mPageSplited) {
				int curIdx = findCurrIdx(rcd, p);
				if (curIdx <= -1) {
					for (int k = 0; k < rcd.mPageList.size(); k++)
						if (p.lessThan(rcd.mPageList.get(k))) {
							pos = new ReaderPos(rcd.mPageList.get(k));
							break;
						}
				} else if (curIdx < rcd.mPageList.size() - 1) {
					pos = new ReaderPos(rcd.mPageList.get(curIdx + 1));
				} else {
					pos = null;
				}
			} else {
				pos = drawPageForward(null, p);
				if (rcd.isSpecialChapter())
					pos = null;
			}

			//尝试去取下一章节
			if (pos != null && !rcd.isLastP(pos.mParaId)) {
				drawPageForward(c, pos);
			} else if (p.mChapterId >= mController.getChapterNum() - 1) {
				mController.mReader.notifyAtTheEnd();
				pos = null;
			} else {
				// From the last chapter (id ≥ count - 1) the reader is told it is at the end.
				// Otherwise an unloaded next chapter sets the pending flag; a loaded one starts at
				// its beginning and queues loading of the chapter after it.
				rcd = mController.getChapterDataWithLoading(p.mChapterId + 1);
				if (rcd == null) {
					Log.d("Reader", "prepareNextPage need cache chapter:" + p.mChapterId);
					mPendingState = PENDING_NEXTPAGE;
					pos = null;
				} else {
					pos = new ReaderPos(p.mChapterId+1, 0, 0);
					mController.mService.addTask(pos.mChapterId + 1, 0, 0);
					drawPageForward(c, pos);
				}
			}
		}
		return pos;
	}
	
	/**
	 * A paginated chapter steps back one page entry; if pos is not an entry, it takes the last
	 * entry before it. The first entry, or no entry found, falls to the layout path below.
	 */
	public ReaderPos preparePrevPage(Canvas c, ReaderPos p){
		ReaderPos pos = null;
		ReaderCoreData rcd = mController.getChapterData(p.mChapterId);
		if (rcd == null) {
			pos = null;
		} else {
			
			// curIdx -1 means pos sits between page starts, which is why the branch below scans
			// from the end.
			int curIdx = findCurrIdx(rcd, p);
			if (rcd.mPageSplited && curIdx != 0) {
				//TODO 采用二分查找
				if (curIdx <= 0) {
					for (int k = rcd.mPageList.size() - 1; k >= 0; k--)
						if (rcd.mPageList.get(k).lessThan(p)) {
							pos = new ReaderPos(rcd.mPageList.get(k));
							break;
						}
				} else {
					pos = new ReaderPos(rcd.mPageList.get(curIdx - 1));
				}
			} 

			// Still inside the chapter, the previous start comes from findPrevPageStart. At its
			// start, chapter 1 tells the reader it is at the beginning; otherwise the previous
			// chapter must be loaded or the turn becomes pending.
			if (pos == null) {
				pos = new ReaderPos(p);
				if (rcd.isStartOfContent(pos)) {
					if (p.mChapterId == 1) {
						mController.mReader.notifyAtTheBegin();
						return null;
					}
					rcd = mController.getChapterDataWithLoading(p.mChapterId - 1);
					if (rcd == null) {
						Log.d("Reader", "preparePrevPage need cache chapter:" + p.mChapterId);
						mPendingState = PENDING_PREVPAGE;
						return null;
					}
					
					// Queues loading of the chapter two before pos, ahead of the one being
					// entered.
					mController.mService.addTask(pos.mChapterId - 2, 0, 0);
					
					if (rcd.mPageSplited) {
						int pageCount = rcd.mPageList.size();
						if (pageCount < 1) 
							return null;
						pos.set(rcd.mPageList.get(pageCount - 1));
						drawPageForward(c, pos);
						return pos;
					} else {
						ReaderParagraph para = mController.getParagraphBreaked(rcd, -1);
						pos.set(p.mChapterId - 1, rcd.getParagraphIdx(para) + 1, 0);
					}
				}
				pos.set(findPrevPageStart(pos));
			}
			drawPageForward(c, pos);
		}
		return pos;
	}
	
	/**
	 * Builds a zero-width rect at the character's x on its line, spanning ascent to descent around
	 * the y stored by the last drawPageForward.
	 */
	public void getSelectPosRect(ReaderSelectPos pos, Rect rect) {
		ReaderLine rl = mController.getLineByPos(pos);
		// A character before the line start is clamped to index 0.
		int l = (int)rl.mLineXPos[pos.mCharId - rl.mLineStart < 0 ? 0 : pos.mCharId - rl.mLineStart];
		int t = (int) (rl.mPageYPos - rl.mAscent);
		int b = (int) (rl.mPageYPos + rl.mDescent);
		rect.set(l, t, l, b);
	}
	
	/**
	 * Each bar is drawn only when its position lies between this page's start and end, anchored at
	 * its caret's bottom-left.
	 */
	private void drawSelectBar(Canvas c, ReaderPos start, ReaderPos end) {
		if (mState == STATE_SELECT) {
			ReaderSelectBar sb = mController.mSelectBar1;
			if (sb.isInRegion(start, end)) {
				getSelectPosRect(sb.mPos, mRect);
				sb.draw(c, mRect.left, mRect.bottom);
			}
			sb = mController.mSelectBar2;
			if (sb.isInRegion(start, end)) {
				getSelectPosRect(sb.mPos, mRect);
				sb.draw(c, mRect.left, mRect.bottom);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until the content has opened.
		if (mController.openComplete) {
			mController.notifyCanDisplay();
			
			// While a turn runs, each pass draws one frame and asks for another. Once it stops it
			// is committed here and the static page is drawn in the same pass.
			if (mAnimation != null) {
				if (!mAnimation.AnimateStopped()) {
					mAnimation.DrawCanvas(canvas);
					postInvalidate();
					return;
				} else {
					animationFinish();
					mAnimation = null;
				}
			}
			if (mAnimation == null && mController != null && getCurrPos() != null
					&& mController.getChapterData(getCurrPos().mChapterId) != null){
				// With bitmaps, the page is painted into mCurrBitmap and then blitted, so that
				// bitmap always matches the screen when the next turn starts; without them it
				// draws straight to the screen.
				Canvas c = canvas;
				if (mCurrBitmap != null) {
					c = mCanvas;
					c.setBitmap(mCurrBitmap);
				}
				ReaderPos pos = drawPageForward(c, getCurrPos());
				if (pos != null)
					drawSelectBar(c, getCurrPos(), pos);
				if (mCurrBitmap != null)
					canvas.drawBitmap(mCurrBitmap, 0, 0, null);
			}
			super.onDraw(canvas);
		}
	}
	
	@Override
	public void refresh() {
		// Retries a page turn that was waiting for a chapter to load; nextPage and prevPage clear
		// the pending state once they turn, so a retry that still misses it stays pending.
		// Otherwise it only refreshes the page counter.
		if (mPendingState == PENDING_NEXTPAGE)
			nextPage();
		else if (mPendingState == PENDING_PREVPAGE)
			prevPage();
		else {
			ReaderPos pos = getCurrPos();
			if (pos != null) {
				ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
				if (rcd != null && rcd.mPageSplited)
					mController.mReader.onNotifyChagePage(pos.mChapterId, findCurrIdx(rcd, pos) + 1, rcd.mPageList.size());
			}
		}
		postInvalidate();
	}

	/**
	 * Walks lines from pos and returns the line whose band contains y, where each band includes
	 * its trailing gap. E.g. top 40, 40 px per line and y=130: bands end at 80, 120, then 160 ≥
	 * 130, so the third line is returned.
	 */
	@Override
	public ReaderPos findPosByY(ReaderPos pos, int y) {
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		Rect visibleRect = mController.mVisiualRect;
		float oy = visibleRect.top;
		ReaderPos p = new ReaderPos(pos);
		ReaderPos prevP = new ReaderPos(pos);
		ReaderParagraph para = mController.getParagraphBreaked(rcd, p.mParaId);
		ReaderLine rl = para.getLineById(p.mLineId);
		float lh = rl.mAscent + rl.mDescent + rl.mGapAfterLine;
		
		do {
			// Stops on the line reaching y, or on the line whose text would pass the visible
			// bottom.
			if (oy + lh >= y || oy + lh - rl.mGapAfterLine >= visibleRect.bottom)
				break;
			
			oy += lh;
			prevP.set(p);
			
			p.mLineId++;
			if (p.mLineId == para.getLineCount()) {
				p.mParaId++;
				// At the end marker it steps back rather than returning a position past the text.
				if (rcd.isLastParagraph(p.mParaId)) {
					p.mParaId --;
					p.mLineId --;
					return p;
				} else {
					para = mController.getParagraphBreaked(rcd, p.mParaId);
				}
				p.mLineId = 0;
			}
			rl = para.getLineById(p.mLineId);
			lh = rl.mAscent + rl.mDescent + rl.mGapAfterLine;
		} while (true);
		// A line that would overflow the bottom is not on the page, so the previous line is
		// returned.
		if (oy + lh - rl.mGapAfterLine >= visibleRect.bottom)
			p.set(prevP);
		return p;
	}
	
	/**
	 * Hit-tests the long-press point and selects a single character there; special chapters are
	 * ignored. Any failure returns the state to normal.
	 */
	private void enterSelectMode() {
		try {
			ReaderSelectPos spos = mController.findSelectPos(mLastMotionX, mLastMotionY);
			ReaderLine rl = mController.getLineByPos(spos);
			ReaderCoreData rcd = mController.getChapterData(spos.mChapterId);
			if (!rcd.isSpecialChapter()) {
				mState = STATE_SELECT;
				// Mid-line the bars go on this character and the next, e.g. char 5 gives 5 and 6.
				// At the last character they go on the previous one and this one, e.g. line end 20
				// and char 19 gives 18 and 19.
				if (spos.mCharId < rl.mLineEnd - 1) {
					mController.mSelectBar1.setCursorPos(spos);
					spos.mCharId += 1;
					mController.mSelectBar2.setCursorPos(spos);
				} else {
					mController.mSelectBar2.setCursorPos(spos);
					spos.mCharId -= 1;
					mController.mSelectBar1.setCursorPos(spos);
				}
				mController.checkSelectBarPos();
				mController.mReader.enterSelectMode();
				postInvalidate();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			mState = STATE_NORMAL;
		}
	}
	
	@Override
	public void exitSelectMode() {
		// Both bars are reset to the -1 position and the reader is told to hide the menu and leave
		// select mode.
		mState = STATE_NORMAL;
		mController.mSelectBar1.mPos.set(-1, -1, -1);
		mController.mSelectBar2.mPos.set(-1, -1, -1);
		mController.mReader.hideSelectMenu();
		mController.mReader.exitSelectMode();
		postInvalidate();
	}
	
	@Override
	public boolean isSelectMode() {
		return mState == STATE_SELECT;
	}

	/**
	 * Leaves rect untouched when not in select mode.
	 */
	private void getSelectRegion(Rect rect) {
		Rect r;
		if (isSelectMode()) {
			ReaderPos pos1 = mController.mSelectBar1.mPos;
			ReaderPos pos2 = mController.mSelectBar2.mPos;
			// On one line the region runs from bar 1's caret to bar 2's. Across lines it spans the
			// full visible width, from the top of bar 1's line to the bottom of bar 2's.
			if (pos1.mChapterId == pos2.mChapterId && 
					pos1.mParaId == pos2.mParaId &&
					pos1.mLineId == pos2.mLineId) {
				r = new Rect();
				getSelectPosRect(mController.mSelectBar1.mPos, r);
				getSelectPosRect(mController.mSelectBar2.mPos, rect);
				rect.left = r.left;
			} else {
				int l = mController.mVisiualRect.left;
				int r2 = mController.mVisiualRect.right;
				getSelectPosRect(mController.mSelectBar1.mPos, rect);
				int t = rect.top;
				getSelectPosRect(mController.mSelectBar2.mPos, rect);
				int b = rect.bottom;
				rect.set(l, t, r2, b);
			}
		}
	}
	
	public void showSelectMenu() {
		Rect rect = new Rect();
		getSelectRegion(rect);
		mController.mReader.showSelectMenu(rect);
	}
	
	public void hideSelectMenu() {
		mController.mReader.hideSelectMenu();
	}

	@Override
	public void saveCurrentFrame() {
		// Repaints the current page from the current position, into mCurrBitmap when there is one.
		if (mCurrBitmap != null)
			mCanvas.setBitmap(mCurrBitmap);
		drawPageForward(mCanvas, mController.mCurrPos);
		if (mCurrBitmap != null)
			mCanvas.drawBitmap(mCurrBitmap, 0, 0, null);
	}
	
	@Override
	public void changeColorAnimated() {
		// Paints the current position into the next bitmap and cross-fades to it with the
		// controller's shared alpha animation. animationFinish commits nothing for it, so onDraw
		// then repaints mCurrBitmap.
		mCanvas.setBitmap(mNextBitmap);
		drawPageForward(mCanvas, mController.mCurrPos);
		mNextPos = mController.mCurrPos;
		mAnimation = mController.mAlphaAnimation;
		mAnimation.setParameter(mCurrBitmap, mNextBitmap, DIRECTION.RTOL, true);
		mAnimation.StartAnimation();
	}
	
	/**
	 * Records the current chapter only if it is special and no purchase view is already recorded.
	 */
	public void showPurchaseView() {
		ReaderPos pos = getCurrPos();
		Log.i("Reader", "showPurchaseView pos:" + pos);
		if (pos != null) {
			ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
			if (rcd != null && rcd.isSpecialChapter() && mCurrentPVRCD == null) {
				mCurrentPVRCD = rcd;
			}
		}
	}
	
	/**
	 * The return value tells callers a purchase view was showing, so they repaint the current
	 * frame.
	 */
	@Override
	public boolean hidePurchaseView() {
		Log.i("Reader", "hidePurchaseView: mCurrentPVRCD:" + mCurrentPVRCD);
		if (mCurrentPVRCD != null) {
			mCurrentPVRCD = null;
			return true;
		} 
		return false;
	}
	
	/**
	 * Posted on down and removed on a drag, a second pointer, a tap or a cancel; it sets
	 * isLongPress before entering select mode so the closing up does not undo it.
	 */
	Runnable mLongPressed = new Runnable() {
        public void run() {
        	isLongPress = true;
        	enterSelectMode();
        }
	};
}
