package com.weldator.android;

/**
 * Runs a runnable or a module update task again.
 */
class RetryRunnable implements Runnable {
    private final Runnable runnable;
    private final ModuleUpdateTask task;

    RetryRunnable(Runnable runnable) {
        this.runnable = runnable;
        this.task = null;
    }

    RetryRunnable(ModuleUpdateTask task) {
        this.runnable = null;
        this.task = task;
    }

    @Override
    public void run() {
        if (task != null) {
            task.execute();
        } else {
            runnable.run();
        }
    }
}
