/*
 * Fetches every page of groups on a background thread through ApiPager, then reports once to the
 * callback. A failed fetch gives a failed result carrying the pager's error and no queue. A
 * successful fetch gives a successful result carrying one post-group task per received group.
 */
package com.weldator.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class GroupsFetchTask extends ThreadedTask<ApiPager.PagerResult<ApiClient.GroupModel>> {

    final ManagerGroups.TaskRunner runner;
    final ManagerGroups.Task task;
    final ManagerGroups.TaskRunner.Callback callback;
    final ApiClient client;

    GroupsFetchTask(ManagerGroups.TaskRunner runner, Context context, ApiClient client, ManagerGroups.Task task,
            ManagerGroups.TaskRunner.Callback callback) {
        super(context);
        this.runner = runner;
        this.client = client;
        this.task = task;
        this.callback = callback;
    }

    @Override
    protected ApiPager.PagerResult<ApiClient.GroupModel> doInBackground() {
        Logger.debug("GROUPS", "Getting groups");
        return new ApiPager<ApiClient.GroupModel>().fetchAllPages(client, new GroupsPagerTask(this));
    }

    @Override
    protected void onResult(ApiPager.PagerResult<ApiClient.GroupModel> result) {
        if (!result.isSuccess()) {
            callback.onResult(new ManagerGroups.TaskRunner.Result(task, false, null, result.error));
            return;
        }

        Logger.info("GROUPS", "received " + result.resources.size() + " groups");

        // Three received groups give three post-group tasks in the same order. No groups gives an
        // empty queue, still reported as success.
        List<ManagerGroups.Task> queue = new ArrayList<>();
        for (ApiClient.GroupModel group : result.resources) {
            queue.add(ManagerGroups.Task.obtainPostGroupTask(group.id));
        }
        callback.onResult(new ManagerGroups.TaskRunner.Result(task, true, queue, null));
    }
}
