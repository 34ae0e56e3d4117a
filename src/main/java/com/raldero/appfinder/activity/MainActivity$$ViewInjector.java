/*
 * Binds every view a MainActivity uses to its matching field, and clears those fields again.
 * inject looks up each id in source through the Finder, stores the view in the field of the same
 * name and casts it to that field's type. The quoted string names the field so a lookup failure
 * can say which one it was. reset sets every field it filled back to null.
 */
package com.raldero.appfinder.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.raldero.appfinder.R;

/**
 * The type bound lets inject and reset write MainActivity's package-private fields directly, which
 * works only because this class is in the same package as the activity.
 */
public class MainActivity$$ViewInjector<T extends com.raldero.appfinder.activity.MainActivity> implements ButterKnife.Injector<T> {
  /**
   * Each field takes two steps: findRequiredView fetches the view by id from source, and castView
   * converts it to the field's declared type. A layout without one of these ids makes the lookup
   * fail instead of leaving that field null.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_icon, "field 'mMainIcon'");
    target.mMainIcon = finder.castView(view, R.id.main_icon, "field 'mMainIcon'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_container, "field 'mToolbarContainer'");
    target.mToolbarContainer = finder.castView(view, R.id.toolbar_container, "field 'mToolbarContainer'");
    // mShadow is declared as a plain View, so the found view is stored without a cast.
    view = finder.findRequiredView(source, R.id.shadow, "field 'mShadow'");
    target.mShadow = view;
    view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.search_text, "field 'mSearchText'");
    target.mSearchText = finder.castView(view, R.id.search_text, "field 'mSearchText'");
    view = finder.findRequiredView(source, R.id.search_google_play, "field 'mSearchGooglePlay'");
    target.mSearchGooglePlay = finder.castView(view, R.id.search_google_play, "field 'mSearchGooglePlay'");
    view = finder.findRequiredView(source, R.id.search_web, "field 'mSearchWeb'");
    target.mSearchWeb = finder.castView(view, R.id.search_web, "field 'mSearchWeb'");
    view = finder.findRequiredView(source, R.id.other_search, "field 'mOtherSearch'");
    target.mOtherSearch = finder.castView(view, R.id.other_search, "field 'mOtherSearch'");
    view = finder.findRequiredView(source, R.id.extra_search_container, "field 'mExtraSearchContainer'");
    target.mExtraSearchContainer = finder.castView(view, R.id.extra_search_container, "field 'mExtraSearchContainer'");
    view = finder.findRequiredView(source, R.id.google_play_suggest, "field 'mGooglePlaySuggest'");
    target.mGooglePlaySuggest = finder.castView(view, R.id.google_play_suggest, "field 'mGooglePlaySuggest'");
    view = finder.findRequiredView(source, R.id.top_layout, "field 'mTopLayout'");
    target.mTopLayout = finder.castView(view, R.id.top_layout, "field 'mTopLayout'");
    view = finder.findRequiredView(source, R.id.content_container, "field 'mContent'");
    target.mContent = finder.castView(view, R.id.content_container, "field 'mContent'");
    // The progress card and its text field have field names that differ from their ids, so the id
    // and the quoted field name do not match here.
    view = finder.findRequiredView(source, R.id.progress_dialog, "field 'm_progressCardView'");
    target.m_progressCardView = finder.castView(view, R.id.progress_dialog, "field 'm_progressCardView'");
    view = finder.findRequiredView(source, R.id.extra_text, "field 'm_progressText'");
    target.m_progressText = finder.castView(view, R.id.extra_text, "field 'm_progressText'");
    view = finder.findRequiredView(source, R.id.listViewWrapper, "field 'mListViewWrapper'");
    target.mListViewWrapper = finder.castView(view, R.id.listViewWrapper, "field 'mListViewWrapper'");
  }

  /**
   * Nulls the same sixteen fields that inject filled, so the target stops holding its views;
   * reading any of them after this gives null until inject runs again.
   */
  @Override public void reset(T target) {
    target.mMainIcon = null;
    target.mToolbar = null;
    target.mToolbarContainer = null;
    target.mShadow = null;
    target.mListView = null;
    target.mSearchText = null;
    target.mSearchGooglePlay = null;
    target.mSearchWeb = null;
    target.mOtherSearch = null;
    target.mExtraSearchContainer = null;
    target.mGooglePlaySuggest = null;
    target.mTopLayout = null;
    target.mContent = null;
    target.m_progressCardView = null;
    target.m_progressText = null;
    target.mListViewWrapper = null;
  }
}
