/*
 * Drives a RecyclerView of apps split into sections: normally section 0 lists recent apps and
 * section 1 the results list, while in results mode a single section shows only the results. A
 * subclass supplies the data, query, layout style and click handlers through the abstract methods,
 * and the sectioned base adapter turns positions into header calls (bindSection) or item calls
 * (bindChild) with a section and row. Items render either as list rows with dates and the query
 * highlighted, or as grid thumbnails sized from DisplayDimens. The showingResults flag decides
 * section count, item counts, header text and each holder's itemSource together.
 */
package com.raldero.appfinder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.raldero.appfinder.R;
import com.raldero.appfinder.iconpack.IconPack;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.db.data.AppListScope;
import com.raldero.appfinder.db.data.LayoutStyle;
import com.raldero.appfinder.helper.BitmapCache;
import com.raldero.appfinder.helper.DisplayDimens;
import com.raldero.appfinder.helper.IconPaths;
import com.raldero.appfinder.helper.ToolbarTinter;
import com.raldero.appfinder.image.ImageLoader;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class SectionedAppListAdapter extends SectionedRecyclerViewAdapter {

    private Context context;
    /**
     * False until setShowingResults(true); switches between the two-section and one-section
     * layouts.
     */
    private boolean showingResults;


    public SectionedAppListAdapter(Context context) {
        showingResults = false;
        this.context = context;
    }

    /**
     * Treats time as milliseconds since the epoch and formats it as year-month-day in the device's
     * default time zone, building a new formatter on each call.
     */
    private String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Colours the first occurrence of match red, searching a lowercased copy so the text keeps its
     * own case on screen; with no occurrence the text is shown unstyled. Example: text "Maps" with
     * match "ap" gives start 1 and end 3, colouring "ap".
     */
    private void highlightMatch(TextView textView, String text, String match) {
        int start = text.toLowerCase().indexOf(match);
        int end = start + match.length();

        SpannableString spannableString = new SpannableString(text);
        if (start != -1) {
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    private void bindItem(SectionedAppListAdapter.ViewHolder holder, AppInfo appInfo) {
        // Binds nothing for invalid entries or for a holder whose adapter position is -1, leaving the previous
        // content in place.
        if (appInfo.isValid() && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            holder.appInfo = appInfo;

            // List mode fills both dates and two highlighted lines; grid mode sets only the plain
            // title.
            if (getViewMode() == LayoutStyle.LIST) {
                holder.installDate.setText(formatDate(appInfo.getInstallDate()));
                holder.updateDate.setText(formatDate(appInfo.getUpdateDate()));
                highlightMatch(holder.title, appInfo.getTitle(), getQuery());
                // The second line is package name, a colon and the tag, matched against the same
                // query as the title.
                highlightMatch(holder.packageName, appInfo.getPackageName() + ":" + appInfo.getTag(), getQuery());
            } else if (getViewMode() == LayoutStyle.GRID) {
                holder.title.setText(appInfo.getTitle());
            }

            String iconPath;

            // With an icon pack chosen, the icon file comes from the pack; otherwise from the
            // app's own icon path.
            if (PreferencesManagerNeo.getInstance().hasIconPack()) {
                iconPath = IconPack.getInstance().iconFile(appInfo).getPath();
            } else {
                iconPath = IconPaths.getIconPath(context, appInfo);
            }

            // A cached bitmap is shown at once; on a miss the loader reads the file, using the
            // icon view's layout width as the size.
            Bitmap iconBitmap = BitmapCache.getInstance().getBitmap(iconPath);
            int size = holder.icon.getLayoutParams().width;

            // Clears the old image first so a recycled holder does not show the previous app's
            // icon while the new one arrives.
            holder.icon.setImageBitmap(null);
            if (iconBitmap == null) {
                ImageLoader.loadImage(holder.icon, iconPath, size, iconPath);
            } else {
                ImageLoader.showBitmap(holder.icon, iconBitmap, size, iconPath);
            }
        }
    }

    /**
     * In results mode every section reports the results size; otherwise section 0 counts recent
     * apps, section 1 the results, and any other index counts 0.
     */
    @Override
    public int getItemCount(int section) {
        int size = 0;
        if (showingResults) {
            size = getResults().size();
        } else {
            switch (section) {
                case 0:
                    size = getRecentApps().size();
                    break;
                case 1:
                    size = getResults().size();
                    break;
            }
        }
        return size;
    }

    /**
     * Builds a header holder or an item holder; the item layout and grid sizing follow getViewMode
     * at creation time, so holders made under one view mode keep that layout after it changes.
     */
    public SectionedAppListAdapter.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        SectionedAppListAdapter.ViewHolder holder;

        final SectionedAppListAdapter.ViewHolder viewHolder;

        // View type -2 is a section header, every other type is an app item.
        if (viewType == VIEW_TYPE_HEADER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appinfo_section, parent, false);
            holder = new SectionedAppListAdapter.ViewHolder(itemView);
            itemView.setTag(VIEW_TYPE_HEADER);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(getViewMode() == LayoutStyle.LIST ? R.layout.item_appinfo_detail : R.layout.item_appinfo_thumbnail, parent, false);
            holder = new SectionedAppListAdapter.ViewHolder(itemView);
            itemView.setTag(VIEW_TYPE_ITEM);

            // Grid thumbnails take icon and label sizes, in pixels, from DisplayDimens; bindItem
            // later uses this width as the image load size.
            if (getViewMode() == LayoutStyle.GRID) {
                holder.icon.getLayoutParams().height = DisplayDimens.iconSize;
                holder.icon.getLayoutParams().width = DisplayDimens.iconSize;
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayDimens.labelSize);
            }

            // The final copy lets the listeners read appInfo and itemSource at click time, which
            // reflect whatever was last bound to this holder.
            viewHolder = holder;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(viewHolder.appInfo);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no plain click follows it.
                    onItemLongClick(viewHolder.appInfo, viewHolder.itemSource);
                    return true;
                }
            });
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int position, int absoluteIndex) {
        bindChild((ViewHolder) holder, section, position, absoluteIndex);
    }

    /**
     * Header 0 is the results header in results mode and the recently used header otherwise;
     * header 1 is the applications header. The bracketed count comes from getItemCount for the
     * same index, for example "(12)" for twelve recent apps.
     */
    public void bindSection(SectionedAppListAdapter.ViewHolder holder, int position) {
        int iconRes = -1;
        String title = "";

        switch (position) {
            case 0:
                iconRes = showingResults ? R.drawable.ic_search_18dp : R.drawable.ic_history_18dp;
                title = context.getString(showingResults ? R.string.category_results : R.string.category_recently_used);
                break;
            case 1:
                iconRes = R.drawable.ic_view_list_18dp;
                title = context.getString(R.string.category_applications);
                break;
        }

        Drawable icon = ToolbarTinter.tintDrawableRes(context, iconRes, R.color.item_section);
        holder.title.setText(title);
        holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        holder.updateDate.setText(String.format(Locale.US, "(%d)", getItemCount(position)));
    }

    /**
     * Picks the row's entry and records its origin in itemSource, which the long-click handler
     * passes on: RESULTS in results mode, otherwise RECENTLY_USED for section 0 and
     * ALL_APPLICATION for section 1.
     */
    public void bindChild(SectionedAppListAdapter.ViewHolder holder, int section, int row, int absoluteIndex) {
        AppInfo appInfo = null;
        if (showingResults) {
            appInfo = getResults().get(row);
            holder.itemSource = AppListScope.RESULTS;
        } else {
            switch (section) {
                case 0:
                    appInfo = getRecentApps().get(row);
                    holder.itemSource = AppListScope.RECENTLY_USED;
                    break;
                case 1:
                    appInfo = getResults().get(row);
                    holder.itemSource = AppListScope.ALL_APPLICATION;
                    break;
            }
        }
        bindItem(holder, appInfo);
    }

    public abstract LayoutStyle getViewMode();

    public abstract String getQuery();

    public abstract List<AppInfo> getRecentApps();

    public abstract List<AppInfo> getResults();

    protected abstract void onItemClick(AppInfo appInfo);

    protected abstract void onItemLongClick(AppInfo appInfo, AppListScope source);

    /**
     * Recent apps are checked before results, so an entry in both lists resolves to its recent
     * position. Example: with 5 recent apps, recent index 2 gives 3, results index 4 gives 5 + 4 +
     * 2 = 11, and an entry in neither list gives -1.
     */
    public int positionOf(AppInfo appInfo) {
        int pos = getRecentApps().indexOf(appInfo);
        int itemIndex = getResults().indexOf(appInfo);

        // Adapter positions include one header before the recent apps and one before the results.
        if (pos >= 0) {
            pos += 1;
        } else if (itemIndex >= 0) {
            pos = (getRecentApps().size() + itemIndex) + 2;
        } else {
            pos = -1;
        }

        return pos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSection((ViewHolder) holder, position);
    }

    /**
     * Only stores the flag; refreshing the RecyclerView after a change is left to the caller.
     */
    public void setShowingResults(boolean showingResults) {
        this.showingResults = showingResults;
    }

    @Override
    public int getSectionCount() {
        return showingResults ? 1 : 2;
    }

    /**
     * One holder type serves headers and items; fields whose ids a layout lacks stay null, and
     * appInfo and itemSource are set during binding.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public AppInfo appInfo;

        public AppListScope itemSource;

        @InjectView(R.id.title)
        TextView title;

        @InjectView(R.id.icon)
        @Optional
        ImageView icon;

        @InjectView(R.id.package_name)
        @Optional
        TextView packageName;

        @InjectView(R.id.install_date)
        @Optional
        TextView installDate;

        @InjectView(R.id.update_date)
        @Optional
        TextView updateDate;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }
}
