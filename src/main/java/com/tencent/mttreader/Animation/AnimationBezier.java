/*
 * Draws a page-curl turn. The back bitmap is painted whole, the front bitmap is clipped to the
 * part still lying flat, and the folded flap is filled with the animation colour and overlaid with
 * a faint mirrored copy of the front page, with gradient shadows along the fold. A gesture calls
 * setParameter, then startScrolling at touch-down, scrollTo for each move and scrollRelease on
 * lift. After that, each DrawCanvas call paints a frame and then advances the curl through doStep.
 * The touch point lives in myStartX/Y and myEndX/Y, and calcAnimPos stores the clamped end.
 * mTouchArea chooses the folded corner and how the touch maps onto it.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.FloatMath;
import android.util.Log;

import com.tencent.mttreader.MTTReader;

public class AnimationBezier extends AnimationBase
{

	  protected final int DEFAULTCOLOR = 0xff123456;
	  public int bgColor = DEFAULTCOLOR;

	  /**
	   * Fills the folded flap. DrawCanvas replaces its colour with mAnimationColor on every frame,
	   * so the white set in the constructor only holds before the first draw.
	   */
	  private final Paint myEdgePaint = new Paint();
	  /**
	   * Alpha 0x20 draws the mirrored front page only faintly over the filled flap.
	   */
	  private final Paint myBackPaint = new Paint();
	  
	  public AnimationBezier(MTTReader parent)
	  {
		  super(parent);
	    
	    myBackPaint.setAntiAlias(true);
	    myBackPaint.setAlpha(0x20);
	    myEdgePaint.setColor(Color.WHITE);
	    myEdgePaint.setAntiAlias(true);
	    myEdgePaint.setStyle(Paint.Style.FILL);
	    mTouchArea = TouchArea.None; 
	  }

	  /****************************************************************************************************************************
	   * function:设置初始参数
	   ****************************************************************************************************************************
	   */		  
	  @Override
	  public void setParameter( Bitmap fore, Bitmap back, DIRECTION dir, boolean bAuto )
	  {
		  // While a direction is set, a call with a different direction is ignored entirely,
		  // bitmaps included.
		  if ( mDirection == DIRECTION.NONE || mDirection == dir )
		  {
			  super.setParameter( fore, back, dir, bAuto );
			  // An automatic turn has no drag to judge from, so the direction alone picks the
			  // area: LTOR gives leftCenter and RTOL gives rightCenter.
			  if ( bAuto )
			  {
				  if ( dir == DIRECTION.LTOR )
					  mTouchArea = TouchArea.leftCenter;
				  else if ( dir == DIRECTION.RTOL )
				  	  mTouchArea = TouchArea.rightCenter;
			  }
			  // A drag chooses its area again from its own first move.
			  mSetArea = bAuto;
			  
			  // Every later coordinate uses these sizes, and both bitmaps are drawn at the origin
			  // in the same space.
			  mWidth = back.getWidth(); 
			  mHeight = back.getHeight();
		  }
	  }
	  
	  private final Paint myPaint = new Paint();
	  /**
	   * The part of the page where the drag began. The centre areas pin the curl to the bottom
	   * edge and use only x, while the corner areas follow both coordinates.
	   */
	  public enum TouchArea{
		  leftCenter, rightCenter, rightTop, rightButtom, None
	  }
	  private TouchArea mTouchArea = TouchArea.None;
	  /**
	   * Stores the curl point in myEndX/myEndY. Centre areas and negative x are stored unchanged.
	   * Corner areas are capped to roughly a circle of radius width around the left corner on the
	   * same side, pulled inward by the angle in degrees (times 2.1 when the page is taller than
	   * 480). Example for rightTop with width 480, height 400 and point (400,300): the angle is
	   * 36.87°, the cap is (384, 288-36=252), and the result is (384,252).
	   */
	  private void calcAnimPos(int endX, int endY, TouchArea dir, int width, int height)
	  {
		  int pageHeight = mHeight;
		  
		  if ( endX < 0 || dir == TouchArea.rightCenter || dir == TouchArea.leftCenter )
		  {
			  myEndX = endX;
			  myEndY = endY;
			  return;
		  }
		  
		  if ( dir == TouchArea.rightTop )
		  {
			  double degree = Math.atan2( endY, endX );
			  int temp_x = (int) ( width * Math.cos( degree ) );
			  int temp_y = (int) ( width * Math.sin(degree) ) - (int)( (((pageHeight > 480)?2.1:1)) * (180 * degree / Math.PI) );
			  if ( endX > temp_x )
				  endX = temp_x;
			  if ( endY > temp_y )
				  endY = temp_y;
		  }
		  else
		  {
			  // For rightButtom the angle is measured up from the bottom-left corner, so y gets a
			  // floor instead of a ceiling.
			  double degree = Math.atan2( height - endY, endX );
			  int temp_x = (int) ( width * Math.cos( degree ) );
			  int temp_y = height - (int) ( width * Math.sin(degree) ) + (int)( (((pageHeight > 480)?2.1:1)) * (180 * degree / Math.PI) );
			  if ( endX > temp_x )
				  endX = temp_x;
			  if ( endY < temp_y )
				  endY = temp_y;
		  }
		  
		  myEndX = endX;
		  myEndY = endY;
	  }
	  /**
	   * Both stay zero until setParameter accepts bitmaps. mSetArea tells whether mTouchArea is
	   * settled for the current gesture.
	   */
	  private int mWidth = 0, mHeight = 0;
	  private boolean mSetArea = false;
	  /**
	   * Chooses the area from the first move against the start point. A move to the right gives
	   * leftCenter. A move to the left splits by start height into thirds; for example, with
	   * height 900, startY 250 gives rightTop, 650 gives rightButtom and 400 gives rightCenter.
	   */
	  private void setArea(int x, int y)	
	  {
		  mTouchArea = TouchArea.rightCenter;
		  // A move that shares the start's x or y leaves rightCenter in place but does not set
		  // mSetArea, so the next move tries again.
		  if ( x == myStartX || myStartY == y )
			  return;

		  int height = mHeight;
		  int startX = myStartX;
		  int startY = myStartY;
		  if ( startX < x )
			  mTouchArea = TouchArea.leftCenter;	
		  
		  if ( startX > x )
		  {
			  int temp = height / 3;
			  if ( startY <= temp )
				  mTouchArea = TouchArea.rightTop;
			  else if ( startY >= height - temp )
				  mTouchArea = TouchArea.rightButtom;
			  else 
				  mTouchArea = TouchArea.rightCenter;
		  }
	   
		  mSetArea = true;
	  }
	  
	  /****************************************************************************************************************************
	   * function:跟随触摸点更新位置
	   ****************************************************************************************************************************
	   */		
	  @Override
	  public void scrollTo(int x, int y)	
	  {		
		  Log.d("Reader", "scrollTo,x:"+x);
		  int endX = -1, endY = -1;
		  
		  int width = mWidth;
		  int height = mHeight;
		  if ( !mSetArea )
			  setArea(x, y);
		  
		  // leftCenter trails the finger by a quarter width and stays on the bottom edge. For
		  // example, width 480 and x 300 give an end x of 180. rightCenter keeps the finger's x on
		  // the bottom edge, and the corners follow the finger directly.
		  if ( mTouchArea == TouchArea.leftCenter )
		  {
			  endX = x - width / 4;
			  endY = height;
		  }
		  else if ( mTouchArea == TouchArea.rightCenter )
		  {
			  endX = x;
			  endY = height;
		  }
		  else
		  {
			  endX = x;
			  endY = y;
		  }
		   
		  calcAnimPos(endX, endY, mTouchArea, width, height);
	  }		
	  
	  /****************************************************************************************************************************
	   * function:设置初始坐标
	   ****************************************************************************************************************************
	   */		
	  @Override
	  public void startScrolling(int x, int y)
	  {		
		  // Start and end begin equal, so a frame drawn before any move shows no drag.
		  myStartX = x;
		  myEndX = x;
		  myStartY = y;
		  myEndY = y;
	  }
  
	  /****************************************************************************************************************************
	   * function:设置延续动画
	   ****************************************************************************************************************************
	   */		
	  @Override
	  public void scrollRelease(int nReleaseX, int nReleaseY, int xSpeed) 
	  {				
		  super.scrollRelease( nReleaseX, nReleaseY, xSpeed );				
		  
		  // With invalid bitmaps there is nothing to animate, so the animation ends at once.
		  if ( isInValid() )
		  {
			  terminate();
			  return;
		  }
		  
		  int width = mWidth;
		  int height = mHeight;
		  myEndX = nReleaseX; myEndY = nReleaseY;  
		  // With forward true, RTOL starts mSpeed at -15 and LTOR at +15. doStep adds this speed
		  // to both end coordinates, and mDrSpeed takes the matching sign.
		  boolean forward = true;
		   
		  if (mDirection == DIRECTION.RTOL )
		  {
			  mSpeed =  forward?-15:15;
			  mDrSpeed = forward?-1:1;
		  }
		  else if ( mDirection == DIRECTION.LTOR )
		  {
			  mSpeed = forward?15:-15;
			  mDrSpeed = forward?1:-1;
		  }

		  // Uses the same mapping as scrollTo, including the quarter-width lag for leftCenter, so
		  // the curl does not jump at release. Corner points are first clamped into the page
		  // rectangle.
		  int endX = -1, endY = -1;
		  if ( mTouchArea == TouchArea.leftCenter )
		  {
			  endX = myEndX - width / 4;
			  endY = height;
		  }
		  else if ( mTouchArea == TouchArea.rightCenter )
		  {
			  endX = myEndX;
			  endY = height;
		  }
		  else
		  {
			  endX = (myEndX < 0)?0:(myEndX > width?width:myEndX);
			  endY = (myEndY < 0)?0:(myEndY > height?height:myEndY);
		  }
		  calcAnimPos( endX, endY, mTouchArea, width, height );		  
		  // An mXDistance of zero is filled with the width left to travel. For example, width 480,
		  // start 400 and release 250 give 480-150=330.
		  if ( mXDistance == 0 )
			  mXDistance = forward?(mBackBitmap.getWidth() - Math.abs( nReleaseX - myStartX )):Math.abs( nReleaseX - myStartX );
	  }
 
	  /****************************************************************************************************************************
	   * function:执行绘制步骤
	   ****************************************************************************************************************************
	   */		
	  private void doStep()
	  {
		  // A zero speed leaves the frame where it is.
		  if ( mSpeed == 0 )
			return;
		  	
		  int width = mWidth;
		  int height = mHeight;
		  myEndX += (int) mSpeed;
		  myEndY += (int) mSpeed;
		  
		  int minXLimit = width, minYLimit = height;
		  // In forward mode, the limits are a full page width and height of travel from the start
		  // point. In any other mode both limits are zero, so the first step of either sign sets
		  // the end coordinate to 0 and terminates.
		  if ( mScrollMode != SCROLLMODE.AnimatedScrollingForward )
		  {
			  minXLimit = 0;
			  minYLimit = 0;
		  }
		  
		  // Once a limit is hit, the end is set to the limit value itself and terminate is called,
		  // but the position below is still recomputed for this frame.
		  if ( myEndX - myStartX >= minXLimit )
		  {
			  myEndX = minXLimit;
			  terminate();
		  }
		  else if ( myEndX - myStartX <= -minXLimit )
		  {
			  myEndX = -minXLimit;
			  terminate();
		  }
		  
		  if ( myEndY - myStartY >= minYLimit)
		  {
			  myEndY = minYLimit;
			  terminate();
		  }
		  else if ( myEndY - myStartY <= -minYLimit )
		  {
			  myEndY = -minYLimit;
			  terminate(); 
		  }
		  
		  int endX = -1, endY = -1;
		  // These equal mWidth/mHeight, since setParameter took those from the same back bitmap.
		  width = mBackBitmap.getWidth();
		  height = mBackBitmap.getHeight();
		  // myEndX already holds the lagged point that calcAnimPos stored, so leftCenter uses it
		  // without subtracting a quarter width again.
		  if ( mTouchArea == TouchArea.leftCenter )
		  {
			  endX = myEndX;
			  endY = height;
		  }
		  else if ( mTouchArea == TouchArea.rightCenter )
		  {
			  endX = myEndX;
			  endY = height;
		  }
		  else
		  {
			  endX = (myEndX < 0)?0:(myEndX > width?width:myEndX);
			  endY = (myEndY < 0)?0:(myEndY > height?height:myEndY);
		  }
		  
		  calcAnimPos( endX, endY, mTouchArea, width, height );		  
		  calcSpeed();
	  }		

	  /****************************************************************************************************************************
	   * function:绘制贝塞尔曲线效果
	   ****************************************************************************************************************************
	   */		
	  @Override
	  public void DrawCanvas( Canvas canvas )
	  {
		  // Without valid bitmaps nothing is drawn and doStep does not run, so the animation does
		  // not advance.
		  if ( isInValid() )
			  return;
		  
		  canvas.drawBitmap( mBackBitmap, 0, 0, myPaint );

		  int width = mWidth;
		  int height = mHeight;
		  canvas.clipRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
		  
		  // The folded corner is bottom-right, or top-right for rightTop. (middleX, middleY) is
		  // the page corner diagonally opposite it.
		  int	corX = width, corY = height;
		  if ( mTouchArea == TouchArea.rightTop )
			  corY = 0;
		  int middleX = Math.abs(width - corX);
		  int middleY = Math.abs(height - corY);

		  int touchX = myEndX, touchY = myEndY;
		  
		  // Keeping both deltas at least 1 keeps the divisions below from dividing by zero.
		  int epsilon = 1;
		  int diffX = Math.max(epsilon, Math.abs(touchX-corX));
		  int diffY = Math.max(epsilon, Math.abs(touchY-corY));		  
		  
		  // bX is where the fold line, the perpendicular bisector of the touch-to-corner segment,
		  // meets the corner's horizontal edge: its distance from the corner is (dx²+dy²)/(2dx).
		  // Example: corner (480,800) and touch (280,700) give dx 200 and dy 100, so bX =
		  // 480-(200+50)/2 = 355 and bY = 800-(100+400)/2 = 550.
		  int bX = (corX == 0)?(diffX + (diffY*diffY)/diffX)/2 : corX - (diffX + (diffY*diffY)/diffX)/2;
		  // A fold that would cross the left edge is clamped to it.
		  if ( bX < 0 )
		  {
			  bX = 0;
			  diffY = Math.max(epsilon, Math.abs(touchY-corY));
		  }
		  
		  int bY = (corY == 0)?(diffY + (diffX*diffX)/diffY)/2 : corY - (diffY + (diffX*diffX)/diffY)/2;		  

		  // h1 is half the distance from the touch to (bX, corY), and the flat-page curve starts
		  // at bX-h1. In the example above that distance is 125, so the curve starts at x 292.5.
		  float hlen2 = FloatMath.sqrt((float) (touchX - bX) * (touchX - bX) + (float) (touchY - corY) * (touchY - corY));
		  float h1 = hlen2 / 2;
		  if ( corX == 0 )
			  h1 = -h1;
		  
		  // While the touch is still on the page, h1 is capped at bX so the curve start does not
		  // go left of x 0.
		  if ( bX < h1 )
			  if ( touchX > 0 )
				  h1 = bX;
		  // v1 does the same on the vertical edge. In the example it is half of 250, so that curve
		  // starts at y 425. Negating v1 for a top corner keeps the start on the far side of bY
		  // from the corner.
		  hlen2 = FloatMath.sqrt((float) (touchX - corX) * (touchX - corX) + (float) (touchY - bY) * (touchY - bY));
		  float v1 = hlen2 / 2;
		  if ( corY == 0 )
			  v1 = -v1;
		  
		  myEdgePaint.setColor( mAnimationColor );

		  double angle = 2 * Math.PI / 9;
		  boolean isImmerseMode = true;
		  int statusBarHeight = 0;
		  // 2π/9 is 40°. The fold shadow width scales with dragLength over maxDragLength.
		  double maxDragLength = corX / Math.cos( angle );
		  // dragLength is the straight distance from the touch to the folded corner. foldAngle is
		  // the fold line's tilt from vertical.
		  double dragLength = Math.sqrt( ( Math.abs(corX - touchX) * Math.abs(corX - touchX) ) + ( Math.abs(corY - touchY) * Math.abs(corY - touchY) ) );
		  double foldAngle = Math.atan2( Math.abs(corX - bX), Math.abs(corY - bY) );
		  float bottomShadowWidth = (float) (Math.abs(v1) * Math.sin( foldAngle ));
		  Matrix sm = new Matrix();
		  // The strip is anchored where the vertical curve meets the page edge, and its length is
		  // the chord between the two curve starts.
		  float bss_x = corX, bss_y = isImmerseMode?(bY - v1):(bY - v1 + statusBarHeight), bss_w = bottomShadowWidth, bss_h = (float) Math.sqrt( Math.abs(bY - v1 - corY) * Math.abs(bY - v1 - corY) + Math.abs(bX - h1 - corX) * Math.abs(bX - h1 - corX) );
		  LinearGradient bottom_shadow_shader = new LinearGradient( bss_x, bss_y, bss_x+bss_w, bss_y, 0xAA000000, 0x00000000, Shader.TileMode.CLAMP );
		  // The rotation about the strip's anchor lines the strip up with the fold. The angle's
		  // sign flips for a top corner, and the bounds below extend upward instead of downward.
		  sm.postRotate((corY == 0) ? (float) -(180 * foldAngle / Math.PI) : (float) (180 * foldAngle / Math.PI), bss_x, bss_y);
		  canvas.save();
		  canvas.setMatrix(sm);
		  ShapeDrawable bottom_shadow_drawble = new ShapeDrawable();
		  if(corY == 0){
		  	bottom_shadow_drawble.setBounds( (int)bss_x, (int)(bss_y-bss_h), (int)(bss_x+bss_w), (int)bss_y);
		  }else{
		  	bottom_shadow_drawble.setBounds( (int)bss_x, (int)bss_y, (int)(bss_x+bss_w), (int)(bss_y+bss_h));
		  }
		  bottom_shadow_drawble.getPaint().setAntiAlias( true );
		  bottom_shadow_drawble.getPaint().setShader(bottom_shadow_shader);
		  bottom_shadow_drawble.draw(canvas);
		  canvas.restore();
		  
		  Path myFgPath = new Path();
		  myFgPath.rewind();
		  //接近水平时使用矩形区域

		  if ( Math.abs(corY - touchY) <= 2 && Math.abs(corY - bY) > 4*height )
		  {
			  myFgPath.moveTo(0, 0);
			  myFgPath.lineTo(touchX, 0);
			  myFgPath.lineTo(touchX, height);
			  myFgPath.lineTo(0, height);
		  }
		  else
		  {
			  // The outline runs from the touch to the midpoint toward (corX,bY), curves onto the
			  // right edge, and follows the page border round the opposite corner. It then runs
			  // back along the corner's row to the other curve start and curves back to the touch.
			  // The flap is left outside.
			  myFgPath.moveTo(touchX, touchY);
			  myFgPath.lineTo((touchX + corX) / 2, (touchY + bY) / 2);
			  myFgPath.quadTo( corX, bY, corX, bY-v1 );
			  if ( Math.abs(bY-v1-corY) < height )
				  myFgPath.lineTo( corX, middleY );
			  myFgPath.lineTo( middleX,middleY );
			  if ( Math.abs(bX-h1 - corX) < width )
				  myFgPath.lineTo( middleX, corY );
			  myFgPath.lineTo( bX - h1, corY );
			  myFgPath.quadTo(bX, corY, (touchX + bX) / 2, (touchY + corY) / 2);
		  }

		  myFgPath.close();
		  			
		  //裁剪画前景
		  canvas.save();
		  canvas.clipPath(myFgPath, Region.Op.INTERSECT);
		  canvas.drawBitmap( mFrontBitmap, 0, 0, myPaint );
		  // Fold shadow width is a tenth of the shorter side. It is scaled down by dragLength /
		  // maxDragLength but never up.
		  double shadowWidth = Math.min(width, height) / 10;
		  double maxShadowWidth = shadowWidth;

		  // degree is the tilt of the touch-to-corner line from horizontal. tempAngle pushes it
		  // away from 45° by 2·|45-a|/45 degrees and clamps it to 0..90. For example, 30° becomes
		  // 29.33°.
		  float xx=	Math.abs(touchX-corX);
		  float yy=	Math.abs(touchY-corY);
		  float degree=(float) Math.atan2(yy,xx); 
		  double rotateAngle = 180.0 * degree / Math.PI;
		  double tempAngle = rotateAngle + 2 * Math.abs(45 - rotateAngle) / 45 * (rotateAngle < 45 ? -1 : +1 );
		  tempAngle = tempAngle < 0 ? 0 : (tempAngle > 90 ? 90 : tempAngle);
		  angle = Math.PI * tempAngle / 180;
		  if ( rotateAngle >= 0 && rotateAngle <= 90 )
		  {
			  shadowWidth = (shadowWidth * dragLength / maxDragLength < maxShadowWidth)?(shadowWidth * dragLength / maxDragLength):shadowWidth;
			  // 90° minus twice the fold angle, converted to radians. It sets the gradient
			  // direction for both shadow strips.
			  double shadowAngle = Math.PI * (90 - 180 * 2 * foldAngle / Math.PI) / 180;

			  // P1 lies on the adjusted-angle line from the corner, one shadow width beyond the
			  // touch distance. P3 sits on the fold edge near bX and is moved further as the drag
			  // angle departs from 45°.
			  double P1x = corX - Math.cos( angle ) * (dragLength + shadowWidth); 
			  double P1y = corY - (corY == 0 ? -1 : 1) * Math.sin( angle ) * (dragLength + shadowWidth);

			  double P3x = bX - (shadowWidth/2)/Math.cos(degree) - (2 * shadowWidth * Math.abs( 45 - (int)rotateAngle ) / 45);
			  double P3y = corY == 0 ? (bY + (shadowWidth / 2) / Math.sin( degree )) : (bY - (shadowWidth / 2) / Math.sin( degree ));			       
			  
			  // The first shadow is the quadrilateral P1, touch, fold point and P3 on the corner's
			  // row. Its fill fades from clear at P1 to half-opaque black across one shadow width.
			  Path bp_shadowPath_1 = new Path();  
			  bp_shadowPath_1.moveTo( (float)P1x, (float)P1y );  
			  bp_shadowPath_1.lineTo( touchX, touchY );  
			  bp_shadowPath_1.lineTo( bX, corY );  
			  bp_shadowPath_1.lineTo( (float)P3x, corY );  
			  bp_shadowPath_1.close();  		              
		      
			  canvas.clipPath(bp_shadowPath_1);  
		      LinearGradient lg_1 = new LinearGradient( (float)P1x, (float)P1y,   
		              (float)(P1x + Math.cos(shadowAngle) * shadowWidth), (float) (P1y + (corY == 0 ? 1 : -1) * shadowWidth * Math.sin(shadowAngle)),  
		              0x00000000, 0x80000000, Shader.TileMode.CLAMP);   
		        
			  Paint p_1 = new Paint();  
			  p_1.setAntiAlias(true);
		      p_1.setShader(lg_1);  
		              
		      canvas.drawPath(bp_shadowPath_1, p_1); 
		      canvas.restore();
			  // The restore above drops the front-page clip, so it is saved and applied again for
			  // the second shadow; the restore after this block pops it.
			  canvas.save();
			  canvas.clipPath(myFgPath);
		      // When the shadow angle is at least 87° and the area is a centre one, the second
		      // strip runs from the touch straight up to y 0. Otherwise it runs along the right
		      // edge down to P3y.
		      if( !(180 * shadowAngle / Math.PI < 87) && (mTouchArea == TouchArea.leftCenter || mTouchArea == TouchArea.rightCenter) ){
				  Path bp_shadowPath_2 = new Path();  
				  bp_shadowPath_2.moveTo( (float)P1x, (float)P1y );  
				  bp_shadowPath_2.lineTo( touchX, touchY );  
				  bp_shadowPath_2.lineTo( touchX, 0 );  
				  bp_shadowPath_2.lineTo( (float)P1x, 0 );  
				  bp_shadowPath_2.close(); 
				  canvas.clipPath(bp_shadowPath_2);  
			      LinearGradient lg_2 = new LinearGradient( (float)P1x, (float)P1y,   
			              (float)touchX, (float) touchY,  
			              0x00000000, 0x80000000, Shader.TileMode.CLAMP);   
			        
			      p_1.setShader(lg_2);  
			      canvas.drawPath(bp_shadowPath_2, p_1);  
			      Log.e("Reader", "degree:"+(180 * shadowAngle / Math.PI)+"shadow("+P1x+", "+P1y +") p1:("+(P1x + Math.cos(shadowAngle) * shadowWidth)+", "+ (P1y + (corY==0?1:-1)*shadowWidth * Math.sin(shadowAngle))+") p2:("+(P1x + Math.sin(shadowAngle) * shadowWidth)+", "+ (P1y+(corY==0?-1:1)*shadowWidth * Math.cos(shadowAngle))+")");  
			  }else{
				  Path bp_shadowPath_2 = new Path();  
				  bp_shadowPath_2.moveTo( (float)P1x, (float)P1y );  
				  bp_shadowPath_2.lineTo( touchX, touchY );  
				  bp_shadowPath_2.lineTo( corX, bY );  
				  bp_shadowPath_2.lineTo( corX, (float)P3y );  
				  bp_shadowPath_2.close(); 

				  canvas.clipPath(bp_shadowPath_2);
				  LinearGradient lg_2 = new LinearGradient( (float)P1x, (float)P1y,   
			              (float)(P1x + Math.sin(shadowAngle) * shadowWidth), (float)(P1y+(corY==0?-1:1)*shadowWidth * Math.cos(shadowAngle)),  
			              0x00000000, 0x80000000, Shader.TileMode.CLAMP);  
				  p_1.setShader(lg_2);  
			      canvas.drawPath(bp_shadowPath_2, p_1);  
			  }
		  }
		  canvas.restore();
		  
		  Path myEdgePath = new Path();		  
		  myEdgePath.rewind();   
		  //接近水平时使用矩形区域
		  if ( Math.abs(corY - touchY) <= 2 && Math.abs(corY - bY) > 4*height )
		  {
			  // In the near-vertical case the flap is a band from touchX to the flap's far x, as
			  // tall as the page.
			  myEdgePath.moveTo(touchX, height);
			  myEdgePath.lineTo((int) (7*bX + touchX - 2*h1) / 8, height);
			  myEdgePath.lineTo((int) (7*bX + touchX - 2*h1) / 8, 0);
			  myEdgePath.lineTo(touchX, 0);
		  }
		  else
		  {
			  // The flap outline shrinks toward the touch: its curve controls sit 3/4 of the way
			  // and its endpoints 7/8 of the way from the touch to the fold points, less the v1
			  // and h1 offsets.
			  myEdgePath.moveTo(touchX, touchY);
			  myEdgePath.lineTo( (touchX + corX) / 2, (touchY + bY) / 2 );
			  myEdgePath.quadTo( (3*corX + touchX) / 4, (3*bY + touchY) / 4, (7*corX + touchX) / 8, (7*bY + touchY - 2*v1) / 8);
			  myEdgePath.lineTo( (7*bX + touchX - 2*h1) / 8, (7*corY + touchY) / 8 );
			  myEdgePath.quadTo( (3*bX + touchX) / 4, (3*corY + touchY) / 4, (touchX + bX) / 2, (touchY + corY) / 2);
		  }
		  
		  myEdgePath.close();
		  canvas.drawPath(myEdgePath, myEdgePaint);
		  
		  Matrix m = new Matrix();
		  canvas.save();
		  //裁剪画背面
		  canvas.clipPath(myEdgePath);
		  // Flipping vertically, translating and rotating about the touch lays a mirror image of
		  // the front page along the flap, as the back of the folded sheet. 57.295647 converts
		  // radians to degrees.
		  m.postScale(1, -1);   //镜像垂直翻转
		  
		  m.postTranslate(touchX - corX, touchY + corY);
		  float backRotation;
		  if (corY == 0)
			backRotation = -57.295647F * (float) Math.atan2( touchX - corX, touchY - bY );
		  else
		    backRotation = 180.0F - 57.295647F * (float) Math.atan2( touchX - corX, touchY - bY );
		  m.postRotate( backRotation, touchX, touchY);
		  canvas.drawBitmap(mFrontBitmap, m, myBackPaint);
		  canvas.restore();
		  
		  canvas.save();
		  //裁剪画顶视三角形阴影		  

		  float shX = (7*corX+ touchX) / 8;
		  float shY = (7*bY + touchY - 2*v1) / 8;
		  float ehX = (7*bX + touchX - 2*h1) / 8;
		  float ehY = (7*corY + touchY) / 8;

		  float edgeDx= Math.abs(ehX-shX);
		  float edgeDy= Math.abs(ehY-shY);
		  float edgeAngle=(float)Math.atan2(edgeDx,edgeDy);
		  float tss_x = shX, tss_y = isImmerseMode?shY:(shY + statusBarHeight), tss_w = bottomShadowWidth/2, tss_h = (float) Math.sqrt( Math.abs(bY-v1-corY) * Math.abs(bY-v1-corY) + Math.abs(bX-h1 - corX) * Math.abs(bX-h1 - corX) );
		  canvas.clipPath(myEdgePath);
		  LinearGradient top_shadow_shader;
		  // Near the corner's row the gradient lies flat, just left of the flap's far x, with no
		  // rotation. Otherwise it is built at (shX, shY) and rotated there. The stops run from
		  // clear to 0x33 at 70% and then 0x20.
		  if ( Math.abs(corY - touchY) <= 2 ){
			  top_shadow_shader = new LinearGradient( (int) ((7*bX+touchX-2*h1) / 8)-tss_w, 0, (int) ((7*bX+touchX-2*h1) / 8)+1, 0, new int[] { 0x00000000, 0x33000000, 0x20000000}, new float[] { 0, 0.7f, 1}, Shader.TileMode.CLAMP );
		  }else{
			  top_shadow_shader = new LinearGradient( tss_x-tss_w, tss_y, tss_x, tss_y, new int[] { 0x00000000, 0x33000000, 0x20000000}, new float[] { 0, 0.7f, 1}, Shader.TileMode.CLAMP );
			  Matrix sm1 = new Matrix();
			  sm1.postRotate((corY == 0) ? (float) -(180 * edgeAngle / Math.PI) : (float) (180 * edgeAngle / Math.PI), shX, isImmerseMode?shY:(shY + statusBarHeight));
			  canvas.setMatrix(sm1);
		  }
		  ShapeDrawable top_shadow_drawble = new ShapeDrawable();
		  if ( Math.abs(corY - touchY) <= 2 &&  Math.abs(corY - bY) > 4*height )
			  top_shadow_drawble.setBounds( (int)((int) ((7*bX+touchX-2*h1) / 8)-tss_w), 0, (int) ((7*bX+touchX-2*h1) / 8)+1, height);
		  else{
			  if(corY == 0){
				  top_shadow_drawble.setBounds( (int)(tss_x-tss_w), (int)(tss_y - tss_h), (int)tss_x, (int)tss_y);
			  }else{
				  top_shadow_drawble.setBounds( (int)(tss_x-tss_w), (int)tss_y, (int)tss_x, (int)(tss_y + (corY == 0 ? -1 : 1) * tss_h) );
			  }
		  }
		  top_shadow_drawble.getPaint().setAntiAlias( true );
		  top_shadow_drawble.getPaint().setShader( top_shadow_shader );
		  top_shadow_drawble.draw(canvas); 
		  canvas.restore();
		  
		  
		  // Advancing after painting means each frame shows the current position and sets up the
		  // next one.
		  doStep();
	  }
	/**
	 * Averages the RGB of a ww×hh block centred in the bitmap, ignoring alpha and returning an
	 * opaque colour. Each channel is summed while still in place, then divided and shifted down.
	 * Example: two 0xff0000 pixels and two black ones sum red to 0x1fe0000, which divides to
	 * 0x7f8000 and shifts to 127. A zero ww or hh throws ArithmeticException, and a block larger
	 * than the bitmap makes getPixel throw.
	 */
	public static int getColorFromBitmap(Bitmap bm,int ww,int hh){
		// The sums are longs because the red channel still carries its 16-bit shift, and a large
		// block of such values would overflow an int.
		long r = 0, g = 0, b = 0;
		for(int i=0;i<ww;i++){
			for(int j=0;j<hh;j++){
				int color = bm.getPixel((bm.getWidth()-ww)/2+i, (bm.getHeight()-hh)/2+j);
				r += color&0xff0000;
				g += color&0x00ff00;
				b += color&0x0000ff;
			}
		}
		r/=(ww*hh);
		g/=(ww*hh);
		b/=(ww*hh);
		r>>=16;
		g>>=8;
		return Color.rgb((int)(r&0xff), (int)(g&0xff), (int)(b&0xff));
	}
}
