/*
 * Each test drives ExampleHost the way a host would and checks the outcome three ways: through
 * recorded callbacks (last gives the newest one with an id), through pixels of host.screen (ink
 * counts dark pixels in a rectangle, rowOf finds a row of a given colour), and through controller
 * fields read directly. The helpers write books and novel folders into a temporary folder from
 * repeated text, and openBook and openNovel start the host, open the content and settle. act runs
 * a token and then settles, so assertions see the finished state; where a test has to see frames
 * in mid-animation, it calls host.act and host.frame itself.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** One test a job of the README's host protocol, through MTTReader as the example host drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest {
	/**
	 * The host's background colour after a trip through RGB_565, so it can be compared exactly
	 * with pixels of the reader's wallpaper.
	 */
	static final int BG = rgb565(0xfff5efdc);

	/** The colour as the reader's RGB_565 wallpaper holds it. */
	static int rgb565(int color) {
		// A 1x1 RGB_565 bitmap drops the low bits of each channel, and getPixel expands the result
		// back to ARGB.
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		b.eraseColor(color);
		return b.getPixel(0, 0);
	}
	/**
	 * Latin words with spaces, so lines can break between words.
	 */
	static final String WORDS = "the quick brown fox jumps over a lazy dog and reads a long chapter ";
	/**
	 * Ideographs with no spaces, so lines have to break between characters.
	 */
	static final String HAN = "天地玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new test instance for each test, so each test gets a fresh host.
	 */
	ExampleHost host = new ExampleHost();

	/**
	 * Each paragraph is its index, a space, unit repeated repeat times, and '\n'; text(HAN, 30, 6)
	 * makes paragraph 1 "1 " followed by HAN six times.
	 */
	static String text(String unit, int paragraphs, int repeat) {
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < paragraphs; p++) {
			sb.append(p).append(' ');
			for (int r = 0; r < repeat; r++)
				sb.append(unit);
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Written in the given charset at the root of the temporary folder; the same name overwrites
	 * the earlier file.
	 */
	File book(String name, String text, Charset cs) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(cs));
		return f;
	}

	void openBook(String name) throws Exception {
		host.start(false);
		// 40 paragraphs of 4 sentences each, enough for several pages at this size.
		host.reader.openBook(book(name, text(WORDS, 40, 4), StandardCharsets.UTF_8).getPath(), "txt");
		host.settle();
	}

	File novel(int count, int paidId, int paragraphs, int repeat) throws Exception {
		File dir = tmp.newFolder();
		// Ids start at 1, so paidId 0 makes no chapter paid; the paid id gets the .paid.txt name.
		for (int id = 1; id <= count; id++)
			Files.write(new File(dir, id + (id == paidId ? ".paid.txt" : ".txt")).toPath(),
					("第" + id + "章\n" + text(HAN, paragraphs, repeat)).getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	void openNovel(File dir, int chapter) throws Exception {
		host.start(true);
		host.openNovel(dir, chapter);
		host.settle();
	}

	/**
	 * The newest callback with this id, or null; the callers index into it directly, so they rely
	 * on it having happened.
	 */
	Object[] last(int id) {
		Object[] found = null;
		for (Object[] c : host.callbacks)
			if ((Integer) c[0] == id)
				found = c;
		return found;
	}

	int page() {
		// The page comes from the arg Bundle of the newest callback 6.
		return ((Bundle) last(6)[1]).getInt("PageId");
	}

	int position() {
		Bundle b = new Bundle();
		host.reader.doAction(8, null, b);
		return b.getInt("Position");
	}

	Bundle act(String token) throws Exception {
		// Settles afterwards, so page turns and fades have finished before anything is checked.
		Bundle b = host.act(token, null);
		host.settle();
		return b;
	}

	/**
	 * A pixel counts as ink when its red channel is below 0x90: the background's red 0xf5 is above
	 * that and the font colour's 0x22 is below. Right and bottom are exclusive.
	 */
	int ink(int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (Color.red(host.screen.getPixel(x, y)) < 0x90)
					n++;
		return n;
	}

	/** The first row, from the top, whose middle pixel has this colour; -1 when none. */
	int rowOf(int color) {
		for (int y = 0; y < ExampleHost.HEIGHT; y++) {
			// Only the middle column is sampled; a colour matches when its channel differences add
			// up to less than 16.
			int c = host.screen.getPixel(ExampleHost.WIDTH / 2, y);
			if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
					+ Math.abs(Color.blue(c) - Color.blue(color)) < 16)
				return y;
		}
		return -1;
	}

	@Test
	public void job1OpensTextFileAndDrawsFirstPage() throws Exception {
		host.start(false);
		// GBK bytes with CRLF line ends, which also checks that detection picks gbk and that
		// "\r\n" ends one paragraph.
		File f = book("gbk.txt", text(HAN, 30, 6).replace("\n", "\r\n"), Charset.forName("GBK"));
		host.reader.openBook(f.getPath(), "txt");
		host.settle();
		assertEquals(0, last(19)[2]);
		// The open result, callback 19 with ret 0, has to be recorded before callback 12.
		assertTrue(host.callbacks.indexOf(last(19)) < host.callbacks.indexOf(last(12)));
		ReaderCoreData rcd = host.plugin.mController.getChapterData(1);
		assertEquals("gbk", rcd.mEncoding);
		assertEquals("1 " + HAN + HAN + HAN + HAN + HAN + HAN, new String(rcd.getParagraphById(1).mContent));
		assertTrue(rcd.getParagraphById(1).getLineCount() > 1);
		// The three regions are the title strip, the text area inside the 24/48 margins, and the
		// page-number corner at the bottom right.
		assertTrue("title", ink(0, 0, 200, 30) > 0);
		assertTrue("text", ink(24, 48, 456, 760) > 1000);
		assertTrue("page number", ink(380, 770, 456, 800) > 0);
	}

	@Test
	public void job2ReportsOpenFailures() throws Exception {
		host.start(false);
		host.reader.openBook(new File(tmp.getRoot(), "missing.txt").getPath(), "txt");
		// A missing file gives 10008 and the openBookFailed event.
		assertEquals(10008, last(19)[2]);
		assertTrue(host.events.contains("openBookFailed"));
		// Action 3 with no Bundle takes the view size away, so the next open fails with 10007 even
		// though the file is fine.
		host.reader.doAction(3, null, null);
		host.reader.openBook(book("sized.txt", "text\n", StandardCharsets.UTF_8).getPath(), "txt");
		assertEquals(10007, last(19)[2]);
	}

	@Test
	public void job3TurnsPagesByActionAndDrag() throws Exception {
		openBook("turn.txt");
		Bitmap first = host.screen.copy(Bitmap.Config.ARGB_8888, false);
		host.act("17", null);
		// Two frames straight after the turn must already differ from the first page, which shows
		// the turn is animated rather than instant.
		host.frame();
		host.frame();
		assertFalse("animated", host.screen.sameAs(first));
		host.settle();
		assertEquals(2, page());
		act("21:2");
		act("17");
		assertEquals(3, page());
		act("18");
		assertEquals(2, page());
		// A right-to-left drag moves forward a page, and the reverse drag moves back.
		act("drag:400:400:60:400");
		assertEquals(3, page());
		act("drag:60:400:400:400");
		assertEquals(2, page());
		act("18");
		// The second step back goes past page 1, which records callback 13.
		act("18");
		assertNotNull(last(13));
		int total = ((Bundle) last(6)[1]).getInt("PageCount");
		// Jumping to the last page and going forward once more records callback 14.
		act("7:Page=" + total);
		act("17");
		assertNotNull(last(14));
	}

	@Test
	public void job4CountsPagesAndGoesToPage() throws Exception {
		openBook("count.txt");
		Bundle b = (Bundle) last(6)[1];
		assertEquals(1, b.getInt("PageId"));
		assertTrue(b.getInt("PageCount") > 5);
		// The reported PageCount matches the chapter's own page list.
		assertEquals(b.getInt("PageCount"), host.plugin.mController.getChapterData(1).mPageList.size());
		act("7:Page=4");
		act("5");
		assertEquals(4, page());
		assertTrue(position() > 0);
	}

	@Test
	public void job5KeepsReadingPosition() throws Exception {
		openBook("position.txt");
		act("17");
		act("17");
		int pos = position();
		assertTrue(pos > 0);
		// The reading position is kept in the shared memory cache under the book's key.
		assertTrue(ReaderMemoryCache.getInstance().hasCache("position"));
		// Asks for pos + 3 just before reopening; the assertion shows that reopening the same file
		// still lands on the remembered pos.
		host.reader.doAction(7, ExampleHost.bundle("Position=" + (pos + 3)), null);
		host.reader.openBook(new File(tmp.getRoot(), "position.txt").getPath(), "txt");
		host.settle();
		assertEquals(pos, position());
	}

	@Test
	public void job6ChangesLayoutAndKeepsTopText() throws Exception {
		openBook("layout.txt");
		act("17");
		int pos = position();
		Bitmap before = host.screen.copy(Bitmap.Config.ARGB_8888, false);
		// Spacing (11), font size (9), typeface (4) and margins (3) are changed one after another,
		// and each change must keep the same top-of-page position.
		act("11:2.0");
		assertFalse("new spacing on screen", host.screen.sameAs(before));
		assertEquals(pos, position());
		act("9:40");
		assertEquals(pos, position());
		File font = tmp.newFile("Arvo.ttf");
		InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Regular.ttf");
		Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
		before = host.screen.copy(Bitmap.Config.ARGB_8888, false);
		act("4:" + font.getPath());
		assertFalse("new typeface on screen", host.screen.sameAs(before));
		assertEquals(pos, position());
		act("3:view_width=480;view_height=800;left_margin=80;top_margin=48;right_margin=80;bottom_margin=40");
		// With the left margin moved from 24 to 80, the strip x 24..78 has to be free of ink.
		assertEquals(0, ink(24, 60, 78, 760));
		assertEquals(pos, position());
	}

	@Test
	public void job7ChangesColoursWithFade() throws Exception {
		openBook("colour.txt");
		assertEquals(BG, host.screen.getPixel(5, 400));
		host.act("15:tbColor=0xff000000;fontColor=0xffffffff;selectColor=0xff3399ff;bgColor=0xff202020", null);
		// 8 frames (about 128 ms) land mid-fade, so the pixel matches neither the old background
		// nor the new one.
		for (int i = 0; i < 8; i++)
			host.frame();
		int mid = host.screen.getPixel(5, 400);
		assertNotEquals(BG, mid);
		assertNotEquals(rgb565(0xff202020), mid);
		host.settle();
		assertEquals(rgb565(0xff202020), host.screen.getPixel(5, 400));
		Bitmap texture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		texture.eraseColor(0xff3060c0);
		// A Bitmap passed as ret with action 15 becomes the background texture, and its colour is
		// what shows.
		host.reader.doAction(15, ExampleHost.bundle("bgColor=0xff202020;fontColor=0xffffffff"), texture);
		host.settle();
		assertEquals(rgb565(0xff3060c0), host.screen.getPixel(5, 400));
	}

	@Test
	public void job8DrawsFooter() throws Exception {
		openBook("footer.txt");
		// The footer's left side stays blank until a battery bitmap (16), a level (30) and a time
		// (29) have been given.
		assertEquals(0, ink(24, 770, 200, 790));
		act("16");
		act("30:0.5");
		act("29:12:34");
		int battery = ink(26, 772, 60, 788);
		assertTrue(ink(70, 765, 200, 790) > 0);
		act("30:1.0");
		// A level of 1.0 draws more ink inside the battery outline than 0.5 did.
		assertTrue(ink(26, 772, 60, 788) > battery);
		act("27:false");
		assertEquals(0, ink(24, 765, 200, 790));
	}

	@Test
	public void job9ScrollsContinuously() throws Exception {
		openBook("scroll.txt");
		act("17");
		int pos = position();
		act("23:true");
		// Scroll mode puts a ReaderLinearView in the root at the same position; turning back with
		// 23:false restores a ReaderPageView at the position reached in scroll mode.
		assertTrue(host.root.getChildAt(0) instanceof ReaderLinearView);
		assertEquals(pos, position());
		act("17");
		int next = position();
		assertTrue(next > pos);
		assertTrue(host.events.toString().contains("onScrollEnd"));
		act("18");
		assertTrue(position() < next);
		act("drag:240:600:240:300");
		assertTrue(position() > pos);
		// Three long downward drags go back past the start, which must clamp at position 0 and
		// report the document top.
		act("drag:240:100:240:790");
		act("drag:240:100:240:790");
		act("drag:240:100:240:790");
		assertEquals(0, position());
		assertTrue(host.reader.isDocumentTop());
		assertTrue(host.events.toString().contains("notifyScrollThumbRatio"));
		act("17");
		int back = position();
		act("23:false");
		assertTrue(host.root.getChildAt(0) instanceof ReaderPageView);
		assertEquals(back, position());
	}

	@Test
	public void job10ReadsNovelAcrossChapters() throws Exception {
		File dir = novel(3, 0, 12, 2);
		host.start(true);
		host.openNovel(dir, 1);
		act("17");
		// Keeps turning pages until callback 10 reports a chapter, with a cap at page 30 so a
		// failure can't loop for ever.
		while (last(10) == null && page() < 30)
			act("17");
		assertEquals(2, last(10)[1]);
		assertEquals(2, host.plugin.mController.mCurrPos.mChapterId);
		act("23:true");
		// In scroll mode the chapter changes forward to 3 and back to 2, each loop capped at 40
		// actions.
		for (int i = 0; i < 40 && (Integer) last(10)[1] != 3; i++)
			act("17");
		assertEquals(3, last(10)[1]);
		for (int i = 0; i < 40 && (Integer) last(10)[1] != 2; i++)
			act("18");
		assertEquals(2, last(10)[1]);
	}

	@Test
	public void job10ShowsLoadingWhileChapterIsAsked() throws Exception {
		File dir = novel(2, 0, 1, 1);
		host.start(true);
		host.openNovel(dir, 1);
		// Called directly without settling, so callback 16 must be recorded synchronously,
		// callback 17 only after the chapter reply arrives, and chapter 2 must then be loaded.
		host.reader.doAction(17, null, null);
		assertNotNull(last(16));
		host.settle();
		assertNotNull(last(17));
		assertNotNull(host.plugin.mController.getChapterData(2));
	}

	@Test
	public void job11UpdatesNovel() throws Exception {
		File dir = novel(3, 0, 12, 3);
		openNovel(dir, 2);
		ReaderController rc = host.plugin.mController;
		act("34:TotalChapter=5");
		// A total of 5 gives a chapter count of 6, and a total of 2 later gives 3.
		assertEquals(6, rc.getChapterNum());
		act("34:ChapterID=3;Title=New;Content=new text");
		assertEquals("New", rc.getChapterData(3).mTitle);
		// Empty title and content remove chapter 3's data.
		act("34:ChapterID=3;Title=;Content=");
		assertNull(rc.getChapterData(3));
		// ClearCache drops chapter 1 while the current chapter 2 stays loaded.
		act("34:ClearCache=1");
		assertNull(rc.getChapterData(1));
		assertNotNull(rc.getChapterData(2));
		act("34:TotalChapter=2");
		assertEquals(3, rc.getChapterNum());
		act("23:true");
		// ReopenAs=1 renumbers the current chapter as 1; its title stays "第2章" and its text is
		// still drawn.
		act("34:ReopenAs=1");
		assertEquals(1, rc.mView.getCurrPos().mChapterId);
		assertEquals("第2章", rc.getChapterData(1).mTitle);
		assertTrue(ink(24, 48, 456, 760) > 1000);
	}

	@Test
	public void job12PaidChapterTakesTouches() throws Exception {
		File dir = novel(2, 2, 12, 3);
		openNovel(dir, 2);
		assertNotNull(last(25));
		// The purchase view's top row is found by its colour; it has to sit below the 48 px top
		// margin, with the chapter's opening text above it.
		int top = rowOf(0xffe0a030);
		assertTrue(top > 48);
		assertTrue("opening text above", ink(24, 48, 456, top) > 0);
		// A tap 20 px below the view's top arrives at the view with y within 2 px of 20, chapter 2
		// and ACTION_UP, so coordinates are local to the view.
		act("tap:240:" + (top + 20));
		assertEquals(MotionEvent.ACTION_UP, host.purchaseView.mTouchAction);
		assertEquals(2, host.purchaseView.mTouchChapterId);
		assertTrue(Math.abs(host.purchaseView.mTouchY - 20) <= 2);
		act("23:true");
		top = rowOf(0xffe0a030);
		assertTrue(top > 0);
		int touches = host.purchaseView.mTouchCount;
		// In scroll mode the tap also has to reach the view, with y local to it and x unchanged at
		// 240.
		act("tap:240:" + (top + 30));
		assertTrue(host.purchaseView.mTouchCount > touches);
		assertTrue(Math.abs(host.purchaseView.mTouchY - 30) <= 2);
		assertEquals(240, host.purchaseView.mTouchX);
	}

	@Test
	public void job13SelectsText() throws Exception {
		openBook("select.txt");
		// A long press records callbacks 22 and 20 and selects a single character.
		act("press:100:120");
		assertNotNull(last(22));
		assertNotNull(last(20));
		Bundle arg = new Bundle();
		host.reader.doAction(32, arg, null);
		String one = arg.getString("selectContent");
		assertEquals(1, one.length());
		android.graphics.Rect bar = host.plugin.mController.mSelectBar2.mRect;
		// bar 1 stands a char to the left and is hit first, so bar 2 is taken by its right edge
		act("drag:" + (bar.right - 3) + ":" + (bar.top + 10) + ":" + (bar.right + 150) + ":" + (bar.top + 110));
		host.reader.doAction(32, arg, null);
		assertTrue(arg.getString("selectContent").length() > 5);
		assertTrue(arg.getString("selectContent").startsWith(one));
		// Action 33 leaves selection mode, recording callbacks 21 and 23.
		act("33");
		assertNotNull(last(21));
		assertNotNull(last(23));
		// a second finger that lifts with the first, before the long-press time, selects nothing
		act("23:true");
		// Callback count before the two-finger gesture; any callback 22 must be older than this.
		int entered = host.callbacks.size();
		host.touch(MotionEvent.ACTION_DOWN, 100, 120);
		secondFinger(MotionEvent.ACTION_POINTER_DOWN);
		secondFinger(MotionEvent.ACTION_POINTER_UP);
		host.touch(MotionEvent.ACTION_UP, 100, 120);
		// About 1 s of frames, well past the long-press timeout, so a delayed long press would
		// have fired by now.
		for (int t = 0; t < 1000; t += 16)
			host.frame();
		assertTrue(host.callbacks.indexOf(last(22)) < entered);
	}

	/** Pointer 1 goes down or up beside pointer 0, straight to the reader's view. */
	void secondFinger(int action) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 100;
		coords[0].y = 120;
		coords[1].x = 300;
		coords[1].y = 500;
		long now = SystemClock.uptimeMillis();
		// The obtain arguments after the coordinates are metaState 0, buttonState 0, x and y
		// precision 1, and deviceId, edgeFlags, source and flags all 0.
		host.root.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		host.frame();
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void job14SingleTapReachesHost() throws Exception {
		openBook("tap.txt");
		act("tap:240:400");
		assertTrue(host.events.contains("onSingleTap 240,400"));
		// a finger that shakes by less than this dense screen's touch slop still taps, in both views
		for (String mode : new String[] { "23:false", "23:true" }) {
			act(mode);
			host.events.clear();
			host.touch(MotionEvent.ACTION_DOWN, 240, 400);
			host.touch(MotionEvent.ACTION_MOVE, 270, 420);
			host.touch(MotionEvent.ACTION_UP, 270, 420);
			assertTrue(mode, host.events.contains("onSingleTap 240,400"));
		}
	}

	@Test
	public void job15DrawsSnapshot() throws Exception {
		openBook("snap.txt");
		Bitmap snap = Bitmap.createBitmap(ExampleHost.WIDTH, ExampleHost.HEIGHT, Bitmap.Config.ARGB_8888);
		// Action 28 draws the current page into the given bitmap; once both are reduced to
		// RGB_565, it has to match the screen exactly.
		host.reader.doAction(28, new Bundle(), snap);
		assertEquals(BG, snap.getPixel(5, 400));
		assertTrue(snap.copy(Bitmap.Config.RGB_565, false).sameAs(host.screen.copy(Bitmap.Config.RGB_565, false)));
	}

	@Test
	public void job16AnswersQueries() throws Exception {
		host.start(false);
		Bundle b = new Bundle();
		// All three queries write into one Bundle, which ends up with name, version and a false
		// "scale".
		host.reader.doAction(10001, null, b);
		host.reader.doAction(10000, null, b);
		host.reader.doAction(1, null, b);
		assertEquals("MTTReader", b.getString("name"));
		assertEquals("1.1", b.getString("version"));
		assertFalse(b.getBoolean("scale", true));
	}

	@Test
	public void job17ClosesBookAndNovel() throws Exception {
		openBook("close.txt");
		ReaderController rc = host.plugin.mController;
		Thread split = rc.mService.thread;
		ReaderInput input = rc.getChapterData(1).mInput;
		host.reader.toFinish();
		try {
			// After toFinish the book's input is closed, so any read throws IOException.
			input.randomRead(0, new byte[1], 1);
			fail("the book's file is still open");
		} catch (java.io.IOException closed) {
		}
		// The split thread must stop within 5 s, and the root, the chapter data and the service
		// are all cleared.
		split.join(5000);
		assertFalse(split.isAlive());
		assertEquals(0, host.root.getChildCount());
		assertNull(rc.getChapterData(1));
		assertNull(rc.mService);
		File dir = tmp.newFolder();
		Files.write(new File(dir, "2.txt").toPath(), ("第2章\n" + text(HAN, 3, 1)).getBytes(StandardCharsets.UTF_8));
		// A fresh host for the novel run, since the first host's reader has been finished.
		host = new ExampleHost();
		openNovel(dir, 2);
		assertEquals(1, host.root.getChildCount());
		host.reader.toFinish();
		assertEquals(0, host.root.getChildCount());
	}

	@Test
	public void job18WritesChapterCacheFile() throws Exception {
		openBook("cache.txt");
		ReaderCoreData rcd = host.plugin.mController.getChapterData(1);
		// The cache file written by ReaderCache is read back into a copy with the same pages and
		// the same first paragraph.
		ReaderCoreData copy = new ReaderCache(host.plugin.mController).saveToCacheFile(tmp.newFile().getPath());
		assertNotNull(copy);
		assertEquals(rcd.mPageList.size(), copy.mPageList.size());
		assertEquals(rcd.mPageList.get(2), copy.mPageList.get(2));
		assertEquals(new String(rcd.getParagraphById(0).mContent), new String(copy.getParagraphById(0).mContent));
	}
}
