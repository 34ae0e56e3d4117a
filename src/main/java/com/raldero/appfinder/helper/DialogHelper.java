/*
 * Builds the Material dialogs used to manage apps: the per-app action menu, the quick-launch
 * editor and clear confirmation, the icon size editor, and the hidden-apps editor. The action menu
 * forwards each button tap to an AppActionListener and then dismisses itself. The editors work on
 * Realm data from the DatabaseManager singleton, changing it inside executeTransaction blocks.
 * Some methods return an unshown MaterialDialog.Builder so the caller can add callbacks and show
 * it. The others build and show the dialog themselves.
 */
package com.raldero.appfinder.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.raldero.common.DensityUtils;
import com.raldero.appfinder.R;
import com.raldero.appfinder.adapter.HiddenAppListAdapter;
import com.raldero.appfinder.databinding.ItemDialogBinding;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.db.data.AppListScope;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class DialogHelper {

    /**
     * Application operation monitor
     */
    public interface AppActionListener {
        /**
         * showAppActions calls exactly one of these per tap, passing the app the menu was opened
         * for, and dismisses the menu right after.
         */
        void onShowDetails(AppInfo app);
        void onLaunch(AppInfo app);
        void onCreateShortcut(AppInfo app);
        void onAddQuickLaunch(AppInfo app);
        void onRemoveQuickLaunch(AppInfo app);
        void onViewOnPlayStore(AppInfo app);
        void onUninstall(AppInfo app);
        void onRemoveFromRecent(AppInfo app);
        void onHide(AppInfo app);
        void onShare(AppInfo app);
    }

    /**
     * Create the dialog confirming that quick launch is cleared
     */
    public static MaterialDialog.Builder createClearQuickLaunchDialog(Context context) {
        // No button callbacks are attached here. The caller adds the OK handler and shows the
        // dialog.
        return new MaterialDialog.Builder(context)
            .title(R.string.ql_editor_dialog_clear_title)
            .content(R.string.ql_editor_dialog_clear_content)
            .autoDismiss(true)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel);
    }

    /**
     * Create a quick launch editor dialog
     * 
     * @param apps apps in quick launch order
     */
    public static MaterialDialog.Builder createQuickLaunchEditorDialog(
        final Context context, final View view, final List<AppInfo> apps)
    {
        // The caller supplies the editor view and the list already in display order.
        // cancelable(false) means only OK or Cancel can close the dialog.
        return new MaterialDialog.Builder(context)
            .title(R.string.keys_ql_shortcut_editor_title)
            .customView(view, true)
            .cancelable(false)
            .autoDismiss(true)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Runs before the transaction that writes the new orders, outside it.
                    DatabaseManager.getInstance().resetAllQuickLaunch();

                    DatabaseManager.getInstance().getRealm()
                        .executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Orders count down from the list size. For three apps the first
                                // gets 3, the second 2 and the third 1, so no listed app ends with
                                // 0, the "not in quick launch" value.
                                int order = apps.size();

                                for (AppInfo app : apps) {
                                    app.setQuickLaunch(order);
                                    DatabaseManager.getInstance()
                                        .getRealm().copyToRealmOrUpdate(app);

                                    order--;
                                }
                            }
                        });
                }
            }).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on every dismissal, whether OK or Cancel was pressed, so notifications
                    // are refreshed in both cases.
                    NotificationHelper.refreshNotifications();
                }
            });
    }

    /**
     * Show application menu
     */
    public static void showAppActions(final Activity context, final AppInfo app,
                                      final AppActionListener listener, final AppListScope scope)
    {
        // Inflated with no parent. The dialog's custom view becomes its container.
        ItemDialogBinding binding = ItemDialogBinding.inflate(context.getLayoutInflater(), null, false);
        binding.title.setText(app.getTitle());

        // The dialog is shown before the click listeners are attached. Each listener captures this
        // instance so it can dismiss the menu after forwarding the tap.
        final MaterialDialog ownDialog =
            new MaterialDialog.Builder(context)
                .customView(binding.getRoot(), false)
                .autoDismiss(true)
                .show();


        binding.open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onLaunch(app);
                ownDialog.dismiss();
            }
        });

        binding.details.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onShowDetails(app);
                ownDialog.dismiss();
            }
        });

        binding.createIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onCreateShortcut(app);
                ownDialog.dismiss();
            }
        });

        binding.addQuickLaunch.setVisibility(app.getQuickLaunch() == 0? View.VISIBLE :  View.GONE);
        binding.addQuickLaunch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onAddQuickLaunch(app);
                ownDialog.dismiss();
            }
        });

        binding.delQuickLaunch.setVisibility(app.getQuickLaunch() != 0? View.VISIBLE :  View.GONE);
        binding.delQuickLaunch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onRemoveQuickLaunch(app);
                ownDialog.dismiss();
            }
        });

        binding.viewOnPlaystore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onViewOnPlayStore(app);
                ownDialog.dismiss();
            }
        });

        binding.uninstall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onUninstall(app);
                ownDialog.dismiss();
            }
        });

        binding.exportApk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onShare(app);
                ownDialog.dismiss();
            }
        });

        // Compares the scope by name, so scope must be non-null. RECENTLY_USED gives true, while
        // ALL_APPLICATION and RESULTS give false.
        final boolean isRecently = AppListScope.RECENTLY_USED.name().equals(scope.name())
                || AppListScope.RECENTLY_USED.equals(scope.name());

        binding.hideApp.setVisibility(isRecently ? View.GONE : View.VISIBLE);
        binding.hideApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onHide(app);
                ownDialog.dismiss();
            }
        });

        binding.removeRecentlyUsed.setVisibility(isRecently ? View.VISIBLE : View.GONE);
        binding.removeRecentlyUsed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onRemoveFromRecent(app);
                ownDialog.dismiss();
            }
        });
    }

    /**
     * Adjust icons layout editing dialog
     */
    public static MaterialDialog.Builder createIconLayoutEditorDialog(final Context context) {
        ViewGroup rootLayout =
            (ViewGroup) LayoutInflater.from(context).inflate(R.layout.icon_layout_editor, null);
        final ViewGroup iconContainer =
            (ViewGroup) ButterKnife.findById(rootLayout, R.id.icon_container);

        // Previews the first two results of visibleAppsQuery. At least two visible apps must
        // exist, or get(n) fails.
        for (int n = 0; n < 2; n++) {
            // Preview the first two visible apps
            ViewGroup iconParent =
                (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_appinfo_thumbnail, null);
            AppInfo ai = DatabaseManager.getInstance().visibleAppsQuery().get(n);
            // The tag carries the app so the seek bar listener can rebind each preview without
            // querying again.
            iconParent.setTag(ai);
            iconContainer.addView(iconParent);

            // Sets the width and height to 96dp. bindIconThumbnail then replaces the height with
            // MATCH_PARENT, so only the width keeps this size.
            int size = DensityUtils.dpToPx(context, 96);
            iconParent.getLayoutParams().width = size;
            iconParent.getLayoutParams().height = size;

            bindIconThumbnail(context, iconParent, ai, DisplayDimens.iconSize,
                DisplayDimens.labelSize);
        }

        // Seek bars start at 0, so stored sizes are shifted down by their minimums. A stored icon
        // size of 48 gives progress 24, and a label size of 14 gives progress 8.
        int iconSize = PreferencesManagerNeo.getInstance().getIconLayoutIconSize() - 24;
        int labelSize = PreferencesManagerNeo.getInstance().getIconLayoutLabelSize() - 6;
        final TextView iconSizeText = (TextView) ButterKnife.findById(rootLayout, R.id.size1);
        final TextView labelSizeText = (TextView) ButterKnife.findById(rootLayout, R.id.size2);
        final SeekBar iconSeekBar = (SeekBar) ButterKnife.findById(rootLayout, R.id.seekbar1);
        final SeekBar labelSeekBar = (SeekBar) ButterKnife.findById(rootLayout, R.id.seekbar2);
        ImageView mIcon1 = (ImageView) ButterKnife.findById(rootLayout, R.id.icon1);
        ImageView mIcon2 = (ImageView) ButterKnife.findById(rootLayout, R.id.icon2);

        // Tints each icon's current drawable with the item title color.
        mIcon1.setImageDrawable(ToolbarTinter.tintDrawable(context, mIcon1.getDrawable(), R.color.item_title));
        mIcon2.setImageDrawable(ToolbarTinter.tintDrawable(context, mIcon2.getDrawable(), R.color.item_title));

        iconSizeText.setText((iconSize + 24) + "");
        labelSizeText.setText((labelSize + 6) + "");

        // Together with the offsets, the icon size range is 24 to 80 and the label size range is 6
        // to 30.
        iconSeekBar.setMax(56);
        labelSeekBar.setMax(24);

        iconSeekBar.setProgress(iconSize);
        labelSeekBar.setProgress(labelSize);

        // One listener serves both bars and reads both progresses on every change. Moving either
        // bar rebinds all previews with the current icon and label sizes.
        SeekBar.OnSeekBarChangeListener globalListener = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts dp to pixels because bindIconThumbnail sets the label size in pixel
                // units. Progress 24 gives 48dp, converted for the screen density.
                int iconSize = DensityUtils.dpToPx(
                    context, iconSeekBar.getProgress() + 24);
                int labelSize = DensityUtils.dpToPx(
                    context, labelSeekBar.getProgress() + 6);

                for (int n = 0; n < iconContainer.getChildCount(); n++) {
                    View iconParent = iconContainer.getChildAt(n);
                    AppInfo ai = (AppInfo) iconParent.getTag();
                    bindIconThumbnail(context, iconParent, ai, iconSize, labelSize);
                }

                iconSizeText.setText((iconSeekBar.getProgress() + 24) + "");
                labelSizeText.setText((labelSeekBar.getProgress() + 6) + "");
            }

        };

        iconSeekBar.setOnSeekBarChangeListener(globalListener);
        labelSeekBar.setOnSeekBarChangeListener(globalListener);

        // With autoDismiss(false), OK, Cancel and Reset leave the dialog open. The caller's
        // callbacks must save or reset and dismiss it.
        return new MaterialDialog.Builder(context)
            .autoDismiss(false)
            .title(R.string.icon_layout_editor_title)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .neutralText(R.string.icon_layout_editor_reset)
            .customView(rootLayout, true);
    }

    /**
     * Bind an app's icon and title to a thumbnail view at the given sizes
     */
    private static void bindIconThumbnail(
        Context context, View itemRoot, AppInfo info, int iconSize, int labelSize)
    {
        // Overrides any height set earlier on the item, including the 96dp set by the preview
        // loop.
        itemRoot.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        ImageView iconView = (ImageView) ButterKnife.findById(itemRoot, R.id.icon);
        TextView titleView = (TextView) ButterKnife.findById(itemRoot, R.id.title);

        iconView.getLayoutParams().width = iconSize;
        iconView.getLayoutParams().height = iconSize;

        titleView.setText(info.getTitle());
        // The size is interpreted as pixels, not sp, so callers must pass pixel values.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);

        // Uses the current drawable as placeholder, so rebinding while dragging keeps the old icon
        // visible until the new one loads. The signature becomes part of Glide's cache key.
        Glide.with(context)
            .load(IconPaths.getIconPath(context, info))
            .animate(R.anim.abc_fade_in)
            .placeholder(iconView.getDrawable())
            .fitCenter()
            .signature(DisplayDimens.iconSignature)
            .into(iconView);
    }

    /**
     * On OK, one transaction clears the hidden flag on every app in the live results. Cancel
     * changes nothing.
     */
    private static void showUnhideAllConfirm(Context context, final RealmResults<AppInfo> hiddenApps) {
        new MaterialDialog.Builder(context)
            .title(R.string.keys_hide_apps_title)
            .content(R.string.hidden_apps_confirm_content)
            .autoDismiss(true)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    DatabaseManager.getInstance().getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (AppInfo ai : hiddenApps) {
                                ai.setHidden(false);
                            }
                        }
                    });
                }
            }).show();
    }

    /**
     * hiddenApps is a live Realm result set shared by the adapter, the trash buttons and the
     * restore-all confirmation.
     */
    public static void showHiddenAppsEditor(final Context context) {
        final RealmResults<AppInfo> hiddenApps = DatabaseManager.getInstance().hiddenQuery();
        HiddenAppListAdapter adapter = new HiddenAppListAdapter(context, hiddenApps) {
            // One listener is shared by every row. The app to unhide comes from the clicked view's
            // tag, not from a captured position.
            private View.OnClickListener trashClickListener = new View.OnClickListener() {
                public void onClick(final View v) {
                    DatabaseManager.getInstance().getRealm()
                        .executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                ((AppInfo) v.getTag()).setHidden(false);
                                // notifyDataSetChanged() runs inside the same transaction, right after
                                // the app is unhidden.
                                notifyDataSetChanged();
                            }
                        });
                }
            };

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
                super.onBindViewHolder(holder, pos);

                View trash = holder.itemView.findViewById(R.id.trash);
                // Tags the trash view with the app at this position on every bind, so a recycled
                // row always points at its current app.
                trash.setTag(hiddenApps.get(pos));
                trash.setOnClickListener(trashClickListener);

            }
        };

        ViewGroup rootView = (ViewGroup) LayoutInflater
            .from(context).inflate(R.layout.hidden_apps_editor, null, false);
        View emptyState = ButterKnife.findById(rootView, R.id.empty);
        RecyclerView appList = (RecyclerView) ButterKnife.findById(rootView, R.id.list);
        appList.setLayoutManager(new LinearLayoutManager(context));
        appList.setAdapter(adapter);

        // The empty state replaces the list only when no apps are hidden. This check runs once,
        // while the dialog is built.
        if (hiddenApps.size() == 0) {
            appList.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
        }

        // cancelable(false) means the dialog closes only through OK. Restore all opens a separate
        // confirmation dialog.
        new MaterialDialog.Builder(context)
            .title(R.string.keys_hide_apps_title)
            .customView(rootView, false)
            .positiveText(android.R.string.ok)
            .neutralText(R.string.hidden_apps_button_restore_all)
            .autoDismiss(true)
            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    showUnhideAllConfirm(context, hiddenApps);
                }
            })
            .cancelable(false)
            .show();
    }
}
