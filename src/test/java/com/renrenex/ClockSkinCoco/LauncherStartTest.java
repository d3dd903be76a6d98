/*
 * Starts MainActivity under Robolectric and checks the startup wiring in one pass. It checks the
 * application class, the activity registered with it, and the crash logger installed as the
 * default handler. It also checks the main pager's five pages, with the list page on its clock
 * page and the clock fragment added.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Test
    public void launcherStartsOnTheClockPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof WatchApp);
        assertSame(activity, WatchApp.getMainActivity());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger);
        ViewPager pages = activity.findViewById(R.id.main_pager);
        // The list fragment's view has the main pager as its direct parent, so it is itself one of
        // the pager's pages.
        assertSame(activity.getListFragment().getView().getParent(), pages);
        assertEquals(5, pages.getAdapter().getCount());
        assertTrue(activity.getListFragment().isOnClockPage());
        assertTrue(activity.getClockFragment().isAdded());
    }
}
