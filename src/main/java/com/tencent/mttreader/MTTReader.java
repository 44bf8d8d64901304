/*
 * Implements the host-facing reader interface. The host drives it through setRootView, openBook or
 * openBookForNovel and the numbered doAction commands, and it passes gestures, page changes and
 * chapter requests back through the registered callback listener. setRootView must run before
 * opening a book, because it creates the ReaderController that the open methods and most actions
 * rely on; without it those calls fail or do nothing. The view size stored by doAction 3 is
 * applied on each open. Chapter fetching goes through mCacheSet: needCacheChapter records an id
 * and asks the host, and getContentById and onCacheComplete accept content only for ids still in
 * that set.
 */
package com.tencent.mttreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;
import com.tencent.mtt.external.reader.IReaderPurchaseView;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import org.mozilla.universalchardet.UniversalDetector;

public class MTTReader implements IReader
{
	private IReaderCallbackListener myListener = null;

	public android.widget.FrameLayout myRootView = null;
	public View myMainView = null;

	public Activity myActivity = null;
	public IReaderView mPageView = null;
	public ReaderController mController = null;
	public boolean openBookComplete = false;

	public boolean forceQuit = false;
	/**
	 * Set by action 2. In this class it is read only when setRootView builds the controller, so it
	 * must be set before that call to take effect.
	 */
	public boolean NovelMode = false;
	public boolean AccessoryEnable = true;
	public boolean ScrollMode = false;
	
	/**
	 * Stored by action 3 and passed to the controller's setViewSize at the start of every open.
	 */
	public Bundle mViewSizeBundle = null;
	
	public int mPosition = 0;
	public boolean mSetPosition = false;
	
	public int mAnimationColor = 0x0;

	/**
	 * Static, so shared by all instances. setLibsPath sets mLibsPath and TempPath, and LoadLibrary
	 * reads them.
	 */
	public static String mLibsPath = "";
	public static String TempPath = "";
	public static String mFontPath = "";

	/**
	 * Holds the last open result: the setViewSize code, or the open call's code when the size was
	 * accepted.
	 */
	public int mErrorCode;
	public String mResoucePath = "";

	public static boolean LibraryLoaded = false;

	/**
	 * Status-bar inputs from the host: battery background from action 16, select bar from 31, time
	 * from 29, battery level from 30; all but 31 trigger a refresh.
	 */
	public Bitmap batteryBg = null;
	public Bitmap selectBarBitmap = null;
	public String mTime = "";
	public float mBatteryPercent = 1f;
	/**
	 * Chapter currently shown, -1 until a novel chapter opens; notifyChapterChange compares
	 * against it so only real changes reach the host.
	 */
	public int mChapterId = -1;
	/**
	 * Chapter ids already requested from the host. needCacheChapter adds them; a failed cache or
	 * an empty title removes one; openBookForNovel clears them all.
	 */
	public HashSet<Integer> mCacheSet=new HashSet<Integer>(); 
	
	private final int UPDATE_PAGETOAST = 1;
	/**
	 * Bound to the main looper, so messages sent from any thread are handled on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * With no libs path the system loader resolves the bare name. Otherwise the file name is built
	 * directly, e.g. "libs/" and "foo" give "libs/libfoo.so", so mLibsPath must end with a
	 * separator. If the first load throws an Error, a second load is tried from TempPath with a
	 * slash added, and an Error there reaches the caller.
	 */
	public static void LoadLibrary(String filename) {
		Log.d("Reader", "FBReader LoadLibrary path:"+mLibsPath+filename);
        try {
        	if(mLibsPath.equalsIgnoreCase(""))
        	{
        		System.loadLibrary(filename);
        	}
        	else
        	{
        		System.load(mLibsPath+"lib"+filename+".so");
        	}
        } catch (Error e) {
            // 拷贝到TempPath目录下
            System.load(TempPath+"/lib"+filename+".so");
        }
	}

	public void setActivity(Activity activity)
	{
		Log.e("Reader", "setActivity");
		this.myActivity = activity;
	}

	// 设置根Wiew
	public void setRootView(View rootView)
	{
		// Each call discards any previous controller and starts again in the not-opened state;
		// scroll mode always starts off and can be switched later by action 23.
		this.openBookComplete = false;
		this.mController = new ReaderController(this);
		this.mController.setNovelMode(NovelMode);
		this.mController.setActivity(this.myActivity);
		this.mController.setScrollMode(false);
		this.mController.setRootView((FrameLayout) rootView);
	}

