/*
 * Loads a device's positions from the analytics API and merges them with positions still queued
 * for upload, then notifies the runner's receiver. doInBackground pages through server results,
 * and it returns null if any request fails. When the window holds nothing, it falls back to the
 * newest position the API returns up to the runner's from value. deliverPositions posts an error
 * task for null, and otherwise posts a success task with the merged list sorted by time in the
 * requested direction.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import retrofit2.Call;

class PositionsFetchTask extends ContextTask {

    final PositionsFetchRunner runner;

    PositionsFetchTask(PositionsFetchRunner runner, Context context) {
        super(context);
        this.runner = runner;
    }

    /**
     * Keys are whole seconds, so 12000 ms and 12999 ms share key 12 and only one survives. Server
     * positions go in first and the ones still queued for upload overwrite them. Queued pushes
     * overwrite queued confirmations at the same second.
     */
    private LinkedList<WeldaTor.Location> mergePositions(LinkedList<ApiClient.PositionModel> result) {
        // Server positions and queued ones are keyed the same way, so at most one location per
        // second reaches the receiver.
        HashMap<Long, WeldaTor.Location> map = new HashMap<>();
        for(WeldaTor.Location location : this.toLocations(result)) {
            map.put(location.getTime()/1000L, location);
        }
        for(WeldaTor.Location location : new LinkedList<>(this.toLocationsFromPositions(this.runner.weldaTor.service.mainModule.positionUpload.getConfirmQueue()))) {
            // A queued confirmation counts if its visit reaches the start. At 100 s with
            // visitDuration 50, it is kept for a start of 140 s. Both bounds are inclusive.
            if((location.getTime()/1000L + location.visitDuration >= this.runner.startDate.getTime()/1_000L) && (location.getTime()/1000L <= this.runner.endDate.getTime()/1000L)) {
                map.put(location.getTime()/1000L, location);
            }
        }
        for(WeldaTor.Location location : new LinkedList<>(this.toLocationsFromPositions(this.runner.weldaTor.service.mainModule.positionUpload.getPushQueue()))) {
            // Queued pushes must fall inside the window by their own timestamp. Both bounds
            // are inclusive.
            if((location.getTime()/1000L >= this.runner.startDate.getTime()/1_000L) && (location.getTime()/1000L <= this.runner.endDate.getTime()/1000L)) {
                map.put(location.getTime()/1000L, location);
            }
        }
        // HashMap values have no fixed order, so the sort below is the only thing that orders the
        // result.
        LinkedList<WeldaTor.Location> locations = new LinkedList<>(map.values());
        // sort
        Collections.sort(locations, (first, second) -> {
            if(first == null) return -1;
            if(second == null) return -1;
            // The sort compares the time field, not the second key. With descending, times 5000
            // and 3000 put 5000 first; otherwise 3000 comes first.
            if(this.runner.descending) {
                return Long.compare(second.time, first.time);
            }
            else {
                return Long.compare(first.time, second.time);
            }
        });
        return locations;
    }

    /**
     * Converts each server model with the WeldaTor.Location constructor, keeping list order.
     */
    private LinkedList<WeldaTor.Location> toLocations(LinkedList<ApiClient.PositionModel> positions) {
        LinkedList<WeldaTor.Location> locations = new LinkedList<>();
        for (ApiClient.PositionModel position : positions) {
            locations.add(new WeldaTor.Location(position));
        }

        return locations;
    }

    /**
     * Converts queued upload entries with extractAnalyticsModel so they can share the map with
     * server positions.
     */
    private LinkedList<WeldaTor.Location> toLocationsFromPositions(LinkedList<Position> positions) {
        LinkedList<WeldaTor.Location> locations = new LinkedList<>();
        for (Position position : positions) {
            locations.add(position.extractAnalyticsModel());
        }

        return locations;
    }

    @Nullable
    private ApiClient.ApiResponse<ApiClient.Page<ApiClient.PositionModel>> fetchPage(Call<ApiClient.Page<ApiClient.PositionModel>> positionsCall) {
        // A failed request, a null body and null items all return null. Callers therefore need one
        // null check before reading body.items.
        ApiClient.ApiResponse apiResponse = this.runner.client.performRequest(positionsCall);
        Logger.info("CLIENT_APP", "Response status " + apiResponse.status.statusCode.name());

        if(!apiResponse.isSuccess()) {
            Logger.warning("CLIENT_APP", "unsuccessful response while getting positions");
            return null;
        }
        if(apiResponse.body == null) {
            Logger.error("CLIENT_APP", "null resource in getting positions response");
            return null;
        }
        if(((ApiClient.Page)apiResponse.body).items == null) {
            Logger.error("CLIENT_APP", "null items in getting positions response");
            return null;
        }
        Logger.debug("CLIENT_APP", "received " + ((ApiClient.Page)apiResponse.body).items.length + " positions");
        return apiResponse;
    }

    /**
     * Asks for one item at index 0 sorted by "-timestamp" with no lower bound. This returns the
     * newest position up to the given value, or null on failure or an empty page. Extra items are
     * only logged, and the first is used.
     */
    private ApiClient.PositionModel fetchLastPosition(ApiClient apiClient, String to) {
        ApiClient.IAnalyticsApi api = (ApiClient.IAnalyticsApi) apiClient.getApi(ApiClient.ApiEndpoint.ANALYTICS);

        ApiClient.ApiResponse<ApiClient.Page<ApiClient.PositionModel>> pageResponse = this.fetchPage(api.getPositions(this.runner.weldaTor.service.mainModule.module.getId(), null, to, 1, 0, "-timestamp"));
        if (pageResponse == null) return null;

        if (pageResponse.body.items.length == 0) {
            Logger.warning("CLIENT_APP", "No location found for the device");
            return null;
        }
        if (pageResponse.body.items.length > 1) {
            Logger.error("CLIENT_APP", "More than one item found while getting last location\n size: " + pageResponse.body.items.length);
        }
        return pageResponse.body.items[0];
    }

    @Override
    protected LinkedList<ApiClient.PositionModel> doInBackground() {
        // Requests pages of 100 and advances index by the count received. For 137 positions, the
        // first call uses index 0 and returns 100 with hasMore; the second uses index 100, returns
        // 37 without hasMore, and the loop returns all 137.
        LinkedList<ApiClient.PositionModel> positions = new LinkedList<>();
        int index = 0;
        while(true) {
            ApiClient.IAnalyticsApi api = (ApiClient.IAnalyticsApi) this.runner.client.getApi(ApiClient.ApiEndpoint.ANALYTICS);
            ApiClient.ApiResponse<ApiClient.Page<ApiClient.PositionModel>> pageResponse = this.fetchPage(api.getPositions(this.runner.weldaTor.service.mainModule.module.getId(), this.runner.from, this.runner.to, 100, index, this.runner.sort));
            // A failure on any page drops the pages already collected, so the receiver gets the
            // error path.
            if (pageResponse == null) return null;

            Collections.addAll(positions, pageResponse.body.items);

            if (!pageResponse.body.paging.hasMore) {
                if(positions.isEmpty()) {
                    // The lookup is bounded by the runner's from value, so an empty window yields
                    // the last position before it, if the API has one.
                    final ApiClient.PositionModel lastPosition = this.fetchLastPosition(this.runner.client, this.runner.from);
                    if(lastPosition != null) positions.add(lastPosition);
                }
                return positions;
            }

            index += pageResponse.body.items.length;

        }
    }

    /**
     * A null result means a request failed.
     */
    protected void deliverPositions(LinkedList<ApiClient.PositionModel> result) {
        if(result == null) {
            this.runner.receivers.post(new LocationsErrorNotifyTask(this), this.runner.receivers.getReceiver());
        }
        else {
            final LinkedList<WeldaTor.Location> locations = this.mergePositions(result);
            this.runner.receivers.post(new LocationsSuccessNotifyTask(this, locations), this.runner.receivers.getReceiver());
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        this.deliverPositions((LinkedList<ApiClient.PositionModel>) o);
    }
}
