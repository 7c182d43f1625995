/*
 * Robolectric tests of AudioListActivity: a pager with one page per audio category, a strip of
 * tabs, a grid of audios on each page, and a drawer. open starts the screen on a tab through the
 * "i" extra and waits until grid finds the current page's grid with rows in it. grid matches a
 * pager child to the category at the pager's current item, because the pager also keeps
 * neighbouring pages as children. PlayerActivityTest uses open and grid as well. The tests check
 * tab texts and colours, locks and covers, tab scrolling, the intents that taps start, the
 * locked-audio dialog and the drawer's effects.
 */
package com.velmeto.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeto.app.GlobalCategoryActivity;
import com.velmeto.app.R;
import com.velmeto.app.Start;
import com.velmeto.app.TestApp;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.audio.player.PlayerActivity;
import com.velmeto.app.repository.DataRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.loaded();
    }

    static AudioListActivity open(int tab) {
        // The application comes from RuntimeEnvironment rather than the field because this method
        // is static and is also called from PlayerActivityTest.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioListActivity.class).putExtra("i", tab);
        final AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class, intent).setup().get();
        assertTrue(Start.waitUntil(() -> grid(activity) != null && grid(activity).getChildCount() > 0));
        return activity;
    }

    private static ViewPager pager(AudioListActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /**
     * The grid of the pager's page on screen.
     */
    public static GridView grid(AudioListActivity activity) {
        ViewPager pager = pager(activity);
        // There is no adapter until the audio list has loaded. Returning null lets a waiting
        // condition stay false instead of throwing.
        if (pager.getAdapter() == null) {
            return null;
        }
        // The repository's categories are in page order, so the current item gives the id of the
        // category on screen.
        Integer category = DataRepository.getInstance().getCategoriesAudio().get(pager.getCurrentItem()).getId();
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // A page is recognised by the category of its first audio.
            if (((AudioListAdapter) grid.getAdapter()).getItem(0).getCategory().equals(category)) {
                return grid;
            }
        }
        // Null while the current page's grid has not been created yet.
        return null;
    }

    private static TextView tab(AudioListActivity activity, int position) {
        // The strip's first child holds one TextView per tab, in tab order.
        return (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding)).getChildAt(0)).getChildAt(position);
    }

    /**
     * With the device's text widths, so that the tabs overflow the screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void oneTabPerCategoryEachAGridOfItsAudios() {
        // Tab 1 is selected: its text is blue and the pager shows page 1.
        final AudioListActivity activity = open(1);

        assertEquals("MEDITATION", tab(activity, 0).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.blue), tab(activity, 1).getCurrentTextColor());
        assertEquals(1, pager(activity).getCurrentItem());
        GridView grid = grid(activity);
        assertEquals("EVENING CALM", ((TextView) grid.getChildAt(0).findViewById(R.id.text_text)).getText().toString());
        // The first audio of this category is free and the second is locked.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imageViewAudioLock).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageViewAudioLock).getVisibility());
        final ImageView cover = (ImageView) grid.getChildAt(0).findViewById(R.id.image_view);
        // The cover starts as image_placeholder2 and is replaced once its image has loaded.
        assertTrue(Start.waitUntil(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.image_placeholder2));

        // A tap on a tab moves the pager, so grid is looked up again for the new page.
        tab(activity, 0).performClick();
        assertEquals(0, pager(activity).getCurrentItem());
        assertTrue(Start.waitUntil(() -> grid(activity).getChildCount() > 0));
        assertEquals("MORNING BREATH", ((TextView) grid(activity).getChildAt(0).findViewById(R.id.text_text)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.blue), tab(activity, 0).getCurrentTextColor());

        // The last tab lies beyond the screen's edge until selected.
        final AudioListActivity last = open(3);
        final View strip = last.findViewById(R.id.sliding);
        // The strip scrolls so that tab 3 lies wholly within its visible span: left at or past
        // scrollX, and right at or before scrollX plus the strip's width.
        assertTrue(Start.waitUntil(() -> tab(last, 3).getWidth() > 0 && tab(last, 3).getLeft() >= strip.getScrollX()
                && tab(last, 3).getRight() <= strip.getScrollX() + strip.getWidth()));
    }

    @Test
    public void aFreeAudioOpensThePlayerAndAGoldOneTheGoldDialog() {
        AudioListActivity activity = open(0);
        GridView grid = grid(activity);

        // A free audio starts PlayerActivity with its category as "audio_group" and its index in
        // the grid as "audio_position".
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Meditation", ((AudioCategory) player.getSerializableExtra("audio_group")).getName());
        assertEquals(0, player.getIntExtra("audio_position", -1));

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // A fragment commit runs later, so pending transactions are run before the dialog is
        // looked up by its "tag".
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("tag"));
        // The locked audio only shows the dialog and starts no screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawerSwitchesTheTabOrOpensTestsOrTheMainMenu() {
        AudioListActivity activity = open(0);
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.lvDrawerList);

        // Drawer group 2, child 1 switches this screen to tab 1 in place.
        TestApp.clickDrawer(drawer, 2, 1);
        assertEquals(1, pager(activity).getCurrentItem());

        // Drawer group 1, child 2 starts TestsListActivity with category 2 and finishes this
        // screen.
        TestApp.clickDrawer(drawer, 1, 2);
        Intent tests = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestsListActivity.class.getName(), tests.getComponent().getClassName());
        assertEquals(2, tests.getIntExtra("category", -1));
        assertTrue(activity.isFinishing());

        AudioListActivity second = open(0);
        TestApp.clickDrawer((ExpandableListView) second.findViewById(R.id.lvDrawerList), 0, -1);
        assertEquals(GlobalCategoryActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    /**
     * Before the list has loaded, a tap on an audio category in the drawer leaves the screen as it
     * is.
     */
    @Test
    public void aDrawerTapBeforeTheListHasLoaded() {
        // The executor drops every task handed to it, so the list never loads and the pager keeps
        // no adapter. The screen is built with no "i" extra.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        TestApp.clickDrawer((ExpandableListView) activity.findViewById(R.id.lvDrawerList), 2, 1);
        assertFalse(activity.isFinishing());
    }
}
