/*
 * Checks the parts the jobs rely on, most of them directly on reader classes. chapter wraps any
 * bytes in a ReaderCoreData backed by a temporary file, so the paragraph parser can be tested
 * encoding by encoding, and paragraphs collects paragraph texts by id from 0 until
 * getParagraphById returns null. Other tests cover line breaking, encoding detection, the memory
 * cache, position order, selection text and chapter counts; the last three drive an ExampleHost.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File file(byte[] data) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	ReaderCoreData chapter(byte[] data, String encoding) throws Exception {
		// mInput is set after construction, so no input is attached when the object is built.
		ReaderCoreData rcd = new ReaderCoreData(new ReaderCore(), encoding, 0);
		rcd.mInput = new ReaderInput(file(data));
		return rcd;
	}

	static List<String> paragraphs(ReaderCoreData rcd) {
		List<String> list = new ArrayList<String>();
		// Stops at the first id that returns null.
		for (ReaderParagraph p; (p = rcd.getParagraphById(list.size())) != null;)
			list.add(new String(p.mContent));
		return list;
	}

	@Test
	public void parserSplitsOnCrLfAndCrLfAndSkipsBlankLines() throws Exception {
		// A lone "\r", a lone "\n" and "\r\n" each end a paragraph, blank lines are skipped, and
		// the last paragraph needs no terminator; the String-based ReaderInput follows the same
		// rules.
		byte[] data = "one\rtwo\nthree\r\nfour\n\n\r\n\nfive".getBytes(StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("one", "two", "three", "four", "five"), paragraphs(chapter(data, "utf-8")));
		ReaderCoreData novel = new ReaderCoreData(new ReaderCore(), "utf-8", 0);
		novel.mInput = new ReaderInput("title\r\nline\n\n\r\nlast");
		assertEquals(Arrays.asList("title", "line", "last"), paragraphs(novel));
	}

	@Test
	public void parserReadsUtf16BothWays() throws Exception {
		String text = "ab\ncd\r\n\nef";
		List<String> expected = Arrays.asList("ab", "cd", "ef");
		assertEquals(expected, paragraphs(chapter(text.getBytes("UTF-16LE"), SupportEncoding.UTF16LE)));
		assertEquals(expected, paragraphs(chapter(text.getBytes("UTF-16BE"), SupportEncoding.UTF16BE)));
	}

	@Test
	public void parserJoinsParagraphAcrossReadsKeepsEmptyFileAndEndsOnReadFailure() throws Exception {
		char[] x = new char[10000];
		Arrays.fill(x, 'x');
		// A 10000-byte first paragraph has to come back whole; the next paragraph starts at byte
		// 10001, after the '\n'.
		ReaderCoreData rcd = chapter((new String(x) + "\nend").getBytes(StandardCharsets.US_ASCII), "gbk");
		ReaderParagraph first = rcd.getParagraphById(0);
		assertEquals(10000, first.mLength);
		assertEquals(10000, first.mByteEnd);
		assertEquals("end", new String(rcd.getParagraphById(1).mContent));
		assertEquals(10001, rcd.getParagraphById(1).mByteStart);
		assertTrue(rcd.isLastParagraph(2));

		// An empty file still gives one empty paragraph, 0, and then no paragraph 1.
		ReaderCoreData empty = chapter(new byte[0], "utf-8");
		assertEquals(0, empty.getParagraphById(0).mLength);
		assertTrue(empty.isLastParagraph(1));
		assertNull(empty.getParagraphById(1));

		// a read that fails ends the input instead of being tried again for ever
		final ReaderCoreData broken = chapter("one\ntwo".getBytes(StandardCharsets.US_ASCII), "utf-8");
		// The input is closed before any read; the thread is a daemon so that a hang can't keep
		// the JVM alive, and the join waits 5 s.
		broken.mInput.close();
		Thread read = new Thread() {
			public void run() {
				broken.getParagraphById(1);
			}
		};
		read.setDaemon(true);
		read.start();
		read.join(5000);
		assertFalse(read.isAlive());
	}

	@Test
	public void linesBreakBetweenWordsAndIdeographs() throws Exception {
		Paint paint = new Paint();
		paint.setTextSize(20);
		ReaderLayoutConfig lc = new ReaderLayoutConfig(paint, 0);
		// 150 px at text size 20 forces several lines of each text.
		lc.mVisiableRect = new Rect(0, 0, 150, 800);
		lc.mHelper.refresh();
		lc.mIsNovelMode = false;
		// An empty tag gives the root locale's line rules.
		LineBreaker breaker = new LineBreaker("");
		String words = "reading a book of many words that wrap over several lines here";
		ReaderParagraph p = new ReaderParagraph(words, 0, words.length(), breaker);
		p.breakToLine(null, lc, 0);
		assertTrue(p.getLineCount() > 2);
		for (int i = 0; i < p.getLineCount() - 1; i++)
			assertEquals(' ', words.charAt(p.getLineById(i).mLineEnd - 1));
		String han = "天地玄黄宇宙洪荒日月盈昃。辰宿列张寒来暑往。秋收冬藏闰余成岁律吕调阳。";
		p = new ReaderParagraph(han, 0, han.length(), breaker);
		p.breakToLine(null, lc, 0);
		assertTrue(p.getLineCount() > 2);
		for (int i = 1; i < p.getLineCount(); i++)
			assertTrue(han.charAt(p.getLineById(i).mLineStart) != '。');
		assertEquals(han.length(), p.getLineById(p.getLineCount() - 1).mLineEnd);
	}

	@Test
	public void detectsEncodings() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 60; i++)
			sb.append(i).append(" 天地玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏\n");
		// Detection gives "UTF-8" for UTF-8, "gbk" for GBK and also for Latin-1 bytes, and null
		// for a missing file.
		assertEquals("UTF-8", MTTReader.detectEncoding(file(sb.toString().getBytes(StandardCharsets.UTF_8)).getPath()));
		assertEquals("gbk", MTTReader.detectEncoding(file(sb.toString().getBytes(Charset.forName("GBK"))).getPath()));
		assertEquals("gbk", MTTReader.detectEncoding(file("caf\u00e9 d\u00e9j\u00e0 vu".getBytes(StandardCharsets.ISO_8859_1)).getPath()));
		assertNull(MTTReader.detectEncoding(new File(tmp.getRoot(), "missing.txt").getPath()));
	}

	@Test
	public void memoryCacheShowsSlicesOnceCached() {
		ReaderMemoryCache cache = new ReaderMemoryCache();
		cache.cacheParagraph("k", new ReaderMemoryCache.ParagraphCacheSlice(10, 0, 10, 0));
		cache.cacheParagraph("k", new ReaderMemoryCache.ParagraphCacheSlice(5, 11, 16, 1));
		// Slices stay hidden until cached("k") is called.
		assertFalse(cache.hasCache("k"));
		assertNull(cache.getParagraphByOffset("k", 12));
		assertNull(cache.getParagraphById("k", 1));
		cache.cached("k");
		assertTrue(cache.hasCache("k"));
		// As the assertions trace it, offsets 0–9 fall in paragraph 0 and 10–14 in paragraph 1, so
		// 12 is 2 into paragraph 1 and 15 is past the end.
		ReaderMemoryCache.ParagraphCacheSlice slice = cache.getParagraphByOffset("k", 12);
		assertEquals(1, slice.mId);
		assertEquals(2, slice.mOffsetInParagraph);
		assertEquals(0, cache.getParagraphByOffset("k", 9).mId);
		assertNull(cache.getParagraphByOffset("k", 15));
		assertEquals(11, cache.getParagraphById("k", 1).mByteStart);
		assertEquals(10, cache.getPosition("k", 1));
		cache.cacheParagraph("k", new ReaderMemoryCache.ParagraphCacheSlice(7, 17, 24, 2));
		assertEquals(15, cache.getPosition("k", 3));
		// A key with nothing cached gives -1.
		assertEquals(-1, cache.getPosition("", 1));
	}

	@Test
	public void positionsOrderAndBarRegionIsHalfOpen() {
		// Order compares the first field, then the second, then the third; equal positions are not
		// less.
		assertTrue(new ReaderPos(1, 9, 9).lessThan(new ReaderPos(2, 0, 0)));
		assertTrue(new ReaderPos(1, 1, 9).lessThan(new ReaderPos(1, 2, 0)));
		assertTrue(new ReaderPos(1, 1, 1).lessThan(new ReaderPos(1, 1, 2)));
		assertFalse(new ReaderPos(1, 1, 1).lessThan(new ReaderPos(1, 1, 1)));
		assertFalse(new ReaderPos(2, 0, 0).lessThan(new ReaderPos(1, 9, 9)));
		ReaderSelectPos a = new ReaderSelectPos(1, 1, 1, 3);
		// Select positions also compare their fourth field.
		assertTrue(a.lessThan(new ReaderSelectPos(1, 1, 1, 4)));
		assertFalse(a.lessThan(new ReaderSelectPos(1, 1, 1, 3)));
		assertFalse(a.equals(new ReaderSelectPos(1, 1, 1, 4)));

		ReaderSelectBar bar = new ReaderSelectBar(null);
		bar.setCursorPos(new ReaderSelectPos(1, 2, 3, 5));
		// The bar's cursor counts as inside when start <= cursor < end, so a region ending at the
		// cursor or starting after it misses.
		assertTrue(bar.isInRegion(new ReaderPos(1, 2, 3), new ReaderPos(1, 2, 4)));
		assertTrue(bar.isInRegion(new ReaderPos(1, 0, 0), new ReaderPos(2, 0, 0)));
		assertFalse(bar.isInRegion(new ReaderPos(1, 0, 0), new ReaderPos(1, 2, 3)));
		assertFalse(bar.isInRegion(new ReaderPos(1, 2, 4), new ReaderPos(1, 3, 0)));
	}

	@Test
	public void selectionTextCrossesParagraphsAndChapterEnd() throws Exception {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "1.txt").toPath(), "One\nalpha beta\ngamma delta\nepsilon".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "2.txt").toPath(), "Two\nzeta eta".getBytes(StandardCharsets.UTF_8));
		ExampleHost host = new ExampleHost();
		host.start(true);
		host.openNovel(dir, 1);
		host.settle();
		// A long press enters select mode; the two bars are then placed directly.
		host.act("press:60:80", null);
		ReaderController rc = host.plugin.mController;
		assertTrue(rc.mView.isSelectMode());
		rc.mSelectBar1.mPos.set(new ReaderSelectPos(1, 1, 0, 6));
		rc.mSelectBar2.mPos.set(new ReaderSelectPos(1, 2, 0, 5));
		Bundle arg = new Bundle();
		host.reader.doAction(32, arg, null);
		// Paragraph 1 "alpha beta" from index 6 gives "beta", and paragraph 2 "gamma delta" up to
		// index 5 gives "gamma"; they are joined with no separator and the end is exclusive.
		assertEquals("betagamma", arg.getString("selectContent"));
		rc.mSelectBar1.mPos.set(new ReaderSelectPos(1, 3, 0, 4));
		rc.mSelectBar2.mPos.set(new ReaderSelectPos(2, 1, 0, 4));
		host.reader.doAction(32, arg, null);
		// "epsilon" from index 4 gives "lon", chapter 2's title paragraph "Two" comes in whole,
		// and "zeta eta" up to index 4 gives "zeta".
		assertEquals("lonTwozeta", arg.getString("selectContent"));
	}

	@Test
	public void totalChapterNumShrinksToVisibleChapterAndGrows() throws Exception {
		File dir = tmp.newFolder();
		for (int id = 1; id <= 3; id++)
			Files.write(new File(dir, id + ".txt").toPath(), ("Chapter " + id + "\ntext").getBytes(StandardCharsets.UTF_8));
		ExampleHost host = new ExampleHost();
		host.start(true);
		host.openNovel(dir, 2);
		host.settle();
		ReaderController rc = host.plugin.mController;
		assertNotNull(rc.getChapterData(3));
		// Shrinking the total below the current chapter 2 still leaves a count of 3 and drops
		// chapter 3; growing to 5 gives 6 without loading chapter 5.
		rc.updateTotalChapterNum(1);
		assertEquals(3, rc.getChapterNum());
		assertNotNull(rc.getChapterData(2));
		assertNull(rc.getChapterData(3));
		rc.updateTotalChapterNum(5);
		assertEquals(6, rc.getChapterNum());
		assertNotNull(rc.getChapterData(2));
		assertNull(rc.getChapterData(5));
	}

	@Test
	public void badValuesAndMissingSizeAreRefused() throws Exception {
		ExampleHost host = new ExampleHost();
		host.start(true);
		host.reader.doAction(30, "0.4", null);
		// "bad" doesn't parse, so the earlier 0.4 stays.
		host.reader.doAction(30, "bad", null);
		assertEquals(0.4f, host.plugin.mBatteryPercent, 0f);
		// Without a view size, opening fails with exactly one callback 19, whose result is 10007
		// and is the last callback recorded.
		host.reader.doAction(3, null, null);
		File dir = tmp.newFolder();
		Files.write(new File(dir, "1.txt").toPath(), "Title\ntext".getBytes(StandardCharsets.UTF_8));
		host.openNovel(dir, 1);
		assertTrue(host.events.contains("openBookFailed"));
		assertEquals(1, host.count(19));
		assertEquals(10007, host.callbacks.get(host.callbacks.size() - 1)[2]);
	}
}
