package com.weldator.android;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.gson.Gson;

/**
 * Keeps delayed actions per worker and runs each of them once when its timer event arrives
 */
class CommonActionLayer
{
    /**
     * An actionRunnable is launched once and is then removed from memory.
     */
    interface ActionRunnable
    {
        void run();
    }

    private final WeldaTorService weldaTorService;

    /**
     * Worker ids are 0, 1, 2 and so on, one per request. Action ids are counted separately for
     * each worker.
     */
    private int nextWorkerId;
    private final SparseArray<SparseArray<ActionRunnable>> actions; // actions are indexed by worker ID, then by action ID
    private final SparseIntArray actionIdCounters;

    /**
     * Creates the worker's map on first use. The action stays stored under its id until it is
     * launched.
     */
    private Action.ID createAction(int actionWorkerId, Runnable runnable)
    {
        if(this.actions.get(actionWorkerId) == null)
        {
            Logger.debug("ACTION_LAYER", "null entry for worker ID: " + actionWorkerId);

            this.actions.append(actionWorkerId, new SparseArray<>());
        }

        Action action = new Action(actionWorkerId, this.nextActionId(actionWorkerId), runnable);

        try
        {
            Logger.debug("ACTION_LAYER", "Created action with ID: " + new Gson().toJson(action.actionKey));
        }
        catch (Exception ignored)
        {
        }

        this.actions.get(actionWorkerId).append(action.actionKey.action, action);

        return action.actionKey;
    }

    int nextWorkerIdValue()
    {
        Logger.debug("ACTION_LAYER", "Worker ID requested: " + this.nextWorkerId);

        return this.nextWorkerId++;
    }

    /**
     * Only the action key travels in the timer bundle, as JSON under ACTION_ID. If sending fails,
     * the error is logged and the action remains stored.
     */
    void postDelayedAction(int actionWorkerId, int delayInMs, MessageKeys event, Runnable runnable)
    {
        Logger.info("ACTION_LAYER", "Posting Delayed Action");

        //create action
        Action.ID actionKey = this.createAction(actionWorkerId, runnable);

        //enqueue action
        try
        {
            String actionKeyString = new Gson().toJson(actionKey);
            Logger.debug("ACTION_LAYER", "Action ID: " + actionKeyString);
            Bundle bundle = new Bundle();
            bundle.putString(MessageKeys.MessageKey.ACTION_ID.toString(), actionKeyString);

            new TimerScheduler(this.weldaTorService).send(event, delayInMs, bundle);
        }
        catch (Exception e)
        {
            Logger.error("ACTION_LAYER", "Error posting delayed action, cause: " + e.getClass().getName());
        }
    }

    /**
     * Unknown worker or action ids, such as an action already launched, are logged and ignored.
     */
    void launchAction(Action.ID actionId)
    {
        try
        {
            Logger.info("ACTION_LAYER", "Launching Action with id: " + new Gson().toJson(actionId));
        }
        catch(Exception ignored){}

        //check if I have actions for that worker
        if(this.actions.get(actionId.getWorkerId()) == null)
        {
            Logger.error("ACTION_LAYER", "Invalid worker ID");
            return;
        }

        //check if there is an action registered with that ActionId
        if(this.actions.get(actionId.getWorkerId()).get(actionId.getActionId()) == null)
        {
            Logger.error("ACTION_LAYER", "Invalid action ID");
            return;
        }

        //run the action and remove it from memory
        this.actions.get(actionId.getWorkerId()).get(actionId.getActionId()).run();
        // Removal after posting means each action is launched at most once. The task itself runs
        // later on the action's handler.
        this.actions.get(actionId.getWorkerId()).remove(actionId.getActionId());
    }

    CommonActionLayer(WeldaTorService weldaTorService)
    {
        this.nextWorkerId = 0;
        this.actions = new SparseArray<>();
        this.actionIdCounters = new SparseIntArray();

        this.weldaTorService = weldaTorService;
    }

    private int nextActionId(int actionWorkerId)
    {
        // SparseIntArray returns 0 for a missing key, so each worker's first action id is 0.
        int toReturn = this.actionIdCounters.get(actionWorkerId);

        this.actionIdCounters.append(actionWorkerId, toReturn + 1);

        return toReturn;
    }

    class Action implements ActionRunnable
    {
        private final ID actionKey;
        private final Handler handler;
        private final Runnable task;

        private Action(int actionWorkerId, int nextActionId, Runnable runnable)
        {
            this.actionKey = new ID(actionWorkerId, nextActionId);
            // Binds to the looper of the thread that creates the action, so the task runs on that
            // thread.
            this.handler = new Handler();
            this.task = runnable;
        }

        @Override
        public void run()
        {
            this.handler.post(this.task);
        }

        class ID implements ISerializable
        {
            private final int worker;
            private final int action;

            private ID(int workerId, int actionId)
            {
                this.worker = workerId;
                this.action = actionId;
            }

            int getWorkerId()
            {
                return this.worker;
            }

            int getActionId()
            {
                return this.action;
            }
        }
    }
}
