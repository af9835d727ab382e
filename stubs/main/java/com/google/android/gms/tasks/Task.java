// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API), written from its
// callers: a result that completes once, with listeners and continuations run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * No task is ever canceled here; tasks only succeed or fail, whereas Play services tasks can also
 * be canceled.
 */
public class Task<TResult> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private boolean complete;
    private TResult result;
    private Exception exception;
    private List<Runnable> onDone = new ArrayList<>();

    Task() {
    }

    /**
     * Completion is set on the task directly here; in Play services it goes through a
     * TaskCompletionSource.
     */
    final void setResult(TResult value) {
        finish(value, null);
    }

    final void setException(Exception error) {
        finish(null, error);
    }

    private void finish(TResult value, Exception error) {
        List<Runnable> actions;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = error;
            actions = onDone;
            onDone = null;
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    // Runs the action on the completing thread, or at once when already complete.
    final void whenDone(Runnable action) {
        synchronized (this) {
            if (!complete) {
                onDone.add(action);
                return;
            }
        }
        action.run();
    }

    private void whenDoneOnMain(final Runnable action) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                MAIN.post(action);
            }
        });
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenDoneOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenDoneOnMain(new Runnable() {
            @Override
            public void run() {
                if (!isSuccessful()) {
                    listener.onFailure(getException());
                }
            }
        });
        return this;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation) {
        final Task<TContinuationResult> next = new Task<>();
        whenDoneOnMain(new Runnable() {
            @Override
            public void run() {
                TContinuationResult value;
                try {
                    value = continuation.then(Task.this);
                } catch (Exception e) {
                    next.setException(unwrap(e));
                    return;
                }
                next.setResult(value);
            }
        });
        return next;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWithTask(final Continuation<TResult, Task<TContinuationResult>> continuation) {
        final Task<TContinuationResult> next = new Task<>();
        whenDoneOnMain(new Runnable() {
            @Override
            public void run() {
                final Task<TContinuationResult> inner;
                try {
                    inner = continuation.then(Task.this);
                } catch (Exception e) {
                    next.setException(unwrap(e));
                    return;
                }
                if (inner == null) {
                    next.setException(new NullPointerException("Continuation returned null"));
                    return;
                }
                inner.whenDone(new Runnable() {
                    @Override
                    public void run() {
                        next.finish(inner.result, inner.exception);
                    }
                });
            }
        });
        return next;
    }

    // A failed task's getResult() inside a continuation passes on the original failure.
    private static Exception unwrap(Exception e) {
        if (e instanceof RuntimeExecutionException && e.getCause() instanceof Exception) {
            return (Exception) e.getCause();
        }
        return e;
    }
}
