/*
 * Delivers a successful task's result to the listener held by a SuccessDispatcher.
 */
package app.tasks;

final class TaskSuccessRunnable implements Runnable {
    private final SuccessDispatcher holder;
    private final Task task;

    TaskSuccessRunnable(SuccessDispatcher successDispatcher, Task task) {
        this.holder = successDispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        // The listener is checked and called under the dispatcher's lock, and a null listener
        // simply skips delivery.
        synchronized (this.holder.lock) {
            if (this.holder.listener != null) {
                this.holder.listener.onSuccess(this.task.getResult());
            }
        }
    }
}
