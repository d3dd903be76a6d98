/*
 * Drives the launcher's app list end to end under Robolectric. Each test installs fake apps, and
 * sometimes an icon pack, starts MainActivity, and then acts like a user through clicks, long
 * presses, settings and package broadcasts. Assertions read list adapters, preferences, dialogs
 * and a drawn canvas. They check sorting, launching, preferred apps, icon choice, list style
 * switching and the scroller's arc. IconPack serves as the resources of an installed pack,
 * returning its appfilter XML and drawables by identifier.
 */
package com.renrenex.ClockSkinCoco;

import static com.renrenex.ClockSkinCoco.TestLauncher.choose;
import static com.renrenex.ClockSkinCoco.TestLauncher.closeSettings;
import static com.renrenex.ClockSkinCoco.TestLauncher.idle;
import static com.renrenex.ClockSkinCoco.TestLauncher.install;
import static com.renrenex.ClockSkinCoco.TestLauncher.installApp;
import static com.renrenex.ClockSkinCoco.TestLauncher.openSettings;
import static com.renrenex.ClockSkinCoco.TestLauncher.prefs;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenex.ClockSkinCoco.view.RoundImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private static final String ALPHA = "org.sample.alpha";
    private static final String BETA = "org.sample.beta";
    private static final String GAMMA = "org.sample.gamma";

    /**
     * Set by start(); openSettings and closeSettings take it to drive the activity.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void appListLaunchesAppsAndFollowsInstallsAndRemovals() {
        // Installed out of label order, so the result shows the list is sorted rather than kept in
        // install order.
        installApp(BETA, "Beta Clock");
        installApp(ALPHA, "Alpha Calc");
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.app_matrix_view);
        assertEquals(asList("Alpha Calc", "Beta Clock"), labels(grid));

        int beta = positionOf(grid, BETA);
        // The child index is the position minus the first visible position, because the grid keeps
        // only visible items as children.
        grid.performItemClick(grid.getChildAt(beta - grid.getFirstVisiblePosition()), beta, beta);
        // A click launches the app's Main activity.
        assertEquals(new ComponentName(BETA, BETA + ".Main"), shadowOf(activity).getNextStartedActivity().getComponent());

        installApp(GAMMA, "Gamma");
        broadcast(activity, Intent.ACTION_PACKAGE_ADDED, GAMMA);
        assertEquals(asList("Alpha Calc", "Beta Clock", "Gamma"), labels(grid));
        // Both the activity and the package are removed before the broadcast, so the refresh no
        // longer finds Alpha.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(ALPHA, ALPHA + ".Main"));
        shadowOf(activity.getPackageManager()).removePackage(ALPHA);
        broadcast(activity, Intent.ACTION_PACKAGE_REMOVED, ALPHA);
        assertEquals(asList("Beta Clock", "Gamma"), labels(grid));
    }

    @Test
    public void styleChosenInSettingsReplacesTheAppPage() {
        installApp(BETA, "Beta Clock");
        MainActivity activity = start();
        PreferenceFragmentCompat settings = openSettings(main);
        // Value "1" of sp_launcher_appstyle is the list style, which the preference summarises as
        // "List".
        assertEquals("List", choose(settings, "sp_launcher_appstyle", "1").getSummary().toString());
        closeSettings(settings, main);
        // The new style takes the app page's place; the timer and the calculator stay after it.
        android.support.v4.app.FragmentPagerAdapter pages = (android.support.v4.app.FragmentPagerAdapter) activity
                .getListFragment().getView().<android.support.v4.view.ViewPager>findViewById(R.id.viewpage).getAdapter();
        // Index 2 is the app page in this pager.
        assertTrue(pages.getItem(2) instanceof AppArcListFragment);
        assertTrue(pages.getItem(3) instanceof ChronoFragment);

        RecyclerView arc = (RecyclerView) shownList(activity, R.id.app_arc_view);
        // Both styles list the same apps, so the arc adapter has as many items as the grid.
        assertEquals(activity.<GridView>findViewById(R.id.app_matrix_view).getCount(), arc.getAdapter().getItemCount());
    }

    @Test
    public void longPressEditsPreferredFlagAndIconFoundInThePack() {
        IconPack pack = installIconPack();
        installApp(ALPHA, "Alpha Calc");
        installApp(BETA, "Beta Clock");
        prefs().edit().putString("iconPack", "Sample Icons").commit();
        GridView grid = start().findViewById(R.id.app_matrix_view);

        Dialog editor = longPress(grid, BETA);
        ((CheckBox) editor.findViewById(R.id.cbpreferred)).setChecked(true);
        editor.findViewById(R.id.changeicon).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView icons = picker.findViewById(R.id.icon_matrix_view);
        // The search starts with the app's label in lower case without spaces.
        assertEquals(asList("betaclock", "betaclock2", "betaclock_night"), items(icons));
        // An empty search lists every pack drawable in alphabetical order, not in the order the
        // pack names them.
        assertEquals(asList("alphacalc", "betaclock", "betaclock2", "betaclock_night"), search(picker, ""));
        // No drawable name contains calcx, so the grid is empty.
        assertEquals(new ArrayList<String>(), search(picker, "calcx"));
        // Matching ignores case: CLOCK2 finds betaclock2.
        assertEquals(asList("betaclock2"), search(picker, "CLOCK2"));
        // Item 0 of the last search, its only match, is betaclock2.
        icons.performItemClick(null, 0, 0);
        picker.findViewById(R.id.save).performClick();
        assertSame(pack.drawable("betaclock2"), ((ImageView) editor.findViewById(R.id.item_image)).getDrawable());
        // The choice is stored under <package>_image_data, encoded by the selected pack, before
        // the editor itself is saved.
        assertEquals(MainActivity.appState.getSelectedIconPack().encodeIcon(pack.drawable("betaclock2")),
                prefs().getString(BETA + "_image_data", null));

        editor.findViewById(R.id.save).performClick();
        idle();
        // Saving with the preferred box checked puts Beta ahead of Alpha despite the label order.
        assertEquals(asList("Beta Clock", "Alpha Calc"), labels(grid));
        // The entry shows a bitmap decoded from the stored data, not the pack's drawable object.
        assertCustomImage(entry(grid, BETA), pack);
    }

    @Test
    public void iconPackChosenInSettingsGivesTheAppsItCoversItsIcons() {
        IconPack pack = installIconPack();
        installApp(BETA, "Beta Clock");
        GridView grid = start().findViewById(R.id.app_matrix_view);
        PreferenceFragmentCompat settings = openSettings(main);
        ListPreference iconPack = choose(settings, "iconPack", "Sample Icons");
        // Entries are System followed by each installed pack's label.
        assertArrayEquals(new CharSequence[]{"System", "Sample Icons"}, iconPack.getEntries());
        assertEquals("Sample Icons", iconPack.getSummary().toString());

        // Back from the settings, the launcher shows the pack.
        closeSettings(settings, main);
        // Beta's Main component maps to betaclock; betaclock_night is mapped to the Night
        // component and is not used.
        assertSame(pack.drawable("betaclock"), entry(grid, BETA).icon);
    }

    @Test
    public void arcListScalesItsItemsByNearnessToTheCentre() {
        // Nine apps give the arc enough items to scroll.
        for (int i = 0; i < 9; i++) {
            installApp("org.sample.app" + i, "App " + i);
        }
        // The arc style is set in preferences before start, so the activity opens with it.
        prefs().edit().putString("sp_launcher_appstyle", "1").commit();
        MainActivity activity = start();
        RecyclerView arc = activity.findViewById(R.id.app_arc_view);
        AppListItemLayout centre = assertScaledByNearness(arc);
        // A 150 pixel scroll brings a different item to the centre.
        arc.scrollBy(0, 150);
        idle();
        assertNotSame(centre, assertScaledByNearness(arc));

        centre = assertScaledByNearness(arc);
        String label = ((TextView) centre.findViewById(R.id.app_name)).getText().toString();
        centre.performClick();
        String pkg = shadowOf(activity).getNextStartedActivity().getComponent().getPackageName();
        // Labels are "App N", so substring(4) yields N: "App 7" gives 7 and the package
        // org.sample.app7.
        assertEquals("org.sample.app" + label.substring(4), pkg);
        centre.performLongClick();
        // A long click on an arc item opens the per-app settings dialog titled with its label.
        assertEquals("Settings for : " + label,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.item_text)).getText().toString());
    }

    @Test
    public void preferredAppsComeFirstThenAllByLabelInAnyCase() {
        installApp(BETA, "beta");
        installApp(ALPHA, "Alpha");
        installApp(GAMMA, "gamma");
        installApp("org.sample.delta", "Delta");
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.app_matrix_view);
        // Case is ignored: plain string order would place Delta before beta.
        assertEquals(asList("Alpha", "beta", "Delta", "gamma"), labels(grid));

        AppListBuilder.saveChecked(activity, entry(grid, GAMMA), true);
        AppListBuilder.saveChecked(activity, entry(grid, BETA), true);
        // Preferred apps come first and are sorted by label among themselves, whichever was marked
        // first.
        assertEquals(asList("beta", "gamma", "Alpha", "Delta"), labels(grid));
        AppListBuilder.saveChecked(activity, entry(grid, GAMMA), false);
        // Unmarked, gamma returns to the other apps and sorts after Delta.
        assertEquals(asList("beta", "Alpha", "Delta", "gamma"), labels(grid));
    }

    @Test
    public void customImageWinsOverThePackIconWhichWinsOverTheAppIcon() {
        IconPack pack = installIconPack();
        installApp(ALPHA, "Alpha Calc");
        installApp(BETA, "Beta Clock");
        installApp(GAMMA, "Gamma");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 12 by 12 PNG stored as Base64 under Alpha's image key before start.
        Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        prefs().edit().putString("iconPack", "Sample Icons")
                .putString(ALPHA + "_image_data", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).commit();
        GridView grid = start().findViewById(R.id.app_matrix_view);
        assertCustomImage(entry(grid, ALPHA), pack);
        assertSame(pack.drawable("betaclock"), entry(grid, BETA).icon);
        AppListBuilder.AppEntry gamma = entry(grid, GAMMA);
        // Gamma has no pack entry, so it keeps its default icon object.
        assertSame(gamma.defaultIcon, gamma.icon);

        // Resetting the icon drops the image, and the pack's icon shows again.
        Dialog editor = longPress(grid, ALPHA);
        editor.findViewById(R.id.reseticon).performClick();
        // Reset drops the stored image at once, before the editor is saved.
        assertNull(prefs().getString(ALPHA + "_image_data", null));
        assertSame(pack.drawable("alphacalc"), ((ImageView) editor.findViewById(R.id.item_image)).getDrawable());
        editor.findViewById(R.id.save).performClick();
        idle();
        assertSame(pack.drawable("alphacalc"), entry(grid, ALPHA).icon);
    }

    @Test
    public void styleSwitchFromTheArcListPutsEachNewStyleOnTheAppPage() {
        installApp(BETA, "Beta Clock");
        prefs().edit().putString("sp_launcher_appstyle", "1").commit();
        MainActivity activity = start();
        // Switching to the grid style also stores "0" in the style preference.
        activity.setListStyle(0);
        idle();
        GridView grid = (GridView) shownList(activity, R.id.app_matrix_view);
        assertEquals("0", prefs().getString("sp_launcher_appstyle", null));
        // Package changes refresh the list that is shown.
        installApp(GAMMA, "Gamma");
        broadcast(activity, Intent.ACTION_PACKAGE_ADDED, GAMMA);
        assertEquals(asList("Beta Clock", "Gamma"), labels(grid));

        activity.setListStyle(1);
        idle();
        shownList(activity, R.id.app_arc_view);
        // The new style replaced the one put on the page before.
        assertEquals(2, activity.<ViewGroup>findViewById(R.id.app_layout_matrix).getChildCount());
    }

    @Test
    public void scrollerArcRunsFromTheTrackStartToItsEndAsTheGridScrolls() {
        for (int i = 0; i < 40; i++) {
            installApp("org.sample.app" + i, "App " + i);
        }
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.app_matrix_view);
        CircleScroller scroller = activity.findViewById(R.id.circlescoller);
        // Selecting the last item scrolls the grid to its end.
        grid.setSelection(grid.getCount() - 1);
        idle();
        // Over the whole scroll the arc's start angle moves by 55: 375 at the bottom and 320 at
        // the top.
        assertEquals(320f + 55f, arcStart(scroller), 0.01f);
        grid.setSelection(0);
        idle();
        assertEquals(320f, arcStart(scroller), 0.01f);
    }

    // --- helpers

    private MainActivity start() {
        // setup() takes the activity through create, start, resume and visible.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    private static void broadcast(MainActivity activity, String action, String pkg) {
        // Package broadcasts carry the package as a package: URI, for example
        // package:org.sample.gamma.
        activity.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        idle();
    }

    /** Labels of the listed apps other than the launcher itself, in list order. */
    private static List<String> labels(AdapterView<?> list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            AppListBuilder.AppEntry entry = (AppListBuilder.AppEntry) list.getItemAtPosition(i);
            // The launcher's own package appears in the list as well and is left out.
            if (!entry.packageName.equals(list.getContext().getPackageName())) {
                labels.add(entry.label);
            }
        }
        return labels;
    }

    private static int positionOf(AdapterView<?> list, String pkg) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((AppListBuilder.AppEntry) list.getItemAtPosition(i)).packageName.equals(pkg)) {
                return i;
            }
        }
        // Fails the test and names the missing package.
        throw new AssertionError(pkg + " is not listed");
    }

    private static AppListBuilder.AppEntry entry(AdapterView<?> list, String pkg) {
        return (AppListBuilder.AppEntry) list.getItemAtPosition(positionOf(list, pkg));
    }

    private static List<String> items(AdapterView<?> list) {
        List<String> items = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The icon picker's adapter holds drawable names as strings.
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    private static List<String> search(Dialog picker, String text) {
        ((EditText) picker.findViewById(R.id.iconsearch)).setText(text);
        picker.findViewById(R.id.search_button).performClick();
        return items(picker.<GridView>findViewById(R.id.icon_matrix_view));
    }

    /** Presses the app's item until the long press fires, and returns the dialog it opened. */
    private static Dialog longPress(AbsListView list, String pkg) {
        int position = positionOf(list, pkg);
        // Selecting first scrolls the item into view, so it exists as a child to press.
        list.setSelection(position);
        idle();
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = item.getLeft() + item.getWidth() / 2f;
        // The press lands at the item's centre.
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper runs past the tap and long-press timeouts plus 10 ms while the finger is
        // still down, so the long press fires before ACTION_UP.
        shadowOf(list.getHandler().getLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10));
        // It reuses the ACTION_DOWN's down time, so both events form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return ShadowDialog.getLatestDialog();
    }

    /** The list view of that id, in the style put on top of the app page. */
    private static View shownList(MainActivity activity, int listId) {
        ViewGroup page = activity.findViewById(R.id.app_layout_matrix);
        // The app page must sit in the horizontal pager.
        assertTrue(page.getParent() instanceof HorizontalViewPager);
        // The style shown is the last child, drawn on top of the others.
        View top = page.getChildAt(page.getChildCount() - 1);
        // It covers the style below it.
        assertEquals(PixelFormat.OPAQUE, top.getBackground().getOpacity());
        View list = top.findViewById(listId);
        assertTrue(list != null && list.isShown());
        return list;
    }

    private static void assertCustomImage(AppListBuilder.AppEntry entry, IconPack pack) {
        assertTrue(entry.icon instanceof BitmapDrawable);
        // The icon must be neither the app's own icon nor any drawable of the pack, only a bitmap
        // built from the stored image.
        assertNotSame(entry.defaultIcon, entry.icon);
        assertFalse(pack.drawables.contains(entry.icon));
    }

    /**
     * Each item is an AppListItemLayout whose RoundImageView icon is scaled between its proximity
     * min and max, the more the nearer the item is to the centre. Returns the nearest item.
     */
    private static AppListItemLayout assertScaledByNearness(RecyclerView arc) {
        List<AppListItemLayout> items = new ArrayList<>();
        for (int i = 0; i < arc.getChildCount(); i++) {
            items.add((AppListItemLayout) arc.getChildAt(i));
        }
        // The full height is used because top plus bottom is twice an item's centre; an item
        // spanning 150 to 250 in a 400 high list scores 0.
        int centre = arc.getHeight();
        items.sort((a, b) -> Math.abs(a.getTop() + a.getBottom() - centre) - Math.abs(b.getTop() + b.getBottom() - centre));
        // Scales may not grow as items get farther from the centre.
        float previous = Float.MAX_VALUE;
        for (AppListItemLayout item : items) {
            // A grown icon is not cut off at the item's padding.
            assertFalse(item.getClipToPadding());
            float scale = ((RoundImageView) item.findViewById(R.id.app_icon)).getScaleX();
            // Each scale lies within the item's proximity range and is no larger than the scale of
            // the nearer item before it.
            assertTrue(scale >= item.getProximityMinValue() && scale <= Math.min(previous, item.getProximityMaxValue()));
            previous = scale;
        }
        // previous now holds the farthest item's scale; the nearest must be strictly larger, so
        // the scaling is not flat.
        assertTrue(items.get(0).findViewById(R.id.app_icon).getScaleX() > previous);
        return items.get(0);
    }

    /** Start angle of the scroller's moving arc, drawn over its track. */
    private static float arcStart(CircleScroller scroller) {
        // Any canvas of this size serves; only the recorded arcs are read back.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        scroller.draw(canvas);
        // Arc 0 is the track drawn first, and arc 1 is the moving arc.
        return shadowOf(canvas).getDrawnArc(1).startAngle;
    }

    /**
     * Installs the "Sample Icons" pack: betaclock and betaclock_night for Beta, alphacalc for Alpha,
     * betaclock2 for another app.
     */
    private static IconPack installIconPack() {
        String pkg = "org.sample.icons";
        // Installed with the org.adw.launcher.THEMES action, which is how it appears among the
        // icon pack choices in settings.
        install(pkg, "Sample Icons", "org.adw.launcher.THEMES", null);
        // Each appfilter item maps a ComponentInfo{package/class} component to a drawable name;
        // the names follow in index order 0 to 3.
        IconPack pack = new IconPack("<resources>"
                + "<item component=\"ComponentInfo{" + BETA + "/" + BETA + ".Main}\" drawable=\"betaclock\"/>"
                + "<item component=\"ComponentInfo{" + BETA + "/" + BETA + ".Night}\" drawable=\"betaclock_night\"/>"
                + "<item component=\"ComponentInfo{" + ALPHA + "/" + ALPHA + ".Main}\" drawable=\"alphacalc\"/>"
                + "<item component=\"ComponentInfo{org.sample.other/org.sample.other.Main}\" drawable=\"betaclock2\"/>"
                + "</resources>", "betaclock", "alphacalc", "betaclock2", "betaclock_night");
        // Registers the pack as the resources of its package.
        ShadowPackageManager.resources.put(pkg, pack);
        return pack;
    }

    /** An icon pack's resources: xml/appfilter and a drawable a name, each of its own size. */
    private static class IconPack extends Resources {
        /**
         * Returned by getXml whatever id is asked for.
         */
        final String appfilter;
        final List<String> names;
        final List<Drawable> drawables = new ArrayList<>();

        IconPack(String appfilter, String... names) {
            // Null metrics and configuration; the methods overridden below serve the pack data.
            super(RuntimeEnvironment.getApplication().getAssets(), null, null);
            this.appfilter = appfilter;
            this.names = asList(names);
            for (int i = 0; i < names.length; i++) {
                // Sizes 8, 9, 10 and 11 pixels in name order, so no two drawables match.
                drawables.add(new BitmapDrawable(null, Bitmap.createBitmap(8 + i, 8 + i, Bitmap.Config.ARGB_8888)));
            }
        }

        Drawable drawable(String name) {
            return drawables.get(names.indexOf(name));
        }

        @Override
        public int getIdentifier(String name, String type, String pkg) {
            if (type.equals("xml")) {
                // 0 means not found, as in Resources.getIdentifier.
                return name.equals("appfilter") ? 1 : 0;
            }
            // Drawable ids start at 2: betaclock2, at index 2, gets 4, and getDrawable(4) returns
            // drawables.get(2).
            return names.contains(name) ? 2 + names.indexOf(name) : 0;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(appfilter));
                // The proxy forwards each call to the XmlPullParser method with the same name and
                // parameter types.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmlResourceParser.class},
                        (proxy, method, args) -> XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args));
            } catch (Exception e) {
                // Any failure building the parser fails the test.
                throw new AssertionError(e);
            }
        }

        @Override
        public Drawable getDrawable(int id, Theme theme) {
            return drawables.get(id - 2);
        }
    }
}
