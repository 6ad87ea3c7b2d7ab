/*
 * Fetches every page of groups matching the task's group name and label from the analytics API,
 * then turns the groups into follow-up tasks for the callback. The Pager result built by
 * loadGroupsPage is the value deliverGroups receives. On failure the callback gets the pager's
 * error and no tasks. On success it gets one post-group task per group id.
 */
package com.weldator.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

class GroupsFetchTask extends ContextLoader<Pager.PagerResult<ApiClient.GroupModel>> {
        final ApiClient client;
        final ManagerGroups.Task task;
        final ManagerGroups.GroupsLoader loader;
        final ManagerGroups.GroupsLoader.GroupsCallback callback;

        GroupsFetchTask(ManagerGroups.GroupsLoader loader, Context context, ApiClient apiClient, ManagerGroups.Task task, ManagerGroups.GroupsLoader.GroupsCallback callback) {
            super(context);
            this.loader = loader;
            this.client = apiClient;
            this.task = task;
            this.callback = callback;
        }

        @Override
        protected Pager.PagerResult<ApiClient.GroupModel> loadGroupsPage() {
            Logger.debug("GROUPS","Getting groups");
            return new Pager<ApiClient.GroupModel>().fetchAll(client, new Pager.PagerSource<ApiClient.GroupModel>() {
                @Override
                public Call<ApiClient.NewPage<ApiClient.GroupModel>> fetchPage(String nextPageToken) {
                    ApiClient.IAnalyticsApi api = client.getApi(ApiClient.ApiEndpoint.ANALYTICS);
                    // Each page request asks for up to 100 groups and passes the previous page's
                    // token, so Pager can keep requesting until no pages remain.
                    return api.getGroups(task.groupName, task.label, nextPageToken, 100);
                }
            });
        }

        @Override
        protected void deliverGroups(Pager.PagerResult<ApiClient.GroupModel> pagerResult) {
            if(!pagerResult.isSuccess()){
                // A failed fetch reports no tasks, even if some pages had already arrived.
                callback.onResult(new ManagerGroups.GroupsLoader.GroupsResult(task,false,null,pagerResult.error));
                return;
            }

            Logger.info("GROUPS","received "+pagerResult.items.size()+" groups");
            List<ManagerGroups.Task> nextTasks = new ArrayList<>();

            for(ApiClient.GroupModel model : pagerResult.items){
                // Groups are mapped in the order the pager returned them.
                nextTasks.add(ManagerGroups.Task.obtainPostGroupTask(model.id));
            }

            callback.onResult(new ManagerGroups.GroupsLoader.GroupsResult(task, true, nextTasks, null));
        }
    }
