/*
 * Holds one positions query: the client, from and to bounds, sort key, date window, order flag and
 * receivers. Running it starts a PositionsFetchTask that reads all of these back through its
 * runner field. The string bounds and sort go to the API request, while startDate, endDate and
 * descending drive the local merge of queued uploads.
 */
package com.weldator.android;

import java.util.Date;

class PositionsFetchRunner implements Runnable {
    final WeldaTor weldaTor;
    final ApiClient client;
    final String from;
    final String to;
    final String sort;
    final ReceiverRegistry receivers;
    final Date startDate;
    final Date endDate;
    final boolean descending;

    PositionsFetchRunner(WeldaTor weldaTor, ApiClient client, String from, String to, String sort, ReceiverRegistry receivers, Date startDate, Date endDate, boolean descending) {
        this.weldaTor = weldaTor;
        this.client = client;
        this.from = from;
        this.to = to;
        this.sort = sort;
        this.receivers = receivers;
        this.startDate = startDate;
        this.endDate = endDate;
        this.descending = descending;
    }

    @Override
    public void run() {
        // A new task is created on each run, so one runner can start several independent fetches.
        PositionsFetchTask task = new PositionsFetchTask(this, this.weldaTor.service.getContext());
        task.execute();
    }
}
