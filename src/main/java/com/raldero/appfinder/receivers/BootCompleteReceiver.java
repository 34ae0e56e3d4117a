/*
 * After boot, restores the ongoing notification and, when the keep-memory preference is on, starts
 * KeepMemoryService. Preferences are initialized first because both steps read them. Each step has
 * its own try block, so a failure in the notification step still lets the service start.
 */
package com.raldero.appfinder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldero.appfinder.helper.NotificationHelper;
import com.raldero.appfinder.service.KeepMemoryService;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		PreferencesManagerNeo.getInstance().init(context, "default_prefs");
		try {
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				NotificationHelper.refreshNotifications();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (PreferencesManagerNeo.getInstance().isKeepMemory() && Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				context.startService(new Intent(context, KeepMemoryService.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
