/*
 * Drives the main screen through AppHost to test the place filter and buying its two paid
 * features. The tests type into the filter input, press done, and compare the titles of the map
 * markers with the expected sets. They also check the trial counts on screen and what host.store
 * records as buy requests, product detail requests and purchase queries. A billing flow is
 * followed from the intent the service starts to a BillingActivity built from that intent, whose
 * first content TextView is then read. The settings preferences are read to check stored filter
 * state, or written before launch to check which stored values are ignored.
 */
package com.garlavan.android.guardianangel.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.garlavan.android.guardianangel.AppHost;
import com.garlavan.android.guardianangel.guardianangelservice.BillingActivity;
import com.garlavan.android.guardianangel.guardianangelservice.BillingManager;
import com.garlavan.android.guardianangel.guardianangelservice.GuardianAngelService;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The filter's keyword search and its trial, and buying the filter and GPS centering through the
 * billing screen, with the service and the billing store stand-in bound.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterAndBillingTest {

    /**
     * Marker titles expected near the start location with no filter, and with the filter "Cafe";
     * the filtered set holds a title missing from AROUND, so a filtered search can show places the
     * plain view does not.
     */
    private static final Set<String> AROUND = set("Kahvila Sininen Kuppi", "Ravintola Koivunlehti", "Kellomuseo Rattaat");
    private static final Set<String> CAFES = set("Kahvila Sininen Kuppi", "Kahvila Kanerva");

    /**
     * Reassigned inside a test to a restarted host, so places(), prefs() and later clicks then act
     * on the new screen.
     */
    private AppHost host;

    /**
     * BillingManager keeps its binder in static fields, which outlive a test in this JVM; each
     * test's host is a new device with its own store, so the binding starts over.
     */
    @Before
    public void newDevice() throws Exception {
        // Static fields are set with a null target; if BillingManager renames either field,
        // getDeclaredField throws and every test fails in setup.
        for (String name : new String[]{"billingService", "serviceConnection"}) {
            Field field = BillingManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Built only after the fields are cleared, so this host's binding starts from nothing.
        host = new AppHost();
    }

    @Test
    public void filterNarrowsPlacesToTheTypedText() {
        host.launch();
        // Places arrive asynchronously, so the test polls for the expected titles instead of
        // reading the markers at once.
        assertTrue(host.waitFor(() -> places().equals(AROUND)));
        assertEquals("5", host.text(R.id.filter_trial_count_left));
        // The input stays hidden until the filter button is pressed.
        assertFalse(host.shown(R.id.filter_text));

        host.click(R.id.filter_button);
        assertTrue(host.shown(R.id.filter_text));
        AutoCompleteTextView input = host.activity.findViewById(R.id.filter_text);
        input.setText("Caf");
        // The adapter filters its suggestions asynchronously; "Caf" leaves one suggestion.
        assertTrue(host.waitFor(() -> input.getAdapter().getCount() == 1));
        assertEquals("Cafe", input.getAdapter().getItem(0));

        done("Cafe");
        assertTrue(host.waitFor(() -> places().equals(CAFES)));
        // Each accepted search uses one count: "Cafe" takes 5 to 4, "children" to 3 and
        // "Kanervatie" to 2, which is the count the restarted screen shows.
        assertEquals("4", host.text(R.id.filter_trial_count_left));
        assertEquals("Cafe", prefs().getString("Filter Text", null));
        // Words found only in a description or an address.
        done("children");
        assertTrue(host.waitFor(() -> places().equals(set("Kellomuseo Rattaat"))));
        done("Kanervatie");
        assertTrue(host.waitFor(() -> places().equals(set("Ravintola Koivunlehti"))));

        // The app opened again shows the input with the stored text and count.
        AppHost restarted = new AppHost();
        // The second host shares the application's preferences, so its screen restores the last
        // filter text and count.
        restarted.launch();
        assertTrue(restarted.shown(R.id.filter_text));
        assertEquals("Kanervatie", restarted.text(R.id.filter_text));
        assertEquals("2", restarted.text(R.id.filter_trial_count_left));
        host = restarted;

        // A second press hides the input, and the unfiltered places come back.
        host.click(R.id.filter_button);
        assertFalse(host.shown(R.id.filter_text));
        assertTrue(host.waitFor(() -> places().equals(AROUND)));
    }

    @Test
    public void usedUpFilterTrialOffersTheBuyButtonAndStaysUnpaid() {
        host.launch();
        host.click(R.id.filter_button);
        // Five searches spend the whole trial, taking the count from 5 to 0.
        for (int i = 0; i < 5; i++) {
            done("Cafe");
        }
        // The search that used the last count is narrowed; the next one, 130 m on, is not.
        assertTrue(host.waitFor(() -> places().equals(CAFES)));
        // A new fix starts a new search; with no count left it is not narrowed, so a title outside
        // CAFES returns.
        host.fix(62.243827, 25.747524, 10);
        assertTrue(host.waitFor(() -> places().contains("Ravintola Koivunlehti")));
        assertFalse(host.shown(R.id.filter_text));
        assertTrue(host.shown(R.id.buy_filter_button));
        assertEquals("0", host.text(R.id.filter_trial_count_left));

        // The buy button has the service start BillingActivity with the filter SKU as its "sku"
        // extra.
        host.click(R.id.buy_filter_button);
        BillingActivity billing = openBillingScreen(GuardianAngelService.FILTER_SKU);
        assertTrue(host.waitFor(() -> host.store.getBuyRequests().equals(Arrays.asList(GuardianAngelService.FILTER_SKU))));
        String shown = billingText(billing);
        // The store gets the buy request but records no purchase, so the count stays 0 and the buy
        // button stays visible.
        assertTrue(shown, shown.startsWith("Store connected") && !shown.contains("purchased"));
        assertTrue(host.shown(R.id.buy_filter_button));
        assertEquals("0", host.text(R.id.filter_trial_count_left));
    }

    @Test
    public void usedUpGpsCenteringTrialOffersTheBuyButtonAndStaysUnpaid() {
        host.launch();
        assertEquals("5", host.text(R.id.gps_on_off_trial_count_left));
        assertTrue(host.shown(R.id.gps_on_off_trial_count_left));
        // Each switch off uses one count; switching back on is free.
        for (int i = 0; i < 9; i++) {
            host.click(R.id.gps_on_off_button);
        }
        assertTrue(host.shown(R.id.buy_gps_on_off_button));
        assertFalse(host.shown(R.id.gps_on_off_trial_count_left));

        host.click(R.id.buy_gps_on_off_button);
        openBillingScreen(GuardianAngelService.GPS_MAP_CENTERING_SKU);
        assertTrue(host.waitFor(() -> host.store.getBuyRequests().equals(Arrays.asList(GuardianAngelService.GPS_MAP_CENTERING_SKU))));
        assertTrue(host.shown(R.id.buy_gps_on_off_button));
    }

    @Test
    public void inAppProductsRestorePurchasesAndShowTheProducts() {
        host.launch();
        // The products are loaded once the store is bound; the screen replays what was loaded.
        assertTrue(host.waitFor(() -> host.store.getDetailsRequests().size() == 1 && host.store.getPurchaseQueries() == 1));
        // The details request lists both SKUs, in this order.
        assertEquals(Arrays.asList(GuardianAngelService.FILTER_SKU, GuardianAngelService.GPS_MAP_CENTERING_SKU),
                host.store.getDetailsRequests().get(0));

        shadowOf(host.activity).clickMenuItem(R.id.in_app_products);
        host.idle();
        // Opening from the menu carries no sku extra, so the screen only lists products and sends
        // no buy request.
        BillingActivity billing = openBillingScreen(null);
        // The opened screen makes a second purchase query, on top of the one made at launch.
        assertTrue(host.waitFor(() -> host.store.getPurchaseQueries() == 2));
        String shown = billingText(billing);
        assertTrue(shown, shown.startsWith("Store connected"));
        // Each SKU is listed followed by " (".
        assertTrue(shown, shown.contains(GuardianAngelService.FILTER_SKU + " (") && shown.contains(GuardianAngelService.GPS_MAP_CENTERING_SKU + " ("));
        assertFalse(shown, shown.contains("purchased"));
        assertTrue(host.store.getBuyRequests().isEmpty());
        assertEquals("5", host.text(R.id.filter_trial_count_left));
    }

    @Test
    public void recordedFilterPurchaseLicensesTheFilterForGood() {
        host.launch();
        // Calls the activity's listener directly, as BillingManager does after recording a
        // purchase.
        host.activity.onPurchaseUpdated(GuardianAngelService.FILTER_SKU, true);
        host.idle();
        assertFalse(host.shown(R.id.filter_trial_count_left));
        host.click(R.id.filter_button);
        done("Cafe");
        // A licensed search uses no count: the stored 5 remains, only hidden.
        assertEquals("5", host.text(R.id.filter_trial_count_left));
        assertFalse(host.shown(R.id.filter_trial_count_left));
        assertTrue(host.shown(R.id.filter_text));

        // The licence survives into a new host, while the GPS centering trial keeps its own count.
        AppHost restarted = new AppHost();
        restarted.launch();
        assertFalse(restarted.shown(R.id.filter_trial_count_left));
        assertFalse(restarted.shown(R.id.buy_filter_button));
        // GPS centering was not bought.
        assertEquals("5", restarted.text(R.id.gps_on_off_trial_count_left));
    }

    @Test
    public void unverifiedOrUnpaidPurchasesChangeNothing() {
        // The store holds a filter purchase whose signature does not verify.
        host.store.addOwnedPurchase("{\"productId\":\"filter\",\"purchaseState\":0}", "c2lnbmF0dXJl");
        host.launch();
        // A purchase that is not in the purchased state reaches the listener.
        host.activity.onPurchaseUpdated(GuardianAngelService.GPS_MAP_CENTERING_SKU, false);
        shadowOf(host.activity).clickMenuItem(R.id.in_app_products);
        host.idle();
        BillingActivity billing = openBillingScreen(null);
        // The billing screen's query returns the same unverified purchase a second time.
        assertTrue(host.waitFor(() -> host.store.getPurchaseQueries() == 2));
        // waitFor must time out: the filter count never becomes hidden, so no licence was granted.
        assertFalse("no licence may come", host.waitFor(() -> !host.shown(R.id.filter_trial_count_left)));
        assertFalse(billingText(billing).contains("purchased"));
        assertEquals("5", host.text(R.id.filter_trial_count_left));
        assertEquals("5", host.text(R.id.gps_on_off_trial_count_left));
        assertTrue(host.shown(R.id.gps_on_off_trial_count_left));
    }

    @Test
    public void countsBeyondTheTrialAndForgedLicenceFlagsUnlockNothing() {
        // A count above the trial and a licence flag that the app did not write itself.
        prefs().edit().putInt("Filter Count Left", 9).putString("IsFilterLicenced", "true")
                .putString("IsGPSCenterOnOffLicenced", "dHJ1ZQ==").commit();
        host.launch();
        assertFalse(host.shown(R.id.filter_text));
        // The buy button is shown and the filter button opens no input, so neither the count nor
        // the flag was accepted.
        assertTrue(host.shown(R.id.buy_filter_button));
        host.click(R.id.filter_button);
        assertFalse(host.shown(R.id.filter_text));
        // The GPS centering trial keeps its starting 5 despite its written flag.
        assertEquals("5", host.text(R.id.gps_on_off_trial_count_left));
        assertTrue(host.shown(R.id.gps_on_off_trial_count_left));
    }

    /**
     * Sets the filter text and fires IME_ACTION_DONE as the keyboard's done key does, then idles
     * so the search that starts runs.
     */
    private void done(String text) {
        AutoCompleteTextView input = host.activity.findViewById(R.id.filter_text);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle();
    }

    /**
     * The service starts the billing screen; the host creates it from the intent.
     */
    private BillingActivity openBillingScreen(String sku) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each billing opening
        // must be read exactly once.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        // Passing null checks that the intent has no "sku" extra, as happens when the screen is
        // opened from the menu.
        assertEquals(sku, intent.getStringExtra("sku"));
        // setup() runs create, start and resume, so the screen binds and shows its text before it
        // is read.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        host.idle();
        return billing;
    }

    private static String billingText(BillingActivity billing) {
        ViewGroup content = billing.findViewById(android.R.id.content);
        // Throws ClassCastException if the content's first child is not a TextView.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private Set<String> places() {
        // A TreeSet makes the comparison ignore marker order and repeated titles; markers without
        // a title are left out.
        Set<String> titles = new TreeSet<>();
        for (Marker marker : host.map().getLiveMarkers()) {
            if (marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("GuardianAngelServiceSettingsPrefs", Context.MODE_PRIVATE);
    }

    private static Set<String> set(String... titles) {
        return new TreeSet<>(Arrays.asList(titles));
    }
}