	public void setNightMode(boolean isNight) {
	}

	public void setMainView(View mainView) {
	}

	/**
	 * The host gets a 1-based page number, e.g. curPage 0 of 12 is shown as 1/12. The update is
	 * posted to the main thread.
	 */
	public void setPageToast(int curPage, int pageCount) {
		// 更新状态
		Message msg = new Message();
		msg.what = UPDATE_PAGETOAST;
		msg.arg1 = curPage + 1;
		msg.arg2 = pageCount;
		handler.sendMessage(msg);
	
	}
	
	/**
	 * Feeds the file in 4096-byte chunks to the universal charset detector until it reports done
	 * or the file ends, counting the bytes fed. When fewer than 4096 bytes were fed, any result
	 * other than GBK, GB2312, Big5 or a UTF name becomes GBK; for example, a 1000-byte file
	 * detected as windows-1252 is read as GBK. No result also gives GBK, and GB18030 is folded
	 * into GBK. Returns null only when the file cannot be opened; any other Throwable yields GBK.
	 */
	public static String detectEncoding(String fileName) {
		String encoding = null;
		try {
			Log.d("fbreaderperf", "start detect encoding");
			byte[] buf = new byte[4096];
			FileInputStream fis;
			try {
				fis = new FileInputStream(fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return encoding;
			}

			UniversalDetector detector = new UniversalDetector(null);

			int nread;
			int totalread = 0;
			try {
				// The read runs before the isDone check, so after the detector finishes one more
				// chunk may be read; it is neither fed nor counted.
				while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
					detector.handleData(buf, 0, nread);
					totalread+=nread;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// dataEnd must come before getDetectedCharset so the detector settles on its best
			// guess from the data it has.
			detector.dataEnd();

			encoding = detector.getDetectedCharset();
			if (encoding != null) {
				// 如果文档太小的话，在检测结果不是gb2312/gbk/big5/utf 的情况下 强制设置为gbk
				if(totalread<4096&&!encoding.equalsIgnoreCase(SupportEncoding.GBK) && !encoding.equalsIgnoreCase("gb2312")
						&& !encoding.equalsIgnoreCase("big5") && !encoding.startsWith("UTF"))
				{
					encoding = SupportEncoding.GBK;
				}
				Log.d("MTTReader", "Detected encoding = " + encoding);
			} else {
				encoding = SupportEncoding.GBK;
				Log.d("MTTReader", "No encoding detected. use gbk");
			}
			
			// Never null here, because both branches above assign a value.
			if(encoding.equalsIgnoreCase(SupportEncoding.GB18030))
			{
				encoding = SupportEncoding.GBK;
			}

			detector.reset();
		} catch (Throwable t) {
			t.printStackTrace();
			encoding = SupportEncoding.GBK;
		}
		return encoding;
	}

	// 打开Book
	public synchronized void openBook(String path, String type)
	{
		// Applies the stored view size first and opens the file only if that succeeded. On success
		// the listener gets action 19 with argument 0; an error code or any Throwable goes to
		// openBookFailed instead.
		Log.d("Reader", "start OpenBook");
		try{
			mErrorCode = mController.setViewSize(mViewSizeBundle);
			String title = null;
			try
			{
				// The title is the name after the last slash without its last extension, e.g.
				// "/books/a.b.txt" gives "a.b"; a path with no slash is taken whole.
				title=path.substring(path.lastIndexOf('/')+1, path.length());
				if(title.indexOf('.')!=-1)
					title=title.substring(0, title.lastIndexOf('.'));
			}
			catch(Throwable e)
			{
				title=new File(path).getName();
			}
			if(mErrorCode==ErrorCode.NOERROR)
				mErrorCode = mController.openFile(path,title);
	
			if (mErrorCode != ErrorCode.NOERROR)// 表示出错
			{
				openBookFailed(mErrorCode);// 显示提示文字/退出
			}
			else {
				if(this.myListener!=null){
					this.myListener.callbackAction(19, null, 0);
				}
			}
		}catch(Throwable e)
		{
			e.printStackTrace();
			openBookFailed(ErrorCode.UNKNOW_ERROR);
		}
		
		Log.d("Reader", "end OpenBook");
		
	}
	
	/**
	 * Chapter text is the title, a newline, then the content. Missing ChapterType or Price default
	 * to 0. The cache set is cleared before opening, even when it fails, so chapters requested
	 * earlier can be asked for again and those the new chapter asks for are kept.
	 */
	public synchronized void openBookForNovel(Bundle b) {
		// Without a controller, meaning setRootView has not run, the chapter is dropped silently.
		if(mController==null)
			return;
		String title = b.getString("Chapter");
		String content = title;
		content += "\n";
		content += b.getString("Content");
		int type = 0;
		if(b.containsKey("ChapterType"))
		{
			type = b.getInt("ChapterType");
		}
		int price = 0;
		if(b.containsKey("Price")) {
			price = b.getInt("Price");
		}
		mChapterId = b.getInt("ChapterID");
		mCacheSet.clear();
		// While openComplete is false, action 3 only stores a new view size and does not push it
		// to the controller mid-open.
		mController.openComplete=false;
		mErrorCode = mController.setViewSize(mViewSizeBundle);
		if (mErrorCode == ErrorCode.NOERROR) {
			// TotalChapter, FakeType and ChapterID read as 0 when absent, as Bundle.getInt
			// defaults.
			mErrorCode = mController.openStringContent(title, content, mChapterId, b.getInt("TotalChapter"),type,price, b.getInt("FakeType"));
		}
		
		if (mErrorCode != ErrorCode.NOERROR) {
			openBookFailed(mErrorCode);
		}
	}
	
	public void setListener(IReaderCallbackListener listener)
	{
		
		this.myListener = listener;
	}


	
	public void onSingleTap(int x, int y)
	{
		if(this.myListener!=null)
			this.myListener.onSingleTap(x,y);
	}

	public void onScrollBegin(float ratio)
	{
		if(this.myListener!=null)
			this.myListener.onScrollBegin(ratio);
	}

	public void onScroll(float ratio)
	{
		if(this.myListener!=null)
			this.myListener.onScroll(ratio);
	}

	public void onScrollEnd(float ratio)
	{
		if(this.myListener!=null)
			this.myListener.onScrollEnd(ratio);
	}

	public void onScaleBegin(float scaleRatio)
	{
		if(this.myListener!=null)
			this.myListener.onScaleBegin(scaleRatio);
	}

	public void onScaleEnd(float scaleRatio)
	{
		if(this.myListener!=null)
			this.myListener.onScaleEnd(scaleRatio);
	}
	
	public void notifyScrollThumbRatio(float fRatio)
	{
		Log.w("Reader","ScrollThumbRatio:"+fRatio);
		if(this.myListener!=null)
			this.myListener.notifyScrollThumbRatio(fRatio);
	}
	
	public void onNotifyChagePage(int chapterId, int curPage, int PageCount)
	{
		if(this.myListener!=null){
			Bundle changeBudle = new Bundle();
			changeBudle.putInt("ChapterId", chapterId);
			changeBudle.putInt("PageId", curPage);
			changeBudle.putInt("PageCount", PageCount);
			this.myListener.callbackAction(6,changeBudle,null);
		}
	}

	public void notifyNextChapter() {
		if(this.myListener!=null){
			this.myListener.callbackAction(8,null,null);
		}
	}

	public void notifyPrevChapter() {
		if(this.myListener!=null){
			this.myListener.callbackAction(7,null,null);
		}
	}
	
	/**
	 * Reported only when a listener is set and the id differs, so repeated calls for the same
	 * chapter do not recycle again; without a listener mChapterId is left unchanged too.
	 */
	public void notifyChapterChange(int chapterId)
	{
		if(this.myListener!=null && chapterId != mChapterId){
			mChapterId = chapterId;
			this.myListener.callbackAction(10,mChapterId,null);
			
			if(mController != null){
				mController.recyleChapter();
			}
			
		}
		
	}
	
	/**
	 * Each id is requested at most once while it stays in mCacheSet; later calls are ignored until
	 * a failure, an empty title or openBookForNovel removes it. Without a listener nothing is
	 * recorded.
	 */
	public void needCacheChapter(int chapterID) {
		if(this.myListener!=null && !mCacheSet.contains(chapterID)){
			mCacheSet.add(chapterID);
			this.myListener.callbackAction(15,chapterID,null);
		}
	}

	/**
	 * The host replies by writing the boolean "ret" into the passed bundle; with no listener, or
	 * with the key absent, the result is false.
	 */
	public boolean notifyAtTheBegin()
	{
		boolean ret = false;
		if (this.myListener != null)
		{
			Bundle b = new Bundle();
			this.myListener.callbackAction(13,null,b);
			ret = b.getBoolean("ret");
		}
		return ret;
	}
	/**
	 * Same reply-in-bundle scheme as notifyAtTheBegin, using action 14.
	 */
	public boolean notifyAtTheEnd()
	{
		boolean ret = false;
		if (this.myListener != null)
		{
			Bundle b = new Bundle();
			this.myListener.callbackAction(14,null,b);
			ret = b.getBoolean("ret");
		}
		return ret;
	}
	
	/**
	 * Makes the host get one show per hide; onCacheComplete clears it on failure without telling
	 * the host.
	 */
	boolean isLoadingShowing=false;
	public void showLoading(){
		if(this.myListener!=null&&!isLoadingShowing){
			isLoadingShowing=true;
			this.myListener.callbackAction(16, null, null);
		}
	}
	
	public void hideLoading(){
		if(this.myListener!=null&&isLoadingShowing){
			isLoadingShowing=false;
			this.myListener.callbackAction(17, null, null);
		}
	}
	
	/**
	 * The host replies with "gesture", and the result is its inverse: allowed gestures mean no
	 * toolbar. No listener gives false; a listener that sets nothing gives true, because the
	 * default is false.
	 */
	public boolean isToolBarShow() {
		boolean canGesture=true;
		if(this.myListener!=null)
		{
			Bundle gestureBudle=new Bundle();
			this.myListener.callbackAction(11, null, gestureBudle);
			canGesture=gestureBudle.getBoolean("gesture",false);
		}
		return !canGesture;
	}
	public void showSelectMenu(Rect rect){
		if(myListener!=null){
			Bundle b = new Bundle();
			b.putInt("left", rect.left);
			b.putInt("top", rect.top);
			b.putInt("right", rect.right);
			b.putInt("bottom", rect.bottom);
			myListener.callbackAction(20, b, null);
		}
	}
	
	public void hideSelectMenu(){
		if(myListener!=null){
			myListener.callbackAction(21, null, null);
		}
	}
	
	public void enterSelectMode() {
		if(myListener!=null){
			myListener.callbackAction(22, null, null);
		}
		
	}

	public void exitSelectMode() {
		if (myListener!=null) {
			myListener.callbackAction(23, null, null);
		}
		
	}

	
	
	/**
	 * Accepts content only for ids still in mCacheSet, so replies for chapters never requested, or
	 * cleared by a new openBookForNovel, are ignored. With no title in the bundle, the host is
	 * asked through action 9 to fill the same bundle. An empty title after that means no content:
	 * the id is removed so it can be requested again.
	 */
	public void getContentById(Bundle b) {
		int id = b.getInt("ChapterID");
		Log.i("Reader", "getContentById id:"+id+", mCacheSet:"+mCacheSet.contains(id));
		if(this.myListener!=null && mCacheSet.contains(id) && mController!=null){
			String title = b.getString("Title");
			if(title==null||title.isEmpty())
			{
				// 标题为空时向宿主请求章节内容
				this.myListener.callbackAction(9, id, b);
				title = b.getString("Title");
				if("".equals(title))
				{
					if(mCacheSet.contains(id))	mCacheSet.remove(id);
					return;
				}
			}
			
			String content = title;
			content += "\n";
			content += b.getString("Content");
			
			int type = 0;
			if(b.containsKey("ChapterType")){
				type = b.getInt("ChapterType");
			}
			int price = 0;
			if(b.containsKey("Price")) {
				price = b.getInt("Price");
			}
			Log.d("Reader", "getContentByID id"+id+", title:"+title+", type:"+type);
			
			try {
				// The loading indicator is hidden before the chapter is added. An
				// UnsupportedEncodingException from adding is only logged, and the id stays in
				// mCacheSet.
				hideLoading();
				mController.addChapterContent(title, content, id,type,price ,true, b.getInt("FakeType"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void notifyCanDisplay() {
		if(this.myListener!=null){
			this.myListener.callbackAction(12, null, null);
		}
	}

	public void notifyChangeFontSizeEnd() {
		if(this.myListener!=null){
			this.myListener.callbackAction(18, null, null);
		}
	}
	

	
	public void createPurchaseView()
	{
		if(this.myListener!=null)
		{
			this.myListener.callbackAction(25, null, null);
		}
	}
	
	/**
	 * Sets forceQuit and clears openBookComplete before the controller shuts down, then drops the
	 * view and activity references; after this DP2Pixel returns its input unscaled.
	 */
	@Override
	public synchronized void toFinish() {
		Log.e("Reader", "toFinish:"+this);
		this.openBookComplete = false;
		this.forceQuit = true;

		if (this.mController != null)
		{
			this.mController.toFinish();
		}
		
		this.myMainView = null;
		this.myRootView = null;
		this.myActivity = null;
		
	}
	
	/**
	 * The error reaches the host as action 19 with 10000 minus the code, e.g. FILE_NOT_FOUND (-8)
	 * arrives as 10008, while a successful openBook sends 0.
	 */
	public void openBookFailed(int errorCode)
	{
		if(this.myListener!=null){
			this.myListener.openBookFailed();
			this.myListener.callbackAction(19, null, 10000-errorCode);
		}
	}

	/**
	 * Stored in static fields, so the paths apply to every instance and to later LoadLibrary
	 * calls.
	 */
	@Override
	public void setLibsPath(String path, String resourcePath) {
			
		mLibsPath = path;
		TempPath = resourcePath;
		mFontPath="/sdcard/Font";
	}

	@Override
	public void addPlugin(DexClassLoader dexClassloader, String name) {
		
	}
	
	
	/**
	 * Returns true when no controller exists yet.
	 */
	public boolean isDocumentTop() {
		boolean ret=true;
		if(mController!=null)
			ret=mController.isDocumentTop();
		Log.d("Reader","isDocumentTop:"+ret);
		return ret;
	}

	/**
	 * On failure the id leaves mCacheSet so needCacheChapter can request it again, and the loading
	 * flag is reset. On success the same bundle goes to getContentById, so it must carry ChapterID
	 * and the chapter keys. Nothing happens without a controller.
	 */
	private void onCacheComplete(Bundle b) {
		int chapterId = b.getInt("ChapterID");
		boolean success = b.getBoolean("State");
		Log.d("Reader", "CacheComplete chapterId:"+chapterId+", state:"+success);
		if(mController != null){
			if(!success){
				isLoadingShowing = false;
				if(mCacheSet.contains(chapterId))
					mCacheSet.remove(chapterId);
			}else{
				getContentById(b);
			}
		}
	}
	
	/**
	 * Dispatches a host command by number and ignores unknown numbers. pArg carries the input, and
	 * retValue, when it is a Bundle, receives replies. Many cases cast pArg directly, so it must
	 * have the type the case expects or the cast throws out of this method.
	 */
	public void doAction(int nActionId,Object pArg,Object retValue) {
		Bundle b;
		switch (nActionId) {
		 case 1:
			if(retValue!=null&&retValue instanceof Bundle)
			{
				Bundle bundle=(Bundle)retValue;
				bundle.putBoolean("scale", false);
				
			}
			 break;
		case 2:
			NovelMode = Boolean.parseBoolean(String.valueOf(pArg));
			break;
		case 3:
			// The margin bundle is always stored for the next open, and is applied at once only
			// when the controller has finished opening.
			Bundle margin = (Bundle) pArg;
			if(mController!=null && mController.openComplete){
				mController.setViewSize(margin);
			}
			mViewSizeBundle = margin;
			break;
		case 4:
			if(mController!=null)
				mController.setTypeface((String) pArg);
			break;
		case 5:
			if(mController!=null)
				mController.refresh();
			break;
		// A Position key only records a position, with mSetPosition set and -1 turned into 0, and
		// it skips any Page key in the same bundle. A Page key alone moves the controller at once.
		case 7:
			if(pArg != null && pArg instanceof Bundle){
				b = (Bundle)pArg;
				if(b.containsKey("Position")){
					mSetPosition = true;
					mPosition = b.getInt("Position");
					if(mPosition == -1){
						mPosition = 0;
					}
					break;
				}
				if(b.containsKey("Page")&&(mController != null))
				{
					mController.gotoPosition(b.getInt("Page"));
				}
					
			}
			break;
		case 8:
			if(mController != null &&(retValue instanceof Bundle))
				((Bundle) retValue).putInt("Position",mController.getPosition());
			break;
		case 9:
			if(mController != null){
				// Accepts an Integer or a numeric string; anything else, null included, makes
				// parseInt throw NumberFormatException.
				mController.setFoneSize(Integer.parseInt(String.valueOf(pArg)));
			}
			break;
		case 11:
			if(mController != null)
				mController.setLineSpace(Float.parseFloat(String.valueOf(pArg)));
			break;
		case 15:
			if(pArg instanceof Bundle){
				if(mController != null){
					Bundle bundle=(Bundle)pArg;
					mController.setColor(bundle,(Bitmap)retValue);
				}
			}
			break;
		case 16:
			// Keeps its own immutable ARGB_8888 copy of the host bitmap. A non-bitmap clears it,
			// and a failed copy leaves it null.
			try{
				if(retValue instanceof Bitmap)
					batteryBg=((Bitmap)retValue).copy(Bitmap.Config.ARGB_8888, false);
				else	batteryBg=null;
				if(mController!=null){
					mController.refresh();
				}
			}catch(Throwable e)
			{
				batteryBg=null;
				e.printStackTrace();
			}
			break;
		case 17:
			if(mController!=null)
				mController.nextPage();
			break;
		case 18:
			if(mController!=null)
				mController.prevPage();
			break;
		case 19:
			b = (Bundle) pArg;
			openBookForNovel(b);
			break;
		case 20:
			if (pArg != null) {
				onCacheComplete((Bundle)pArg);
			}
			break;
		case 21:
			if(mController != null){
				mController.setAnimationType(Integer.parseInt(String.valueOf(pArg)));
			}
			break;
		case 23:
			if(mController!=null){
				mController.setScrollMode(Boolean.parseBoolean(String.valueOf(pArg)));
			}
			break;
		case 27:
			AccessoryEnable= Boolean.parseBoolean(String.valueOf(pArg));
			if(mController!=null)
			mController.refresh();
			break;
		
		case 28:
			if(pArg!=null&&retValue!=null){
				Bitmap bmp=(Bitmap)retValue;
				if(mController!=null){
					mController.getSnapShot((Bundle)pArg,bmp);	
				}
			}
			break;
		case 29:
			mTime = (String) pArg;
			if(mController != null){
				mController.refresh();
			}
			break;
		// A value that is not a float leaves the level unchanged and skips the refresh.
		case 30:
			try
			{
				mBatteryPercent = Float.parseFloat((String)pArg);
			}
			catch(Throwable e)
			{
				break;
			}
			if(mController != null){
				mController.refresh();
			}
			break;
		case 31:
			try{
				if(pArg instanceof Bitmap){
					selectBarBitmap=((Bitmap)pArg).copy(Bitmap.Config.ARGB_8888, false);
				}else{
					selectBarBitmap=null;
				}
			}catch(Throwable e){
				selectBarBitmap = null;
				e.printStackTrace();
			}
			break;
		// Selected text is written into the argument bundle under "selectContent", or an empty
		// string if reading it throws.
		case 32:
			if(mController != null && pArg != null){
				try{
					((Bundle)pArg).putString("selectContent",mController.getSelectContent());
				}catch(Throwable e){
					((Bundle)pArg).putString("selectContent", "");
				}
			}
			break;
		case 33:
			if(mController != null){
				mController.exitSelectMode();
			}
			break;
		case 34:
			b = (Bundle)pArg;
			if(b != null && mController != null){
				mController.updateNovelInfo(b);
			}
			break;
		case 35:
			mPV=(IReaderPurchaseView)pArg;
			break;
		// Identification replies written into the caller's bundle.
		case 10001:
			if(retValue!=null&&retValue instanceof Bundle){
				Bundle bundle=(Bundle)retValue;
				bundle.putString("name", "MTTReader");
			}
			break;
		case 10000:
			if(retValue!=null&&retValue instanceof Bundle){
				Bundle bundle=(Bundle)retValue;
				bundle.putString("version", "1.1");
			}
			break;
		default:
			break;
		}
		
	}
	public ReaderController mRC = null;
	public IReaderPurchaseView mPV = null;
	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives (int)(15 + 0.5) = 15, and 3 dp gives
	 * (int)(4.5 + 0.5) = 5.
	 */
	public int DP2Pixel(int dp)
	{
		if(myActivity!=null){
			DisplayMetrics metrics = myActivity.getResources().getDisplayMetrics();
			return (int)(dp*metrics.density+0.5f);
		}
		else 
			return dp;
	}
	
	private DisplayMetrics myMetrics;
	/**
	 * Metrics are read once and cached. The result is 0 while no activity is set and nothing is
	 * cached; otherwise it is 160 times the density, e.g. density 2 gives 320.
	 */
	public int getDisplayDPI()
	{
		if(myMetrics==null)
		{
			if(myActivity==null) return 0;
			myMetrics=new DisplayMetrics();
			myActivity.getWindowManager().getDefaultDisplay().getMetrics(myMetrics);
		}
		return (int)(160*myMetrics.density);
	}
}
