/*
 * Exposes the root and eleven text rows of the item dialog layout as fields, found once when the
 * binding is built. Callers either inflate the layout through DataBindingUtil, which returns this
 * binding, or bind an existing view whose tag marks it as this layout. There are no layout
 * variables, so binding passes only reset the dirty flag and every setVariable call is refused.
 */
package com.raldero.appfinder.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldero.appfinder.R;

public class ItemDialogBinding extends ViewDataBinding {
  
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  
  private static final SparseIntArray sViewsWithIds;
  
  public final TextView addQuickLaunch;
  
  public final TextView createIcon;
  
  public final TextView delQuickLaunch;
  
  public final TextView details;
  
  /**
   * Every bit is set at start, so the binding reports pending work until its first pass.
   */
  private long mDirtyFlags = -1L;
  
  public final TextView exportApk;
  
  public final TextView hideApp;
  
  public final TextView open;
  
  public final LinearLayout rootLayout;
  
  public final TextView removeRecentlyUsed;
  
  public final TextView title;
  
  public final TextView uninstall;
  
  public final TextView viewOnPlaystore;
  
  static {
    // Slot numbers into the mapBindings array; 0 is the root and 1 to 11 are the rows, so twelve
    // slots are asked for.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.title, 1);
    sViewsWithIds.put(R.id.open, 2);
    sViewsWithIds.put(R.id.details, 3);
    sViewsWithIds.put(R.id.view_on_playstore, 4);
    sViewsWithIds.put(R.id.create_icon, 5);
    sViewsWithIds.put(R.id.add_quick_launch, 6);
    sViewsWithIds.put(R.id.hide_app, 7);
    sViewsWithIds.put(R.id.del_quick_launch, 8);
    sViewsWithIds.put(R.id.export_apk, 9);
    sViewsWithIds.put(R.id.remove_recently_used, 10);
    sViewsWithIds.put(R.id.uninstall, 11);
  }
  
  public ItemDialogBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
    this.addQuickLaunch = (TextView)bindings[6];
    this.createIcon = (TextView)bindings[5];
    this.delQuickLaunch = (TextView)bindings[8];
    this.details = (TextView)bindings[3];
    this.rootLayout = (LinearLayout)bindings[0];
    // Clears the layout marker tag so setRootTag can attach this binding to the root.
    this.rootLayout.setTag(null);
    this.exportApk = (TextView)bindings[9];
    this.hideApp = (TextView)bindings[7];
    this.open = (TextView)bindings[2];
    this.removeRecentlyUsed = (TextView)bindings[10];
    this.title = (TextView)bindings[1];
    this.uninstall = (TextView)bindings[11];
    this.viewOnPlaystore = (TextView)bindings[4];
    setRootTag(root);
    invalidateAll();
  }
  
  public static ItemDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  
  public static ItemDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
    // DataBindingUtil inflates item_dialog and returns the binding registered for it, which the
    // cast expects to be this class.
    return (ItemDialogBinding)DataBindingUtil.inflate(inflater, R.layout.item_dialog, root, attachToRoot, bindingComponent);
  }
  
  public static ItemDialogBinding bind(View view, DataBindingComponent bindingComponent) {
    // A view without this marker tag, or with no tag, makes bind throw instead of returning a
    // binding.
    if ("layout/item_dialog_0".equals(view.getTag()))
      return new ItemDialogBinding(bindingComponent, view); 
    throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
  }
  
  @Override
  protected void executeBindings() {
    synchronized (this) {
      // Read and reset under the lock; with no variables there is nothing to apply afterwards.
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
  
  /**
   * Marks a pass as pending and asks the library to schedule it.
   */
  public void invalidateAll() {
    synchronized (this) {
      this.mDirtyFlags = 1L;
    } 
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Every variable id is rejected, since this binding holds no variables.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
