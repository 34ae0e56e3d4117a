/*
 * Renders app icons through an installed icon pack and caches each result as a bitmap file, via
 * one shared instance. attachContext must come first for the package manager, then loadPackage for
 * the pack's resources, then reload to parse its appfilter XML (item mappings, iconback, scale,
 * iconmask) and optional shader XML into fields. For each app, cacheIcon writes the pack's mapped
 * drawable when it loads. Otherwise it writes the app icon drawn over a random back with the mask
 * cut out, or the plain icon when the pack has no backs. iconFile gives the same file path, so
 * readers can find the cached image.
 */
package com.raldero.appfinder.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.raldero.common.BitmapLoader;
import com.raldero.common.FileUtils;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.helper.PackageHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IconPack {

    /**
     * Matches strings such as ComponentInfo{com.example/com.example.Main}: group 1 is com.example
     * and group 2 is com.example.Main; at least one character must precede the brace.
     */
    private static Pattern componentPattern = Pattern.compile(".+\\{(.+)/(.+)\\}");
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set to DST_OUT in reload, so drawing the mask erases destination pixels wherever the mask is
     * opaque.
     */
    private static final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private IconShader.Config shader;
    private Resources resources;
    private Context context;
    private PackageManager packageManager;
    private Drawable maskDrawable;
    private String packageName;
    /**
     * Keyed by "{package/class}", the form appKey builds, or by the raw component text when it
     * does not match the pattern.
     */
    private Map<String, IconEntry> entries = new HashMap<>();
    private List<String> iconBacks = new ArrayList<>();
    private float scale = 1f;
    /**
     * Size of the app icon inside the 192-pixel square that every rendered icon uses; reload
     * derives it from scale.
     */
    private int iconWidth = 192;
    private int iconHeight = 192;
    private Canvas canvas = new Canvas();
    private ResolveInfo resolveInfo;
    private File iconDir;

    private static IconPack instance;

    private Drawable loadDrawable(Context ctx, Resources res, String pkg, String name) {
        // getIdentifier returns 0 when the pack has no drawable of that name, which yields null.
        int id = res.getIdentifier(name, "drawable", pkg);
        if (id > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop the theme-aware overload is used.
                return res.getDrawable(id, ctx.getTheme());
            } else {
                return res.getDrawable(id);
            }
        } else {
            return null;
        }
    }

    private IconPack() {
    }

    public static IconPack getInstance() {
        if (instance == null) {
            instance = new IconPack();
        }
        return instance;
    }

    private Map<String, IconEntry> parseAppFilter(int appfilterId) {
        XmlResourceParser parser = resources.getXml(appfilterId);
        int type;
        Map<String, IconEntry> entries;
        try {
            entries = new HashMap<>();
            type = parser.getEventType();
            // Only start tags are examined; every other event just advances the parser.
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    type = parser.next();
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals("item") && parser.getAttributeCount() > 0) {
                    String component = parser.getAttributeValue(null, "component");
                    String drawable = parser.getAttributeValue(null, "drawable");

                    // An item without a component attribute is skipped.
                    if (component == null) {
                        type = parser.next();
                        continue;
                    }
                    Matcher matcher = componentPattern.matcher(component);
                    if (matcher.find()) {
                        String pkgName = matcher.group(1);
                        String actName = matcher.group(2);

                        IconEntry entry = new IconEntry();
                        entry.setComponent(new ComponentName(pkgName, actName));
                        entry.setDrawable(drawable);
                        // toShortString gives "{package/class}", the same key appKey builds, so
                        // cacheIcon finds this entry.
                        entries.put(entry.getComponent().toShortString(), entry);
                    } else {
                        IconEntry entry = new IconEntry();
                        entry.setDrawable(drawable);
                        // Unmatched component text is stored as is and is found only if it already
                        // equals an appKey string.
                        entries.put(component, entry);
                    }
                }

                type = parser.next();
            }
        } catch (Exception e) {
            // Any parse error discards the whole map, including items read before it.
            entries = Collections.emptyMap();
        }

        return entries;
    }

    private void saveDefaultIcon(ResolveInfo resolveInfo, File file) {
        Drawable appIcon = resolveInfo.activityInfo.loadIcon(packageManager);
        Bitmap loadedIcon = BitmapLoader.toBitmap(appIcon);
        // Copied to a mutable ARGB_8888 bitmap before saving.
        Bitmap result = loadedIcon.copy(Bitmap.Config.ARGB_8888, true);
        try {
            BitmapLoader.saveBitmap(result, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveAppIcon(AppInfo app, File file) {
        ResolveInfo resolveInfo = PackageHelper.resolveLauncherActivityForPackage(packageManager, app.getPackageName());

        // A pack with no iconback keeps the plain app icon; otherwise the icon is composed on a
        // back.
        if (iconBacks != null && iconBacks.size() == 0) {
            saveDefaultIcon(resolveInfo, file);
        } else {
            renderIcon(resolveInfo, file);
        }
    }

    private boolean saveDrawableIcon(String drawableResName, File iconFile) {
        boolean result = false;
        Drawable drawable = loadDrawable(context, resources, packageName, drawableResName);
        if (drawable != null) {
            try {
                Bitmap loadedIcon = BitmapLoader.toBitmap(drawable);
                BitmapLoader.saveBitmap(loadedIcon, iconFile);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private String parseScale(int appfilterId) {
        XmlResourceParser parser = resources.getXml(appfilterId);
        try {
            int type = parser.getEventType();
            String scale;

            while (type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    type = parser.next();
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals("scale") && parser.getAttributeCount() > 0) {
                    // Takes the first attribute, whatever its name, and stops at the first scale
                    // tag.
                    scale = parser.getAttributeValue(0);
                    return scale;
                }

                type = parser.next();
            }
        } catch (Exception e) {
            // treated as having no scale
        }

        return null;
    }

    private String resolveKey(ResolveInfo resolveInfo) {
        // Built like appKey, so a launcher activity and its stored app share one icon file.
        return "{" + resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name + "}";
    }

    private void renderIcon(ResolveInfo resolveInfo, File file) {
        // A back is drawn at random on each render, so re-caching an app can pick a different one.
        Drawable backImage = loadDrawable(context, resources, packageName, randomIconBack());
        Drawable appIcon = resolveInfo.loadIcon(packageManager);
        if (appIcon == null) {
            // Falls back to the activity's own icon when the resolve info gives none.
            appIcon = resolveInfo.activityInfo.loadIcon(packageManager);
        }

        Bitmap backBitmap = BitmapLoader.toBitmap(backImage);
        // The back always fills the 192 by 192 square that the app icon is centred on.
        backBitmap = Bitmap.createScaledBitmap(backBitmap, 192, 192, true);
        Bitmap backResult = backBitmap.copy(Bitmap.Config.ARGB_8888, true);

        if (shader != null) {
            // Icons wider or taller than 512 pixels are shrunk to 512 before the shader runs on
            // them.
            if (appIcon.getIntrinsicWidth() > 512 || appIcon.getIntrinsicHeight() > 512) {
                    Bitmap icon = BitmapLoader.toBitmap(appIcon);
                    icon = BitmapLoader.scaleBitmap(icon, 512, 512);
                    appIcon = new BitmapDrawable(resources, icon);
            }

            appIcon = IconShader.apply(context, appIcon, shader);
        }

        // Only bitmap drawables are composed; any other drawable type is saved as the plain app
        // icon.
        if (appIcon instanceof BitmapDrawable) {
            ((BitmapDrawable)appIcon).setTargetDensity(context.getResources().getDisplayMetrics());

            Bitmap resizeAppIcon = ((BitmapDrawable)appIcon).getBitmap();
            resizeAppIcon = BitmapLoader.scaleBitmap(resizeAppIcon, iconWidth, iconHeight);
            Bitmap tempBitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);

            // Centres the icon: with scale 0.75, iconWidth is 144, so offsetX = 96 - 72 = 24 and
            // the icon spans 24 to 168.
            final int offsetX = 96 - iconWidth / 2;
            final int offsetY = 96 - iconHeight / 2;

            canvas.setBitmap(tempBitmap);
            canvas.drawBitmap(resizeAppIcon, offsetX, offsetY, paint);

            // When the mask is a bitmap, it is scaled to 192 and drawn with DST_OUT over the icon
            // alone, so it cuts the icon before the icon meets the back.
            if (maskDrawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable)maskDrawable).getBitmap();
                bitmap = BitmapLoader.scaleBitmap(bitmap, 192, 192);
                canvas.drawBitmap(bitmap, 0, 0, maskPaint);
                canvas.setBitmap(null);
            }

            // Layers the masked icon onto the mutable copy of the back, which is what gets saved.
            canvas.setBitmap(backResult);
            canvas.drawBitmap(tempBitmap, 0, 0, paint);
            canvas.setBitmap(null);

            try {
                BitmapLoader.saveBitmap(backResult, file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            saveDefaultIcon(resolveInfo, file);
        }
    }

    private String appKey(AppInfo app) {
        return "{" + app.getPackageName() + "/" + app.getActivityName() + "}";
    }

    private List<String> parseIconBacks(int appfilterId) {
        XmlResourceParser parser = resources.getXml(appfilterId);
        List<String> icons = new ArrayList<>();

        try {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    type = parser.next();
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals("iconback") && parser.getAttributeCount() > 0) {
                   // Every attribute of the first iconback tag is a back drawable name; later
                   // iconback tags are ignored.
                   for (int i = 0; i < parser.getAttributeCount(); i++) {
                       icons.add(parser.getAttributeValue(i));
                   }
                   return icons;
                }

                type = parser.next();
            }
        } catch (Exception e) {
            // treated as having no icon backs
        }

        // No iconback tag, or a parse error, gives an empty list, which makes saveAppIcon keep
        // plain icons.
        icons = Collections.emptyList();
        return icons;
    }

    private String parseIconMask(int appfilterId) {
        XmlResourceParser parser = resources.getXml(appfilterId);
        String icon = null;

        try {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    type = parser.next();
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals("iconmask") && parser.getAttributeCount() > 0) {
                    icon = parser.getAttributeValue(0);
                    // First attribute of the first iconmask tag; none gives null, so reload loads
                    // no mask.
                    break;
                }

                type = parser.next();
            }
        } catch (Exception e) {
            // treated as having no mask
        }

        return icon;
    }

    private File getIconDir() {
        if (iconDir == null) {
            // One folder per pack package under the icons cache, so packs do not share files;
            // loadPackage resets it when the pack changes.
            iconDir = new File(getCacheDir(), packageName);
            iconDir.mkdirs();
        }
        return iconDir;
    }

    private String randomIconBack() {
        if (iconBacks.size() == 0) {
            return "";
        }

        Random random = new Random();
        // Picks uniformly among the backs parsed by reload.
        return iconBacks.get(random.nextInt(iconBacks.size()));
    }

    public File iconFile(ResolveInfo resolveInfo) {
        String key = resolveKey(resolveInfo);
        // The file name is the key's hashCode in decimal, so a ResolveInfo and an AppInfo for the
        // same activity reach the same file; the name can start with a minus sign.
        return new File(getIconDir(), String.valueOf(key.hashCode()));
    }

    public File iconFile(AppInfo app) {
        String key = appKey(app);
        return new File(getIconDir(), String.valueOf(key.hashCode()));
    }

    public void attachContext(Context context) {
        this.context = context;
        // Needed before loadPackage, which uses the package manager.
        this.packageManager = context.getPackageManager();
    }
    
    public void loadPackage(String pkg) throws PackageManager.NameNotFoundException {
        // A null or empty name changes nothing, leaving any earlier pack loaded.
        if (!TextUtils.isEmpty(pkg)) {
            this.iconDir = null;
            this.shader = null;
            this.maskDrawable = null;
            // Entries, backs and scale keep the earlier pack's values until reload runs.
            this.packageName = pkg;
            this.resolveInfo = PackageHelper.resolveLauncherActivityForPackage(packageManager, packageName);
            // Resources are taken from the pack's own package, so a pack with no launcher activity
            // loads too; a package that is gone fails here.
            this.resources = packageManager.getResourcesForApplication(packageName);
        }
    }

    public void cacheIcon(AppInfo app) {
        // Nothing to render while no pack is loaded (the user chose none).
        if (!isLoaded()) return;
        String key = appKey(app);
        // Only finds something after reload has parsed the appfilter.
        IconEntry entry = entries.get(key);
        File iconFile = new File(getIconDir(), String.valueOf(key.hashCode()));
        if (entry != null) {
            // If the mapped drawable cannot be loaded or saved, the app's own icon is used
            // instead.
            boolean result = saveDrawableIcon(entry.getDrawable(), iconFile);
            if (!result) {
                saveAppIcon(app, iconFile);
            }
        } else {
            saveAppIcon(app, iconFile);
        }
    }

    public boolean isLoaded() {
        // True once loadPackage has obtained the resources, whether or not reload has run.
        return this.resources != null;
    }

    public String getAppLabel() {
        // Empty when the pack has no launcher activity.
        return resolveInfo == null ? "" : resolveInfo.activityInfo.loadLabel(packageManager).toString();
    }

    public void reload() {
        if (!isLoaded()) return;
        if (this.iconBacks != null) {
            this.iconBacks.clear();
        }

        if (this.entries != null) {
            this.entries.clear();
        }

        // getIdentifier gives 0 when the pack lacks the resource; a 0 shader id skips shader
        // parsing below.
        int appfilterId = resources.getIdentifier("appfilter", "xml", packageName);
        int shaderId = resources.getIdentifier("shader", "xml", packageName);
        this.entries = parseAppFilter(appfilterId);
        this.iconBacks = parseIconBacks(appfilterId);

        String scale = parseScale(appfilterId);
        if (TextUtils.isEmpty(scale)) {
            this.scale = 1f;
        } else {
            // The scale text must parse as a float, for example "0.8".
            this.scale = Float.valueOf(scale);
        }

        String mask = parseIconMask(appfilterId);
        // Without an iconmask tag, maskDrawable keeps its earlier value, which is null after
        // loadPackage.
        if (!TextUtils.isEmpty(mask)) {
            this.maskDrawable = loadDrawable(context, resources, packageName, mask);
        }

        if (shaderId != 0) {
            this.shader = IconShader.parse(resources.getXml(shaderId));
        }

        // These paints are static, so this setup applies to every render.
        this.paint.setFilterBitmap(true);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);

        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // The cast truncates: scale 0.8 gives 192 * 0.8 = 153.6, so a 153-pixel icon.
        this.iconWidth = (int) (192 * this.scale);
        this.iconHeight = (int) (192 * this.scale);
    }

    public File getCacheDir() {
        // Pack folders from getIconDir are created under this directory.
        return FileUtils.getCacheDir(context, "icons");
    }
}
