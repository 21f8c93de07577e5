package SolleNix.Custom;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

/**
 * Runs queued runnables on a limited number of threads
 *
 */
public class ThreadController {
	private volatile int max;
	private ThreadFactory tf;
	private ArrayList<Runnable> queue;
	private ArrayList<Thread> threads;

	public ThreadController(int max, ThreadFactory tf) {
		this.max = max;
		this.tf = tf;
		queue = new ArrayList<Runnable>();
		threads = new ArrayList<Thread>();
	}

	private void start() {
		synchronized (threads) {
			// Lock order is threads, then queue. Nothing may take threads while holding queue, or
			// this can deadlock.
			while (threads.size() < max && queue.size() > 0) {
				Runnable r = null;
				synchronized (queue) {
					if (queue.size() > 0) {
						r = queue.remove(0);
						// Listeners run while the queue lock is held.
						queueChanged(false, 0);
					}
				}
				if (r != null) {
					Thread t = tf.newThread(new MultiRunner(r));
					t.start();
					// Adding after start is fine: the new worker's own removal needs the threads
					// lock held here.
					threads.add(t);
				}
			}
		}
	}

	private class MultiRunner implements Runnable {
		Runnable r;

		MultiRunner(Runnable r) {
			this.r = r;
		}

		@Override
		public void run() {
			while (r != null) {
				try {
					beforeRun(Thread.currentThread(), r);
					Throwable error = null;
					try {
						r.run();
					} catch (Throwable t) {
						error = t;
					} finally {
						// Errors from the hooks are swallowed so one failing task never ends the
						// worker.
						try {
							afterRun(Thread.currentThread(), r, error);
						} catch (Throwable ignored) {}
					}
				} catch (Throwable ignored) {}
				// Stop this worker if there are more threads than currently allowed
				synchronized (threads) {
					// Lowering max retires workers only after their current runnable finishes, one
					// per check while size exceeds max. A retiring worker leaves the list here, so the
					// next check no longer counts it.
					if (threads.size() > max) {
						threads.remove(Thread.currentThread());
						break;
					}
				}
				synchronized (queue) {
					if (queue.size() > 0) {
						r = queue.remove(0);
						queueChanged(false, 0);
					} else r = null;
				}
			}
			synchronized (threads) {
				threads.remove(Thread.currentThread());
			}
			// A runnable queued while this worker was leaving still needs a worker.
			start();
		}
	}

	/**
	 * Sets the amount of max allowed threads to this number
	 */
	public void setMax(int max) {
		this.max = max;
		// Raising max starts threads for runnables already queued.
		start();
	}

	/**
	 * Adds this runnable to the queue
	 */
	public void run(Runnable r) {
		if (r == null) return;
		synchronized (queue) {
			queue.add(r);
			queueChanged(true, queue.size() - 1);
		}
		start();
	}

	public void beforeRun(Thread thread, Runnable r) {}

	public void afterRun(Thread thread, Runnable r, Throwable error) {}

	/**
	 * Triggered whenever the queue has changed
	 */
	public void queueChanged(boolean add, int index) {}

	/**
	 * Returns the ArrayList Instance the Controller has. Do not change the queue without synchronizing it on this ArrayList
	 */
	public List<Runnable> getQueue() {
		return queue;
	}

	/**
	 * Returns the amount of currently RUNNING threads
	 */
	public int getActive() {
		synchronized (threads) {
			return threads.size();
		}
	}

	/**
	 * Cancels this runnable from running. Returns true if successful, false otherwise
	 */
	public boolean cancel(Runnable r) {
		synchronized (queue) {
			int index = queue.indexOf(r);
			if (index != -1) {
				queue.remove(index);
				queueChanged(false, index);
				return true;
			} else return false;
		}
	}
}
