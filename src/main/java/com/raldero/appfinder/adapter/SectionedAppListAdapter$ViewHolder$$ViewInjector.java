/*
 * Binds the title, icon, package name and two date views of a sectioned-list row to
 * SectionedAppListAdapter.ViewHolder, and clears them on reset.
 */
package com.raldero.appfinder.adapter;

import butterknife.ButterKnife;

import com.raldero.appfinder.R;

public class SectionedAppListAdapter$ViewHolder$$ViewInjector<T extends SectionedAppListAdapter.ViewHolder>
		implements ButterKnife.Injector<T>
{
	/**
	 * Only title is required; the other four use findOptionalView, so a layout without those ids
	 * leaves the matching fields null instead of throwing, and code reading them must expect null
	 * for such layouts.
	 */
	@Override public void inject(final ButterKnife.Finder finder, final T target, Object source)
	{
		target.title = (android.widget.TextView) finder.castView(finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
		target.icon = (android.widget.ImageView) finder.castView(finder.findOptionalView(source, R.id.icon, null), R.id.icon, "field 'icon'");
		target.packageName = (android.widget.TextView) finder.castView(finder.findOptionalView(source, R.id.package_name, null), R.id.package_name, "field 'packageName'");
		target.installDate = (android.widget.TextView) finder.castView(finder.findOptionalView(source, R.id.install_date, null), R.id.install_date, "field 'installDate'");
		target.updateDate = (android.widget.TextView) finder.castView(finder.findOptionalView(source, R.id.update_date, null), R.id.update_date, "field 'updateDate'");
	}

	/**
	 * Nulls all five fields so the holder stops referring to its views.
	 */
	@Override public void reset(T target)
	{
		target.title = null;
		target.icon = null;
		target.packageName = null;
		target.installDate = null;
		target.updateDate = null;
	}
}
