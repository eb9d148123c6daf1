/*
 * Feeds the current set of active notifications to the badge bridge. Posting, removal and listener
 * connection each call refreshBadgeCounts, which reads the whole snapshot and passes it with the
 * application context to BadgeNativeBridge.updateFromNotifications. No per-notification state
 * lives in the service, so every update is a full recount rather than a delta. A disconnect only
 * logs, and the counts last pushed stay as they are.
 */
package com.qualeren.metalboxlauncher;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * NotificationListenerService that keeps the native badge state in sync with the
 * platform's active notifications.
 *
 * After every notification event the full active notification snapshot is re-read
 * (getActiveNotifications) and handed to {@link BadgeNativeBridge}.
 */
public class BadgeNotificationListener extends NotificationListenerService {
    private static final String TAG = "BadgeNotifListener";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service onCreate — NotificationListenerService instance created");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // A null notification is logged as "null" rather than dereferenced, and the refresh still
        // runs.
        Log.d(TAG, "Notification posted: " + (sbn != null ? sbn.getPackageName() : "null"));
        refreshBadgeCounts();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Re-read the full active notification snapshot instead of using only the
        // removed notification.
        Log.d(TAG, "Notification removed: " + (sbn != null ? sbn.getPackageName() : "null"));
        refreshBadgeCounts();
    }

    @Override
    public void onListenerConnected() {
        Log.i(TAG, "NotificationListenerService connected — will refresh all badge counts");
        // When the listener connects, refresh badge counts from the current snapshot.
        refreshBadgeCounts();
    }

    @Override
    public void onListenerDisconnected() {
        Log.w(TAG, "NotificationListenerService disconnected");
    }

    private void refreshBadgeCounts() {
        try {
            // The snapshot may be null; the log then reports 0, and the null array is passed to
            // the bridge unchanged.
            StatusBarNotification[] active = getActiveNotifications();
            Log.d(TAG, "refreshBadgeCounts: active notifications = " + (active != null ? active.length : 0));
            BadgeNativeBridge.updateFromNotifications(getApplicationContext(), active);
        } catch (Exception e) {
            Log.e(TAG, "Error refreshing badge counts", e);
        }
    }
}
