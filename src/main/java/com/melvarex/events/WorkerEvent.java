package com.melvarex.events;

/**
 * Posted when a WorkerFragment background task has finished (or, for a transfer, started), with
 * the id of that task: "refresh_library_task", "transfer_started_task" or
 * "transfer_completed_task".
 */
public class WorkerEvent {
    private final String taskId;

    public WorkerEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
