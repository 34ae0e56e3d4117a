package com.raldero.appfinder.helper;

/**
 * Data objects of asynchronous tasks
 */
public class TaskProgress {
    private TaskState state;
    private int progress;

    /**
     * The state is fixed at construction. Progress stays 0 until setProgress is called.
     */
    public TaskProgress(TaskState state) {
        this.state = state;
    }

    public TaskState getState() {
        return state;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public static enum TaskState {
        /** Tasks under way */
        PROGRESS,

        /** Task completed */
        COMPLETE,

        /** Task Canceled  */
        CANCELED
    }
}
