/*
 * Keeps a "syncing server data" job message in step with the data manager's sync state while the
 * fragment is visible, and shows a snackbar when a sync reports an error. The message is opened
 * and closed only while showCloudSyncMessages is true, and pendingCloudSyncId records the open
 * message so it can be ended on a later check or when the fragment is hidden.
 */
package com.draleto.xray.fragments;

import com.draleto.xray.R;

public abstract class FragmentRoot extends FragmentBase {

    /**
     * Id of the open sync job message; 0 means none is open, so each path that ends the message
     * resets it to 0.
     */
    private long pendingCloudSyncId;
    private boolean showCloudSyncMessages = false;

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();

        syncProgressIndicator();
    }

    @Override
    protected void onBecameInvisible() {
        // Ends an open message without checking showCloudSyncMessages, so a hidden fragment never
        // leaves it running.
        if (pendingCloudSyncId != 0) {
            messageJobEnded(pendingCloudSyncId);
            pendingCloudSyncId = 0;
        }

        super.onBecameInvisible();
    }

    protected void afterSyncStatusChanged(boolean hasError, String errorMessage) {
        if (!isBecameInvisible()) {
            syncProgressIndicator();

            if (hasError && showCloudSyncMessages) {
                if (errorMessage == null) {
                    errorMessage = getString(R.string.syncing_server_data_failed);
                }
                showMessageErrorSnackbar(errorMessage);
            }
        }
    }

    private void syncProgressIndicator() {
        FragmentSharedData sharedData = getFragmentSharedData();
        boolean isSync = sharedData != null
                && sharedData.getSharedData().getDataManager() != null
                && sharedData.getSharedData().getDataManager().isSyncingServerData();

        if (isSync) {
            if (pendingCloudSyncId == 0 && showCloudSyncMessages) {
                pendingCloudSyncId = getNewRequestId(sharedData);
                messageJobStarted(pendingCloudSyncId, getString(R.string.syncing_server_data), false);
            }
        } else {
            if (pendingCloudSyncId != 0 && showCloudSyncMessages) {
                messageJobEnded(pendingCloudSyncId);
                pendingCloudSyncId = 0;
            }
        }
    }
}
