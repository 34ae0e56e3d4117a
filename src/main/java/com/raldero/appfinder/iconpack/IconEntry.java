/*
 * Pairs an activity component from an icon pack's filter with the drawable resource name mapped to
 * it.
 */
package com.raldero.appfinder.iconpack;

import android.content.ComponentName;

public class IconEntry {

    private ComponentName component;
    private String drawable;

    public ComponentName getComponent() {
        return component;
    }

    public void setComponent(ComponentName component) {
        this.component = component;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getDrawable() {
        return drawable;
    }

    @Override
    public int hashCode() {
        // Hashes the component's short form; an entry with no component makes this throw
        // NullPointerException.
        return component.toShortString().hashCode();
    }
}
