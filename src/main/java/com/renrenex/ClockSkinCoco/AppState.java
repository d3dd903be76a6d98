/*
 * Finds installed icon packs by the launcher theme intents they answer, caches them by package
 * name, and picks the selected pack by comparing its app label with the "iconPack" setting. Each
 * IconPackEntry parses its appfilter lazily, from an xml resource or else an asset, into a
 * package-to-drawable map and a sorted set of all drawable names. getIconForPackage, findIconNames
 * and loadIcon all call load first. encodeIcon renders a drawable to the Base64 PNG string that
 * AppListBuilder.loadApps decodes from the "<package>_image_data" preference.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Launcher wide state: the installed icon packs and the one chosen in the "iconPack" setting.
 */
public class AppState {
    // Intent actions icon packs answer to, for the launchers they are made for.
    private static final String[] ICON_PACK_ACTIONS = {
            "org.adw.launcher.THEMES", "com.gau.go.launcherex.theme", "com.novalauncher.THEME"};

    /**
     * The application context, so this object can be held in a static field without keeping an
     * activity alive.
     */
    private final Context context;
    /**
     * Null until the first getIconPacks call.
     */
    private HashMap<String, IconPackEntry> iconPacks;

    public AppState(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Installed icon packs by package name. The list is looked up on the first call and again
     * when reload is true.
     */
    public HashMap<String, IconPackEntry> getIconPacks(boolean reload) {
        // A reload builds a new map, so IconPackEntry objects from before, and their parsed
        // appfilters, are dropped and read again on next use.
        if (iconPacks == null || reload) {
            iconPacks = new HashMap<>();
            PackageManager pm = context.getPackageManager();
            for (String action : ICON_PACK_ACTIONS) {
                for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
                    String packageName = info.activityInfo.packageName;
                    // A pack that answers several actions is listed once, under the first action
                    // in ICON_PACK_ACTIONS that finds it.
                    if (!iconPacks.containsKey(packageName)) {
                        String name = pm.getApplicationLabel(info.activityInfo.applicationInfo).toString();
                        iconPacks.put(packageName, new IconPackEntry(packageName, name));
                    }
                }
            }
        }
        return iconPacks;
    }

    /**
     * The pack whose name the "iconPack" setting holds; null for "System" or no setting.
     */
    public IconPackEntry getSelectedIconPack() {
        // Matched by display name, not by package. If two packs share a name, whichever the
        // HashMap yields first is returned. The default "System" gives null unless a pack carries
        // that name.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("iconPack", "System");
        for (IconPackEntry entry : getIconPacks(false).values()) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * One installed icon pack. Its appfilter.xml, which maps app components to drawable names, is
     * read on first use.
     */
    public class IconPackEntry {
        public final String packageName;
        public final String name;
        /**
         * Null until load runs, and stays null if the pack's package cannot be found.
         */
        private Resources resources;
        // drawable name by app package, from the components the appfilter lists
        private HashMap<String, String> iconNames;
        // every drawable name the appfilter lists, for the icon picker
        private final TreeSet<String> drawableNames = new TreeSet<>();

        IconPackEntry(String packageName, String name) {
            this.packageName = packageName;
            this.name = name;
        }

        private void load() {
            // A non-null iconNames marks the load as done, even a failed one. A pack that cannot
            // be read is not retried and keeps whatever was parsed before the error.
            if (iconNames != null) {
                return;
            }
            iconNames = new HashMap<>();
            try {
                resources = context.getPackageManager().getResourcesForApplication(packageName);
                XmlPullParser parser;
                // The xml resource is preferred over the asset; id 0 means the pack has no res/xml
                // appfilter.
                int id = resources.getIdentifier("appfilter", "xml", packageName);
                if (id != 0) {
                    parser = resources.getXml(id);
                } else {
                    parser = Xml.newPullParser();
                    parser.setInput(resources.getAssets().open("appfilter.xml"), "UTF-8");
                }
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        // component="ComponentInfo{org.sample.app/org.sample.app.MainActivity}"
                        String component = parser.getAttributeValue(null, "component");
                        String drawable = parser.getAttributeValue(null, "drawable");
                        if (drawable != null) {
                            drawableNames.add(drawable);
                        }
                        // For the example above, start is the index of '{' and end is the index of
                        // the first '/', so the substring is org.sample.app. A component with no
                        // '{', no '/', or the '/' before the '{' gives no mapping, though its
                        // drawable was already added to drawableNames.
                        int start = component == null ? -1 : component.indexOf('{');
                        int end = component == null ? -1 : component.indexOf('/');
                        if (drawable != null && start >= 0 && end > start) {
                            String pkg = component.substring(start + 1, end);
                            // The first item for a package wins, so later items for the same
                            // package cannot replace its icon.
                            if (!iconNames.containsKey(pkg)) {
                                iconNames.put(pkg, drawable);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException e) {
                // Any names and mappings read before the failure stay in use.
                Log.e("AppState", "Cannot read the appfilter of " + packageName, e);
            }
        }

        /**
         * The pack's icon for the app package, or defaultIcon when the pack has none.
         */
        public Drawable getIconForPackage(String appPackageName, Drawable defaultIcon) {
            load();
            String drawableName = iconNames.get(appPackageName);
            // A name the appfilter lists but the pack's resources lack also falls back, because
            // loadIcon returns null for it.
            Drawable icon = drawableName == null ? null : loadIcon(drawableName);
            return icon != null ? icon : defaultIcon;
        }

        /**
         * Sorted drawable names of the pack that contain the filter text (any case); all of them
         * for a null or empty filter.
         */
        public List<String> findIconNames(String filter) {
            load();
            TreeSet<String> names = new TreeSet<>();
            // Both sides are lowered with the default locale. Example: the filter "Cam" becomes
            // "cam" and matches both camera and ic_Camera_alt.
            String text = filter == null ? "" : filter.toLowerCase();
            for (String drawableName : drawableNames) {
                if (drawableName.toLowerCase().contains(text)) {
                    names.add(drawableName);
                }
            }
            return new ArrayList<>(names);
        }

        /**
         * The pack's drawable of that name, or null when the pack has none.
         */
        public Drawable loadIcon(String drawableName) {
            load();
            if (resources == null) {
                return null;
            }
            // getIdentifier returns 0 when the pack has no drawable of that name.
            int id = resources.getIdentifier(drawableName, "drawable", packageName);
            return id == 0 ? null : resources.getDrawable(id, null);
        }

        /**
         * The drawable as a Base64 PNG, as stored under "<package>_image_data"; null for no
         * drawable.
         */
        public String encodeIcon(Drawable drawable) {
            if (drawable == null) {
                return null;
            }
            // Example: a 48 x 48 drawable gives a 48 x 48 ARGB bitmap. createBitmap requires a
            // positive intrinsic width and height.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        }
    }
}
