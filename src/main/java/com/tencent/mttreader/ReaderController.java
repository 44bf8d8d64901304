/*
 * Connects the host reader to two interchangeable reading views, a paged one and a scrolling one,
 * and owns the chapter list, the paints, the layout configs and a background page-split service.
 * Content comes in through openFile, which loads one chapter from a text file, or through
 * openStringContent, addChapterContent and updateNovelInfo, which hold novel chapters by id from 1
 * with slot 0 left empty. Each open clears earlier state and finds the start position by breaking
 * paragraphs into lines. It then attaches the chosen view on the UI thread and queues split tasks
 * for the current chapter and its neighbours. The split service reports finished chapters through
 * splitChapterComplete, and the UI handler then marks them and refreshes. Changes to font,
 * typeface, spacing or view size all end in clearLayoutInfo, which drops line breaks and
 * re-anchors the current position. Two select bars mark the selection, and both drawing and text
 * extraction read them.
 */
package com.tencent.mttreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReaderPurchaseView;
import com.tencent.mttreader.Animation.AnimationAlpha;
import com.tencent.mttreader.Animation.AnimationBase;
import com.tencent.mttreader.Animation.AnimationMove;
import com.tencent.mttreader.Animation.AnimationSlide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class ReaderController {
    /**
     * The active view: mLinearView in scroll mode, mPageView otherwise. It stays null until an
     * open has attached a view on the UI thread, so callers check it before use.
     */
    public IReaderView mView;
    private ReaderLinearView mLinearView;
    private ReaderPageView mPageView;
    /**
     * True selects the linear (scrolling) view; setScrollMode flips it and swaps the attached
     * view.
     */
    public boolean mScrollMode;
    /**
     * Written only by setNovelMode; in this class, layout decisions read mReader.NovelMode
     * instead.
     */
    public boolean mNovelMode;
    public MTTReader mReader;
    public FrameLayout mRootView;
    public Activity mActivity;
    
    /**
     * Read by createAnimation: 1 selects the slide animation, 2 the move animation, and any other
     * value falls back to slide.
     */
    public int mAnimationType;
    private AnimationSlide mSlideAnimation;
    private AnimationMove mMoveAnimation;
    public AnimationAlpha mAlphaAnimation;
    
    /**
     * Three RGB_565 bitmaps the size of the view, made in createBitmap and handed to both views;
     * null if allocation failed.
     */
    private Bitmap[] mBitmapCacheArray;
    
    /**
     * Caches loaded typefaces by font file path, so each file goes through Typeface.createFromFile
     * at most once.
     */
    private HashMap<String, Typeface> mTypefaceMap;
    
    private ReaderCore mCore;
    /**
     * Indexed directly by chapter id; slot 0 is always null so real ids start at 1, and a null
     * slot means that chapter is not loaded.
     */
    private ArrayList<ReaderCoreData> mChapterList;
    /**
     * One more than the highest usable chapter id; getChapterData accepts ids 1 through
     * mTotalChapterNum-1.
     */
    private int mTotalChapterNum;
    
    /**
     * Gates paging, gotoPosition and clearLayoutInfo; set by the open methods once the start
     * position is known.
     */
    public boolean openComplete = false;
    
    public int mWidth;
    public int mHeight;
    /**
     * Tile used to build mWallPaper; setColor sets it to the given texture or to a 50x50 block of
     * the background colour.
     */
    public Bitmap mTexture;
    /**
     * mTexture tiled over the full view size; while it is null, drawBG fills with mBGColor
     * instead.
     */
    public Bitmap mWallPaper;
    public int mBGColor;
    public Paint mTextPaint;
    public Paint mTopbarPaint;
    private Paint mTitlePaint;
    public Paint mSelectPaint;
    /**
     * Text area inside the margins. Both layout configs hold this same Rect object, so setViewSize
     * changes both in place.
     */
    public Rect mVisiualRect;
    
    public ReaderLayoutConfig mLayoutConfig;
    private ReaderLayoutConfig mTitleLC;
    public ReaderSelectBar mSelectBar1;
    public ReaderSelectBar mSelectBar2;

    /**
     * Paint type codes stored in each line's mPaintType; getPaint maps them back to mTextPaint or
     * mTitlePaint.
     */
    private final static int NORMAL_PAINT = 0;
    private final static int TITLE_PAINT = 1;
    
    /**
     * Message code the split service's completion is posted under; also used to drop stale
     * completions when layout is reset.
     */
    public final static int CHAPTER_SPLITED = 1;
    public PageSplitService mService;
    /**
     * The reading anchor: chapter, paragraph and line of the top of the view, used to position
     * views and seed split tasks.
     */
    public ReaderPos mCurrPos;
    public Handler mUIHandler;
    /**
     * One-shot flag armed by each open and consumed by notifyCanDisplay, so the host is told once
     * per open.
     */
    private boolean mNotifyCanDisplay;
    
    /**
     * Reused by drawLine for each single character, so no new builder is allocated per glyph.
     */
    private StringBuilder mSB;
    
    /**
     * Pending smaller chapter total that could not be applied because trailing chapters were
     * visible; Integer.MAX_VALUE means none is pending, and recyleChapter finishes the trim later.
     */
    private int mTmpTotalChapterNum;
    private ReaderCache mCache;
    /**
     * Purchase views looked up by chapter type in getPurchaseView; the constructor fills five null
     * slots.
     */
    private ArrayList<IReaderPurchaseView> mPVList;
    
    /**
     * Sets up paints, the body and title layout configs, select bars, animations, the split
     * service thread, the view cache and the UI handler. The views themselves are created later in
     * setRootView.
     */
    public ReaderController(MTTReader reader) {
        mTypefaceMap = new HashMap<String, Typeface>();
        mCore = new ReaderCore();
        
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setLinearText(false);
        // Clears device kerning so each glyph's width is stable; drawLine places characters one at
        // a time at precomputed x positions.
        mTextPaint.setFlags(mTextPaint.getFlags() & ~Paint.DEV_KERN_TEXT_FLAG);
        mTextPaint.setDither(false);
        mTextPaint.setSubpixelText(false);
        mTextPaint.setColor(0xff000000);
        // The top bar, title and selection paints start as copies of the body text paint, so they
        // share its antialias and flag setup.
        mTopbarPaint = new Paint(mTextPaint);
        mTitlePaint = new Paint(mTextPaint);
        
        mSelectPaint = new Paint(mTextPaint);
        mVisiualRect = new Rect();
        mChapterList = new ArrayList<ReaderCoreData>();
        
        // Body text layout: no first-line indent until a font size is set in novel mode, a line
        // gap of half the text height and a paragraph gap of 0.3.
        mLayoutConfig = new ReaderLayoutConfig(mTextPaint, NORMAL_PAINT);
        mLayoutConfig.mFirstLineIndent = 0.0f;
        mLayoutConfig.mLineGapPercent = 0.5f;
        mLayoutConfig.mParagraphGapPercent = 0.3f;
        mLayoutConfig.mVisiableRect = mVisiualRect;
        
        // Title layout, used for paragraph 0 in novel mode; it gets a wider line gap than body
        // text.
        mTitleLC = new ReaderLayoutConfig(mTitlePaint, TITLE_PAINT);
        mTitleLC.mFirstLineIndent = 0.0f;
        mTitleLC.mLineGapPercent = 0.6f;
        mTitleLC.mParagraphGapPercent = 0.3f;
        mTitleLC.mVisiableRect = mVisiualRect;
        
        mSelectBar1 = new ReaderSelectBar(this);
        mSelectBar2 = new ReaderSelectBar(this);
        
        mReader = reader;
        mAnimationType = 0;
        mSlideAnimation = new AnimationSlide(mReader);
        mMoveAnimation = new AnimationMove(mReader);
        mAlphaAnimation = new AnimationAlpha(mReader);
        // Integer.MAX_VALUE marks that no deferred chapter trim is pending.
        mTmpTotalChapterNum = Integer.MAX_VALUE;
        
        // The split service thread starts here and runs until toFinish stops it.
        mService = new PageSplitService(this);
        mService.start();
        
        mBGColor = 0xffffffff;
        mSB = new StringBuilder();
        
        mCache = new ReaderCache(this);
        mPVList = new ArrayList<IReaderPurchaseView>();
        // Five null slots let mPVList.get(type) work for types 0 to 4 without an index error.
        for(int i = 0; i < 5;i++) {
            mPVList.add(null);
        }
        
        initHandler();
    }
    /**
     * A Handler made without a Looper argument binds to the looper of the thread that runs this,
     * so the controller must be built on the UI thread for refresh to run there.
     */
    private void initHandler() {
        mUIHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CHAPTER_SPLITED: {
                        int chapterId = msg.arg1;
                        ReaderCoreData rcd = getChapterData(chapterId);
                        // The chapter may have been dropped or gone out of range since the split
                        // was queued; such completions are ignored.
                        if(rcd != null) {
                            rcd.mPageSplited = true;
                            Log.d("Reader", "pageSplited id:"+chapterId+"["+rcd.mPageList.size()+"],"+rcd.mTitle);
                            // Only the chapter on screen needs a redraw; pages of other chapters
                            // are used when the user reaches them.
                            if(chapterId == mCurrPos.mChapterId) {
                                refresh();
                            }
                            // Marks the chapter title in ReaderMemoryCache; getPosition uses
                            // hasCache on the same title to skip summing paragraph lengths.
                            ReaderMemoryCache.getInstance().cached(rcd.mTitle);
                        }
                    }
                    break;
                }
            }
        };
    }
    /**
     * Called from the split service, which may run off the UI thread; posting the message moves
     * the page-list update and refresh onto the handler's thread.
     */
    public void splitChapterComplete(int chapterId) {
        Message msg = new Message();
        msg.what = CHAPTER_SPLITED;
        msg.arg1 = chapterId;
        mUIHandler.sendMessage(msg);
    }
    public void setNovelMode(boolean tf) {
        mNovelMode = tf;
    }
    public void setAnimationType(int type) {
        mAnimationType = type;
    }
    /**
     * Swaps between page and scroll views while keeping the reading position. It does nothing
     * until both the root view and activity are set; the mode flag still changes, and the next
     * open reads it.
     */
    public void setScrollMode(boolean mode) {
        try {
            if(mScrollMode != mode) {
                mScrollMode = mode;
                if(mRootView != null && mActivity != null) {
                    mRootView.removeView((View)mView);
                    // mScrollMode has already been flipped, so the view being replaced is the page
                    // view when switching into scroll mode, and the linear view otherwise.
                    IReaderView oldView;               
                    if(mScrollMode) {
                        oldView = mPageView;
                    }else{
                        oldView = mLinearView;
                    }
                    mView = mScrollMode? mLinearView:mPageView;
                    mRootView.addView((View)mView);
                    Log.i("Reader", "setScrollMode:"+mode+",currPos:"+mCurrPos);
                    // Position is read from the outgoing view so the incoming view opens at the
                    // same line.
                    ReaderPos pos = oldView.getCurrPos();
                    ReaderCoreData rcd = getChapterData(pos.mChapterId);
                    // Special chapters are laid out as one block, so the new view is sent to their
                    // start instead of a line inside them.
                    if(rcd.isSpecialChapter()) {
                        pos.mLineId = 0;
                        pos.mParaId = 0;
                    }
                    // The scroll view hands out a copy, so the anchor takes the old view's place.
                    mCurrPos.set(pos);
                    mView.initPosition(mCurrPos);
                    refresh();
                    // Before an open completes there is no chapter data to split; afterwards,
                    // splitting the current chapter and its two neighbours readies pages on either
                    // side of the anchor.
                    if(this.openComplete) {
                        mService.addTask(mCurrPos.mChapterId, mCurrPos.mParaId, mCurrPos.mLineId);
                        mService.addTask(mCurrPos.mChapterId-1, 0, 0);
                        mService.addTask(mCurrPos.mChapterId+1, 0, 0);
                    }
                }
            }
        }catch(Throwable t) {
            t.printStackTrace();
        }
    }
    public void setActivity(Activity act) {
        mActivity = act;
    }
    /**
     * Both views are built with mActivity, so setActivity must be called before this.
     */
    public void setRootView(FrameLayout rv) {
        mRootView = rv;
        mPageView = new ReaderPageView(mActivity, this);
        mLinearView = new ReaderLinearView(mActivity, this);
    }
    /**
     * New body font size in pixels. The title is 6 dp larger and the top bar stays at 12 dp. In
     * novel mode the first-line indent is two widths of the measured character: if it measures 40
     * px the indent is 80 px. The layout helpers are refreshed before clearLayoutInfo breaks lines
     * again.
     */
    public void setFoneSize(int size) {
        Log.d("Reader", "setFontSize"+size);
        mTextPaint.setTextSize(size);
        mTitlePaint.setTextSize(size + mReader.DP2Pixel(6));
        mLayoutConfig.mFirstLineIndent = mReader.NovelMode? mTextPaint.measureText("中")*2.0f : 0.0f;
        mLayoutConfig.mHelper.refresh();
        mTitleLC.mHelper.refresh();
        mTopbarPaint.setTextSize(mReader.DP2Pixel(12));
        clearLayoutInfo();
    }
    /**
     * A null path restores Typeface.DEFAULT. If loading a new file throws, the exception comes
     * before any paint changes, so the previous typeface stays in use.
     */
    public void setTypeface(String fontPath) {
        try {
            Typeface tf = Typeface.DEFAULT;
            if(fontPath != null) {
                if(mTypefaceMap.containsKey(fontPath))
                    tf = mTypefaceMap.get(fontPath);
                else {
                    tf = Typeface.createFromFile(fontPath);
                    mTypefaceMap.put(fontPath, tf);
                }
            }
            mTextPaint.setTypeface(tf);
            mTitlePaint.setTypeface(tf);
            mTopbarPaint.setTypeface(tf);
            // Indent is measured again because glyph widths depend on the typeface.
            mLayoutConfig.mFirstLineIndent = mReader.NovelMode? mTextPaint.measureText("中")*2.0f : 0.0f;
            mLayoutConfig.mHelper.refresh();
            mTitleLC.mHelper.refresh();
            clearLayoutInfo();
        }catch(Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * ratio is the full line height multiple and the stored gap is the extra part: 1.5 gives 0.5,
     * the constructor default. Title and paragraph gaps go back to their defaults on every call.
     */
    public void setLineSpace(float ratio) {
        mLayoutConfig.mLineGapPercent = ratio - 1.0f;
        mLayoutConfig.mParagraphGapPercent = 0.3f;
        mTitleLC.mLineGapPercent = 0.6f;
        mTitleLC.mParagraphGapPercent = 0.3f;
        clearLayoutInfo();
    }
    /**
     * Bundle right and bottom margins are distances from the edges and become coordinates here:
     * view_width 1080 with right_margin 40 gives r = 1040. Returns NOERROR when nothing changed.
     */
    public int setViewSize(Bundle margin) {
        try {
            if(margin == null) {
                // A missing margin bundle is reported; exceptions below still return NOERROR.
                return ErrorCode.VIEW_SIZE_ERROR;
            }
            int h = margin.getInt("view_height");
            int w = margin.getInt("view_width");
            int l = margin.getInt("left_margin");
            int t = margin.getInt("top_margin");
            int r = w - margin.getInt("right_margin");
            int b = h - margin.getInt("bottom_margin");
            Rect rect = new Rect(l,t,r,b);
            // Two rects that each contain the other have the same bounds, so this pair of checks
            // works as an equality test for the text area.
            if(mHeight == h && mWidth == w && mVisiualRect.contains(rect) && rect.contains(mVisiualRect)) {
                return ErrorCode.NOERROR;// no change
            }
            // Selection positions belong to the old layout, so selection ends before the size
            // changes.
            exitSelectMode();
            mHeight = h;
            mWidth = w;
            mVisiualRect.left = l;
            mVisiualRect.top = t;
            mVisiualRect.right = r;
            mVisiualRect.bottom = b;
            Log.e("Reader", "setViewSize:"+margin.toString());
            // Bitmaps are resized first, then line info is rebuilt against the new text area.
            createBitmap();
            clearLayoutInfo();
            return ErrorCode.NOERROR;
        }catch(Throwable t) {
            t.printStackTrace();
            return ErrorCode.NOERROR;
        }
    }
    /**
     * Rebuilds the three page bitmaps and the wallpaper only when none exist yet or the view size
     * changed. If allocation fails the views receive a null array. mTexture must be set by
     * setColor first; otherwise the wallpaper step fails and mWallPaper is null, so drawBG falls
     * back to the plain colour.
     */
    public void createBitmap() {
        int w = mWidth;
        int h = mHeight;
        
        if(this.mBitmapCacheArray == null || this.mBitmapCacheArray[0].getWidth() != mWidth || this.mBitmapCacheArray[0].getHeight() != mHeight) {
            try {
                mBitmapCacheArray = new Bitmap[3];
                for(int i = 0; i < 3; i++) {
                    this.mBitmapCacheArray[i] = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                }
            }catch(Throwable t) {
                t.printStackTrace();
                mBitmapCacheArray = null;
            }
            mPageView.createBitmap(mBitmapCacheArray);
            mLinearView.createBitmap(mBitmapCacheArray);

            try {
                mWallPaper = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                if(mWallPaper != null) {
                    Canvas c = new Canvas(mWallPaper);
                    w = mTexture.getWidth();
                    h = mTexture.getHeight();
                    // Tiles the texture over the whole view, clipping the last row and column: a
                    // 1080x1920 view with a 50x50 tile draws 22 columns (x 0 to 1050) by 39 rows
                    // (y 0 to 1900).
                    for(int cw = 0; cw < mWidth; cw+=w) {
                        for(int ch = 0; ch < mHeight; ch+=h) {
                            c.drawBitmap(mTexture, cw, ch, null);
                        }
                    }
                }
            }catch(Throwable t) {
                t.printStackTrace();
                mWallPaper = null;
            }
        }
    }
    /**
     * Applies a colour scheme from the bundle keys tbColor, fontColor, selectColor and bgColor,
     * plus an optional texture. The current frame is saved first so the view can animate from the
     * old look to the new one.
     */
    public void setColor(Bundle b, Bitmap texture) {
        try {
            if(mView != null) {
                mView.saveCurrentFrame();
            }
            mTopbarPaint.setColor(b.getInt("tbColor"));
            mTextPaint.setColor(b.getInt("fontColor"));
            mTitlePaint.setColor(b.getInt("fontColor"));
            mSelectPaint.setColor(b.getInt("selectColor"));
            // 102 of 255 gives the selection highlight about 40 percent opacity; drawLine raises
            // it to 255 for carets and then restores 102.
            mSelectPaint.setAlpha(102);
            
            mBGColor = b.getInt("bgColor");
            if(texture != null) {
                mTexture = texture;// use it as wall paper
            }else{
                mTexture = Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565);
                mTexture.eraseColor(mBGColor);
            }
            // The wallpaper is rebuilt only if one already exists, meaning createBitmap has run
            // with a known view size; before that, createBitmap builds it.
            if(mWallPaper != null) {
                try {
                    mWallPaper = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                    if(mWallPaper != null) {
                        Canvas c = new Canvas(mWallPaper);
                        int w = mTexture.getWidth();
                        int h = mTexture.getHeight();
                        for(int cw = 0; cw < mWidth; cw+=w) {
                            for(int ch = 0; ch < mHeight; ch+=h) {
                                c.drawBitmap(mTexture, cw, ch, null);
                            }
                        }
                    }
                }catch(Throwable t) {
                    t.printStackTrace();
                    mWallPaper = null;
                }
            }
            if(mView != null) {
                mView.changeColorAnimated();
            }
        }catch(Throwable t) {
            t.printStackTrace();
            mWallPaper = null;
        }
        // Runs even after a failure, so the view redraws with whatever colours were applied.
        refresh();
    }
    public void refresh() {
        if(mView != null) {
            mView.refresh();
        }
    }
    
    /**
     * Jumping to a page number works only in page mode and after an open; otherwise it returns
     * false.
     */
    public boolean gotoPosition(int k) {
        if(this.openComplete == false)
            return false;

        if(mView == null || mView instanceof ReaderPageView == false)
            return false;
        

        return mPageView.gotoPage(k);
    }
    
    /**
     * Returns null for any type other than the two codes.
     */
    private Paint getPaint(int paintType) {
        Paint paint = null;
        switch(paintType) {
        case NORMAL_PAINT:
            paint = mTextPaint;
            break;
        case TITLE_PAINT:
            paint = mTitlePaint;
            break;
        }
        return paint;
    }
    /**
     * Draws the characters of one laid-out line, each at its own x from mLineXPos. mLineXPos holds
     * one entry per character plus a trailing end position. In select mode it also shades
     * characters from bar 1 inclusive to bar 2 exclusive and draws carets at both bar positions.
     */
    public void drawLine(Canvas c, ReaderPos pos, ReaderParagraph para, ReaderLine rl, float y, boolean selectMode) {
        if(c == null)
            return;
        for(int i = rl.mLineStart; i < rl.mLineEnd; i++) {
            mSB.delete(0, mSB.length());
            // mContent is taken as a char array, so this appends exactly one character at index i.
            mSB.append(para.mContent, i, 1);
            c.drawText(mSB.toString(), rl.mLineXPos[i-rl.mLineStart], y, getPaint(rl.mPaintType));

            if(selectMode) {
                ReaderSelectPos spos = new ReaderSelectPos(pos, i);
                // Half-open range: a character is shaded when bar1 <= spos and spos < bar2.
                if((mSelectBar1.mPos.equals(spos) || mSelectBar1.mPos.lessThan(spos)) 
                        && spos.lessThan(mSelectBar2.mPos)) {
                    // The shaded box runs from the character's x to the next character's x, and
                    // reaches 1 dp beyond ascent and descent.
                    int h = mReader.DP2Pixel(1);
                    int l = (int) rl.mLineXPos[i-rl.mLineStart];
                    int t = (int)(y - rl.mAscent) - h;
                    int r = (int) rl.mLineXPos[i-rl.mLineStart + 1];
                    int b = (int) (rl.mDescent + y) + h;
                    c.drawRect(l, t, r, b, mSelectPaint);
                }
                if(mSelectBar1.mPos.equals(spos) || mSelectBar2.mPos.equals(spos)) {
                    mSelectPaint.setAlpha(255);
                    // Caret is a 2 dp bar centred on the character's left edge: with DP2Pixel(2) =
                    // 6 and x = 100 it spans 97 to 103.
                    int w = mReader.DP2Pixel(2);
                    int l = (int) rl.mLineXPos[i-rl.mLineStart] - w/2;
                    int t = (int)(y - rl.mAscent) - w/2;
                    int r = l + w;
                    int b = (int) (rl.mDescent + y) + w/2;
                    c.drawRect(l, t, r, b, mSelectPaint);
                    mSelectPaint.setAlpha(102);
                }
            }
        }
        // Bar 2 may sit just after the last character (charId == mLineEnd); its caret then uses
        // the trailing x entry, which the character loop never reaches.
        if(selectMode) {
            ReaderSelectPos spos = new ReaderSelectPos(pos, rl.mLineEnd);
            if(mSelectBar2.mPos.equals(spos)) {
                mSelectPaint.setAlpha(255);
                int w = mReader.DP2Pixel(2);
                int l = (int) rl.mLineXPos[rl.mLineEnd - rl.mLineStart] - w/2;
                int t = (int)(y - rl.mAscent) - w/2;
                int r = l + w;
                int b = (int) (rl.mDescent + y) + w/2;
                c.drawRect(l, t, r, b, mSelectPaint);
                mSelectPaint.setAlpha(102);
            }
        }
    }
    /**
     * oy shifts the wallpaper vertically so it moves with content drawn at a scroll offset.
     */
    public void drawBG(Canvas c, int oy) {
        if(mWallPaper == null) {
            c.drawColor(mBGColor);
        }else {
            c.drawBitmap(mWallPaper, 0.0f, oy, new Paint());
        }
    }
    /**
     * Page-boundary lookups always go to the page view, whichever view is active.
     */
    public ReaderPos findNextPageStart(ReaderPos pos) {
        return mPageView.findNextPageStart(pos);
    }    
    public ReaderPos findPrevPageStart(ReaderPos pos) {
        return mPageView.findPrevPageStart(pos);
    }
    public void nextPage() {
        try {
            if(mView!= null && openComplete) {
                mView.nextPage();
            }
        }catch(Throwable t) {
            t.printStackTrace();
        }
    }
    public void prevPage() {
        try {
            if(mView!= null && openComplete) {
                mView.prevPage();
            }
        }catch(Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Returns the character offset of the top line within its chapter, -1 when no view or position
     * exists or on error, and 0 for special chapters. Example: with preceding paragraphs of 120
     * and 80 characters and a top line starting at 35 in paragraph 2, the result is 120 + 80 + 35
     * = 235.
     */
    public int getPosition() {
        if(mView == null || mCurrPos == null)
            return -1;
        try {
            ReaderPos pos = mView.getCurrPos();
            ReaderCoreData currRcd = getChapterData(pos.mChapterId);
            if(currRcd.isSpecialChapter()) {
                return 0;
            }else{
                // Breaking the current paragraph ensures its lines exist before reading the line's
                // start offset.
                ReaderParagraph rp = getParagraphBreaked(currRcd,pos.mParaId);
                int position = 0;
                // A cached chapter gives the paragraph's start offset directly; otherwise
                // paragraph lengths are summed from the start.
                if (ReaderMemoryCache.getInstance().hasCache(currRcd.mTitle)) {
                    position = ReaderMemoryCache.getInstance().getPosition(currRcd.mTitle, pos.mParaId);
                } else {
                    for(int paraIdx = 0; paraIdx < pos.mParaId; paraIdx++) {
                        ReaderParagraph tmp = currRcd.getParagraphById(paraIdx);
                        position += tmp.mLength;
                    }
                }
                position += rp.getLineById(pos.mLineId).mLineStart;
                Log.d("Reader", "getPosition:"+position+", paraId:"+pos.mParaId+", LineId:"+pos.mLineId);
                return position;
            }
        }catch(Throwable t) {
            t.printStackTrace();
            Log.e("Reader", "err getPosition:"+t.toString());
            return -1;
        }
    }
    /**
     * Renders the current view into bmp. Scroll and the bundle's offsetX/offsetY are undone by
     * translating the canvas, and the finally block reverses the translations even if drawing
     * fails. mView must be non-null.
     */
    public void getSnapShot(Bundle b, Bitmap bmp) {
        mView.stopAnimation();
        Canvas c = new Canvas(bmp);
        c.translate(-mView.getScrollX(),-mView.getScrollY());
        c.translate(-b.getFloat("offsetX", 0.0f), -b.getFloat("offsetY", 0.0f));
        try {
            mView.onDraw(c);
        }catch(Throwable t) {
            t.printStackTrace();
        } finally {
            c.translate(b.getFloat("offsetX", 0.0f), b.getFloat("offsetY", 0.0f));
            c.translate(mView.getScrollX(),mView.getScrollY());
        }
    }
    /**
     * Valid ids run from 1 to getChapterNum()-1: with mTotalChapterNum 11 that is 1 to 10. A null
     * result means out of range, an empty list or an unloaded slot.
     */
    public ReaderCoreData getChapterData(int chapterId) {
        if(chapterId < 1 || chapterId > getChapterNum()-1) {
            return null;
        }
        return mChapterList.size()>0?mChapterList.get(chapterId) : null;
    }
    /**
     * For an unloaded chapter, shows loading and asks the reader to cache it. The slot is read
     * again, so a chapter filled during needCacheChapter is returned at once; otherwise the result
     * is null.
     */
    public ReaderCoreData getChapterDataWithLoading(int chapterId) {
        if(chapterId < 1 || chapterId > getChapterNum()-1) {
            return null;
        }
        
        if(mChapterList.get(chapterId) == null)
        {
            mReader.showLoading();
            mReader.needCacheChapter(chapterId);
            if(mChapterList.get(chapterId) == null) {
                return null;
            }
        }
        
        return mChapterList.get(chapterId);
    }
    /**
     * Rebuilds line layout after a font, spacing or size change while keeping the reader on the
     * same text. The character offset of the current line start is captured before line info is
     * wiped. The paragraph is then broken again from that offset, and breakToLine's result becomes
     * the new line id. Pending splits and completions are dropped because they describe the old
     * layout.
     */
    private void clearLayoutInfo() {
        if(this.openComplete) {
            ReaderPos currPos = mView.getCurrPos();
            ReaderCoreData currRcd = getChapterData(currPos.mChapterId);
            
            ReaderParagraph rp = currRcd.getParagraphById(currPos.mParaId);
            
            int startPos = 0;
            if(rp == null || rp.getLineById(currPos.mLineId) == null) {
                Log.e("txt-reader", "clearLayoutInfo: no line at " + currPos);
            }else{
                // Special chapters always restart at offset 0, since their single line is not
                // text.
                startPos = currRcd.isSpecialChapter() ? 0 : rp.getLineById(currPos.mLineId).mLineStart;
            }
            
            mService.cancelQueue();
            mService.stopCurrentTask();
            mUIHandler.removeMessages(CHAPTER_SPLITED);
            for(ReaderCoreData rcd:mChapterList) {
                if(rcd != null) {
                    rcd.clearLineInfo();
                }
            }
            
            if(rp != null) {
                // Paragraph 0 in novel mode uses the title config, so it must be re-broken with
                // the same config it will be drawn with.
                currPos.mLineId = rp.breakToLine(currRcd, getLayoutConfig(currPos.mParaId), startPos);
            }
            
            mCurrPos = currPos;
            mService.addTask(currPos.mChapterId, currPos.mParaId, currPos.mLineId);
            mService.addTask(currPos.mChapterId-1, 0, 0);
            mService.addTask(currPos.mChapterId+1, 0, 0);
            mView.initPosition(currPos);
            
            refresh();
        }
    }
    // use when exit app
    public void toFinish() {
        Log.i("Reader", "mController toFinish");
        clear();
        mService.stop();
        mService = null;
    }
    
    
    /**
     * Empties all chapter data and detaches the view so a new open starts from a clean list.
     * Service work is cancelled and completion messages removed before chapters are cleared, so no
     * late callback reaches a cleared chapter.
     */
    private void clear() {
        try {
            // Stops reading of chapter 1 first so a running file read ends before the list is
            // emptied; there is no chapter 1 before the first open or when a novel starts later.
            ReaderCoreData first = getChapterData(1);
            if(first != null)
                first.mStopRead = true;
            mService.cancelQueue();
            mService.stopCurrentTask();
            if(mView != null) {
                mView.stopAnimation();
            }
            
            mRootView.removeView((View)mView);
            mUIHandler.removeMessages(CHAPTER_SPLITED);
            for(int idx = 0; idx < mChapterList.size(); idx++) {
                ReaderCoreData rcd = mChapterList.get(idx);
                if(rcd != null) {
                    rcd.clear();
                }
                // Each slot is nulled before the list is cleared, so no list entry still points at
                // a cleared chapter.
                mChapterList.set(idx, null);
            }
            mChapterList.clear();
            ReaderMemoryCache.getInstance().clearCachingMap();
        }catch(Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Only scroll mode can report the top. It is true when the anchor is at the chapter's start of
     * content and the scroll offset equals that line's top, which is its y minus ascent minus the
     * text area top.
     */
    public boolean isDocumentTop() {
        if(mScrollMode == false) {
            return false;
        }else{
            ReaderPos pos = mLinearView.getCurrPos();
            if(pos == null)
                return false;
            ReaderCoreData rcd = getChapterData(pos.mChapterId);
            ReaderLine rl = getLineByPos(pos);
            return rcd.isStartOfContent(pos) && (mLinearView.getScrollY() == (int)(rl.mLineYPos-rl.mAscent -mVisiualRect.top));
        }
    }
    /**
     * Returns the paragraph at idx and breaks it into lines on first use, with the config that
     * matches its index. Null chapter data gives null.
     */
    public ReaderParagraph getParagraphBreaked(ReaderCoreData rcd,int idx) {
        if(rcd == null)
            return null;
        ReaderParagraph para = rcd.getParagraphByOffset(idx);
        if(para != null && para.mBreaked == false) {
            para.breakToLine(rcd, getLayoutConfig(idx), 0);
        }
        return para;
    }
    /**
     * Resolves a position to its laid-out line. The chapter must be loaded, because a null chapter
     * yields a null paragraph here; callers such as checkSelectBarPos wrap it in try.
     */
    public ReaderLine getLineByPos(ReaderPos pos) {
        ReaderCoreData rcd = getChapterData(pos.mChapterId);
        ReaderParagraph para = getParagraphBreaked(rcd, pos.mParaId);
        return para.getLineById(pos.mLineId);
    }
    /**
     * Maps a touch point to a character boundary: the view picks the line from y, then k advances
     * past every character whose left x is below x. With starts 10, 30, 50 and x = 35, k stops at
     * the third character. A touch past the last start gives mLineEnd.
     */
    public ReaderSelectPos findSelectPos(int x, int y) {
        ReaderPos pos = mView.findPosByY(mCurrPos, y);
        ReaderLine rl = getLineByPos(pos);

        int k = rl.mLineStart;
        while(k < rl.mLineEnd && rl.mLineXPos[k - rl.mLineStart] < x)  {
            k++;
        }
        Log.d("Reader","pos:"+pos.toString()+" k:"+k+" y:"+y+", bottom:"+mVisiualRect.bottom);
        return new ReaderSelectPos(pos, k);
    }
    /**
     * Moves the selection bars off line edges that face away from the selection. Bar 1 at a line's
     * end moves to the start of the next line, next paragraph or next chapter. Bar 2 at a line's
     * start moves to the end of the previous line, paragraph or chapter. Missing chapter data
     * stops the check early.
     */
    public void checkSelectBarPos() {
        
        try {
            // check selectbar1
            ReaderSelectPos pos = new ReaderSelectPos(mSelectBar1.mPos);
            ReaderLine rl = getLineByPos(pos);
            ReaderParagraph para;
            if(mSelectBar1.mPos.mCharId == rl.mLineEnd) {
                ReaderCoreData rcd = getChapterData(pos.mChapterId);
                if(rcd==null)
                    return;
                para = rcd.getParagraphById(pos.mParaId);
                // is end of chapter
                if(rcd.isEndOfContent(pos)) {
                    // The next chapter is entered at its first paragraph and line.
                    pos.mChapterId++;
                    pos.mParaId = 0;
                    pos.mLineId = 0;
                } else if(pos.mLineId == para.getLineCount()-1) {
                    pos.mParaId++;
                    pos.mLineId = 0;
                } else {
                    pos.mLineId++;
                }
                pos.mCharId = getLineByPos(pos).mLineStart;
                mSelectBar1.mPos.set(pos);
            }
            // check selectbar2
            pos.set(mSelectBar2.mPos);
            // Bar 2 is read directly, since pos has just been loaded from it.
            ReaderLine rl1 = getLineByPos(mSelectBar2.mPos);
            if(mSelectBar2.mPos.mCharId == rl1.mLineStart) {
                ReaderCoreData rcd = getChapterData(pos.mChapterId);
                if(rcd == null)
                    return;
                para = getParagraphBreaked(rcd, pos.mParaId);
                // is start of chapter
                if(rcd.isStartOfContent(pos)) {
                    pos.mChapterId--;
                    rcd = getChapterData(pos.mChapterId);
                    if(rcd == null)
                        return;
                    // In the previous chapter, the paragraph fetched at index -1 is used and its
                    // real index is recovered with getParagraphIdx.
                    para = getParagraphBreaked(rcd, -1);
                    pos.mParaId = rcd.getParagraphIdx(para);
                    pos.mLineId = para.getLineCount()-1;
                } else if(pos.mLineId == 0) {
                    pos.mParaId--;
                    para =getParagraphBreaked(rcd, pos.mParaId);
                    pos.mLineId = para.getLineCount()-1;
                } else {
                    pos.mLineId--;
                }
                // Bar 2 lands after the last character of the chosen line, the same end-caret case
                // drawLine handles.
                pos.mCharId = para.getLineById(pos.mLineId).mLineEnd;
                mSelectBar2.mPos.set(pos);
            }
        }catch(Throwable t) {
            t.printStackTrace();
            
        }
    }
    /**
     * Collects the selected text paragraph by paragraph from bar 1 to bar 2, across chapters. A
     * paragraph holding both bars gives the text between them. The first paragraph gives text from
     * bar 1 to its end, the last gives text up to bar 2, and middle ones are taken whole. Example:
     * bar 1 at paragraph 2 char 5 and bar 2 at paragraph 4 char 10 give p2[5..end] + p3 +
     * p4[0..9]. No separator is added between paragraphs. Returns "" outside select mode.
     */
    public String getSelectContent() {
        if(mView.isSelectMode() == false)
            return "";
        long start = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        
        ReaderSelectPos pos = new ReaderSelectPos(mSelectBar1.mPos);
        ReaderCoreData rcd = getChapterData(pos.mChapterId);
        ReaderParagraph para = rcd.getParagraphById(pos.mParaId);
        
        while(pos.mChapterId < mSelectBar2.mPos.mChapterId 
                || (pos.mChapterId == mSelectBar2.mPos.mChapterId && pos.mParaId <= mSelectBar2.mPos.mParaId)) {
            // After the first pass pos keeps bar 1's charId but has a new paragraph id, so
            // equality with bar 1 holds only on the starting paragraph.
            if(pos.equals(mSelectBar1.mPos) && pos.mChapterId == mSelectBar2.mPos.mChapterId && pos.mParaId == mSelectBar2.mPos.mParaId) {
                sb.append(new String(para.mContent, pos.mCharId, mSelectBar2.mPos.mCharId-pos.mCharId));
            } else if(pos.equals(mSelectBar1.mPos)) {
                sb.append(new String(para.mContent, pos.mCharId, para.mLength-pos.mCharId));
            } else if(pos.mChapterId == mSelectBar2.mPos.mChapterId  && pos.mParaId == mSelectBar2.mPos.mParaId) {
                sb.append(new String(para.mContent, 0, mSelectBar2.mPos.mCharId));
            } else {
                sb.append(new String(para.mContent));
            }
            
            // Past the chapter's last paragraph the walk moves to paragraph 0 of the next chapter;
            // an unloaded chapter ends the walk with the text gathered so far.
            if(rcd.isLastParagraph(pos.mParaId+1)) {
                pos.mChapterId++;
                rcd = getChapterData(pos.mChapterId);
                pos.mParaId = 0;
                if(rcd == null)
                    break;
            }else{
                pos.mParaId++;
            }
            para = rcd.getParagraphById(pos.mParaId);
        }
        Log.i("Reader", "getSelectContent cost:"+(System.currentTimeMillis() - start));
        return sb.toString();
    }
    public void exitSelectMode() {
        if(mView != null) {
            mView.exitSelectMode();
        }
    }
    /**
     * When the slot for this type is empty, the reader creates a purchase view, exposed as
     * mReader.mPV. It is laid out for the type and its drawing cache prepared at the current view
     * width.
     */
    private IReaderPurchaseView getPurchaseView(int type) {
        IReaderPurchaseView pv;
        if(mPVList.get(type) == null) {
            mReader.createPurchaseView();
            pv= mReader.mPV;
            pv.initLayout(type);
            pv.prepareDrawingCache(mWidth);
        }else{
            pv = mPVList.get(type);
        }
        return pv;
    }
    /**
     * Maps mAnimationType to a shared instance; the alpha animation is not among the choices here.
     */
    public AnimationBase createAnimation() {
        if(mAnimationType == 1) {
            return mSlideAnimation;
        } else if(mAnimationType == 2) {
            return mMoveAnimation;
        } else {
            return mSlideAnimation;
        }
    }

    /**
     * Stores a chapter's content in its slot, growing the list when the id is past the current
     * total. Example: total 5 with chapterId 7 appends nulls at 5, 6 and 7, and the total becomes
     * 8. An existing slot is replaced only when empty or when its mFakeType is 1. A split task is
     * queued only when asked for and the chapter is not yet split.
     */
    public void addChapterContent(String title, String content,int chapterId,int type, int price, boolean needPageSplit, int fakeType) throws UnsupportedEncodingException {
        if(chapterId >= mTotalChapterNum) {
            Log.e("Reader", "chapterId:"+chapterId+" is overflowstack");
            mChapterList.ensureCapacity(chapterId+1);
            for(int idx = mTotalChapterNum; idx < chapterId+1; idx++) {
                mChapterList.add(idx, null);
            }
            mTotalChapterNum = chapterId+1;
        }

        ReaderCoreData rcd = mChapterList.get(chapterId);
        if(rcd == null || rcd.mFakeType == 1) {
            rcd = new ReaderCoreData(mCore, SupportEncoding.UTF8,type);
            rcd.mId = chapterId;
            rcd.mFakeType = fakeType;
            // Non-zero types keep at most the first 200 characters as input, since their body is
            // drawn from the purchase view instead of text.
            rcd.mInput = new ReaderInput(type != 0?content.substring(0, Math.min(200, content.length())):content);
            rcd.mEncoding = SupportEncoding.UTF8;
            rcd.mTitle = title;
            if(type != 0) {
                rcd.getParagraphById(-1);
                rcd.mPurchaseView = this.getPurchaseView(type);
                rcd.mPrice = price;
                // The special chapter gets one pre-broken paragraph holding a single line. The
                // line's ascent is the purchase view bitmap's height, or 0 with no bitmap, so
                // layout reserves that much height for it.
                ReaderParagraph para = new ReaderParagraph();
                ReaderLine rl = new ReaderLine();
                para.addLine(rl);
                para.mBreaked = true;
                rcd.addParagraph(para);
                Bitmap bmp = rcd.mPurchaseView.getDrawingCache();
                rl.mAscent = bmp == null?0:bmp.getHeight();
            }
            mChapterList.set(chapterId, rcd);
        }
        if(needPageSplit && rcd.mPageSplited == false) {
            mService.addTask(chapterId, 0, 0);
        }
    }
    /**
     * Counts a chapter as visible when there is no position or view yet, when it lies between the
     * view's top and bottom chapter, or when it lies between the two select bars' chapters.
     * Recycling and trimming skip any chapter for which this is true.
     */
    public boolean checkVisiable(int chapterId) {
        return mCurrPos==null || mView == null || (chapterId >= mView.getCurrPos().mChapterId && chapterId <= mView.getBottomChapterId())
        || (chapterId >= mSelectBar1.mPos.mChapterId && chapterId <= mSelectBar2.mPos.mChapterId);
    }
    /**
     * Applies host updates from bundle keys. ReopenAs moves the on-screen chapter to a new id and
     * is handled first. Of TotalChapter, ChapterID and ClearCache, only the first one present
     * runs. Any exception is caught and printed.
     */
    public void updateNovelInfo(Bundle b) {
        try {
            if(b.containsKey("ReopenAs")) {
                int k = b.getInt("ReopenAs");
                Log.d("Reader", "updateNovelInfo ClearCache");
                if(mView == null)
                    return;
                // An id equal to the current chapter needs no move.
                ReaderPos pos = mView.getCurrPos();
                if(pos.mChapterId == k) 
                    return;
                
                
                // Queued and running splits carry old chapter ids, so they are dropped before the
                // chapter changes slots.
                mService.cancelQueue();
                mService.stopCurrentTask();
                mUIHandler.removeMessages(CHAPTER_SPLITED);
                
                ReaderCoreData rcd = getChapterData(pos.mChapterId);
                mChapterList.set(pos.mChapterId, null);
                mChapterList.set(k, rcd);
                rcd.mId = k;
                pos.mChapterId = k;
                // The scroll view hands out a copy, so the anchor is moved along with it.
                mCurrPos.set(pos);
                
                // Page start positions keep their own chapter ids, so they are rewritten to the
                // new id to stay valid.
                if(rcd.mPageSplited) {
                    for(ReaderPos ppos : rcd.mPageList ) {
                        ppos.mChapterId = k;
                    }
                }
                // Recycling runs against the new id, so chapters far from it are freed before the
                // view is positioned and neighbours are queued.
                recyleChapter();
                mView.initPosition(pos);
                mService.addTask(pos.mChapterId, mCurrPos.mParaId, mCurrPos.mLineId);
                mService.addTask(pos.mChapterId-1, 0, 0);
                mService.addTask(pos.mChapterId+1, 0, 0);

            }
            // update total chapter info
            if(b.containsKey("TotalChapter")) {
                int totalChapter = b.getInt("TotalChapter");
                this.updateTotalChapterNum(totalChapter);
            }
            // update chapter info
            else if(b.containsKey("ChapterID")) {
                int chapterId = b.getInt("ChapterID");
                Log.d("Reader", "updateNovelInfo updatate ChapterId:"+chapterId);
                String title = b.getString("Title");
                // The title becomes the first paragraph, which getLayoutConfig lays out with the
                // title config in novel mode.
                String content = title + "\n";
                content += b.getString("Content");
                int type = 0;
                if(b.containsKey("ChapterType")) {
                    type = b.getInt("ChapterType");
                }
                Log.d("Reader", "getContentByID id"+chapterId+", title:"+title+", type:"+type);
                ReaderCoreData rcd = getChapterData(chapterId);
                // Only loaded chapters that are off screen are replaced; visible or unloaded
                // chapters are left alone.
                if(chapterId < 1 || chapterId > getChapterNum()-1 || rcd == null || checkVisiable(chapterId)) {
                    return;
                }
                
                // The split service is paused while the chapter list changes and resumed
                // afterwards.
                mService.pauseTask();
                mUIHandler.removeMessages(CHAPTER_SPLITED);
                // A missing or empty title drops the chapter and removes its id from the reader's
                // cache set.
                if(title != null && !title.isEmpty()) {
                    ReaderCoreData rcd1 = new ReaderCoreData(mCore, SupportEncoding.UTF8, type);
                    rcd1.mId = chapterId;
                    rcd1.mFakeType = b.getInt("FakeType");
                    rcd1.mInput = new ReaderInput(content);
                    mChapterList.set(chapterId,rcd1);
                    rcd1.mEncoding = SupportEncoding.UTF8;
                    rcd1.mTitle = title;
                    mService.addTask(chapterId, 0, 0);
                } else {
                    mChapterList.set(chapterId, null);
                    if(mReader.mCacheSet.contains(chapterId)) {
                        mReader.mCacheSet.remove(chapterId);
                    }
                }
                mService.resumeTask();
            }
            // clear cache
            else if(b.containsKey("ClearCache")) {
                Log.d("Reader", "updateNovelInfo ClearCache");
                mService.pauseTask();
                mUIHandler.removeMessages(CHAPTER_SPLITED);
                for(int i = 1; i < getChapterNum(); i++) {
                    ReaderCoreData rcd = getChapterData(i);
                    if(rcd != null) {
                        
                        // Visible chapters cannot be dropped now, so they are marked dirty;
                        // recyleChapter frees them once they leave the view.
                        if(checkVisiable(i)) {
                            rcd.mIsDirty = true;
                        } else {
                            mChapterList.set(i, null);
                            if(mReader.mCacheSet.contains(i)) {
                                mReader.mCacheSet.remove(i);
                            }
                        }
                    }
                }
                mService.resumeTask();
            }
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Applies a new chapter count. Shrinking trims from the end but stops at the first visible
     * chapter and records the target in mTmpTotalChapterNum for recyleChapter. Example: total 11
     * (ids 1 to 10) with new total 7 and nothing visible nulls slots 10 down to 7 and ends with
     * mTotalChapterNum 8. If chapter 9 is visible, only slot 10 is nulled and the total becomes
     * 10. Growing appends null slots: new total 12 from 11 adds ids 11 and 12.
     */
    public void updateTotalChapterNum(int totalChapter) {
        Log.d("Reader", "updateNovelInfo before new:"+totalChapter+",total:"+mTotalChapterNum);
        if(totalChapter < mTotalChapterNum-1) {
            mService.pauseTask();
            mUIHandler.removeMessages(CHAPTER_SPLITED);
            int lastIdx = mTotalChapterNum-1;
            for(int i = lastIdx; i >= totalChapter; i--) {
                // The total is lowered one step at a time, so a break on a visible chapter keeps
                // that chapter in range.
                mTotalChapterNum = i+1;
                if(checkVisiable(i)) {
                    break;
                }
                mChapterList.set(i, null);
            }
            mTmpTotalChapterNum = totalChapter +1;
            mService.resumeTask();
        }else if(totalChapter+1 > mTotalChapterNum) {
            mChapterList.ensureCapacity(totalChapter+1);
            for(int idx = mTotalChapterNum; idx < totalChapter+1; idx++) {
                mChapterList.add(idx, null);
            }
            mTotalChapterNum = totalChapter+1;
        }
        Log.d("Reader", "updateNovelInfo after total:"+mTotalChapterNum);
    }
    /**
     * In novel mode, frees chapters that are dirty or more than one away from the current chapter,
     * unless visible, so at most the current chapter, its neighbours and visible chapters stay in
     * memory. Then it continues any trim that updateTotalChapterNum put off.
     */
    public void recyleChapter() {
        if(mReader.NovelMode == false || mView == null || mView.getCurrPos() == null)
            return;
        int chapter = mView.getCurrPos().mChapterId;
        Log.d("Reader", "recyleChapter chapter:"+chapter);
        mService.pauseTask();
        for(int i = 1; i < getChapterNum(); i++) {
            ReaderCoreData rcd = getChapterData(i);
            if(rcd != null && (rcd.mIsDirty || i < chapter-1 || i > chapter+1) && !checkVisiable(i)) {
                Log.d("Reader", "recyleChapter id:"+i);
                mChapterList.set(i, null);
                if(mReader.mCacheSet.contains(i)) {
                    mReader.mCacheSet.remove(i);
                }
            }
        }
        // Finishes the deferred trim down to the pending total, again stopping at a visible
        // chapter.
        if(mTmpTotalChapterNum < mTotalChapterNum && mTmpTotalChapterNum > 0) {
            int lastIdx = mTotalChapterNum-1;
            for(int i = lastIdx; i >= mTmpTotalChapterNum-1; i--) {
                mTotalChapterNum = i+1;
                if(checkVisiable(i)) {
                    break;
                }
                mChapterList.set(i, null);
            }
        }
        mService.resumeTask();
    }
    /**
     * Includes the empty slot 0, so it is one more than the number of chapters.
     */
    public int getChapterNum() {
        return mTotalChapterNum;
    }
    public void notifyCanDisplay() {
        if(mNotifyCanDisplay) {
            mReader.notifyCanDisplay();
            mNotifyCanDisplay = false;
        }
    }
    /**
     * Paragraph 0 is the chapter title in novel mode and uses the title config; all other
     * paragraphs, and all paragraphs outside novel mode, use the body config.
     */
    private ReaderLayoutConfig getLayoutConfig(int paraId) {
        if(paraId == 0 && mReader.NovelMode) {
            return mTitleLC;
        }else{
            return mLayoutConfig;
        }
    }
    /**
     * @return
     * NOERROR: success
     * UNSUPPORT_ENCODING: encoding err
     */
    public int openStringContent(String title, String content, int chapterId, int totalChapter, int type ,int price, int fakeType) {
        Log.i("Reader", "openStringContent title:"+title+", chapterId:"+chapterId+", total:"+totalChapter);
        this.mNotifyCanDisplay = true;
        clear();
        
        mLayoutConfig.mIsNovelMode = true;
        mTitleLC.mIsNovelMode = false;
        
        mChapterList.ensureCapacity(totalChapter+1);
        for(int idx = 0; idx < totalChapter+1; idx++) {
            mChapterList.add(idx, null);
        }
        mTotalChapterNum = totalChapter+1;
        try {
            addChapterContent(title, content,chapterId, type, price, false, fakeType);
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            return ErrorCode.UNSUPPORT_ENCODING;
        }
        ReaderCoreData currRcd = this.mChapterList.get(chapterId);
        mCurrPos = new ReaderPos(chapterId, 0, 0);//start from startOfContent
        
        //special chapter do not need set position
        if(type != 0) {
            // Special chapters have no text offsets, so any pending seek is cancelled and they
            // open at their start.
            mReader.mSetPosition = false;
        }
        
        if(mReader.mSetPosition) {
            int paraIdx = 0;
            for(long consumed = 0; consumed <= mReader.mPosition && !currRcd.isLastParagraph(paraIdx); paraIdx++) {
                ReaderParagraph rp = getParagraphBreaked(currRcd, paraIdx);/* 1.find paraid 2.break paragraph into lines*/
                if(consumed <= mReader.mPosition && rp.mLength + consumed > mReader.mPosition) {
                    long offsetInPara = mReader.mPosition - consumed;
                    mCurrPos.mParaId = paraIdx;
                    for(int lineIdx =0; lineIdx < rp.getLineCount(); lineIdx++) {
                        if(rp.getLineById(lineIdx).mLineEnd> offsetInPara) {
                            mCurrPos.mLineId = lineIdx;
                            break;
                        }
                    }
                }
                consumed += rp.mLength;
            }
            mReader.mSetPosition = false;
        }else{
            // Without a seek, only the first paragraph is broken, enough to draw the opening.
            getParagraphBreaked(currRcd, 0);
        }
        
        openComplete = true;
        
        // View changes must happen on the UI thread; the view is detached from any earlier parent
        // before it is added, because a view can have only one parent.
        mReader.myActivity.runOnUiThread(new Runnable() {
            public void run() {
                mView = mScrollMode?mLinearView:mPageView;
                ViewGroup vg = (ViewGroup)((View)mView).getParent();
                if(vg != null) {
                    vg.removeView((View) mView);
                }
                mRootView.addView((View)mView);
                mView.initPosition(mCurrPos);
                refresh();
                
                //open complete, application started
                mService.addTask(mCurrPos.mChapterId, mCurrPos.mParaId, mCurrPos.mLineId);
                mService.addTask(mCurrPos.mChapterId-1, 0, 0);
                mService.addTask(mCurrPos.mChapterId+1, 0, 0);
                
            }});
        
        return ErrorCode.NOERROR;
    }
    /**
     * Opens a plain text file as chapter 1 with an empty slot 0. The encoding is detected first,
     * the position is sought if one is requested, and the view is attached on the UI thread.
     */
    public int openFile(final String filePath,final String title) {
        this.openComplete = false;
        this.mNotifyCanDisplay = true;
        clear();

        mLayoutConfig.mIsNovelMode = false;
        mTitleLC.mIsNovelMode = false;
        
        // clear() has emptied the list, so add(0) and add(1) create the two slots in order.
        mChapterList.ensureCapacity(2);
        mChapterList.add(0, null);
        mChapterList.add(1, null);
        
        String encode = MTTReader.detectEncoding(filePath);
        // FILE_NOT_FOUND reports an unreadable or missing file, UNKNOW_ERROR any other failure
        // while creating the chapter.
        if(encode == null) {
            return ErrorCode.FILE_NOT_FOUND;
        }
        
        try {
            mTotalChapterNum = 2;// 1(0 is null) + chapterNum
            ReaderCoreData rcd = new ReaderCoreData(mCore, encode, 0);
            rcd.mInput = new ReaderInput(new File(filePath));
            mChapterList.set(1, rcd);
            rcd.mEncoding = encode;
            rcd.mTitle = title;
        }catch(FileNotFoundException e) {
            e.printStackTrace();
            return ErrorCode.FILE_NOT_FOUND;
        }catch(Throwable e) {
            e.printStackTrace();
            return ErrorCode.UNKNOW_ERROR;
        }

        ReaderCoreData currRcd = this.mChapterList.get(1);
        mCurrPos = new ReaderPos(1, 0, 0);//start from startOfContent
        
        //seek para mode
        if(mReader.mSetPosition) {
            Log.d("txt-reader", "seek para begin");
            // A cached paragraph index for this title and offset avoids reading paragraphs from
            // the start of the file.
            ReaderMemoryCache.ParagraphCacheSlice paragraphCache = ReaderMemoryCache.getInstance().getParagraphByOffset(title, mReader.mPosition);
            
            //cache hit
            if (paragraphCache != null) {
                mCurrPos.mParaId = paragraphCache.mId;
                ReaderParagraph rp = getParagraphBreaked(currRcd, paragraphCache.mId);
                for(int lineIdx =0; lineIdx < rp.getLineCount(); lineIdx++) {
                    if(rp.getLineById(lineIdx).mLineEnd> paragraphCache.mOffsetInParagraph) {
                        mCurrPos.mLineId = lineIdx;
                        break;
                    }
                }
                
                Log.d("txt-reader", "hit, seek para id: " + mCurrPos.mParaId + ", line id: " + mCurrPos.mLineId);
            }
            //cache missed
            else{
                long time = System.currentTimeMillis();
                int paraIdx = 0;
                
                // Same paragraph-length walk as in openStringContent, used when the cache has no
                // entry for the offset.
                for(long consumed = 0; consumed <= mReader.mPosition && !currRcd.isLastParagraph(paraIdx); paraIdx++) {
                    ReaderParagraph rp = getParagraphBreaked(currRcd, paraIdx);/* 1.find paraid 2.break paragraph into lines*/
                    if(consumed <= mReader.mPosition && rp.mLength + consumed > mReader.mPosition) {
                        long offsetInPara = mReader.mPosition - consumed;
                        mCurrPos.mParaId = paraIdx;
                        for(int lineIdx =0; lineIdx < rp.getLineCount(); lineIdx++) {
                            if(rp.getLineById(lineIdx).mLineEnd> offsetInPara) {
                                mCurrPos.mLineId = lineIdx;
                                break;
                            }
                        }
                    }
                    consumed += rp.mLength;
                }
                
                Log.d("txt-reader", "miss, seek para id: " + mCurrPos.mParaId + ", line id: " + mCurrPos.mLineId + ", cost: " + (System.currentTimeMillis() - time));
            }
            mReader.mSetPosition = false;
        }else{
            getParagraphBreaked(currRcd, 0);
        }
        
        mReader.myActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Here openComplete is set on the UI thread, together with attaching the view,
                // rather than before posting.
                openComplete = true;
                mView = mScrollMode?mLinearView:mPageView;
                ViewGroup vg = (ViewGroup)((View)mView).getParent();
                if(vg != null) {
                    vg.removeView((View) mView);
                }
                mRootView.addView((View)mView);
                mView.initPosition(mCurrPos);
                
                // Only page mode queues splitting of the file's chapter here, and only if the
                // service has not been stopped by toFinish.
                if(!mScrollMode && mService != null) {
                    mService.addTask(mCurrPos.mChapterId, mCurrPos.mParaId, mCurrPos.mLineId);
                }
                
                refresh();
            }});
        
        return ErrorCode.NOERROR;
    }
}
