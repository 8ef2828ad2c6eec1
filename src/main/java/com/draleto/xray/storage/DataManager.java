package com.draleto.xray.storage;

import com.draleto.xray.data.RepositoryData;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager class that keeps the repositories data and schedules syncing with the server
 */
public class DataManager {

    /**
     * Delegate interface used as a communication channel from the Manager to
     * upstream objects to inform about various events and states of communication
     */
    public interface IDelegate {

        /**
         * Called when a syncing status is changed.
         *
         * @param isSyncing boolean flag signalizing syncing status
         * @param errDescription an error description if the sync was stopped because of failure
         */
        void afterCloudSyncingStatusChanged(boolean isSyncing, String errDescription);

        /**
         * Called when the server (cloud) data are re-retrieved and made available.
         */
        void afterCloudDataRefreshed();
    }

    protected SharedData sharedData;
    private IDelegate delegate;

    private boolean isSyncing;
    private boolean isWasConnected;

    private long syncCheckIntervalMS;
    private long validCacheIntervalMS;
    private long majorDataCloudTime, forceOutdatedMajorDataCloudTime;
    protected long pendingDelayedSyncStepId, pendingMajorSyncRequestId;
    protected long pendingSyncRequestTime;
    // Time of the last failed sync request; while it is within the valid cache interval no new sync is attempted
    protected long failedSyncRequestTime;
    private List<RepositoryData> repositoriesData = null;

    /**
     * A default constructor
     */
    public DataManager(SharedData sharedData, long syncCheckIntervalMS, long validCacheIntervalMS) {
        this.sharedData = sharedData;
        this.syncCheckIntervalMS = syncCheckIntervalMS;
        this.validCacheIntervalMS = validCacheIntervalMS;
        // Both times start at 0, so the data count as outdated from the first step: any current
        // time exceeds 0 plus the cache interval.
        majorDataCloudTime = forceOutdatedMajorDataCloudTime = 0;
    }

    /**
     * Invalidates and disables the storage to make it unusable.
     */
    public void finish() {
        setDelegate(null);
    }

    /**
     * Single setter for a delegate which receives the manager's notifications.
     * A not null delegate starts syncing (if it is not running yet); a null one stops syncing.
     * Calling it several times with a delegate while syncing, or with null while not syncing, is a no-op.
     *
     * @param newDelegate the shared instance of the IDelegate protocol
     */
    public void setDelegate(IDelegate newDelegate) {
        if (newDelegate != null) {
            if (!isSyncing) {
                // The order matters. The connection check runs while isSyncing is still false, so
                // its invalidation cannot schedule a step. The single immediate step is scheduled
                // only after isSyncing is set.
                delegate = newDelegate;
                afterNetworkConnectionStateChanged();
                isSyncing = true;
                scheduleServerSyncStep(true);
            }
        } else {
            if (isSyncing) {
                // Clearing the id makes any delayed step that is already posted ignore itself when
                // it fires.
                pendingDelayedSyncStepId = 0;
                delegate = null;
                // Resetting isWasConnected makes the next start treat the connection as new and
                // invalidate the cloud data.
                isSyncing = isWasConnected = false;
            }
        }
    }

    /**
     * Returns the held list itself, or null while nothing has been added or set.
     */
    public List<RepositoryData> getRepositoriesData() {
        return repositoriesData;
    }

    public void addRepositoryData(RepositoryData repositoryData) {
        if (repositoriesData == null) {
            repositoriesData = new ArrayList<>();
        }
        repositoriesData.add(repositoryData);
    }

    /**
     * Keeps the given list as is; a null brings back the state before any repository was added.
     */
    public void setRepositoriesData(List<RepositoryData> repositoriesData) {
        this.repositoriesData = repositoriesData;
    }

    /**
     * Tracks the network connection status. On a new connection (or while a failed sync
     * is remembered) the cloud data are invalidated so the sync starts again.
     */
    public void afterNetworkConnectionStateChanged() {
        if (isConnected()) {
             // New connection is met - server data to be invalidated with drop of failed sync outdate
            if (!isWasConnected || failedSyncRequestTime != 0) {
                invalidateCloudData();
            }
            isWasConnected = true;
        } else {
            isWasConnected = false;
        }
    }

    // Sync is active when the current sync step has not been completed yet
    public boolean isSyncingServerData() {
        return pendingMajorSyncRequestId != 0;
    }

    // Schedules a delayed sync step unless a sync is running, or the connection is up with no recent failure and the data are outdated
    protected void tryNextServerSyncStep() {
        if (!isSyncingServerData()) {
            boolean connected = isConnected();
            if (connected) {
                long currTime = System.currentTimeMillis();
                // Example: with validCacheIntervalMS 60000 and majorDataCloudTime 10000, the data
                // count as outdated after 70000, or earlier once forceOutdatedMajorDataCloudTime
                // is later than 10000. A failure at 20000 keeps this branch from returning until
                // 80000.
                if ((failedSyncRequestTime == 0 || currTime > failedSyncRequestTime + validCacheIntervalMS) && (currTime > majorDataCloudTime + validCacheIntervalMS || forceOutdatedMajorDataCloudTime > majorDataCloudTime)) {
                    return;
                }
            }
            scheduleServerSyncStep(false);
        }
    }

    private boolean isConnected() {
        // A null connection flag counts as disconnected.
        return sharedData != null && Boolean.TRUE.equals(sharedData.getConnected());
    }

    // Marks the cloud data as outdated so the next sync activity refreshes it
    private void invalidateCloudData() {
        // Stamping the current time makes forceOutdatedMajorDataCloudTime newer than any earlier
        // majorDataCloudTime. Clearing the failure time lifts the back-off after a failed sync.
        forceOutdatedMajorDataCloudTime = System.currentTimeMillis();
        failedSyncRequestTime = 0;
        if (pendingMajorSyncRequestId != 0) {
            // pendingMajorSyncRequestId is kept as is - only pendingSyncRequestTime is invalidated here
            pendingSyncRequestTime = 0;
        }
        quickenSync();
    }

    // If the server says that some significant data from it are updated the current cloud data are actually forced to be re-obtained by this method
    public void afterServerInvalidateNotification() {
        invalidateCloudData();
    }

    // Reduces the check delay for data syncing by scheduling the immediate next sync step call for the case when it does not happen at the moment
    // At the same time, this call will have no action when the next step is scheduled now already
    private void quickenSync() {
        if (isSyncing && pendingDelayedSyncStepId == 0) {
            scheduleServerSyncStep(true);
        }
    }

    /**
     * Calls the next server sync step either immediately or after the regular check interval.
     * A delayed step runs only if it is still the latest scheduled one and syncing is active.
     *
     * @param immediate boolean flag signalizing whether it is necessary to call the tryNextServerSyncStep immediately
     */
    private void scheduleServerSyncStep(boolean immediate) {
        if (isSyncing) {
            if (immediate) {
                pendingDelayedSyncStepId = 0;
                tryNextServerSyncStep();
            } else {
                final long finalRequestId;
                // Each delayed step carries a fresh id. A later schedule replaces it and an
                // immediate step clears it, so only the latest posted step runs.
                pendingDelayedSyncStepId = finalRequestId = sharedData.getCommonIdGenerator().getNextID();
                sharedData.getUiHandler().postDelayed(new Runnable() {
                    public void run() {
                        if (finalRequestId == pendingDelayedSyncStepId && isSyncing) {
                            pendingDelayedSyncStepId = 0;
                            tryNextServerSyncStep();
                        }
                    }
                }, syncCheckIntervalMS);
            }
        }
    }
}
