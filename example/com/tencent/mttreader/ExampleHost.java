/*
 * Runs the reader as a host would, under Robolectric, and saves what it draws. run reads system
 * properties, calls start to build and configure the reader, opens either a text file or a novel
 * folder, then replays a comma-separated list of action tokens and writes a PNG after each one.
 * Drawing is simulated: frame moves the paused main looper on 16 ms and draws the root view into
 * screen, and settle repeats frames until the picture and the split work stop changing.
 * callbackAction is the host's reply path: it answers chapter requests from the novel folder,
 * hands over a purchase view, and records every callback in callbacks, while the listener methods
 * record events. start must come first, because every other method uses activity, root and reader.
 */
package com.tencent.mttreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;
import com.tencent.mtt.external.reader.StandInPurchaseView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An example host: it does the host's part of the protocol and no more, so that the reader runs
 * on a user's own book. Start it with
 * mvn -B test -Dtest=ExampleHost -Dbook=FILE (or -Dnovel=DIR [-Dchapter=N]) [-Dactions=...] [-Dout=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost implements IReaderCallbackListener {
	/**
	 * View size sent to the reader in start; also used for the exact measure specs in frame and
	 * for the screen and snapshot bitmaps.
	 */
	public static final int WIDTH = 480, HEIGHT = 800;

	public Activity activity;
	public FrameLayout root;
	public MTTReader plugin;
	public IReader reader;
	public File novelDir;
	public StandInPurchaseView purchaseView;
	/**
	 * One {id, arg, ret} entry per callback, in arrival order. Appends take the list's lock, but
	 * count and the tests read it without one.
	 */
	public final List<Object[]> callbacks = new ArrayList<Object[]>();
	public final List<String> events = new ArrayList<String>();
	/**
	 * Off-screen frame buffer that each frame overwrites; show and the tests read its pixels.
	 */
	public final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	/**
	 * Replies to callback 15 are posted here, so they run during a later frame's idleFor instead
	 * of inside the callback.
	 */
	private final Handler mMain = new Handler(Looper.getMainLooper());

	@Test
	public void run() throws Exception {
		// If both properties are given, the novel folder wins.
		String book = System.getProperty("book"), novel = System.getProperty("novel");
		if (book == null && novel == null)
			throw new IllegalArgumentException("give -Dbook=FILE or -Dnovel=DIR");
		// Defaults to target/example; mkdirs' result is ignored, so an existing folder is fine.
		File out = new File(System.getProperty("out", "target/example"));
		out.mkdirs();
		start(novel != null);
		if (novel != null)
			openNovel(new File(novel), Integer.parseInt(System.getProperty("chapter", "1")));
		else
			reader.openBook(book, "txt");
		// Settle first so that pages split in the background are on screen before the first shot.
		settle();
		show(new File(out, "00-open.png"));
		String actions = System.getProperty("actions", "");
		int n = 1;
		// An empty property splits to one empty token, which is skipped, so only 00-open.png is
		// written; "17,,18" runs two actions.
		for (String token : actions.split(",")) {
			if (token.trim().isEmpty())
				continue;
			// The snapshot file is used only by action 28; it shares its number with the shot
			// taken after settling.
			act(token.trim(), new File(out, String.format("%02d-snapshot.png", n)));
			settle();
			// Each run of characters other than letters, digits, '.', '=' and '-' becomes '_';
			// e.g. "drag:400:400:60:400" as action 2 gives 02-drag_400_400_60_400.png.
			show(new File(out, String.format("%02d-%s.png", n++, token.trim().replaceAll("[^A-Za-z0-9.=-]+", "_"))));
		}
		reader.toFinish();
	}

	/** Sets the reader up as a host does: activity, novel mode, root view, listener, size, colours, font. */
	public void start(boolean novelMode) {
		// setup() takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		plugin = new MTTReader();
		reader = plugin;
		reader.setActivity(activity);
		// The novel flag is sent as the string "true" or "false".
		reader.doAction(2, String.valueOf(novelMode), null);
		reader.setRootView(root);
		reader.setListener(this);
		// bundle() turns each number into an int, so the reader gets int sizes and margins.
		reader.doAction(3, bundle("view_width=" + WIDTH + ";view_height=" + HEIGHT
				+ ";left_margin=24;top_margin=48;right_margin=24;bottom_margin=40"), null);
		// Colours pass through Long.decode: 0xfff5efdc is decoded as a long and then cut to the
		// signed int ARGB value.
		reader.doAction(15, bundle("tbColor=0xff666666;fontColor=0xff222222;selectColor=0xff3399ff;bgColor=0xfff5efdc"), null);
		// The font size goes as a string, not an int.
		reader.doAction(9, "28", null);
	}

	/** Opens chapter id of a novel folder: DIR/id.txt, or DIR/id.paid.txt for a paid one. */
	public void openNovel(File dir, int id) throws Exception {
		// Kept for chapter(), which later callbacks use.
		novelDir = dir;
		int total = 0;
		// total is the largest leading number among names like N.txt or N.paid.txt; with 1.txt,
		// 2.txt and 5.paid.txt it is 5, gaps are ignored, and other names don't count.
		for (String name : dir.list())
			if (name.matches("\\d+(\\.paid)?\\.txt"))
				total = Math.max(total, Integer.parseInt(name.substring(0, name.indexOf('.'))));
		// The opening Bundle is the chapter's own Bundle plus Chapter, a copy of its title, and
		// TotalChapter.
		Bundle b = chapter(id);
		b.putString("Chapter", b.getString("Title"));
		b.putInt("TotalChapter", total);
		reader.doAction(19, b, null);
	}

	/** A chapter of the novel folder: first line the title, the rest the content; null when missing. */
	public Bundle chapter(int id) {
		try {
			File f = new File(novelDir, id + ".txt");
			File paid = new File(novelDir, id + ".paid.txt");
			// A plain file wins when both exist; the paid name is used only when the plain one is
			// absent.
			boolean isPaid = !f.exists() && paid.exists();
			if (isPaid)
				f = paid;
			if (!f.exists())
				return null;
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// Only '\n' splits the title from the content; a file without one becomes all title
			// and empty content.
			int nl = text.indexOf('\n');
			Bundle b = new Bundle();
			b.putInt("ChapterID", id);
			b.putString("Title", nl < 0 ? text : text.substring(0, nl));
			b.putString("Content", nl < 0 ? "" : text.substring(nl + 1));
			// Paid chapters get type 1 and price 10; free ones get 0 for both.
			b.putInt("ChapterType", isPaid ? 1 : 0);
			b.putInt("Price", isPaid ? 10 : 0);
			b.putInt("FakeType", 0);
			return b;
		} catch (Exception e) {
			// Read errors are rethrown unchecked, so the posted Runnable in callbackAction needs
			// no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** A Bundle from key=value;key=value, ints where they parse, else strings. */
	public static Bundle bundle(String spec) {
		Bundle b = new Bundle();
		// Pieces without '=' are skipped; the key ends at the first '=', so "a=b=c" gives key a
		// and value "b=c".
		for (String kv : spec.split(";")) {
			int eq = kv.indexOf('=');
			if (eq < 0)
				continue;
			String k = kv.substring(0, eq), v = kv.substring(eq + 1);
			try {
				// Long.decode takes decimal, 0x or # hex, and leading-0 octal, so "024" becomes
				// 20. Going through long lets 32-bit colours fit: 0xff222222 is 4280427042, and
				// the int cast gives -14540254.
				b.putInt(k, (int) (long) Long.decode(v));
			} catch (NumberFormatException e) {
				// Non-numbers stay strings, e.g. Title=New.
				b.putString(k, v);
			}
		}
		return b;
	}

	/** One token of -Dactions: ID, ID:VALUE, ID:key=value;..., tap:X:Y, press:X:Y or drag:X1:Y1:X2:Y2. */
	public Bundle act(String token, File snapshot) throws Exception {
		// Splitting at most once keeps later colons in the value: "29:12:34" is id 29 with value
		// "12:34".
		String[] p = token.split(":", 2);
		if (p[0].matches("tap|press|drag")) {
			// X1:Y1 where the finger goes down, X2:Y2 where it lifts (the same point but for a drag)
			String[] xy = p[1].split(":");
			// The coordinates repeat cyclically, so tap:X:Y fills [X, Y, X, Y] and the finger
			// lifts where it went down.
			int[] c = new int[4];
			for (int i = 0; i < 4; i++)
				c[i] = Integer.parseInt(xy[i % xy.length]);
			touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
			if (p[0].equals("press"))
				for (int t = 0; t < ViewConfiguration.getLongPressTimeout() + 100; t += 16)
					frame();
			if (p[0].equals("drag"))
				for (int i = 1; i <= 10; i++)
					touch(MotionEvent.ACTION_MOVE, c[0] + (c[2] - c[0]) * i / 10, c[1] + (c[3] - c[1]) * i / 10);
			touch(MotionEvent.ACTION_UP, c[2], c[3]);
			return null;
		}
		// Any token that is not a gesture must begin with an integer id, or parseInt throws.
		int id = Integer.parseInt(p[0]);
		// No value gives null, a value containing '=' gives a Bundle, and anything else stays a
		// string.
		Object arg = p.length < 2 ? null : p[1].contains("=") ? bundle(p[1]) : p[1];
		// An empty Bundle is the default receiver for answers; 15 gets null, 16 a battery bitmap,
		// and 28 a blank bitmap the size of the screen.
		Object ret = new Bundle();
		if (id == 15) {
			ret = null;
		} else if (id == 16) {
			ret = battery();
		} else if (id == 28) {
			ret = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		}
		// Actions 28 and 32 always get a Bundle, even when the token has no value.
		if ((id == 28 || id == 32) && arg == null)
			arg = new Bundle();
		reader.doAction(id, arg, ret);
		if (id == 28 && snapshot != null)
			write((Bitmap) ret, snapshot);
		if (arg instanceof Bundle && !((Bundle) arg).isEmpty())
			System.out.println("action " + id + " arg " + arg);
		if (ret instanceof Bundle && !((Bundle) ret).isEmpty())
			System.out.println("action " + id + " ret " + ret);
		// Actions 15, 16 and 28 return null, because their ret is not a Bundle.
		return ret instanceof Bundle ? (Bundle) ret : null;
	}

	/** A battery outline, so the fill that the reader draws under it shows through. */
	public static Bitmap battery() {
		// A 40x18 bitmap with a 2 px outline from (1,1) to (36,17); the inside and the right-hand
		// edge stay transparent.
		Bitmap b = Bitmap.createBitmap(40, 18, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);
		p.setColor(0xff444444);
		new Canvas(b).drawRect(1, 1, 36, 17, p);
		return b;
	}

	/**
	 * Set only on ACTION_DOWN, so the moves and the up of one gesture share the same down time.
	 */
	private long mDownTime;

	public void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			mDownTime = now;
		MotionEvent ev = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
		// Dispatched to root, so the event reaches whatever view the reader has added there.
		root.dispatchTouchEvent(ev);
		ev.recycle();
		// A frame after every event puts 16 ms of looper time between the events of a gesture.
		frame();
	}

	/** One frame: the main looper's clock moves 16 ms, then the root view is drawn. */
	public void frame() {
		// idleFor moves the paused clock forward and runs any tasks that fall due, including
		// posted chapter replies and animation steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		// Measure and layout happen only when something requested them, and always at exactly
		// WIDTH x HEIGHT.
		if (root.isLayoutRequested()) {
			root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, WIDTH, HEIGHT);
		}
		// Cleared to transparent so that nothing from the previous frame survives.
		screen.eraseColor(0);
		root.draw(new Canvas(screen));
	}

	/** Draws frame after frame until the screen stays still and the split service is idle. */
	public void settle() {
		// A 30 s wall-clock limit; when it is reached, settle just returns.
		long deadline = System.currentTimeMillis() + 30000;
		Bitmap last = null;
		int still = 0;
		while (still < 3 && System.currentTimeMillis() < deadline) {
			frame();
			// Counts frames in a row that match the previous one while splitting is idle; any
			// change resets the count, so it takes at least four frames.
			still = last != null && last.sameAs(screen) && splitIdle() ? still + 1 : 0;
			// A copy, because the next frame overwrites screen.
			last = screen.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private boolean splitIdle() {
		ReaderController c = plugin.mController;
		// Before a controller or split service exists, there is nothing to wait for.
		if (c == null || c.mService == null)
			return true;
		// Idle means the task list is empty, the split thread is parked in WAITING, and the main
		// looper has nothing due.
		return c.mService.tasks.isEmpty() && c.mService.thread.getState() == Thread.State.WAITING
				&& shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Writes the screen and prints the reading position. */
	public void show(File png) throws Exception {
		write(screen, png);
		Bundle b = new Bundle();
		// Action 8 writes the reading position into b under "Position".
		reader.doAction(8, null, b);
		System.out.println("wrote " + png + ", position " + b.getInt("Position"));
	}

	public static void write(Bitmap bmp, File png) throws Exception {
		FileOutputStream fos = new FileOutputStream(png);
		// PNG is lossless, so the quality value of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
	}

	/**
	 * Reads callbacks without the lock.
	 */
	public int count(int id) {
		int n = 0;
		for (Object[] c : callbacks)
			if ((Integer) c[0] == id)
				n++;
		return n;
	}

	@Override
	public void callbackAction(int id, Object arg, Object ret) {
		if (id == 11) {
			((Bundle) ret).putBoolean("gesture", true);
		} else if (id == 15) {
			// Callback 15 is answered later through the main looper with action 20, which carries
			// the chapter or just its ChapterID. State is true only when a chapter was found,
			// because only then is Title present.
			final int chapterId = (Integer) arg;
			mMain.post(new Runnable() {
				public void run() {
					Bundle b = chapter(chapterId);
					if (b == null) {
						b = new Bundle();
						b.putInt("ChapterID", chapterId);
					}
					b.putBoolean("State", b.containsKey("Title"));
					reader.doAction(20, b, null);
				}
			});
		} else if (id == 9) {
			// Callback 9 is answered at once by filling ret; a missing chapter leaves ret
			// unchanged.
			Bundle b = chapter((Integer) arg);
			if (b != null)
				((Bundle) ret).putAll(b);
		} else if (id == 25) {
			// Callback 25 creates a purchase view, hands it over with action 35, and keeps it so
			// the tests can read the touches it receives.
			purchaseView = new StandInPurchaseView();
			reader.doAction(35, purchaseView, null);
		}
		synchronized (callbacks) {
			// Every id is recorded, including ids the host does not handle.
			callbacks.add(new Object[] { id, arg, ret });
		}
		// Callback 11 is recorded but not printed.
		if (id != 11)
			System.out.println("callback " + id + " arg " + arg + " ret " + ret);
	}

	private void event(String s) {
		synchronized (events) {
			events.add(s);
		}
		System.out.println(s);
	}

	public void onSingleTap(int x, int y) { event("onSingleTap " + x + "," + y); }
	public void onScrollBegin(float ratio) { event("onScrollBegin " + ratio); }
	public void onScroll(float ratio) { event("onScroll " + ratio); }
	public void onScrollEnd(float ratio) { event("onScrollEnd " + ratio); }
	public void onScaleBegin(float scaleRatio) { event("onScaleBegin " + scaleRatio); }
	public void onScaleEnd(float scaleRatio) { event("onScaleEnd " + scaleRatio); }
	public void notifyScrollThumbRatio(float ratio) { event("notifyScrollThumbRatio " + ratio); }
	public void openBookFailed() { event("openBookFailed"); }
}
