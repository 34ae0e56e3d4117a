/*
 * Shows one icon per AppInfo in a RecyclerView, each decoded from the app's icon path at a fixed
 * 24 dp size. onCreateViewHolder and onBindViewHolder forward to newViewHolder and bindHolder, and
 * the constructor's list is read directly for count and lookup.
 */
package com.raldero.appfinder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.raldero.common.BitmapLoader;
import com.raldero.common.DensityUtils;
import com.raldero.appfinder.R;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.helper.IconPaths;

import java.util.List;

public class ShortcutsAdapter extends RecyclerView.Adapter {
    private Context context;

    private List<AppInfo> appInfos;

    /**
     * Target icon size in pixels, converted once from 24 dp using this context's screen density.
     */
    private int iconSize;

    public ShortcutsAdapter(Context context, List<AppInfo> appInfos) {
        this.context = context;
        this.appInfos = appInfos;

        iconSize = DensityUtils.dpToPx(this.context, 24.0F);
    }


    @Override
    public int getItemCount() {
        return appInfos.size();
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new ShortcutsAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_ql_item, parent, false));
    }

    public AppInfo getItem(int position) {
        return appInfos.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    /**
     * Reads the entry at position, decodes its icon file at iconSize on the calling thread, and
     * sets the result directly on the icon view.
     */
    public void bindHolder(ViewHolder holder, int position) {
        AppInfo appInfo = getItem(position);
        String iconPath = IconPaths.getIconPath(context, appInfo);
        Bitmap bitmap = BitmapLoader.loadBitmap(iconPath, iconSize);
        holder.icon.setImageBitmap(bitmap);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.icon)
        ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }
}
