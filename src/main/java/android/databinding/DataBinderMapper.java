/*
 * Lets the data-binding runtime turn a layout id or a root-view tag into the binding class of one
 * of the app's three bound layouts. Ids and tags it does not know give null or 0.
 */
package android.databinding;

import android.view.View;

import com.raldero.appfinder.R;
import com.raldero.appfinder.databinding.ActivityDonateBinding;
import com.raldero.appfinder.databinding.ItemDialogBinding;
import com.raldero.appfinder.databinding.ItemDonateBinding;

/**
 * Maps the app's data-binding layouts to their binding classes for DataBindingUtil.
 */
class DataBinderMapper {

    static final int TARGET_MIN_SDK = 15;

    /**
     * Each case binds the already inflated root view with the given component. A layout id outside
     * the three cases returns null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_donate:
                return ActivityDonateBinding.bind(view, bindingComponent);
            case R.layout.item_dialog:
                return ItemDialogBinding.bind(view, bindingComponent);
            case R.layout.item_donate:
                return ItemDonateBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        // A null tag becomes the empty string because switching on a null String throws
        // NullPointerException. Tags have the form layout/<name>_0, and an unknown or null tag
        // gives 0.
        switch (tag == null ? "" : tag) {
            case "layout/activity_donate_0":
                return R.layout.activity_donate;
            case "layout/item_dialog_0":
                return R.layout.item_dialog;
            case "layout/item_donate_0":
                return R.layout.item_donate;
        }
        return 0;
    }

    /**
     * Maps the numeric binding-variable ids 0 to 2 to their names; any other id gives null.
     */
    String convertBrIdToString(int id) {
        switch (id) {
            case 0:
                return "_all";
            case 1:
                return "activity";
            case 2:
                return "item";
        }
        return null;
    }
}
