/*
 * Runs MainActivity as an overlay that uses a transparent layout and a scale-open transition. It
 * always uses the tablet layout, drops the progress card's top margin, and finishes itself after
 * launching an app.
 */
package com.raldero.appfinder.activity;

import com.raldero.appfinder.R;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.helper.LayoutParamsUtils;
import com.raldero.appfinder.helper.TransitionUtils;

public class DrawerActivity extends MainActivity {

  @Override
  public void onLaunch(AppInfo appInfo) {
    super.onLaunch(appInfo);
    // Closes itself after launching the app so it does not stay behind it.
    finish();
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_main_transparent;
  }

  @Override
  protected void applyTheme() {
    TransitionUtils.openScale(this);
  }

  @Override
  protected void setupViews() {
    super.setupViews();
    LayoutParamsUtils.getMarginLayoutParams(m_progressCardView).topMargin = 0;
  }

  @Override
  protected boolean isTabletLayout() {
    // Forces the tablet layout whatever the device.
    return true;
  }
}
