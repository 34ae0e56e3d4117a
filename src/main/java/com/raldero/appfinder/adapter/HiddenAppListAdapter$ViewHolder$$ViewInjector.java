/*
 * Binds the four views of a hidden-app row to a HiddenAppListAdapter.ViewHolder by resource id,
 * and clears them again on reset.
 */
package com.raldero.appfinder.adapter;

import butterknife.ButterKnife;

import com.raldero.appfinder.R;

public class HiddenAppListAdapter$ViewHolder$$ViewInjector<T extends HiddenAppListAdapter.ViewHolder>
		implements ButterKnife.Injector<T>
{
	/**
	 * Every view here is required: findRequiredView throws if the id is missing from the inflated
	 * row, and castView checks the declared widget type, so renaming a layout id or changing its
	 * widget class has to be matched here.
	 */
	@Override public void inject(final ButterKnife.Finder finder, final T target, Object source)
	{
		target.container = (android.view.ViewGroup) finder.castView(finder.findRequiredView(source, R.id.item_container, "field 'container'"), R.id.item_container, "field 'container'");
		target.title = (android.widget.TextView) finder.castView(finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
		target.icon = (android.widget.ImageView) finder.castView(finder.findRequiredView(source, R.id.icon, "field 'icon'"), R.id.icon, "field 'icon'");
		target.trash = (android.widget.ImageView) finder.castView(finder.findRequiredView(source, R.id.trash, "field 'trash'"), R.id.trash, "field 'trash'");
	}

	/**
	 * Nulls each bound field so the holder stops referring to its views.
	 */
	@Override public void reset(T target)
	{
		target.container = null;
		target.title = null;
		target.icon = null;
		target.trash = null;
	}
}
