/*
 * Binds one donation row: it shows a donate item's title and description and, when the row is
 * tapped, asks the activity to start a donation for that item's product id. Setters store the item
 * or activity, mark a dirty bit and request a rebind; executeBindings later applies only the parts
 * whose bits are set. Bit 0x1 is the item, 0x2 the activity and 0x4 a full invalidate.
 */
package com.raldero.appfinder.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldero.appfinder.R;
import com.raldero.appfinder.activity.DonateActivity;

public class ItemDonateBinding extends ViewDataBinding implements OnClickListener.Listener {
  
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  
  private static final SparseIntArray sViewsWithIds;
  
  private DonateActivity activity;
  
  /**
   * Generated listener with source id 1 that forwards each click to _internalCallbackOnClick.
   */
  private final View.OnClickListener clickListener;
  
  private DonateActivity.DonateItem item;
  
  private long mDirtyFlags = -1L;
  
  private final FrameLayout rootLayout;
  
  public final RelativeLayout itemContainer;
  
  public final TextView subtitleView;
  
  public final TextView titleView;
  
  static {
    sViewsWithIds = new SparseIntArray();
    // Only the container has an id; the title and subtitle views at slots 2 and 1 are found
    // through their binding tags, which the constructor clears.
    sViewsWithIds.put(R.id.item_container, 3);
  }
  
  public ItemDonateBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
    this.titleView = (TextView)bindings[2];
    this.titleView.setTag(null);
    this.itemContainer = (RelativeLayout)bindings[3];
    this.rootLayout = (FrameLayout)bindings[0];
    this.rootLayout.setTag(null);
    this.subtitleView = (TextView)bindings[1];
    this.subtitleView.setTag(null);
    setRootTag(root);
    // Created before invalidateAll, whose pass attaches it to the root.
    clickListener = new OnClickListener(this, 1);
    invalidateAll();
  }
  
  public static ItemDonateBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }
  
  public static ItemDonateBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
    // Inflated with no parent and not attached, then checked by bind.
    return bind(inflater.inflate(R.layout.item_donate, null, false), bindingComponent);
  }
  
  public static ItemDonateBinding bind(View view, DataBindingComponent bindingComponent) {
    if ("layout/item_donate_0".equals(view.getTag()))
      return new ItemDonateBinding(bindingComponent, view); 
    throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
  }
  
  @Override
  public final void _internalCallbackOnClick(int sourceId, View view) {
    // Fields are read at click time, so a tap before both setters have run does nothing, and a
    // later setActivity takes effect without a rebind.
    DonateActivity donateActivity = this.activity;
    DonateActivity.DonateItem donateItem = this.item;
    if (donateActivity != null && donateItem != null)
      donateActivity.donate(donateItem.getProductId()); 
  }
  
  public void setActivity(DonateActivity activity) {
    this.activity = activity;
    synchronized (this) {
      // No mask in executeBindings tests this bit alone, since the activity is only read in the
      // click handler.
      this.mDirtyFlags |= 0x2L;
    } 
    notifyPropertyChanged(1);
    super.requestRebind();
  }
  
  public void setItem(DonateActivity.DonateItem item) {
    this.item = item;
    synchronized (this) {
      this.mDirtyFlags |= 0x1L;
    } 
    notifyPropertyChanged(2);
    super.requestRebind();
  }
  
  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      dirtyFlags = this.mDirtyFlags;
      this.mDirtyFlags = 0L;
    } 
    DonateActivity.DonateItem donateItem = this.item;
    DonateActivity donateActivity = this.activity;
    String title = null;
    String description = null;
    // Mask 0x5 covers a new item or a full invalidate; a null item leaves both strings null, so
    // both views get null text.
    if ((dirtyFlags & 0x5L) != 0L && donateItem != null) {
      title = donateItem.getTitle();
      description = donateItem.getDescription();
    } 
    if ((dirtyFlags & 0x5L) != 0L) {
      TextViewBindingAdapter.setText(this.titleView, title);
      TextViewBindingAdapter.setText(this.subtitleView, description);
    } 
    // Only a full invalidate sets this bit, so the listener is attached once per invalidateAll.
    if ((4L & dirtyFlags) != 0L)
      this.rootLayout.setOnClickListener(this.clickListener); 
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
      // Value 4 also passes the 0x5 test: 4 & 5 = 4, so the next pass sets both texts and the
      // listener.
      this.mDirtyFlags = 4L;
    } 
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Ids 1 and 2 match the ids the setters pass to notifyPropertyChanged; any other id returns
    // false.
    switch (variableId) {
      case 1:
        setActivity((DonateActivity) variable);
        return true;
      case 2:
        setItem((DonateActivity.DonateItem) variable);
        return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
