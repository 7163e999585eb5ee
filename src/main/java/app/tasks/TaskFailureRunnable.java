/*
 * Delivers a failed task's exception to the listener held by a FailureDispatcher.
 */
package app.tasks;

final class TaskFailureRunnable implements Runnable {
    private final FailureDispatcher holder;
    private final Task task;

    TaskFailureRunnable(FailureDispatcher failureDispatcher, Task task) {
        this.holder = failureDispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        // The listener is checked and called under the dispatcher's lock, and a null listener
        // simply skips delivery.
        synchronized (this.holder.lock) {
            if (this.holder.listener != null) {
                this.holder.listener.onFailure(this.task.getException());
            }
        }
    }
}
