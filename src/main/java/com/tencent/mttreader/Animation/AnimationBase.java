/*
 * Holds the state shared by page-turn animations: the front and back page bitmaps, direction, auto
 * flag, timing, speed and alpha, plus enums naming types, directions and scroll modes. Callers
 * supply bitmaps through setParameter, StartAnimation arms the animation, and DrawCanvas renders
 * frames until AnimateStopped reports true. terminate clears speed, distance and the stop flag.
 * The base drawing paints the back page and then the front page once and stops at once, so
 * subclasses override drawing and stopping for real motion.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.AnimationUtils;

import com.tencent.mttreader.MTTReader;

public class AnimationBase
{
    public static enum ANIMATIONTYPE
    {
        NONE, SLIDE, GESTURE, MOVEGESTURE, ALPHA
    }

    public static enum DIRECTION
    {
        NONE, LTOR, RTOL
    }

    public static enum SCROLLMODE
    {
        NoScrolling, AnimatedScrollingForward, AnimatedScrollingBackward
    }

    protected Bitmap mFrontBitmap = null;
    protected Bitmap mBackBitmap = null;

    protected DIRECTION mDirection = DIRECTION.NONE;

    protected boolean mAuto = false;
    protected Paint mPaint = null;
    protected SCROLLMODE mScrollMode = SCROLLMODE.NoScrolling;
    protected boolean mStop = true;
    /**
     * Set to 255 by StartAnimation and overwritten frame by frame by fading subclasses.
     */
    public int mAlpha = 1;
    protected float mSpeed = 0.0f;

    protected final float mVelocity = 15;
    protected int myEndX = 0;
    protected int myEndY = 0;
    public int myStartX = 0;
    protected int myStartY = 0;
    protected long mStartTime = 0;
    protected int mAnimationColor = -1;
    public int mXDistance = 0;
    protected int mDrSpeed = 0;
    /**
     * Time in milliseconds that calcSpeed treats as one whole unit of progress.
     */
    protected final float mDuration = 2000.0f;

    public MTTReader mMTTReader = null;

    public AnimationBase(MTTReader appReader)
    {
        mMTTReader = appReader;

        mPaint = new Paint();
        mPaint.setColor(Color.rgb(127, 127, 127));
    }

    public ANIMATIONTYPE getType()
    {
        return ANIMATIONTYPE.NONE;
    }

    public void setParameter(Bitmap front, Bitmap back, DIRECTION direction, boolean auto)
    {
        mFrontBitmap = front;
        mBackBitmap = back;
        mDirection = direction;
        mAuto = auto;
        if (mAuto)
        {
            // In auto mode the whole back-page width becomes the travel distance, so the back
            // bitmap must be non-null here.
            mXDistance = mBackBitmap.getWidth();
        }
    }

    public void setAniColor(int nColor)
    {
        mAnimationColor = nColor;
    }

    public void startScrolling(int x, int y)
    {
        myStartX = x;
    }

    public void scrollTo(int x, int y)
    {

    }

    public int getStartX()
    {
        return myStartX;
    }

    public int getStartY()
    {
        return myStartY;
    }

    public void scrollRelease(int x, int y, int velocity)
    {
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
    }

    public SCROLLMODE getMode()
    {
        return mScrollMode;
    }

    public void terminate()
    {
        mSpeed = 0;
        mStop = true;
        // The scroll mode is left as is, so the stop flag alone marks the end.
        mXDistance = 0;
    }

    public void forceScroll()
    {
        mAuto = true;
    }

    public DIRECTION getDirection()
    {
        return mDirection;
    }

    public void StartAnimation()
    {
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStop = false;
        mAlpha = 255;
        // mStop and the mode are set before the validity check; otherwise the initial mStop of
        // true would make isInValid always true and terminate every start.
        mScrollMode = SCROLLMODE.AnimatedScrollingForward;
        if (isInValid())
            terminate();
    }

    protected void calcSpeed()
    {
        long duration = AnimationUtils.currentAnimationTimeMillis();
        float factor = (duration - mStartTime) / mDuration;
        // Example: mXDistance 720, 1000 ms elapsed and mDrSpeed 1 give 720 × 0.5 × 1 = 360. The
        // factor keeps growing past 1 after 2000 ms.
        mSpeed = mXDistance * factor * mDrSpeed;
    }

    public boolean AnimateStopped()
    {
        return mStop || (mScrollMode == SCROLLMODE.NoScrolling);
    }

    protected boolean isInValid()
    {
        // Relies on AnimateStopped, which subclasses may override, so a stopped animation also
        // counts as invalid.
        return (mBackBitmap == null) || (mFrontBitmap == null) || AnimateStopped();
    }

    public void DrawCanvas(Canvas canvas)
    {
        if (isInValid())
            return;
        canvas.drawBitmap(mBackBitmap, 0, 0, null);
        canvas.drawBitmap(mFrontBitmap, 0, 0, null);
        // Ends the animation after this one frame, so later DrawCanvas calls return early.
        terminate();
    }
}
