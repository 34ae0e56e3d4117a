/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

/** The accessors that Realm's annotation processor declares for the AppInfo model. */
public interface AppInfoRealmProxyInterface {
    String realmGet$title();
    void realmSet$title(String value);
    String realmGet$description();
    void realmSet$description(String value);
    String realmGet$iconPath();
    void realmSet$iconPath(String value);
    String realmGet$packageName();
    void realmSet$packageName(String value);
    String realmGet$activityName();
    void realmSet$activityName(String value);
    String realmGet$tag();
    void realmSet$tag(String value);
    long realmGet$installDate();
    void realmSet$installDate(long value);
    long realmGet$updateDate();
    void realmSet$updateDate(long value);
    long realmGet$lastUsedDate();
    void realmSet$lastUsedDate(long value);
    int realmGet$runCount();
    void realmSet$runCount(int value);
    int realmGet$quickLaunch();
    void realmSet$quickLaunch(int value);
    boolean realmGet$isHidden();
    void realmSet$isHidden(boolean value);
    boolean realmGet$isSetting();
    void realmSet$isSetting(boolean value);
    long realmGet$hash();
    void realmSet$hash(long value);
}
