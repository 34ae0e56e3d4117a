/*
 * Sets up process-wide state when the app process starts. It initializes notifications,
 * preferences, the context holder, the app initializer and the database, then copies layout
 * settings from preferences into static DisplayDimens fields. After that it loads the chosen icon
 * pack and starts the keep-memory service if needed. The order matters, because every later step
 * reads from PreferencesManagerNeo.
 */
package com.raldero.appfinder;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.bumptech.glide.signature.StringSignature;
import com.raldero.common.AppInitializer;
import com.raldero.common.ContextHolder;
import com.raldero.common.DensityUtils;
import com.raldero.common.ServiceUtils;
import com.raldero.appfinder.iconpack.IconPack;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.helper.DisplayDimens;
import com.raldero.appfinder.helper.NotificationHelper;
import com.raldero.appfinder.service.KeepMemoryService;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

public class Application extends android.app.Application {

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationHelper.init(this);
    // This must come before the reads below, since they all go through this preferences instance.
    PreferencesManagerNeo.getInstance().init(this, "default_prefs");
    ContextHolder.getInstance().init(this);
    AppInitializer.getInstance().init(this);
    DatabaseManager.getInstance().initialize(this);

    DisplayDimens.DpConverter.init(this);
    DisplayDimens.spanCount = PreferencesManagerNeo.getInstance().getSpanCount();
    // Glide mixes this signature into its cache keys, so storing a new hash makes icons cached
    // under the old hash miss.
    DisplayDimens.iconSignature = new StringSignature("" + PreferencesManagerNeo.getInstance().getHash());
    // Preferences store icon and label sizes in dp, and they are converted to pixels here with the
    // display density.
    DisplayDimens.iconSize = DensityUtils.dpToPx(this, PreferencesManagerNeo.getInstance().getIconLayoutIconSize());
    DisplayDimens.labelSize = DensityUtils.dpToPx(this, PreferencesManagerNeo.getInstance().getIconLayoutLabelSize());

    // If the icon pack package is missing, the exception is only printed and startup continues.
    try {
      IconPack.getInstance().attachContext(this);
      IconPack.getInstance().loadPackage(PreferencesManagerNeo.getInstance().getIconPackName());
    } catch(PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // The service is started only when the preference is on and ServiceUtils reports that it is
    // not already running.
    if (PreferencesManagerNeo.getInstance().isKeepMemory() && !ServiceUtils.isServiceRunning(this, KeepMemoryService.class)) {
      startService(new Intent(this, KeepMemoryService.class));
    }
  }

}
