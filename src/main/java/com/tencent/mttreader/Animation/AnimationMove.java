/*
 * Animates a page turn in which two page bitmaps move side by side across the canvas. A drag
 * begins with startScrolling, is tracked through scrollTo, and ends with scrollRelease, which
 * decides whether the turn completes or springs back and sets the travel sign and remaining
 * distance. DrawCanvas is then called once per frame. In automatic mode DrawCanvas advances the
 * end point by mSpeed and calls terminate once the offset reaches a full page width or returns to
 * zero. setParameter supplies the bitmaps, direction and automatic flag that the other methods
 * read.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.tencent.mttreader.MTTReader;

public class AnimationMove extends AnimationBase {

	/**
	 * Becomes true on the first DrawCanvas after startScrolling. Until then scrollTo keeps moving
	 * the start point with the finger, so the offset is measured from where the finger was when
	 * drawing began.
	 */
	private boolean startDraw = false;

    public AnimationMove(MTTReader appReader)
    {
            super(appReader);
    }

    /**
     * Scale from finger movement to page movement; at 1.0 the page follows the finger pixel for
     * pixel.
     */
    private float mRatio = 1.0f;

    /**
     * Stores the two pages. For an automatic turn, the distance to travel is a full back-page
     * width.
     */
    public void setParameter(Bitmap fb, Bitmap bb, DIRECTION direction, boolean bAuto)
    {
            mFrontBitmap = fb;
            mBackBitmap = bb;
            mDirection = direction;
            mAuto = bAuto;
            if (mAuto)
            {
                    this.mXDistance = mBackBitmap.getWidth();
            }
            // For a right-to-left turn the bitmaps swap roles, so the page passed as front is the
            // one DrawCanvas draws at xOffset.
            if (direction == DIRECTION.RTOL)
            {
                    Bitmap temp = mFrontBitmap;
                    mFrontBitmap = mBackBitmap;
                    mBackBitmap = temp;

            }
    }

    public void scrollTo(int x, int y)
    {
            myEndX = x;
            myEndY = y;     
            if(!startDraw)
            {
            	myStartX = x;
            	myStartY = y;
            }          	
    }

    /**
     * Puts start and end at the touch point so the next offset starts at zero, and rearms the
     * start tracking in scrollTo.
     */
    public void startScrolling(int x, int y)
    {
            super.startScrolling(x, y);
            myStartX = x;
            myEndX = x;
            myStartY = y;
            myEndY = y;
            this.startDraw = false;

    }

    public void scrollRelease(int x, int y, int speed)
    {
            super.scrollRelease(x, y,speed);

            if (isInValid())
            {
                    this.terminate();
                    return;
            }
            
            // Scales the drag by mRatio around the start point; with the default ratio this is
            // just x.
            myEndX = (int)(mRatio * (x - myStartX) + myStartX);           
            myEndY = y;
                    	
            boolean toForward = true; 
            // Only a manual drag chooses the outcome. An automatic turn keeps toForward true and
            // leaves mScrollMode as it was.
            if (!mAuto)
            {
                    int diff = (int)( mRatio * (x - myStartX));
                    // A drag longer than a fifth of the page width completes the turn. With a 500
                    // px page the limit is 100, so a 150 px drag goes forward and an 80 px drag
                    // springs back.
                    int basePos = mFrontBitmap.getWidth() / 5;

                    if (Math.abs(diff) > basePos)
                    {
                            toForward = true;
                    }
                    else
                    {
                            toForward = false;
                    }

                    // A nonzero release speed overrides the distance test, since its sign matched
                    // against the direction decides alone. A zero speed leaves the distance result
                    // standing.
                    if (mDirection == DIRECTION.RTOL &&  speed > 0)
                    {
                            toForward = false;
                    }

                    if (mDirection == DIRECTION.LTOR &&  speed < 0)
                    {
                            toForward = false;
                    }

                    if (mDirection == DIRECTION.RTOL &&  speed < 0)
                    {
                            toForward = true;
                    }

                    if (mDirection == DIRECTION.LTOR &&  speed > 0)
                    {
                            toForward = true;
                    }

                   
                   
                    if (toForward)
                    {
                            mScrollMode = SCROLLMODE.AnimatedScrollingForward;
                    }
                    else
                    {
                            mScrollMode = SCROLLMODE.AnimatedScrollingBackward;
                    }
            }
           
            
            Log.d("Reader","ScrollRelease,x:"+x + ",y:" + y);
            
            // The sign matches how myEndX must move: a forward right-to-left turn needs it to fall
            // toward minus one page width.
            if (mDirection == DIRECTION.RTOL)
            {
                    mDrSpeed = toForward?-1:1;
            }
            else if (mDirection == DIRECTION.LTOR)
            {
                    mDrSpeed = toForward?1:-1;
            }
           
            // Remaining distance, unless it is already set. Going forward it is the rest of the
            // page, so a 150 px drag on a 500 px page leaves 350; going backward it is the drag
            // itself, to undo.
            if (mXDistance == 0)
            {
                    if (toForward)
                    {
                            mXDistance = mBackBitmap.getWidth() - Math.abs(x - myStartX);
                    }
                    else
                    {
                            mXDistance = Math.abs(x - myStartX);
                    }
            }
    }

    public void DrawCanvas(Canvas canvas)
    {
            if (isInValid())
            {
                    return;
            }

            if(!this.startDraw)
            	this.startDraw = true;

            int backWidth = mBackBitmap.getWidth();
            int backHeight = mBackBitmap.getHeight();

            int xOffset = 0;
            // Automatic frames step myEndX by mSpeed, then clamp it to the exact target and
            // terminate once the offset passes a full page width forward or zero backward, so the
            // last frame never overshoots.
            if(mAuto)
            {
                    this.calcSpeed();

                    myEndX += (int)mSpeed;

                    if (mSpeed != 0)
                    {
                    	if (mScrollMode == SCROLLMODE.AnimatedScrollingForward)
                    	{
                    		if ( mDirection == DIRECTION.LTOR && (myEndX - myStartX ) >= backWidth)
                    		{
                    			myEndX = myStartX + backWidth;
                    			this.terminate();
                    		}

                    		if (mDirection == DIRECTION.RTOL && (myEndX - myStartX) <= -backWidth)
                    		{
                    			myEndX = myStartX - backWidth;
                    			this.terminate();
                    		}

                    	}
                    	else
                    	{
                    		if (mDirection == DIRECTION.LTOR && (myEndX - myStartX ) <= 0)
                    		{
                    			myEndX = myStartX;
                    			this.terminate();
                    		}

                    		if (mDirection == DIRECTION.RTOL && (myEndX - myStartX) >= 0)
                    		{
                    			myEndX = myStartX;
                    			this.terminate();
                    		}

                    	}
                    }
                  

                    backWidth = mBackBitmap.getWidth();

                    xOffset = myEndX - myStartX;
            }
            else
            {

                    // Manual frames draw the scaled finger offset directly.
                    xOffset = (int)(mRatio  * (myEndX - myStartX));
            }           

            // the front page sits one page width beside the back page
            int frontOffset;
            // With xOffset 120 on a 500 px page the front is drawn at -380, just left of the back
            // page; with -120 it is drawn at 380. At zero it lies off the right edge.
            if (xOffset > 0)
            {
                    frontOffset = xOffset - backWidth;
            }
            else
            {
                    frontOffset = xOffset + backWidth;
            }

            canvas.drawBitmap(mFrontBitmap, frontOffset, 0.0f, this.mPaint);
           
            
            canvas.drawBitmap(mBackBitmap,  xOffset, 0.0f, this.mPaint);                

    }
}
