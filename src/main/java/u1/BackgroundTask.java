package u1;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs runInBackground on a worker thread and hands its result to onPostExecute on the main thread.
 */
public abstract class BackgroundTask<P, G, R> {

	private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "BackgroundTask");
		thread.setDaemon(true);
		return thread;
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@SafeVarargs
	public final void execute(final P... params) {
		EXECUTOR.execute(() -> {
			final R result = runInBackground(params);
			mainHandler.post(() -> onPostExecute(result));
		});
	}

	protected abstract R runInBackground(P... params);

	protected void onPostExecute(R result) {
	}
}
