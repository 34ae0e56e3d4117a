/*
 * Builds the settings screen from a preference XML resource and reacts to taps on its entries.
 * After the resource is added, refreshPreferences binds the annotated fields and fills their
 * checked states and summaries from the PreferencesManagerNeo singleton. Most click handlers
 * either flip a stored flag or open a MaterialDialog. That dialog's callbacks write the choice
 * back to the same singleton and, when the display must change, set static DisplayDimens values or
 * refresh flags. The quick-launch shortcut editor and the icon pack picker work on app lists from
 * DatabaseManager, and the icon pack is applied on a background task behind a progress dialog.
 */
package com.raldero.appfinder.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.raldero.appfinder.R;
import com.raldero.appfinder.adapter.ShortcutsAdapter;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.SwipeCallback;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.helper.AssetReader;
import com.raldero.appfinder.helper.DialogHelper;
import com.raldero.appfinder.helper.DisplayDimens;
import com.raldero.appfinder.helper.IntentHelper;
import com.raldero.appfinder.helper.NotificationHelper;
import com.raldero.appfinder.helper.TransitionUtils;
import com.raldero.appfinder.iconpack.IconPack;
import com.raldero.appfinder.service.KeepMemoryService;
import com.raldero.appfinder.settings.PreferencesManagerNeo;
import com.raldero.common.BitmapLoader;
import com.raldero.common.DensityUtils;
import com.raldero.common.EventBus;
import com.raldero.common.ServiceUtils;
import com.raldero.preference.BindPreference;
import com.raldero.preference.PreferenceClick;
import com.raldero.preference.PreferenceInjector;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PrefsFragment extends PreferenceFragmentCompat {

    @BindPreference(key = "keys_playstore_result")
    CheckBoxPreference playstoreResult;

    @BindPreference(key = "keys_keep_memory")
    CheckBoxPreference keepMemory;

    @BindPreference(key = "keys_span_count")
    Preference spanCount;

    @BindPreference(key = "keys_quick_launch")
    CheckBoxPreference quickLaunch;

    @BindPreference(key = "keys_ql_shortcuts_use")
    CheckBoxPreference qlShortcutsUse;

    @BindPreference(key = "keys_ql_shortcuts_editor")
    Preference qlShortcutsEditor;

    @BindPreference(key = "keys_max_recently_used")
    Preference maxRecentlyUsed;

    @BindPreference(key = "keys_theme_mode")
    Preference themeMode;

    @BindPreference(key = "keys_icon_pack")
    Preference iconPack;

    @BindPreference(key = "keys_version")
    Preference version;

    /**
     * Working list for the quick-launch editor, replaced each time the editor opens. The adapter,
     * the drag callback and the editor dialog all receive this same instance, so a removal or swap
     * made through one is seen by the others.
     */
    private List<AppInfo> shortcutApps;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource has to be added before refreshPreferences runs, because the keys bound
        // there only exist in the hierarchy once it is loaded.
        addPreferencesFromResource(R.xml.fragment_preferences);
        refreshPreferences();
    }

    @PreferenceClick(key = "keys_playstore_result")
    public boolean onClickPlaystoreResult(Preference preference) {
        // The new value is the negation of the stored flag, not the checkbox state, and the
        // checkbox is then set to match. If the two ever disagree, the stored value decides.
        Boolean enable = !PreferencesManagerNeo.getInstance().isEnablePlaystoreResult();
        PreferencesManagerNeo.getInstance().setEnablePlaystoreResult(enable);
        ((CheckBoxPreference) preference).setChecked(enable);
        return true;
    }

    @PreferenceClick(key = "keys_add_drawer_icon")
    public boolean onClickAddDrawerIcon(Preference preference) {
        new MaterialDialog.Builder(getActivity())
                .autoDismiss(true)
                .title(R.string.keys_add_drawer_icon_title)
                .content(R.string.add_drawer_dialog_content)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        // IntentHelper.addShortcut takes a Bitmap icon, so the vector or resource
                        // drawable is rendered to one first.
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_allapps);
                        Bitmap bitmap = BitmapLoader.toBitmap(drawable);

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("appfinder://drawer"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        IntentHelper.addShortcut(getContext(), intent, "Apps", bitmap);
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .show();

        return true;
    }

    @PreferenceClick(key = "keys_span_count")
    public boolean onClickSpanCount(Preference preference) {
        // The choices begin at "2", so the current count maps to index count - 2. For example, a
        // stored span count of 4 preselects index 2, which is the "4" entry.
        final int maxItems = PreferencesManagerNeo.getInstance().getSpanCount();

        new MaterialDialog.Builder(getActivity())
                .autoDismiss(true)
                .title(R.string.keys_span_count_title)
                .items("2", "3", "4", "5", "6")
                .itemsCallbackSingleChoice(maxItems - 2, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The number is parsed from the tapped item's text rather than computed
                        // from which. Tapping index 3 gives the text "5" and stores 5.
                        int value = Integer.valueOf(text.toString());
                        PreferencesManagerNeo.getInstance().setSpanCount(value);

                        // Locale.US keeps the formatted number in ASCII digits whatever the device
                        // locale is.
                        String summary = String.format(Locale.US, getString(R.string.keys_span_count_summary), value);
                        preference.setSummary(summary);

                        // Besides being stored, the new count is copied into the static
                        // DisplayDimens.spanCount, and needsSpanRefresh is raised as a signal for
                        // the code that reads it.
                        DisplayDimens.spanCount = value;
                        DisplayDimens.needsSpanRefresh = true;

                        return true;
                    }
                })
                .negativeText(android.R.string.cancel)
                .build().show();

        return true;
    }

    @PreferenceClick(key = "keys_keep_memory")
    public boolean onClickKeepMemory(Preference preference) {
        // Unlike the toggles that negate the stored flag, this handler takes the new value from
        // the checkbox's current state.
        boolean enable = ((CheckBoxPreference) preference).isChecked();

        PreferencesManagerNeo.getInstance().setKeepMemory(enable);

        // Starting and stopping use the same explicit intent for KeepMemoryService. On the next
        // refresh, the checkbox shows whether that service is actually running rather than the
        // stored flag.
        Intent intent = new Intent(getContext(), KeepMemoryService.class);
        if (enable) {
            Toast.makeText(getContext(), R.string.keep_memory_started, Toast.LENGTH_SHORT).show();
            getActivity().startService(intent);
        } else {
            Toast.makeText(getContext(), R.string.keep_memory_stopped, Toast.LENGTH_SHORT).show();
            getActivity().stopService(intent);
        }

        return true;
    }

    @PreferenceClick(key = "keys_search_scope")
    public boolean onClickSearchScope(Preference preference) {
        // The two stored flags become dialog positions through getCheckedIndices: app name is 0
        // and package name is 1. For example, only package name enabled preselects {1}.
        final boolean appName = PreferencesManagerNeo.getInstance().isSearchScopeAppName();
        final boolean packageName = PreferencesManagerNeo.getInstance().isSearchScopePkgName();

        final String items[] = {
                getString(R.string.dialog_search_scope_app_name),
                getString(R.string.dialog_search_scope_package_name)
        };

        Integer selectedIndices[] = getCheckedIndices(appName, packageName);

        // With autoDismiss(false) the dialog stays open until a callback calls dismiss. The
        // multi-choice callback is the one that stores the result and closes it.
        new MaterialDialog.Builder(getContext())
                .cancelable(true)
                .autoDismiss(false)
                .title(R.string.dialog_search_scope_title)
                .content(R.string.dialog_search_scope_content)
                .items(items)
                .itemsCallbackMultiChoice(selectedIndices, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Both flags are cleared before the loop sets them from the selected
                        // positions. An unticked item therefore ends up false, and an empty
                        // selection leaves both scopes off.
                        PreferencesManagerNeo.getInstance().setSearchScopeAppName(false);
                        PreferencesManagerNeo.getInstance().setSearchScopePkgName(false);
                        for (int i = 0; i < which.length; ++i) {
                            if (which[i] == 0) {
                                PreferencesManagerNeo.getInstance().setSearchScopeAppName(true);
                            }
                            if (which[i] == 1) {
                                PreferencesManagerNeo.getInstance().setSearchScopePkgName(true);
                            }

                        }

                        dialog.dismiss();
                        return true;
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

        return true;
    }

    /**
     * Returns the positions of the true arguments, in order. For example, (true, false) gives [0],
     * (true, true) gives [0, 1], and all false gives an empty array, which preselects nothing.
     * Callers must pass the flags in the same order as the dialog items.
     */
    private Integer[] getCheckedIndices(boolean... flags) {
        List<Integer> items = new ArrayList<>();

        for (int i = 0; i < flags.length; ++i) {
            if (flags[i])
                items.add(i);
        }

        return items.toArray(new Integer[0]);
    }

    @PreferenceClick(key = "keys_open_keyboard")
    public boolean onClickOpenKeyboard(Preference preference) {
        // Same scheme as the search scope: the normal-mode flag is item 0 and the drawer-mode flag
        // is item 1.
        final boolean normalMode = PreferencesManagerNeo.getInstance().isOpenKeyboardNormal();
        final boolean drawerMode = PreferencesManagerNeo.getInstance().isOpenKeyboardDrawer();
        Integer selectedIndices[] = getCheckedIndices(normalMode, drawerMode);

        String items[] = {getString(R.string.open_keyboard_selection_normal_mode), getString(R.string.open_keyboard_selection_drawer_mode)};

        new MaterialDialog.Builder(getContext())
                .cancelable(true)
                .autoDismiss(false)
                .title(R.string.open_keyboard_title)
                .content(R.string.open_keyboard_content)
                .items(items)
                .itemsCallbackMultiChoice(selectedIndices, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Cleared first, then set from the selection, so only the ticked modes
                        // remain true.
                        PreferencesManagerNeo.getInstance().setOpenKeyboardNormal(false);
                        PreferencesManagerNeo.getInstance().setOpenKeyboardDrawer(false);
                        for (int i = 0; i < which.length; ++i) {
                            if (which[i] == 0) {
                                PreferencesManagerNeo.getInstance().setOpenKeyboardNormal(true);
                            }
                            if (which[i] == 1) {
                                PreferencesManagerNeo.getInstance().setOpenKeyboardDrawer(true);
                            }

                        }

                        dialog.dismiss();
                        return true;
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .neutralText(R.string.open_keyboard_reset)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        // The reset button ticks only the first item and stores normal = true,
                        // drawer = false straight away without waiting for OK. Because autoDismiss
                        // is off, the dialog stays open showing the reset state.
                        dialog.setSelectedIndices(new Integer[]{0});
                        PreferencesManagerNeo.getInstance().setOpenKeyboardNormal(true);
                        PreferencesManagerNeo.getInstance().setOpenKeyboardDrawer(false);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

        return true;
    }

    @PreferenceClick(key = "keys_launch_mode")
    public boolean onClickLaunchMode(Preference preference) {
        // The stored launch mode is used directly as the preselected index, so it must be 0
        // (normal) or 1 (drawer) to match the order of the items.
        final int launchMode = PreferencesManagerNeo.getInstance().getLaunchMode();

        String items[] = {getString(R.string.keys_launch_mode_normal), getString(R.string.keys_launch_mode_drawer)};

        new MaterialDialog.Builder(getActivity())
                .cancelable(true)
                .autoDismiss(false)
                .title(R.string.keys_launch_mode_title)
                .content(R.string.keys_launch_mode_summary)
                .items(items)
                .itemsCallbackSingleChoice(launchMode, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        return false;
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        // The choice is read from the dialog's selected index when OK is pressed,
                        // so the stored value is the item position, 0 or 1.
                        int launchMode = dialog.getSelectedIndex();
                        PreferencesManagerNeo.getInstance().setLaunchMode(launchMode);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

        return true;
    }

    @PreferenceClick(key = "keys_quick_launch")
    public boolean onClickQuickLaunch(Preference preference) {
        // Same negate-the-stored-flag pattern as the Play Store toggle.
        Boolean enable = !PreferencesManagerNeo.getInstance().isEnableQuickLaunch();
        PreferencesManagerNeo.getInstance().setEnableQuickLaunch(enable);
        ((CheckBoxPreference) preference).setChecked(enable);

        // The two shortcut options can only be changed while quick launch is on.
        // refreshPreferences applies the same rule when the screen opens.
        qlShortcutsUse.setEnabled(enable);
        qlShortcutsEditor.setEnabled(enable);

        // Notifications are refreshed only after the new flag has been saved.
        NotificationHelper.refreshNotifications();

        return true;
    }

    @PreferenceClick(key = "keys_ql_shortcuts_use")
    public boolean onClickShortcutsUse(Preference preference) {
        // Negates the stored shortcuts flag and forces the checkbox to match, then refreshes
        // notifications after saving.
        Boolean enable = !PreferencesManagerNeo.getInstance().isEnableShortcuts();
        PreferencesManagerNeo.getInstance().setEnableShortcuts(enable);
        ((CheckBoxPreference) preference).setChecked(enable);

        NotificationHelper.refreshNotifications();

        return true;
    }

    @PreferenceClick(key = "keys_ql_shortcuts_editor")
    public boolean onClickShortcutsEditor(final Preference preference) {
        // The query result is copied into a new ArrayList, so the removals and swaps below act on
        // a list owned by this editor.
        shortcutApps = new ArrayList<>(DatabaseManager.getInstance().quickLaunchQuery());

        ViewGroup contentView = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(R.layout.notification_editor, null, false);

        final ViewGroup container = (ViewGroup) contentView.findViewById(R.id.container);
        final HorizontalScrollView scrollView = (HorizontalScrollView) contentView.findViewById(R.id.scrollView);
        final View trashArea = contentView.findViewById(R.id.trash_area);

        // The adapter gets the same list instance, which is why each change below is followed by
        // the matching notifyItem call.
        final ShortcutsAdapter adapter = new ShortcutsAdapter(getActivity(), shortcutApps);

        // Drag behaviour: dropping an icon on the trash area removes it, hovering over that area
        // tints it, and moving within the row reorders the list.
        ItemTouchHelper touchCallback = new ItemTouchHelper(new SwipeCallback() {
            @Override
            protected boolean onDroppedOnTarget(int position) {
                // The item is removed from the list and the adapter is told about the same
                // position, so the row and the data stay in step.
                shortcutApps.remove(position);
                adapter.notifyItemRemoved(position);
                return true;
            }

            @Override
            protected void onHoverChanged(boolean hovering) {
                trashArea.setBackgroundColor(hovering ? ContextCompat.getColor(PrefsFragment.this.getActivity(), R.color.primary_color) : Color.TRANSPARENT);
            }

            @Override
            protected View getTargetView() {
                return trashArea;
            }

            @Override
            protected void endDrag() {
                // When a drag ends, the selector background replaces any hover tint left from
                // onHoverChanged.
                trashArea.setBackgroundResource(R.drawable.item_selector);
            }

            @Override
            protected void onItemMoved(int fromPosition, int toPosition) {
                // Moves whose target lies beyond the list are ignored. A move is done as a chain
                // of adjacent swaps, so the items in between shift by one instead of trading
                // places with the ends. For example, moving from 0 to 2 in [A, B, C] gives [B, A,
                // C] and then [B, C, A].
                if (shortcutApps.size() > toPosition) {
                    if (fromPosition < toPosition) {
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(shortcutApps, i, i + 1);
                        }
                    } else {
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(shortcutApps, i, i - 1);
                        }
                    }
                    adapter.notifyItemMoved(fromPosition, toPosition);
                }
            }
        });

        // With no shortcuts, a placeholder view is shown and no RecyclerView is created, so the
        // touch helper is never attached.
        if (shortcutApps.size() == 0) {
            container.addView(LayoutInflater.from(getActivity()).inflate(R.layout.notification_ql_empty, null, false));
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            RecyclerView recyclerView = new RecyclerView(getActivity());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            container.addView(recyclerView);

            // Turning off clipping lets a dragged icon be drawn outside the container's bounds
            // instead of being cut off.
            container.setClipChildren(false);
            container.setClipToPadding(false);

            touchCallback.attachToRecyclerView(recyclerView);

            // Both calls put the horizontal scroll back at its left edge.
            scrollView.fullScroll(View.FOCUS_LEFT);
            scrollView.scrollTo(0, 0);
        }

        // The editor dialog is built from the view and the shared list. It is kept in a final
        // local so the trash area's confirm handler below can close it.
        final MaterialDialog dialog = DialogHelper.createQuickLaunchEditorDialog(getActivity(), contentView, shortcutApps).build();
        dialog.show();

        trashArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the trash area asks for confirmation. On OK, every quick-launch entry is
                // reset in the database and the editor dialog is closed.
                DialogHelper.createClearQuickLaunchDialog(getActivity()).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog d, @NonNull DialogAction which) {
                        DatabaseManager.getInstance().resetAllQuickLaunch();
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        return true;
    }

    @PreferenceClick(key = "keys_max_recently_used")
    public boolean onClickRecentlyUsed(final Preference preference) {
        // The items run from "0" to "10", so position equals value and the stored maximum is used
        // as the index directly. For example, a stored 7 preselects "7".
        final int maxItems = PreferencesManagerNeo.getInstance().getMaxRecentlyUsed();

        new MaterialDialog.Builder(getActivity())
                .autoDismiss(true)
                .title(R.string.keys_max_recently_used_title)
                .items("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10")
                .itemsCallbackSingleChoice(maxItems, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The value is parsed from the item text, stored, and shown in the summary
                        // through the same format string refreshPreferences uses.
                        int value = Integer.valueOf(text.toString());
                        PreferencesManagerNeo.getInstance().setMaxRecentlyUsed(value);
                        String summary = String.format(Locale.US, getString(R.string.keys_max_recently_used_summay), value);
                        preference.setSummary(summary);
                        return true;
                    }
                })
                .negativeText(android.R.string.cancel)
                .build().show();

        return true;
    }

    @PreferenceClick(key = "keys_open_source_license")
    public boolean onClickOpenSourceLicense(Preference preference) {
        // The license asset is passed to the dialog as raw text, while the thanks asset below is
        // parsed with Html.fromHtml first.
        String message = AssetReader.readAsset(getActivity(), "licenses.html");

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.licenses_title)
                .positiveText(android.R.string.ok)
                .content(message)
                .show();

        // The content view is restyled after show(), to a small monospace font.
        dialog.getContentView().setTextSize(10);
        dialog.getContentView().setTypeface(Typeface.MONOSPACE);

        return true;
    }

    @PreferenceClick(key = "keys_thanks_to")
    public boolean onClickThanksTo(Preference preference) {
        String message = AssetReader.readAsset(getActivity(), "thanks_to.html");

        // Not cancelable, so only the OK button closes this dialog.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .positiveText(android.R.string.ok)
                .cancelable(false)
                .content(Html.fromHtml(message))
                .show();

        dialog.getContentView().setTextSize(10);
        dialog.getContentView().setTypeface(Typeface.MONOSPACE);

        return true;
    }

    @PreferenceClick(key = "keys_donate")
    public boolean onClickDonate(Preference preference) {
        startActivity(new Intent(getContext(), DonateActivity.class));
        // The open transition is applied right after the donate activity is started.
        TransitionUtils.activityOpen(getActivity());

        return true;
    }

    @PreferenceClick(key = "keys_theme_mode")
    public boolean onClickThemeMode(Preference preference) {
        String items[] = {getString(R.string.theme_items_auto), getString(R.string.theme_items_bright), getString(R.string.theme_items_dark)};

        // The stored theme mode doubles as the item position: 0 is auto, 1 is bright and 2 is
        // dark.
        final int currentMode = PreferencesManagerNeo.getInstance().getThemeMode();

        new MaterialDialog.Builder(getActivity())
                .autoDismiss(true)
                .title(R.string.keys_theme_mode_title)
                .items(Arrays.asList(items))
                .itemsCallbackSingleChoice(currentMode, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Nothing happens when the current mode is picked again. Otherwise the
                        // index is stored and passed straight to setDefaultNightMode, whose
                        // constants are 0 for auto, 1 for no and 2 for yes, matching the item
                        // order. The activity is then recreated so the new mode takes effect.
                        if (currentMode != which) {
                            PreferencesManagerNeo.getInstance().setThemeMode(which);
                            AppCompatDelegate.setDefaultNightMode(which);

                            getActivity().recreate();
                        }
                        return true;
                    }
                })
                .negativeText(android.R.string.cancel)
                .build().show();

        return true;
    }

    @PreferenceClick(key = "keys_icon_layout_change")
    public boolean onClickIconLayoutChange(Preference preference) {

        // The layout comes from DialogHelper and holds the two seek bars read below, seekbar1 for
        // icon size and seekbar2 for label size.
        DialogHelper.createIconLayoutEditorDialog(getContext())
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        SeekBar iconSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar1);
                        SeekBar labelSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar2);

                        // The seek bars start at zero, so these offsets set the minimums: progress
                        // 0 gives a 24 dp icon and a 6 dp label; progress 24 and 6 give 48 and 12.
                        int iconSize = iconSeekBar.getProgress() + 24;
                        int labelSize = labelSeekBar.getProgress() + 6;

                        // Sizes are stored in dp, while DisplayDimens receives them converted to
                        // pixels. needsListRefresh signals that lists should be rebuilt with the
                        // new sizes.
                        PreferencesManagerNeo.getInstance().setIconLayoutIconSize(iconSize);
                        PreferencesManagerNeo.getInstance().setIconLayoutLabelSize(labelSize);

                        DisplayDimens.iconSize = DensityUtils.dpToPx(getContext(), iconSize);
                        DisplayDimens.labelSize = DensityUtils.dpToPx(getContext(), labelSize);

                        DisplayDimens.needsListRefresh = true;
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        SeekBar iconSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar1);
                        SeekBar labelSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar2);

                        // Reset moves the bars to 24 and 6, which by the offsets above means a 48
                        // dp icon and a 12 dp label. It only changes the bars, and nothing is
                        // stored until OK is pressed.
                        iconSeekBar.setProgress(24);
                        labelSeekBar.setProgress(6);
                    }
                })
                .show();

        return true;
    }

    @PreferenceClick(key = "keys_icon_pack")
    public boolean onClickIconPack(final Preference preference) {
        // Package name of the chosen icon pack. An empty name stands for the default icons.
        String iconPackName = PreferencesManagerNeo.getInstance().getIconPackName();

        // Candidate packs are the activities that answer this theme intent action, with their
        // metadata loaded.
        final Intent intent = new Intent("org.adw.launcher.THEMES");
        final PackageManager packageManager = getActivity().getPackageManager();

        final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);

        // Position 0 is the default entry, so pack i sits at position i + 1. If the stored name
        // matches the second pack (i = 1), index 2 is preselected. If it matches no pack, the
        // default entry stays selected.
        int selectedIndex = 0;

        List<CharSequence> items = new ArrayList<>();
        items.add(getString(R.string.dialog_icon_pack_default));
        for (int i = 0; i < resolveInfos.size(); ++i) {
            items.add(resolveInfos.get(i).activityInfo.loadLabel(packageManager).toString());
            if (iconPackName.equals(resolveInfos.get(i).activityInfo.packageName)) {
                selectedIndex = i + 1;
            }
        }


        new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_icon_pack_title)
                .items(items)
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The summary shows the tapped label straight away, before the pack has
                        // been applied.
                        preference.setSummary(text);

                        // Position 0 clears the stored name and flags a list refresh. Any other
                        // position maps back to resolveInfos[which - 1] and is applied in the
                        // background.
                        if (which == 0) {
                            PreferencesManagerNeo.getInstance().setIconPackName("");
                            DisplayDimens.needsListRefresh = true;
                        } else {
                            ResolveInfo resolveInfo = resolveInfos.get(which - 1);
                            applyIconPack(resolveInfo);
                        }
                        return false;
                    }
                })
                .positiveText(R.string.keys_icon_pack_button_ok)
                .negativeText(android.R.string.cancel)
                .neutralText(R.string.keys_icon_pack_button_reset)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            // Reset deletes the directory of cached icons. An IOException is only
                            // logged, and the reset of the summary and name still goes ahead.
                            org.apache.commons.io.FileUtils.deleteDirectory(IconPack.getInstance().getCacheDir());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // With no rendered icons left, the default icons come back as with the
                        // "default" entry.
                        preference.setSummary(R.string.dialog_icon_pack_default);
                        PreferencesManagerNeo.getInstance().setIconPackName("");
                        DisplayDimens.needsListRefresh = true;
                    }
                })
                .show();

        return true;
    }

    /**
     * Runs in three stages. A non-cancelable indeterminate progress dialog is shown on the main
     * thread. The pack is then loaded, reloaded, and an icon is cached for each app in the sorted
     * app list off the main thread. Finally, the dialog is dismissed and DisplayDimens refreshed
     * back on the main thread.
     */
    private void applyIconPack(final ResolveInfo resolveInfo) {
        new AsyncTask<Void, Void, Void>() {

            private MaterialDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new MaterialDialog.Builder(getActivity())
                        .progress(true, 0)
                        .cancelable(false)
                        .content(R.string.dialog_icon_pack_progress)
                        .show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                List<AppInfo> apps = DatabaseManager.getInstance().allSortedQuery();
                try {
                    // The pack's package is loaded and reloaded before the loop starts caching. An
                    // exception stops the loop at the failing app and is reported with a toast
                    // carrying its message.
                    IconPack.getInstance().loadPackage(resolveInfo.activityInfo.packageName);

                    IconPack.getInstance().reload();

                    for (AppInfo a : apps) {
                        IconPack.getInstance().cacheIcon(a);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Toasts can only be shown from the main thread
                    final String message = "ERROR : " + e.getMessage();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // These two steps sit outside the try, so the pack name is stored and the refresh
                // flag raised whether or not caching finished.
                DisplayDimens.needsListRefresh = true;
                PreferencesManagerNeo.getInstance().setIconPackName(resolveInfo.activityInfo.packageName);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog reference is set in onPreExecute, and the null check protects the
                // dismiss call.
                if (dialog != null) {
                    dialog.dismiss();
                }

                // DisplayDimens.refresh runs in onPostExecute, on the main thread, after all
                // caching work is done.
                DisplayDimens.refresh();
            }
        }.execute();
    }

    @PreferenceClick(key = "keys_send_feedback")
    public boolean onClickSendFeedback(Preference preference) {
        // A SettingsActivity.SettingsKey event is posted on the shared EventBus before the
        // feedback intent is sent. The recommend handler does the same, but the rating handler
        // does not.
        EventBus.getInstance().post(new SettingsActivity.SettingsKey());
        IntentHelper.sendFeedback(getContext());

        return true;
    }

    @PreferenceClick(key = "keys_recommend")
    public boolean onClickRecommend(Preference preference) {
        EventBus.getInstance().post(new SettingsActivity.SettingsKey());
        IntentHelper.recommendApp(getContext());

        return true;
    }

    @PreferenceClick(key = "keys_rating")
    public boolean onClickRating(Preference preference) {
        // The rating page is opened for this app's own package name.
        IntentHelper.openRating(getContext(), getContext().getPackageName());

        return true;
    }

    @PreferenceClick(key = "keys_vertical_space")
    public boolean onClickVerticalSpace(Preference preference) {
        // Spacing is stored as a percentage from 20 to 180 in steps of 20, so the index is (value
        // - 20) / 20. A stored 100 gives index 4, the "100%" item. The int cast truncates, so 110
        // would also give 4.
        int current = (int) ((PreferencesManagerNeo.getInstance().getVerticalSpace() - 20) / 20.0f);

        String items[] = {
                "20%", "40%", "60%", "80%", "100%", "120%", "140%", "160%", "180%"
        };

        new MaterialDialog.Builder(getActivity())
                .title(R.string.keys_vertical_space_title)
                .items(items)
                .itemsCallbackSingleChoice(current, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The inverse mapping: index 4 gives 4 * 20 + 20 = 100. After saving,
                        // finishAffinity closes the activities of this task and MainActivity is
                        // started again, so the new spacing is applied to a fresh layout.
                        int value = which * 20 + 20;
                        PreferencesManagerNeo.getInstance().setVerticalSpace(value);
                        ActivityCompat.finishAffinity(getActivity());
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        return true;
                    }
                })
                .negativeText(android.R.string.cancel)
                .show();

        return true;
    }

    @PreferenceClick(key = "keys_hidden_apps")
    public boolean onClickHideApps(Preference preference) {
        // Editing hidden apps is handled entirely by DialogHelper.
        DialogHelper.showHiddenAppsEditor(getContext());

        return true;
    }

    @PreferenceClick(key = "keys_version")
    public boolean onClickVersion(Preference preference) {
        // The version entry only consumes the click and does nothing else.
        return true;
    }

    private void refreshPreferences() {
        // Must run first: it fills the @BindPreference fields that every line below uses.
        PreferenceInjector.bindAll(this);

        Boolean isEnableQuickLaunch = PreferencesManagerNeo.getInstance().isEnableQuickLaunch();
        quickLaunch.setChecked(isEnableQuickLaunch);
        // The shortcut options are enabled only while quick launch is on, matching
        // onClickQuickLaunch.
        qlShortcutsUse.setEnabled(isEnableQuickLaunch);
        qlShortcutsEditor.setEnabled(isEnableQuickLaunch);

        Boolean isEnableShortcuts = PreferencesManagerNeo.getInstance().isEnableShortcuts();
        qlShortcutsUse.setChecked(isEnableShortcuts);

        String maxRecently = getString(R.string.keys_max_recently_used_summay, PreferencesManagerNeo.getInstance().getMaxRecentlyUsed());
        maxRecentlyUsed.setSummary(maxRecently);

        int themeMode = PreferencesManagerNeo.getInstance().getThemeMode();
        String items[] = {getString(R.string.theme_items_auto), getString(R.string.theme_items_bright), getString(R.string.theme_items_dark)};
        // The stored mode is used as an array index, so it has to lie between 0 and 2.
        this.themeMode.setSummary(items[themeMode]);

        version.setSummary("1.8.21");

        Boolean playstore = PreferencesManagerNeo.getInstance().isEnablePlaystoreResult();
        playstoreResult.setChecked(playstore);

        String spanCountSummary = getString(R.string.keys_span_count_summary, PreferencesManagerNeo.getInstance().getSpanCount());
        spanCount.setSummary(spanCountSummary);

        String iconPackName = PreferencesManagerNeo.getInstance().getIconPackName();
        String iconPackLabel = IconPack.getInstance().getAppLabel();
        // An empty stored name shows the default label. Otherwise the label comes from the
        // IconPack singleton rather than from the stored package name.
        iconPack.setSummary(TextUtils.isEmpty(iconPackName) ? getString(R.string.dialog_icon_pack_default) : iconPackLabel);

        // The keep-memory checkbox reflects whether the service is running right now, not the flag
        // saved by onClickKeepMemory.
        boolean isServiceRunning = ServiceUtils.isServiceRunning(getContext(), KeepMemoryService.class);
        keepMemory.setChecked(isServiceRunning);
    }
}
