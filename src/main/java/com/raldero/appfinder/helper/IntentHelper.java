/*
 * Turns each user action into an Android intent and sends it. Most actions go through start, which
 * makes them startable from any context, while app launches, the settings screen, voice
 * recognition and shortcuts build and send their intents themselves. Store links share one URI
 * prefix, so the store page, the rating and the recommend text all point at that prefix followed
 * by a package name.
 */
package com.raldero.appfinder.helper;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import com.raldero.appfinder.R;
import com.raldero.appfinder.activity.SettingsActivity;

/**
 * Builds and sends the intents of the app's actions.
 */
public class IntentHelper {

    private static final String STORE_DETAILS = "market://details?id=";

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity without
        // FLAG_ACTIVITY_NEW_TASK throws, so a service or application context gets the flag. An
        // Activity keeps the intent unchanged, and the new screen joins its task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Starts the given launcher activity of a package. */
    public static void launchApp(Context context, String packageName, String activityName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, activityName));
        // Both flags are added on every call, whatever the context, so the launched app runs in
        // its own task rather than on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /** Opens Android's app-details screen of a package. */
    public static void openAppDetails(Context context, String packageName) {
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    /** Opens the store's details page of a package. */
    public static void openStorePage(Context context, String packageName) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_DETAILS + packageName)));
    }

    /** Asks Android to uninstall a package. */
    public static void uninstallPackage(Context context, String packageName) {
        start(context, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    /** Asks the launcher for a home-screen shortcut to a launcher activity. */
    public static void createShortcut(Context context, String packageName, String activityName, String title, Bitmap icon) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setComponent(new ComponentName(packageName, activityName));
        addShortcut(context, launch, title, icon);
    }

    /** Asks the launcher for a home-screen shortcut that sends the given intent. */
    public static void addShortcut(Context context, Intent intent, String title, Bitmap icon) {
        // Uses the launcher's shortcut broadcast, which reads the target intent, name and icon
        // from these extras. "duplicate" false asks it not to add a second shortcut of the same
        // name, and a launcher that does not handle the action ignores the broadcast.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
    }

    public static void openAppSettings(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    public static void searchGooglePlay(Context context, String query) {
        // Uri.encode escapes the query, so "photo editor" becomes q=photo%20editor and characters
        // such as & cannot split the parameter.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(query))));
    }

    /** Sends a web search; throws when nothing can handle it. */
    public static void searchWeb(Context context, String query) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        start(context, intent);
    }

    public static void startVoiceRecognition(Activity activity, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.search_text_hint));
        // The recognised text comes back through the activity's onActivityResult under the same
        // requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void sendFeedback(Context context) {
        // The mailto: URI has no recipient, so ACTION_SENDTO offers only mail apps and the user
        // fills in the address. The chooser lets them pick an app each time.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        start(context, Intent.createChooser(intent, context.getString(R.string.keys_send_feedback_title)));
    }

    public static void recommendApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the app name, a space, and the store link of this app's own package.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + " " + STORE_DETAILS + context.getPackageName());
        start(context, Intent.createChooser(intent, context.getString(R.string.keys_recommend_title)));
    }

    public static void openRating(Context context, String packageName) {
        openStorePage(context, packageName);
    }
}
