/*
 * Runs each Callable on one shared background thread and posts its result to the consumer on the
 * main thread.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a Callable off the main thread and hands its result to the consumer on the main thread.
 * A Callable that throws delivers null.
 */
public class ContactsLoader {
    /**
     * A single static thread shared by all instances, so tasks from every caller run one at a time
     * in the order they were submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public <T> void execute(final Callable<T> callable, final Consumer<T> consumer) {
        // The handler is bound to the main looper whatever thread calls execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final T value = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        consumer.accept(value);
                    }
                });
            }
        });
    }
}
