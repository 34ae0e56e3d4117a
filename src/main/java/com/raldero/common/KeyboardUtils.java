package com.raldero.common;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /** Hides the soft keyboard shown for the given view; a null view (nothing focused) is ignored. */
    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager keyboard = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any view of the window gives the right token; flags 0 also hides a keyboard that was
            // opened explicitly.
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
