/*
 * Runs a task's continuation and wires the task it returns back into the parent listener, so the
 * outcome of that second task settles the parent's completion source.
 */
package app.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class ContinuationRunnable implements Runnable {
    private final ContinueWithListener parent;
    private final Task task;

    ContinuationRunnable(ContinueWithListener continueWithListener, Task task) {
        this.parent = continueWithListener;
        this.task = task;
    }

    @Override
    public final void run() {
        Task then;
        try {
            // A failure while getting the result or running the continuation is reported through
            // the parent. An ExecutionException yields its cause when that is an Exception,
            // cancellation yields onCanceled, and other exceptions pass through as they are.
            then = this.parent.continuation.then(this.task.getResult());
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                this.parent.onFailure((Exception) e.getCause());
                return;
            }
            this.parent.onFailure(e);
            return;
        } catch (CancellationException e) {
            this.parent.onCanceled();
            return;
        } catch (Exception e) {
            this.parent.onFailure(e);
            return;
        }
        // A continuation must return a task, so null fails the parent's source with a
        // NullPointerException.
        if (then == null) {
            this.parent.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        Executor executor = TaskExecutors.background;
        // All three outcomes of the returned task are delivered to the parent on the
        // TaskExecutors.background executor.
        then.addOnSuccessListener(executor, this.parent);
        then.addOnFailureListener(executor, this.parent);
        then.addOnCanceledListener(executor, this.parent);
    }
}
