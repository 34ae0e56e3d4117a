/*
 * AppInfo is a Realm-stored record describing one launchable app activity: title, description,
 * icon path, package and activity names, tag, install, update and last-used times, run count,
 * quick-launch order and hidden flag. Every public getter and setter goes through a matching
 * realmGet$/realmSet$ method rather than touching the field directly. Identity rests on a single
 * long hash that the full constructor derives from the package and activity names. equals and
 * hashCode use only that hash, so two records for the same component match even when their other
 * fields differ.
 */
package com.raldero.appfinder.db.data;

import android.support.annotation.Keep;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Application info data object
 */
@Keep
public class AppInfo extends RealmObject implements io.realm.AppInfoRealmProxyInterface {

    public static final int VERSION = 5;
    
    /**
     * Leaves hash at 0, because only the full constructor derives it. Every record built this way
     * compares equal to every other record whose hash is still 0.
     */
    public AppInfo() {
        // Injects the proxy's object context before any field is set, and only when this instance
        // is a RealmObjectProxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setQuickLaunch(0);
        realmSet$isSetting(false);
    }

    private String title;
    private String description;
    private String iconPath;
    private String packageName;
    private String activityName;
    private String tag;
    private long installDate;
    private long updateDate;
    private long lastUsedDate;
    private int runCount;
    private int quickLaunch;    // quick launch order (0 = not in quick launch)
    private boolean isHidden;
    private boolean isSetting;
    /**
     * Holds (packageName + ":" + activityName).hashCode(), which is an int widened to long. It is
     * the only value read by equals and hashCode.
     */
    private long hash;
    
    /**
     * Runs the same proxy injection and defaults as the no-arg constructor, then stores each
     * argument through its public setter. The hash is derived last.
     */
    public AppInfo(String title, String description, String iconPath,
                   String packageName, String activityName, String tag,
                   long installDate, long updateDate, long lastUsedDate,
                   int runCount, boolean isHidden) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setQuickLaunch(0);
        realmSet$isSetting(false);
        setTitle(title);
        setIconPath(iconPath);
        setDescription(description);
        setPackageName(packageName);
        setActivityName(activityName);
        setInstallDate(installDate);
        setUpdateDate(updateDate);
        setLastUsedDate(lastUsedDate);
        setTag(tag);
        setRunCount(runCount);
        setHidden(isHidden);
        // String concatenation turns null names into the text "null", so a record with both names
        // null hashes "null:null" instead of throwing. Any two components whose joined
        // "package:activity" strings collide under String.hashCode are treated as the same app.
        realmSet$hash((packageName + ":" + activityName).hashCode());
    }

    @Override
    public boolean equals(Object o) {
        // Null and non-AppInfo arguments fail the instanceof test and return false. Title, dates
        // and flags are never compared.
        if (o instanceof AppInfo) {
            AppInfo ai = (AppInfo) o;
            if (getHash() == ai.getHash()) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The cast keeps every bit when hash was set by the full constructor, since that value
        // always fits in an int.
        return (int) getHash();
    }

    /**
     * The getter reads through realmGet$activityName instead of the field. A RealmObjectProxy
     * subclass that overrides the realmGet$ methods therefore serves every getter.
     */
    public String getActivityName() {
        return realmGet$activityName();
    }

    public String getDescription() {
        return realmGet$description();
    }

    public long getHash() {
        return realmGet$hash();
    }

    public String getIconPath() {
        return realmGet$iconPath();
    }

    public long getInstallDate() {
        return realmGet$installDate();
    }

    public long getLastUsedDate() {
        return realmGet$lastUsedDate();
    }

    public String getPackageName() {
        return realmGet$packageName();
    }

    public int getQuickLaunch() {
        return realmGet$quickLaunch();
    }

    public int getRunCount() {
        return realmGet$runCount();
    }

    public String getTag() {
        return realmGet$tag();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public long getUpdateDate() {
        return realmGet$updateDate();
    }

    public boolean isHidden() {
        return realmGet$isHidden();
    }

    public void setActivityName(String activityName) {
        realmSet$activityName(activityName);
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public void setHidden(boolean hidden) {
        realmSet$isHidden(hidden);
    }

    public void setIconPath(String iconPath) {
        realmSet$iconPath(iconPath);
    }

    public void setInstallDate(long installDate) {
        realmSet$installDate(installDate);
    }

    public void setLastUsedDate(long lastUsedDate) {
        realmSet$lastUsedDate(lastUsedDate);
    }

    public void setPackageName(String packageName) {
        realmSet$packageName(packageName);
    }

    /**
     * 0 means not in quick launch. The quick-launch editor writes orders from N down to 1 for an
     * N-app list, so the first app gets the highest value.
     */
    public void setQuickLaunch(int quickLaunch) {
        realmSet$quickLaunch(quickLaunch);
    }

    public void setRunCount(int runCount) {
        realmSet$runCount(runCount);
    }

    public void setTag(String tag) {
        realmSet$tag(tag);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setUpdateDate(long updateDate) {
        realmSet$updateDate(updateDate);
    }
    
    /** Has no effect; the stored setting flag is left unchanged. */
    public void setSetting(boolean setting) {}

    /**
     * realmGet$ and realmSet$ methods are the only code that reads or writes the private fields.
     * The public accessors all delegate to them.
     */
    public String realmGet$activityName() {
        return activityName;
    }

    public String realmGet$description() {
        return description;
    }
    
    public long realmGet$hash() {
        return hash;
    }

    public String realmGet$iconPath() {
        return iconPath;
    }
    
    public long realmGet$installDate() {
        return installDate;
    }
    
    public boolean realmGet$isHidden() {
        return isHidden;
    }
    
    public boolean realmGet$isSetting() {
        return isSetting;
    }
    
    public long realmGet$lastUsedDate() {
        return lastUsedDate;
    }
    
    public String realmGet$packageName() {
        return packageName;
    }
    
    public int realmGet$quickLaunch() {
        return quickLaunch;
    }
    
    public int realmGet$runCount() {
        return runCount;
    }
    
    public String realmGet$tag() {
        return tag;
    }
    
    public String realmGet$title() {
        return title;
    }
    
    public long realmGet$updateDate() {
        return updateDate;
    }

    public void realmSet$activityName(String activityName) {
        this.activityName = activityName;
    }

    public void realmSet$description(String description) {
        this.description = description;
    }
    
    public void realmSet$hash(long hash) {
        this.hash = hash;
    }

    public void realmSet$iconPath(String iconPath) {
        this.iconPath = iconPath;
    }
    
    public void realmSet$installDate(long installDate) {
        this.installDate = installDate;
    }
    
    public void realmSet$isHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }
    
    public void realmSet$isSetting(boolean isSetting) {
        this.isSetting = isSetting;
    }
    
    public void realmSet$lastUsedDate(long lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }
    
    public void realmSet$packageName(String packageName) {
        this.packageName = packageName;
    }
    
    public void realmSet$quickLaunch(int quickLaunch) {
        this.quickLaunch = quickLaunch;
    }
    
    public void realmSet$runCount(int runCount) {
        this.runCount = runCount;
    }
    
    public void realmSet$tag(String tag) {
        this.tag = tag;
    }
    
    public void realmSet$title(String title) {
        this.title = title;
    }
    
    public void realmSet$updateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
