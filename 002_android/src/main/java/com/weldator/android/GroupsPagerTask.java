package com.weldator.android;

import retrofit2.Call;

/**
 * Builds the request for one page of groups matching the fetch task's name and label.
 */
class GroupsPagerTask implements ApiPager.PageCallFactory<ApiClient.GroupModel> {
    private final GroupsFetchTask fetchTask;

    GroupsPagerTask(GroupsFetchTask fetchTask) {
        this.fetchTask = fetchTask;
    }

    @Override
    public Call<ApiClient.NewPage<ApiClient.GroupModel>> createCall(String offset) {
        ApiClient.IAnalyticsApi api = fetchTask.client.getApi(ApiClient.ApiEndpoint.ANALYTICS);
        // Pages of up to 100 groups; the offset of the previous page drives the next request.
        return api.getGroups(fetchTask.task.groupName, fetchTask.task.label, offset, 100);
    }
}
