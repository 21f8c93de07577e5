/*
 * Tests ThreadController with runnables that block on latches, so the active and queued counts can
 * be read at known moments. A recording factory keeps every thread the controller creates, so
 * tests can count or join them.
 */
package SolleNix.Custom;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import org.junit.Test;

public class ThreadControllerTest {
	private final List<Thread> made = new CopyOnWriteArrayList<Thread>();
	/**
	 * Records each created thread, so the first test can expect two threads for five runnables and
	 * the second can join every worker.
	 */
	private final ThreadFactory factory = r -> {
		Thread t = new Thread(r);
		made.add(t);
		return t;
	};

	/** Counts down started, then waits for gate */
	private static Runnable gated(CountDownLatch started, CountDownLatch gate) {
		return () -> {
			started.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {}
		};
	}

	@Test(timeout = 5000)
	public void runsAllQueuedWithinMax() throws Exception {
		CountDownLatch started = new CountDownLatch(2), gate = new CountDownLatch(1), done = new CountDownLatch(3);
		ThreadController tc = new ThreadController(2, factory);
		for (int i = 0; i < 5; i++) tc.run(i < 2 ? gated(started, gate) : done::countDown);
		// The test expects a null runnable not to be queued, since the queue size stays at three.
		tc.run(null);
		started.await();
		assertEquals(2, tc.getActive());
		assertEquals(3, tc.getQueue().size());
		gate.countDown();
		done.await();
		assertEquals(2, made.size());
	}

	@Test(timeout = 5000)
	public void setMaxStartsQueuedAndRetiresAfterCurrent() throws Exception {
		CountDownLatch started = new CountDownLatch(3), gate = new CountDownLatch(1);
		ThreadController tc = new ThreadController(1, factory);
		for (int i = 0; i < 3; i++) tc.run(gated(started, gate));
		tc.setMax(3);
		started.await();
		// With the limit at zero, the test expects the next runnable to stay queued and every
		// worker to end once its gated runnable returns.
		tc.setMax(0);
		tc.run(() -> {});
		gate.countDown();
		for (Thread t : made) t.join();
		assertEquals(0, tc.getActive());
		assertEquals(1, tc.getQueue().size());
	}

	@Test(timeout = 5000)
	public void cancelAndHooks() throws Exception {
		List<List<Object>> log = new CopyOnWriteArrayList<List<Object>>();
		CountDownLatch done = new CountDownLatch(2);
		ThreadController tc = new ThreadController(0, factory) {
			@Override
			public void beforeRun(Thread thread, Runnable r) {
				log.add(asList(thread, r));
			}

			@Override
			public void afterRun(Thread thread, Runnable r, Throwable error) {
				log.add(asList(thread, r, error));
				done.countDown();
			}

			@Override
			public void queueChanged(boolean add, int index) {
				log.add(asList(add, index));
			}
		};
		RuntimeException error = new RuntimeException();
		Runnable fails = () -> {
			throw error;
		}, cancelled = () -> {}, last = () -> {};
		tc.run(fails);
		tc.run(cancelled);
		tc.run(last);
		assertTrue(tc.cancel(cancelled));
		tc.setMax(1);
		done.await();
		assertFalse(tc.cancel(fails));
		Thread w = made.get(0);
		// Expected order: adds at indexes 0, 1 and 2; the cancel removes index 1; taking fails
		// removes index 0; the hooks run for fails with its error; last, now at index 0, is
		// removed; then the hooks run for last with a null error.
		assertEquals(asList(asList(true, 0), asList(true, 1), asList(true, 2), asList(false, 1), asList(false, 0),
				asList(w, fails), asList(w, fails, error), asList(false, 0), asList(w, last), asList(w, last, null)), log);
	}
}
