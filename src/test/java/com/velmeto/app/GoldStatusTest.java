/*
 * Checks gold access on the tests list and audio list screens against a fake Play billing service
 * that is bound through Robolectric's shadow application. The gold test's description and the gold
 * audio open a dialog whose Buy button asks billing for the yearly subscription. If billing cannot
 * be bound, a toast says the store is not connected. With the fake, which owns nothing and refuses
 * every sale, gold status stays off. When the repository's gold flag is set directly, locks are
 * hidden and gold content opens.
 */
package com.velmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.audio.AudioListActivity;
import com.velmeto.app.audio.player.PlayerActivity;
import com.velmeto.app.audio.player.PlayerActivityTest;
import com.velmeto.app.fragments.TestDescriptionFragment;
import com.velmeto.app.fragments.TestFragment;
import com.velmeto.app.repository.DataRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoldStatusTest {
    /**
     * The shadow application matches bind requests against this action and package, both to hand
     * out the fake and to refuse binding.
     */
    private static final Intent BILLING = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    private Application app;

    /**
     * The test's stand-in for Google Play's billing service: it owns nothing, sells nothing, and
     * notes what it is asked.
     */
    static class UnpaidBilling extends IInAppBillingService.Stub {
        /**
         * Records "buy <sku> <type>" for each buy request and "owned <type>" for each purchases
         * query, in call order; tests clear it before acting so only their own requests remain.
         */
        final List<String> asked = new ArrayList<>();

        /**
         * Puts the code under "RESPONSE_CODE", the key the billing API reads; each refusal here
         * uses 3 rather than 0, the success code.
         */
        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Reports billing as supported, so the app goes on to query and buy through this fake.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            return response(3);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            asked.add("buy " + sku + " " + type);
            return response(3);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            asked.add("owned " + type);
            // Succeeds with three empty lists, so the app finds no owned items and gold stays off.
            Bundle owned = response(0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return owned;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String token) {
            return 3;
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return 3;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String payload) {
            asked.add("buy " + sku + " " + type);
            return response(3);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extra) {
            asked.add("buy " + sku + " " + type);
            return response(3);
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, Bundle extra) {
            return response(3);
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extra) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = TestApp.loaded();
    }

    private UnpaidBilling bindBilling() {
        UnpaidBilling billing = new UnpaidBilling();
        // From here, any bind with the BILLING intent connects to this fake, which is returned so
        // the test can read its asked list.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BILLING, new ComponentName("com.android.vending", "Billing"), billing);
        return billing;
    }

    private ActivityController<TestsListActivity> openTests() {
        final ActivityController<TestsListActivity> controller = Robolectric.buildActivity(TestsListActivity.class, new Intent(app, TestsListActivity.class)).setup();
        // The tests list counts as ready once its ListView shows three rows.
        assertTrue(Start.waitUntil(() -> TestApp.testsList(controller.get()).getChildCount() == 3));
        return controller;
    }

    private ActivityController<AudioListActivity> openAudio() {
        final ActivityController<AudioListActivity> controller = Robolectric.buildActivity(AudioListActivity.class, new Intent(app, AudioListActivity.class)).setup();
        // The grid may not exist yet right after setup, hence the null check before counting its
        // two items.
        assertTrue(Start.waitUntil(() -> grid(controller.get()) != null && grid(controller.get()).getChildCount() == 2));
        return controller;
    }

    private static GridView grid(AudioListActivity activity) {
        return (GridView) activity.findViewById(R.id.list_view);
    }

    /**
     * Taps the gold test, "What drives you?", first in the list, and waits for its description.
     */
    private static View describeGoldTest(final TestsListActivity activity) {
        ListView list = TestApp.testsList(activity);
        // Confirms by the id 3 in the row's tag map that the first row really is the gold test
        // before tapping it.
        assertEquals(3, ((Map) list.getChildAt(0).getTag()).get("id"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof TestDescriptionFragment));
        return TestApp.fragment(activity).getView().findViewById(R.id.flDescriptionContinue);
    }

    private static DialogFragment goldDialog(Activity activity) {
        // Runs pending fragment transactions first, so a dialog just shown is found by its tag and
        // one just closed yields null.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag");
    }

    /**
     * Opens the gold dialog from the gold test's description, or from the gold audio, and taps Buy.
     */
    private static void buy(Activity activity) {
        if (activity instanceof TestsListActivity) {
            describeGoldTest((TestsListActivity) activity).performClick();
        } else {
            // Position 1 in the audio grid is the gold audio.
            grid((AudioListActivity) activity).performItemClick(grid((AudioListActivity) activity).getChildAt(1), 1, 0);
        }
        goldDialog(activity).getDialog().findViewById(R.id.buy).performClick();
    }

    @Test
    public void aGoldTestOffersGoldAndItsDialogCloses() {
        TestsListActivity activity = openTests().get();
        TextView button = (TextView) describeGoldTest(activity);

        assertEquals("GET GOLDEN ACCESS", button.getText().toString());
        Spanned text = (Spanned) button.getText();
        // Takes the first foreground-color span; the asserts then require the gold color and that
        // the span covers exactly "GOLDEN".
        ForegroundColorSpan gold = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(app.getResources().getColor(R.color.second_gold_color), gold.getForegroundColor());
        assertEquals("GOLDEN", text.subSequence(text.getSpanStart(gold), text.getSpanEnd(gold)).toString());

        // Each of the two buttons, Later and Close, must dismiss the dialog; the loop reopens the
        // dialog before each one.
        for (int close : new int[]{R.id.later, R.id.close_dialog}) {
            button.performClick();
            DialogFragment dialog = goldDialog(activity);
            assertTrue(dialog.getDialog().isShowing());
            dialog.getDialog().findViewById(close).performClick();
            assertEquals(null, goldDialog(activity));
        }
    }

    @Test
    public void buyWithoutGooglePlaySaysItIsNotConnected() {
        // Every bind to the billing action now fails, so Buy on either screen must end in the
        // not-connected toast.
        shadowOf(app).declareActionUnbindable(BILLING.getAction());
        for (Activity activity : new Activity[]{openTests().get(), openAudio().get()}) {
            // Cleared for each screen, so the assertion reads that screen's toast and not one left
            // from the first.
            ShadowToast.reset();
            buy(activity);
            assertEquals(app.getString(R.string.dontConnectInPlayMarket), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Reads the activity's private readyBP flag by reflection; a missing field fails the test as
     * an AssertionError.
     */
    private static boolean billingReady(Activity activity) {
        try {
            Field ready = activity.getClass().getDeclaredField("readyBP");
            ready.setAccessible(true);
            return ready.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void buyAsksForTheYearSubscriptionAndUnlocksNothing() {
        final UnpaidBilling billing = bindBilling();
        for (final Activity activity : new Activity[]{openTests().get(), openAudio().get()}) {
            // Waits for readyBP so Buy reaches the fake; clearing afterwards drops the requests
            // made while the screen opened, leaving only the buy.
            assertTrue(Start.waitUntil(() -> billingReady(activity)));
            billing.asked.clear();
            buy(activity);
            // Exactly one request: sku wisdom_year_subscription, type subs.
            assertEquals(Arrays.asList("buy wisdom_year_subscription subs"), billing.asked);
            assertFalse(DataRepository.getInstance().isSubscribeGoldStatus());
        }
    }

    @Test
    public void onResumeOwnedSubscriptionsAreAskedForAndGoldStaysOff() {
        final UnpaidBilling billing = bindBilling();
        for (final ActivityController<? extends Activity> controller : Arrays.asList(openTests(), openAudio())) {
            assertTrue(Start.waitUntil(() -> billingReady(controller.get())));
            billing.asked.clear();
            // Pausing and resuming reruns onResume, which must ask for owned subscriptions; the
            // fake's empty lists keep gold off.
            controller.pause().resume();
            assertTrue(billing.asked.contains("owned subs"));
            assertFalse(DataRepository.getInstance().isSubscribeGoldStatus());
        }
    }

    @Test
    public void withGoldNothingIsLockedAndGoldContentOpens() throws Exception {
        // Sets gold directly on the repository singleton, with no billing involved.
        DataRepository.getInstance().setSubscribeGoldStatus(true);
        final TestsListActivity tests = openTests().get();
        assertEquals(View.GONE, TestApp.testsList(tests).getChildAt(0).findViewById(R.id.imageViewLock).getVisibility());
        final View next = describeGoldTest(tests);
        // Runs any services started by opening the description, then waits for its Next button to
        // appear.
        Start.runStartedServices();
        assertTrue(Start.waitUntil(() -> next.getVisibility() == View.VISIBLE));
        assertEquals("Next", ((TextView) next).getText().toString());
        next.performClick();
        assertTrue(Start.waitUntil(() -> TestApp.fragment(tests) instanceof TestFragment));

        AudioListActivity audio = openAudio().get();
        View goldAudio = grid(audio).getChildAt(1);
        assertEquals(View.GONE, goldAudio.findViewById(R.id.imageViewAudioLock).getVisibility());
        grid(audio).performItemClick(goldAudio, 1, 0);
        Intent player = shadowOf(audio).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("audio_position", -1));
        PlayerActivityTest.play(0, 1);
    }
}
