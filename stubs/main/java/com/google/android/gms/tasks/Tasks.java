// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services Tasks API), written from its
// callers: completed tasks, callables run on the main thread or an executor, and whenAll.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tasks {
    private static final Executor MAIN = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        Task<TResult> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        Task<TResult> task = new Task<>();
        task.setException(e);
        return task;
    }

    // Runs the callable on the main thread.
    public static <TResult> Task<TResult> call(Callable<TResult> callable) {
        return call(MAIN, callable);
    }

    public static <TResult> Task<TResult> call(Executor executor, final Callable<TResult> callable) {
        // A null callable makes the returned task fail here; Play services throws
        // NullPointerException from call() itself.
        final Task<TResult> task = new Task<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TResult result;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    task.setException(e);
                    return;
                }
                task.setResult(result);
            }
        });
        return task;
    }

    // Succeeds once every task has succeeded; fails when any of them failed.
    public static Task<Void> whenAll(Collection<? extends Task<?>> tasks) {
        if (tasks.isEmpty()) {
            return forResult(null);
        }
        final Task<Void> all = new Task<>();
        final AtomicInteger remaining = new AtomicInteger(tasks.size());
        final AtomicInteger failed = new AtomicInteger();
        final Exception[] firstFailure = new Exception[1];
        final int total = tasks.size();
        for (final Task<?> task : tasks) {
            if (task == null) {
                throw new NullPointerException("null tasks are not accepted");
            }
            task.whenDone(new Runnable() {
                @Override
                public void run() {
                    if (!task.isSuccessful()) {
                        synchronized (firstFailure) {
                            if (firstFailure[0] == null) {
                                firstFailure[0] = task.getException();
                            }
                        }
                        failed.incrementAndGet();
                    }
                    if (remaining.decrementAndGet() == 0) {
                        if (failed.get() == 0) {
                            all.setResult(null);
                        } else {
                            all.setException(new ExecutionException(failed.get() + " out of " + total + " underlying tasks failed", firstFailure[0]));
                        }
                    }
                }
            });
        }
        return all;
    }
}
