/*
 * Fades the front page bitmap out over the back page in 500 ms, using a wall-clock start time
 * taken in StartAnimation. Each DrawCanvas call recomputes alpha from elapsed time and sets mStop
 * once it reaches zero. Because AnimateStopped is overridden to ignore the scroll mode, the fade
 * runs whether or not the base scroll mode was set.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AnimationUtils;

import com.tencent.mttreader.MTTReader;

public class AnimationAlpha extends AnimationBase
{
    Paint paint = new Paint();
    /**
     * Fade start time in animation-clock milliseconds, kept separate from the base mStartTime.
     */
    long startTime;
    
    public AnimationAlpha(MTTReader appReader)
    {
        super(appReader);         
    }

    @Override
    public void scrollTo(int x, int y)
    {

    }

    @Override
    public void startScrolling(int x, int y)
    {

    }

    public void scrollRelease(int x, int y)
    {

    }

    @Override
    public boolean AnimateStopped()
    {
        // Only the stop flag counts here, so isInValid reduces to a missing bitmap or a finished
        // fade.
        return mStop;
    }

    @Override
    public void StartAnimation()
    {
        mStop = false;
        mAlpha = 255;
        // mStop was just cleared, so this ends the animation only when a bitmap is missing.
        if (isInValid())
            terminate();
        startTime = AnimationUtils.currentAnimationTimeMillis();        
    }

    @Override
    public void DrawCanvas(Canvas canvas)
    {
        if (isInValid())
            return;
        long time = AnimationUtils.currentAnimationTimeMillis();
        // fade the front page out over 500 ms
        float factor = 1.0f - (time - startTime)/500.0f;
        // Example: 250 ms elapsed gives factor 0.5 and alpha 127; past 500 ms the factor goes
        // negative and is clamped below.
        mAlpha = (int) (255 * factor);        
        if(mAlpha <= 0)
        {
            mAlpha = 0;
            // The frame is still drawn at alpha 0, and the next call returns early through
            // isInValid.
            mStop = true;
        }
        paint.setAlpha(mAlpha);        
        // The back page is drawn opaque, so it shows through as the front fades.
        canvas.drawBitmap(mBackBitmap, 0, 0, null);
        canvas.drawBitmap(mFrontBitmap, 0, 0, paint);
    }
    
    
}
