/*
 * Splits chapters into page start positions on one low-priority background thread. addTask takes a
 * Task from a pool of 20 reusable tasks, sets its position and queues it unless an equal position
 * is already queued or running. run takes one task at a time, holds the shared lock while
 * splitting and then returns the task to the pool. pauseTask holds that lock so the worker waits
 * before its next split, stopCurrentTask sets forceStop and waits for the lock, and stop ends the
 * loop by interrupting the wait.
 */
package com.tencent.mttreader;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

// 负责分页，每次分页有一个Task，通过addTask、pauseTask、resumeTask和stop管理
// Task在后台分页，若需要将reader挂起，调用pauseTask()，使得分页暂停；若reader恢复，调用resumeTask()，则又开始工作；若阅读器关闭(stop)，则让分页线程彻底退出。
public class PageSplitService implements Runnable {
	private final int RETRY_TIME = 3;

	/**
	 * Tasks are equal when their positions are equal, so tasks.contains in addTask treats two
	 * requests for the same chapter, paragraph and line as duplicates.
	 */
	private class Task {
		int retry;
		ReaderPos pos;
		
		public boolean equals(Object obj){
			Log.d("Reader","Task equal");
			
			if(obj == null || !(obj instanceof Task)){
				return false;
			}
			
			Task another = (Task)obj;
			return pos.equals(another.pos);
	
		}
	}

	final ReentrantLock lock = new ReentrantLock();
	final AtomicBoolean run = new AtomicBoolean(true);
	Thread thread;
	private volatile boolean forceStop = false;

	/**
	 * Holds at most 20 pending tasks; when the queue is full, offer returns false and the task is
	 * not queued.
	 */
	final ArrayBlockingQueue<Task> tasks = new ArrayBlockingQueue<Task>(20);
	/**
	 * Pool of reusable tasks, filled with 20 in the constructor; addTask polls from it and
	 * finished or abandoned tasks are offered back.
	 */
	private ArrayBlockingQueue<Task> mPosQueue = new ArrayBlockingQueue<Task>(20);
	private ReaderController mRC;

	private Task mCurrentTask;

	PageSplitService(ReaderController rc) {
		for(int k = 0; k < 20; ++k) {
			Task t = new Task();
			t.pos = new ReaderPos(0, 0, 0);
			mPosQueue.offer(t);
		}

		mRC = rc;

	}

	void start() {
		run.set(true);
		thread = new Thread(this, "PageSplitThread");
		// Priority 2 is below Thread.NORM_PRIORITY, so splitting gives way to the UI thread.
		thread.setPriority(2);
		thread.start();

		Log.e("Reader", "PageSplitThread started");
	}

