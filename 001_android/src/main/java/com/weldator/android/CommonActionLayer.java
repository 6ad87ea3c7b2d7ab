/*
 * Keeps Runnables under a worker and action id so that a push message sent now can trigger them
 * later. postDelayedAction registers the task and sends the message, carrying the id as JSON in
 * its data bundle, after the given delay. launchAction, given that id back, posts the task to its
 * Handler and forgets it. Worker ids come from nextWorkerId, and action ids count up separately
 * for each worker.
 */
package com.weldator.android;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.gson.Gson;

class CommonActionLayer {

    private final WeldaTorService service;

    private int nextWorkerId;
    private final SparseArray<SparseArray<Task>> actionsByWorker;
    private final SparseIntArray nextActionIds;

    interface Task {
        void execute();
    }

    CommonActionLayer(WeldaTorService service){
        this.service = service;
        nextWorkerId = 0;
        actionsByWorker = new SparseArray<>();
        nextActionIds = new SparseIntArray();
    }

    private int nextActionId(int workerId) {
        // SparseIntArray.get returns 0 for an unseen key, so each worker's action ids start at 0
        // and rise by one per call.
        int nextId = nextActionIds.get(workerId);
        nextActionIds.append(workerId, nextId + 1);
        return nextId;
    }

    private Action.ID createAction(int workerId, Runnable task){
        // A worker's action map is created on its first action.
        if(actionsByWorker.get(workerId) == null) {
            Logger.info("ACTION_LAYER", "null entry for worker ID: " + workerId);
            actionsByWorker.append(workerId, new SparseArray<>());
        }

        Action action = new Action(workerId, nextActionId(workerId), task);
        // Logging failures are swallowed so the action is still registered.
        try {
            Logger.info("ACTION_LAYER", "Created action with ID: " + new Gson().toJson(action.id));
        }
        catch (Exception e) {
            // ignore
        }
        actionsByWorker.get(workerId).append(action.id.action, action);

        return action.id;
    }

    int nextWorkerId(){
        Logger.info("ACTION_LAYER", "Worker ID requested: " + nextWorkerId);
        // Post-increment, so the first caller gets 0.
        return nextWorkerId++;
    }

    void postDelayedAction(int workerId, int delay, PushMessage push, Runnable task){
        Logger.debug("ACTION_LAYER", "Posting Delayed Action");
        Action.ID id = createAction(workerId, task);
        try {
            // Gson writes the ID's worker and action fields; this text travels in the message data
            // under the ACTION_ID key.
            String idString = new Gson().toJson(id);
            Logger.info("ACTION_LAYER", "Action ID: " + idString);
            Bundle data = new Bundle();
            data.putString(PushMessage.Key.ACTION_ID.toString(), idString);
            new MessageSender(service).send(push, delay, data);
        }
        catch (Exception e) {
            Logger.error("ACTION_LAYER", "Error posting delayed action, cause: " + e.getClass().getName());
        }
    }

    void launchAction(Action.ID id){
        try {
            String idString = new Gson().toJson(id);
            Logger.debug("ACTION_LAYER", "Launching Action with id: " + idString);
        }
        catch (Exception e) {
            // ignore
        }

        // Unknown worker or action ids are logged and ignored.
        if(actionsByWorker.get(id.worker) == null) {
            Logger.error("ACTION_LAYER", "Invalid worker ID");
            return;
        }

        if(actionsByWorker.get(id.worker).get(id.action) == null) {
            Logger.error("ACTION_LAYER", "Invalid action ID");
            return;
        }

        // execute only posts the task, so it runs later on the Handler's thread; removing the
        // entry afterwards lets each action launch once, and repeating the id hits the
        // invalid-action branch.
        actionsByWorker.get(id.worker).get(id.action).execute();
        actionsByWorker.get(id.worker).remove(id.action);
    }

    class Action implements Task {
        final CommonActionLayer owner;

        private final ID id;
        private final Handler handler;
        private final Runnable task;

        private Action(int workerId, int actionId, Runnable task) {
            owner = CommonActionLayer.this;
            id = new ID(workerId, actionId);
            // The no-argument Handler binds to the Looper of the thread creating the action, the
            // one calling postDelayedAction, so tasks run back on that thread.
            handler = new Handler();
            this.task = task;
        }

        @Override
        public void execute() {
            handler.post(task);
        }

        class ID implements ISerializable {

            private final int worker;
            private final int action;

            private ID(int workerId, int actionId) {
                worker = workerId;
                action = actionId;
            }

            int getWorkerId() { return worker; }

            int getActionId() { return action; }

        }
    }
}
