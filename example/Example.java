/*
 * Drives a ThreadController whose afterRun prints each finished runnable and any error, queues one
 * throwing runnable and four sleeping ones, then prints the active and queued counts, cancels one
 * queued runnable and raises the limit to three.
 */
import SolleNix.Custom.ThreadController;
import java.util.concurrent.Executors;

/** Queues five runnables on at most 2, then 3 threads */
public class Example {
	public static void main(String[] args) {
		ThreadController tc = new ThreadController(2, Executors.defaultThreadFactory()) {
			@Override
			public void afterRun(Thread thread, Runnable r, Throwable error) {
				System.out.println(thread.getName() + " ran a runnable" + (error == null ? "" : ", error: " + error));
			}
		};
		Runnable work = () -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		};
		tc.run(() -> {
			throw new IllegalStateException("failed");
		});
		for (int i = 0; i < 4; i++) tc.run(work);
		System.out.println("active " + tc.getActive() + ", queued " + tc.getQueue().size());
		// The same work instance is queued four times, so cancel is given an object that appears
		// more than once.
		System.out.println("cancelled a queued runnable: " + tc.cancel(work));
		tc.setMax(3);
		System.out.println("active " + tc.getActive() + ", queued " + tc.getQueue().size());
	}
}
