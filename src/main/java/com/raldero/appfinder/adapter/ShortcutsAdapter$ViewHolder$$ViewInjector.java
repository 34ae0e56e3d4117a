/*
 * Binds the single required icon view of a shortcut item to ShortcutsAdapter.ViewHolder by id,
 * throwing if it is absent, and clears it on reset.
 */
package com.raldero.appfinder.adapter;

import butterknife.ButterKnife;

import com.raldero.appfinder.R;

public class ShortcutsAdapter$ViewHolder$$ViewInjector<T extends ShortcutsAdapter.ViewHolder>
		implements ButterKnife.Injector<T>
{
	@Override public void inject(final ButterKnife.Finder finder, final T target, Object source)
	{
		target.icon = (android.widget.ImageView) finder.castView(finder.findRequiredView(source, R.id.icon, "field 'icon'"), R.id.icon, "field 'icon'");
	}

	@Override public void reset(T target)
	{
		target.icon = null;
	}
}
