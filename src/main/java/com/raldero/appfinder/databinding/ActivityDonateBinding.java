/*
 * Gives the donate screen direct references to its toolbar, top image and items list, found once
 * when the binding is built. The layout declares no variables, so binding passes have nothing to
 * set and only clear the pending flag.
 */
package com.raldero.appfinder.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.raldero.appfinder.R;

public class ActivityDonateBinding extends ViewDataBinding {
  
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  
  /**
   * Maps each view id to its slot in the array that mapBindings returns; slot 0 is kept for the
   * root, so four slots are asked for.
   */
  private static final SparseIntArray sViewsWithIds;
  
  public final LinearLayoutCompat itemsList;
  
  /**
   * Starts with every bit set, so a pass counts as pending until the first executeBindings clears
   * it.
   */
  private long mDirtyFlags = -1L;
  
  private final ConstraintLayout rootLayout;
  
  public final Toolbar toolbar;
  
  public final ImageView topImage;
  
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.items, 2);
    sViewsWithIds.put(R.id.top, 3);
  }
  
  public ActivityDonateBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
    this.itemsList = (LinearLayoutCompat)bindings[2];
    this.rootLayout = (ConstraintLayout)bindings[0];
    // Drops the layout marker tag that bind checked; setRootTag then ties this binding to the root
    // view.
    this.rootLayout.setTag(null);
    this.toolbar = (Toolbar)bindings[1];
    this.topImage = (ImageView)bindings[3];
    setRootTag(root);
    invalidateAll();
  }
  
  /**
   * Accepts only a view tagged with this layout's marker; any other tag, null included, throws
   * RuntimeException.
   */
  public static ActivityDonateBinding bind(View view, DataBindingComponent bindingComponent) {
    if ("layout/activity_donate_0".equals(view.getTag()))
      return new ActivityDonateBinding(bindingComponent, view); 
    throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
  }
  
  @Override
  protected void executeBindings() {
    synchronized (this) {
      long dirtyFlags = this.mDirtyFlags;
      this.mDirtyFlags = 0L;
      return;
    } 
  }
  
  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      boolean pending;
      if (this.mDirtyFlags != 0L) {
        pending = true;
      } else {
        pending = false;
      } 
      return pending;
    } 
  }
  
  public void invalidateAll() {
    synchronized (this) {
      this.mDirtyFlags = 1L;
    } 
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
