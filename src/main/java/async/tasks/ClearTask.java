package async.tasks;

/**
 * A runnable that passes 0 back to its owner.
 */
final class ClearTask implements Runnable {
    /**
     * Set once at construction; every run reports to this same owner.
     */
    private final TaskOwner owner;

    ClearTask(TaskOwner fetcher) {
        this.owner = fetcher;
    }

    @Override
    public final void run() {
        // The value handed over is always 0.
        TaskOwner.access$2000(owner, 0);
    }

}
