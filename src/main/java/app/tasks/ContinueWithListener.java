/*
 * Chains one task to another. As a completion listener on the first task, it schedules a
 * ContinuationRunnable on its executor. As a success, failure and cancel listener on the task the
 * continuation returns, it settles completionSource with that outcome.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinueWithListener<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult>, OnCompleteListener<TResult> {
    /**
     * Package-private so ContinuationRunnable can call it.
     */
    final Continuation<TResult, TContinuationResult> continuation;
    private final Executor executor;
    private final TaskCompletionSource<TContinuationResult> completionSource;

    public ContinueWithListener(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // The continuation runs on the executor passed in, not on the thread that completed the
        // task.
        this.executor.execute(new ContinuationRunnable(this, task));
    }

    @Override
    public final void onCanceled() {
        this.completionSource.cancel();
    }

    @Override
    public final void onSuccess(TContinuationResult tContinuationResult) {
        this.completionSource.setResult(tContinuationResult);
    }

    @Override
    public final void onFailure(Exception exception) {
        this.completionSource.setException(exception);
    }
}
