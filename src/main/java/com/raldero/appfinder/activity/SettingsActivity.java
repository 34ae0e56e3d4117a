/*
 * Hosts PrefsFragment under a toolbar and applies the stored night mode before the activity is
 * created. It subscribes itself on the EventBus under SettingsKey, and each event sets
 * ignoreChanges for about one second. backPressed records whether the user is leaving through
 * back, including the toolbar arrow, and onPause plays the slide transition only in that case.
 */
package com.raldero.appfinder.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.raldero.common.EventBus;
import com.raldero.appfinder.R;
import com.raldero.appfinder.helper.ToolbarTinter;
import com.raldero.appfinder.helper.TransitionUtils;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import rx.functions.Action1;

public class SettingsActivity extends AppCompatActivity implements Action1 {
  /**
   * An empty class used only as the event bus key for this subscription.
   */
  public static class SettingsKey{};
  private boolean ignoreChanges = false;
  private boolean backPressed = false;

  @Override
  public void call(Object o) {
    // Each event schedules its own reset, so the flag clears one second after the earliest pending
    // event. For example, events at 0 ms and 500 ms leave it false again from 1000 ms.
    ignoreChanges = true;
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        ignoreChanges = false;
      }
    }, 1000);
  }

  @Override
  public void onBackPressed() {
    backPressed = true;
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // This is set before super.onCreate so the mode is already in effect when AppCompat sets up
    // this activity.
    AppCompatDelegate.setDefaultNightMode(PreferencesManagerNeo.getInstance().getThemeMode());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar);

    setSupportActionBar(toolbar);
    toolbar.setTitle(R.string.settings_title);
    toolbar.setNavigationIcon(ToolbarTinter.tintDrawableRes(this, R.drawable.ic_arrow_back_24dp, R.color.primary_color));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Going through onBackPressed sets backPressed, so the arrow gets the same exit transition
        // as the back key.
        onBackPressed();
      }
    });



    getSupportFragmentManager().beginTransaction().replace(R.id.content, new PrefsFragment()).commit();

    EventBus.getInstance().subscribe(SettingsKey.class, this);
  }

  @Override
  protected void onDestroy() {
    // Removes the subscription made in onCreate, using the same class key.
    EventBus.getInstance().unsubscribe(SettingsKey.class);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    if (backPressed) {
      TransitionUtils.slideInRight(this);
    }
    super.onPause();
  }
}
