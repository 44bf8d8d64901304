/*
 * Animates a page turn in which the front page slides over a stationary back page, casting a
 * fading shadow past its right edge. startScrolling resets the start point, and scrollTo follows
 * the finger until the first frame is drawn. scrollRelease picks completion or spring-back and
 * sets the travel sign and remaining distance. DrawCanvas renders each frame, stepping and
 * clamping the offset itself in automatic mode. The bitmaps, direction and automatic flag come
 * from inherited fields that this class does not set.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.tencent.mttreader.MTTReader;

public class AnimationSlide extends AnimationBase {

    /**
     * Becomes true on the first DrawCanvas after startScrolling. Until then scrollTo drags the
     * start point along, so the offset counts from the finger position when drawing began.
     */
    private boolean startDraw = false; 
    
    public AnimationSlide(MTTReader appReader)
    {
            super(appReader);
    }
    
    /**
     * Scale from finger movement to page movement; at 1.0 the page tracks the finger exactly.
     */
    private float mRatio = 1.0f;
   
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
     * Puts start and end at the touch point so the offset begins at zero, and rearms the start
     * tracking in scrollTo.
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
            
            // Scales the drag by mRatio around the start point; with the default ratio this equals
            // x.
            myEndX = (int)(mRatio * (x - myStartX) + myStartX);          
            myEndY = y;
           
            boolean toForward = true;           
                    
            // Only a manual drag chooses the outcome. An automatic turn keeps toForward true and
            // leaves mScrollMode unchanged.
            if (!mAuto)
            {
                    int diff = (int)( mRatio * (x - myStartX));
                    // A drag beyond a fifth of the page width completes the turn. On a 500 px page
                    // the limit is 100, so 150 px goes forward and 80 px springs back.
                    int basePos = mFrontBitmap.getWidth() / 5;

                    if (Math.abs(diff) > basePos)
                    {
                            toForward = true;
                    }
                    else
                    {
                            toForward = false;
                    }

                    // A nonzero release speed overrides the distance test through its sign against
                    // the direction. A zero speed keeps the distance result.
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
           
            // Remaining distance, unless already nonzero. Going forward it is the rest of the
            // page, so a 150 px drag on a 500 px page leaves 350; going backward it is the drag
            // itself.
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
            // terminate once the offset passes a full page width forward or zero backward, so no
            // frame overshoots.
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

                    xOffset = (int)(mRatio  * (myEndX - myStartX));
            }

            // A left-to-right turn brings the front page in from the left. Offset 120 on a 500 px
            // page becomes -380, so its right edge lies at 120 and follows the finger.
            // Right-to-left uses the offset as is, pushing the front page off to the left.
            if (mDirection == DIRECTION.LTOR)
            {
                    xOffset = -(backWidth - xOffset);
            }    

            // The back page stays fixed at the origin and is drawn first so the front page covers
            // it.
            canvas.drawBitmap(mBackBitmap, 0.0f, 0.0f, null);   
           
            canvas.drawBitmap(mFrontBitmap,xOffset, 0.0f, this.mPaint);
           
            // Shadow strip 15 dp wide starting at the front page's right edge (xOffset +
            // backWidth), one pixel taller than the page.
            if (mPaint != null)
            {
                    android.graphics.Path path = new android.graphics.Path();
                    path.moveTo(xOffset + backWidth, 0.0f);
                    path.lineTo(xOffset + backWidth + mMTTReader.DP2Pixel(15),0);
                    path.lineTo(xOffset + backWidth + mMTTReader.DP2Pixel(15),backHeight + 1);
                    path.lineTo(xOffset + backWidth, backHeight + 1);
                    path.close();
                    // The gradient runs from the first colour to the second over the first 7 dp;
                    // CLAMP fills the rest of the strip with the end colour.
                    android.graphics.Shader paintShader = new android.graphics.LinearGradient((float)(backWidth + xOffset),0.0f,(float)(backWidth + xOffset+mMTTReader.DP2Pixel(7)),0.0f,0x30000000,0x00000000, android.graphics.Shader.TileMode.CLAMP);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);// 设置画笔的锯齿效果
                    paint.setShader(paintShader);
                    canvas.drawPath(path, paint);
            }

           
           

    }
   
   
}
