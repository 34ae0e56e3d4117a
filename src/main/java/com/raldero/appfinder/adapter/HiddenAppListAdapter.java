/*
 * Shows a flat list of AppInfo entries in a RecyclerView, each row with the app's icon, its title
 * and a trash icon, on a background that alternates by row. onCreateViewHolder and
 * onBindViewHolder only forward to newViewHolder and bindHolder, which a subclass can override.
 * The list given to the constructor is kept as the same reference, so getItemCount and binding
 * read the caller's list as it stands at that moment.
 */
package com.raldero.appfinder.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.Glide;
import com.raldero.appfinder.R;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.helper.IconPaths;

import java.util.List;

public abstract class HiddenAppListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<AppInfo> appInfos;

    public HiddenAppListAdapter(Context context, List<AppInfo> appInfos) {
        this.context = context;
        this.appInfos = appInfos;
    }

    @Override
    public int getItemCount() {
        return appInfos.size();
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appinfo_editable, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    /**
     * Looks up the entry by adapter position, loads its icon file into the icon view through
     * Glide, stores the entry on the holder, sets the title and colours the row. Any exception in
     * these steps is printed and swallowed, so a row that fails part way keeps whatever it showed
     * before, possibly from a recycled entry.
     */
    public void bindHolder(ViewHolder holder, int position) {
        AppInfo appInfo = appInfos.get(position);
        try {
            String iconPath = IconPaths.getIconPath(context, appInfo);
            Glide.with(context).load(iconPath).into(holder.icon);

            // Set item background color.
            int itemAlternateColor1 = ContextCompat.getColor(context, R.color.background_main);
            // Both alternate colours are the base colour int minus a fixed offset; even positions
            // (0, 2, 4) take the third colour and odd positions the second, so neighbouring rows
            // always differ.
            int itemAlternateColor2 = itemAlternateColor1 - 855309;
            int itemAlternateColor3 = itemAlternateColor1 - 394758;

            // Keeps the bound entry on the holder so code that has the holder can tell which app
            // the row shows.
            holder.appInfo = appInfo;
            holder.title.setText(appInfo.getTitle());
            holder.container.setBackgroundColor(position % 2 == 0 ? itemAlternateColor3 : itemAlternateColor2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    /**
     * Holds one row's views, filled in by ButterKnife when constructed, plus the AppInfo last
     * bound to it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public AppInfo appInfo;

        @InjectView(R.id.item_container)
        ViewGroup container;

        @InjectView(R.id.title)
        TextView title;

        @InjectView(R.id.icon)
        ImageView icon;

        @InjectView(R.id.trash)
        ImageView trash;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }
}
