/*
 * Delivers a completed task to the listener held by a CompleteDispatcher.
 */
package app.tasks;

final class TaskCompleteRunnable implements Runnable {
    private final CompleteDispatcher holder;
    private final Task task;

    TaskCompleteRunnable(CompleteDispatcher completeDispatcher, Task task) {
        this.holder = completeDispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        // The listener is checked and called under the dispatcher's lock, and a null listener
        // simply skips delivery.
        synchronized (this.holder.lock) {
            if (this.holder.listener != null) {
                this.holder.listener.onComplete(this.task);
            }
        }
    }
}