	public void run() {
		try {
			while (run.get()) {
				// Blocks until a task arrives; stop() clears the flag and interrupts this wait, so
				// the loop ends after the task in hand.
				mCurrentTask = tasks.take();
				// Only chapters 1 to getChapterNum()-1 are split, the same range addTask accepts;
				// other tasks are skipped.
				if (mRC != null && mCurrentTask != null
						&& mCurrentTask.pos.mChapterId >= 1
						&& mCurrentTask.pos.mChapterId <= mRC.getChapterNum() - 1) {
					try {
						// The lock is taken once per task, so a thread holding it through
						// pauseTask keeps the worker waiting here; every continue below still runs
						// the finally block, which releases the lock.
						lock.lock();

						// Copy the position, because it becomes the first entry of mPageList while
						// the task's own ReaderPos goes back to the pool and is overwritten by the
						// next addTask.
						ReaderPos ppos = new ReaderPos(mCurrentTask.pos);
						ReaderCoreData rcd = mRC.getChapterData(ppos.mChapterId);
						if(rcd==null) {
							Log.d("Reader", "PageSplitService get rcd content id:" + mCurrentTask.pos.mChapterId);
							
							// The chapter isn't loaded yet: ask the reader to cache it and try
							// once more; on success refresh the controller, on failure return the
							// task to the pool.
							mRC.mReader.needCacheChapter(ppos.mChapterId);
							rcd = mRC.getChapterData(ppos.mChapterId);
							if(rcd==null){
								Log.e("Reader", "PageSplitService get rcd content failed:" + mCurrentTask.pos.mChapterId);
								
								mPosQueue.offer(mCurrentTask);
								mCurrentTask = null;
								continue;
							}else{
								mRC.refresh();
							}
						}
						if(forceStop) {
							forceStop = false;
							mPosQueue.offer(mCurrentTask);
							mCurrentTask = null;
							continue;
						}
						if(!rcd.mPageSplited && !forceStop){
							Log.d("Reader", "PageSplitService split Content, id:" + mCurrentTask.pos.mChapterId+", title:"+rcd.mTitle);
							
							// The page list is rebuilt from scratch, starting from the requested
							// position.
							rcd.mPageList.clear();
							rcd.mPageList.add(ppos);
	
							// A special chapter keeps only that single page start.
							if (!rcd.isSpecialChapter()) {
								ReaderPos pos;
								
								// Walk forward one page start at a time until the start lies in
								// the paragraph that isLastParagraph reports as past the end.
								pos = mRC.findNextPageStart(ppos);
								while (!forceStop && !rcd.isLastParagraph(pos.mParaId)) {
									rcd.mPageList.add(pos);
									pos = mRC.findNextPageStart(pos);
								}
								if(forceStop) {
									forceStop = false;
									mPosQueue.offer(mCurrentTask);
									mCurrentTask = null;
									Log.e("Reader", "forcestop");
									continue;
								}
								
								// Walk backward until findPrevPageStart returns null; inserting at
								// index 0 keeps the list in reading order with ppos in its place.
								pos = mRC.findPrevPageStart(ppos);
								while (pos != null && !forceStop) {
									rcd.mPageList.add(0, pos);
									pos = mRC.findPrevPageStart(pos);
								}
								if(forceStop) {
									forceStop = false;
									mPosQueue.offer(mCurrentTask);
									mCurrentTask = null;
									Log.e("Reader", "forcestop");
									continue;
								}
							}
							Log.i("Reader", "splitChapterComplete:"+ppos.mChapterId);
							
							mRC.splitChapterComplete(ppos.mChapterId);
						}

						mPosQueue.offer(mCurrentTask);
						mCurrentTask = null;
						forceStop = false;
					} catch (Throwable t) {
						// addTask sets retry to 3, so a task that keeps failing is requeued three
						// times (3→2→1→0) and is logged on its fourth failure.
						if (mCurrentTask.retry > 0 && !forceStop) {
							Log.d("Reader", "PageSplitService exception, id:" + mCurrentTask.pos.mChapterId
									+", retry:" + mCurrentTask.retry);
							mCurrentTask.retry--;
							tasks.offer(mCurrentTask);
						} else {
							Log.e("Reader", "PageSplitService exception, id:" + mCurrentTask.pos.mChapterId+",pid : "+ mCurrentTask.pos.mParaId);
						}
						forceStop = false;
						t.printStackTrace();
					} finally {
						mCurrentTask = null;
						lock.unlock();
					}
				}
			}
		} catch (Throwable t) {
			Log.e("Reader", Thread.currentThread().getName()
					+ ": PageSplitTask service executor failed: "
					+ t.getMessage());
			t.printStackTrace();
		} finally {
			// Whether the loop ended by stop or by an error, pending tasks are dropped.
			tasks.clear();
		}
	}

	void addTask(int chapterId, int paraId, int lineId) {
		// Positions outside the splittable chapter range are ignored.
		if (chapterId >= 1 && chapterId <= mRC.getChapterNum() - 1) {
			Task t = mPosQueue.poll();
			if (t == null) {
				t = new Task();
				t.pos = new ReaderPos(chapterId, paraId, lineId);
			} else {
				t.pos.set(chapterId, paraId, lineId);
			}

			Log.d("Reader", "PageSplitService addTask, pos:" + t.pos.toString()+"t:"+t);
			t.retry = RETRY_TIME;
			try {
				 // 队列中没有这个任务，并且当前正在处理的任务不是该任务
				if (!tasks.contains(t) && 
						(mCurrentTask == null || !mCurrentTask.equals(t))){
					Log.d("Reader", "real addTask chapterId:" + chapterId);
					
					tasks.offer(t);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				tasks.offer(t);
			}
		}

	}

	void cancelQueue() {
		Log.i("Reader", "cancleQueue");
		ArrayList<Task> list = new ArrayList<Task>();
		tasks.drainTo(list);
		for (Task t : list) {
			mPosQueue.offer(t);
		}
	}

	/**
	 * ReentrantLock can be released only by the thread that holds it, so resumeTask must be called
	 * on the same thread as pauseTask; pauses nest, one resumeTask for each pauseTask.
	 */
	public void pauseTask() {
		lock.lock();
	}

	public void resumeTask() {
		lock.unlock();
	}

	/**
	 * forceStop makes the split loops abandon the current chapter; taking and releasing the lock
	 * waits until the worker has left its split, then the flag is cleared.
	 */
	void stopCurrentTask() {
		forceStop = true;
		lock.lock();
		lock.unlock();
		forceStop = false;
	}

	void stop() {
		Log.e("Reader", "PageSplitService stop");
		run.set(false);
		// The interrupt breaks tasks.take() with an InterruptedException, which the outer catch in
		// run handles.
		thread.interrupt();
		mRC = null;
	}

}
