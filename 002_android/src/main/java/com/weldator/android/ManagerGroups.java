package com.weldator.android;

import java.util.List;

/**
 * Joins this device to the project's groups. A fetch task lists the groups whose labels contain
 * the device label ({@link LabelManager}); each group found becomes a post-group task that
 * registers the device in it. A task that fails with other than a client error runs again after
 * the backoff of its error.
 */
class ManagerGroups {
    private final WeldaTorService service;

    ManagerGroups(WeldaTorService service) {
        this.service = service;
    }

    /**
     * Without a device label there is nothing to match, so no task runs.
     */
    void start(ApiClient apiClient) {
        String label = LabelManager.getLabel();
        if (label.isEmpty()) {
            Logger.debug("GROUPS", "No label set");
            return;
        }
        new TaskRunner(service, apiClient).run(Task.obtainFetchGroupsTask(null, label));
    }

    static class Task {
        enum Type {FETCH_GROUPS, POST_GROUP}

        final Type type;
        final String groupName;
        final String label;
        final String groupId;

        private Task(Type type, String groupName, String label, String groupId) {
            this.type = type;
            this.groupName = groupName;
            this.label = label;
            this.groupId = groupId;
        }

        static Task obtainFetchGroupsTask(String groupName, String label) {
            return new Task(Type.FETCH_GROUPS, groupName, label, null);
        }

        static Task obtainPostGroupTask(String groupId) {
            return new Task(Type.POST_GROUP, null, null, groupId);
        }
    }

    /**
     * Runs tasks on background threads; results come back on the thread that ran them, which
     * must have a Looper (the service thread).
     */
    static class TaskRunner {
        interface Callback {
            void onResult(Result result);
        }

        /**
         * nextTasks are run after a successful task; error is null on success.
         */
        static class Result {
            final Task task;
            final boolean success;
            final List<Task> nextTasks;
            final ErrorCode error;

            Result(Task task, boolean success, List<Task> nextTasks, ErrorCode error) {
                this.task = task;
                this.success = success;
                this.nextTasks = nextTasks;
                this.error = error;
            }
        }

        private final WeldaTorService service;
        private final ApiClient client;
        private final BackoffManager backoff = new BackoffManager();

        private final Callback callback = new Callback() {
            @Override
            public void onResult(final Result result) {
                if (result.success) {
                    backoff.resetBackoffs();
                    if (result.nextTasks != null) {
                        for (Task next : result.nextTasks) {
                            run(next);
                        }
                    }
                } else if (result.error == ErrorCode.CLIENT_ERROR) {
                    Logger.error("GROUPS", "Group task " + result.task.type + " refused");
                } else {
                    service.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TaskRunner.this.run(result.task);
                        }
                    }, backoff.getDelay(result.error));
                }
            }
        };

        TaskRunner(WeldaTorService service, ApiClient client) {
            this.service = service;
            this.client = client;
        }

        void run(final Task task) {
            switch (task.type) {
                case FETCH_GROUPS:
                    new GroupsFetchTask(this, service.getContext(), client, task, callback).execute();
                    break;
                case POST_GROUP:
                    new ThreadedTask<ApiClient.ApiResponse<ApiClient.GroupModel>>(service.getContext()) {
                        @Override
                        protected ApiClient.ApiResponse<ApiClient.GroupModel> doInBackground() {
                            Logger.debug("GROUPS", "Joining group " + task.groupId);
                            ApiClient.GroupModel group = new ApiClient.GroupModel();
                            group.id = task.groupId;
                            ApiClient.IAnalyticsApi api = client.getApi(ApiClient.ApiEndpoint.ANALYTICS);
                            // The device id is the module id.
                            return client.performRequest(api.registerToGroup(client.moduleId, group));
                        }

                        @Override
                        protected void onResult(ApiClient.ApiResponse<ApiClient.GroupModel> response) {
                            switch (response.status.statusCode) {
                                case SUCCESS:
                                    callback.onResult(new Result(task, true, null, null));
                                    break;
                                case CLIENT_ERROR:
                                    callback.onResult(new Result(task, false, null, ErrorCode.CLIENT_ERROR));
                                    break;
                                case SERVER_ERROR:
                                    callback.onResult(new Result(task, false, null, ErrorCode.SERVER_ERROR));
                                    break;
                                default:
                                    callback.onResult(new Result(task, false, null, ErrorCode.NULL_RESPONSE));
                                    break;
                            }
                        }
                    }.execute();
                    break;
            }
        }
    }
}
