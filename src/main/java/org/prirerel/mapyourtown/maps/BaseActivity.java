/*
 * Hosts a search view and a map view inside a tab host and routes events between them. Callbacks
 * from the search sub-fragments, the map fragment, location updates and permission results are
 * each forwarded to whichever of the two fragments owns the work. It also runs a Google Play
 * in-app billing client that keeps a purchased flag, persisted in AppSettings, in step with the
 * user's purchases, and recreates the activity whenever that flag changes. onCreate must run
 * first: it loads the settings, inflates the layout, looks up both fragments and the tab host, and
 * starts billing, and most other methods use these fields without null checks.
 */
package org.prirerel.mapyourtown.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import b2.EventLogger;
import resources.ResourceLookup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import c2.FeatureFlags;
import c2.Logger;
import org.prirerel.mapyourtown.TownMapApplication;
import org.prirerel.view.DxTabHost;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.model.MapViewPosition;
import app.mapsearch.AddressRecord;
import app.mapsearch.AppSettings;
import x1.LocationOverlay;
import y1.MapListener;

/**
 * Base interface to using the map fragment. It uses a tabbed layout that contains a tab for searching and a tab for
 * displaying the map.
 * <p>
 * The activity must implement the appropriate listener interfaces and forward any events through to the search or map fragments as
 * necessary.
 */
@SuppressLint("NewApi")
public class BaseActivity extends AppCompatActivity
        implements DxTabHost.TabChangeListener, SearchFragment.SearchFragmentListener, PoiSearchFragment.PoiSearchListener, AddressFragment.AddressListener, HistorySearchFragment.HistorySearchListener, ImprovedMapFragment.MapFragmentListener, LocationOverlay.LocationCallbackListener, ActivityCompat.OnRequestPermissionsResultCallback,
        MapListener {

    /**
     * Product id of the single in-app product checked and sold here, formed from the application
     * id plus a fixed suffix; both purchase checks compare SKUs against it by exact string
     * equality.
     */
    static final String PURCHASED_FLAG = TownMapApplication.getAppId() + ".purchased";
    // Google Play billing client
    private BillingClient billingClient;

    /**
     * Last list reported through onPositionsChanged; the reference is stored as received, and it
     * stays null until the first report.
     */
    ArrayList<MapViewPosition> mapPositions = null;
    /**
     * Last record passed to onMapSelected, null until then.
     */
    AddressRecord selectedMap = null;
    /**
     * Read once in onCreate from FeatureFlags; when true, selectTab also shows the support action
     * bar.
     */
    private boolean usesActionBar;
    private SearchFragment searchFragment;
    private ImprovedMapFragment mapFragment;
    DxTabHost tabHost;
    public String mapLanguage = "";
    private String filePath;

    /**
     * Support fragment manager captured in onCreate; onKeyDown and the back stack listener both
     * read it.
     */
    private androidx.fragment.app.FragmentManager fragmentManager;

    /**
     * Persisted settings, loaded lazily: every method that reads it loads it first while it is
     * still null, so onCreate, the billing callbacks, ensurePurchased and getDataFile all share
     * one instance.
     */
    private AppSettings settings;


    private void releaseGraphicsCache() {
        AndroidGraphicFactory.clearResourceMemoryCache();
    }

    /**
     * Estimates headroom as one minus totalMemory over maxMemory, in percent, and at 5 or less
     * requests a garbage collection and empties the mapsforge resource cache. Example: max 256 MB
     * and total 245 MB give (1 - 245/256) * 100 = 4.3, so the trim runs; total 200 MB gives 21.9
     * and nothing happens.
     */
    private void trimMemoryIfNeeded() {
        long max = Runtime.getRuntime().maxMemory();
        long free = Runtime.getRuntime().totalMemory();
        float percentFree = (1.0F - (float) free / max) * 100.0F;
        if (percentFree <= 5.0F) {
            //tidy up
            System.gc();
            releaseGraphicsCache();
        }
    }


    /**
     * Builds the billing client and connects it. Two paths can set the purchased flag: the
     * purchases-updated listener for purchases made while connected, and the setup callback, which
     * re-checks owned purchases on each connection. The listener saves and recreates whenever a
     * completed matching purchase arrives, while the setup callback does so only when the stored
     * flag differs.
     */
    private void setupBilling() {

        billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, list) -> {
                    // Response code 0 is the OK code; a null list, or one without a completed
                    // matching purchase, leaves the settings untouched.
                    if (billingResult.getResponseCode() == 0 && list != null && containsPurchasedFlag(list)) {
                        if (settings == null)
                            settings = AppSettings.load(this);
                        settings.purchased = true;
                        settings.save(this);
                        BaseActivity.recreateActivity(this);

                    }
                }).enablePendingPurchases().build();

        // Connect to Google Play
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is ready. You can query purchases here.
                    List<Purchase> list = queryPurchases();
                    if (settings == null)
                        settings = AppSettings.load(BaseActivity.this);
                    // The flag is revoked only when no purchases come back at all; a non-empty
                    // list without the product leaves a stored true flag in place.
                    if (list.size() == 0 && settings.purchased) {
                        // no purchase found any more: revoke the purchased state
                        settings.purchased = false;
                        settings.save(BaseActivity.this);
                        BaseActivity.recreateActivity(BaseActivity.this);
                    }
                    // Purchases not yet completed are skipped, so only a completed purchase of
                    // PURCHASED_FLAG sets the flag, and the inner check keeps it from saving and
                    // recreating again when the flag is already true.
                    for (int a = 0; a < list.size(); a++) {
                        if (list.get(a).getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                            continue;
                        ArrayList<String> strings = list.get(a).getSkus();
                        for (int b = 0; b < strings.size(); b++) {
                            if (TextUtils.equals(PURCHASED_FLAG, strings.get(b))) {
                                if (!settings.purchased) {
                                    settings.purchased = true;
                                    settings.save(BaseActivity.this);
                                    BaseActivity.recreateActivity(BaseActivity.this);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    // true if one of the given purchases is completed and covers the purchased flag product
    private static boolean containsPurchasedFlag(List<Purchase> purchases) {
        // Returns on the first match, so later purchases are never examined; an empty list yields
        // false.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            for (String sku : purchase.getSkus()) {
                if (TextUtils.equals(PURCHASED_FLAG, sku))
                    return true;
            }
        }
        return false;
    }

    // Query the user's in-app purchases
    private List<Purchase> queryPurchases() {
        // Synchronous query of the in-app purchases, called from onBillingSetupFinished once the
        // connection has reported success.
        Purchase.PurchasesResult purchaseInfo = billingClient.queryPurchases("inapp");
        List<Purchase> list = purchaseInfo.getPurchasesList();
        return list;
    }

    /**
     * Restarts the given activity so it is rebuilt with the new settings. From API 11 the platform
     * recreate is used; older versions finish the activity and relaunch its own intent, with
     * transitions suppressed on both the exit and the start.
     */
    @SuppressLint("NewApi")
    public final static void recreateActivity(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            a.recreate();
        else {
            final Intent intent = a.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            a.finish();
            a.overridePendingTransition(0, 0);
            a.startActivity(intent);
            a.overridePendingTransition(0, 0);
        }
    }

    /**
     * Switches the tab host to the given position, first showing the action bar when the flag read
     * in onCreate asks for one. Position 0 is the tab whose refresh redraws the map, and 1 is the
     * one requested for search.
     */
    @SuppressLint("NewApi")
    private void selectTab(int position) {
        if (usesActionBar) {
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null)
                actionbar.show();
        }
        tabHost.setCurrentTab(position);
    }

    // this method returns the map data file named in the settings
    public final File getDataFile() {

        if (settings == null)
            settings = AppSettings.load(this);

        // Appending an empty string turns rootPath into a String; the result is also kept in the
        // filePath field.
        filePath = settings.rootPath + "";

        File f = new File(filePath);

        return f;
    }

    /**
     * Starts the purchase flow only when the stored flag is false, logging an event first; when
     * already purchased it does nothing.
     */
    void ensurePurchased() {
        if (settings == null)
            settings = AppSettings.load(this);
        if (!settings.purchased) {
            new EventLogger(36).log();
            launchPurchaseFlow(PURCHASED_FLAG);
        }
    }


    @Override
    public void onBackRequested() {
        // A back request from search returns to tab 0.
        selectTab(0);
    }

    /**
     * Returns the first fragment whose runtime class equals the given class exactly, so subclasses
     * never match; returns null for an empty manager or when nothing matches.
     */
    public Fragment findFragmentByClass(FragmentManager fragmentManager, Object classReference) {
        List<Fragment> allFragments = fragmentManager.getFragments();
        if (allFragments == null || allFragments.isEmpty()) {
            return null;
        }

        for (Fragment fragment : allFragments) {
            if (fragment.getClass().equals(classReference)) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public void onSearchTabRequested() {
        selectTab(1);
    }


    /**
     * Returns the currently visible Fragments
     */
    public List<Fragment> getVisibleFragments(FragmentManager fragmentManager) {
        // Keeps the manager's ordering, so onKeyDown treats the first visible fragment as the one
        // on screen; an empty manager yields an immutable empty list.
        List<Fragment> allFragments = fragmentManager.getFragments();
        if (allFragments == null || allFragments.isEmpty()) {
            return Collections.emptyList();
        }

        List<Fragment> visibleFragments = new ArrayList<>();
        for (Fragment fragment : allFragments) {
            if (fragment.isVisible()) {
                visibleFragments.add(fragment);
            }
        }
        return visibleFragments;
    }

    @Override
    public void onStreetSearchReset() {
        searchFragment.resetStreetSearch();
    }

    @Override
    public void onPositionsChanged(ArrayList<MapViewPosition> positions) {
        mapPositions = positions;
    }

    /**
     * Starts the purchase flow for the given product.
     *
     * @param productId the product to buy
     */
    public void launchPurchaseFlow(String productId) {
        try {

            // Asks Play for the details of the one product, then opens the purchase dialog with
            // the first returned entry; if the query yields no details, nothing is shown. The
            // outcome of the purchase arrives later in the listener set up in setupBilling, not
            // here.
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("inapp");

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {

                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        return;
                    }
                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();

                    billingClient.launchBillingFlow(BaseActivity.this, purchaseParams).getResponseCode();
                }
            });
        } catch (Exception e) {

        }

    }

    @Override
    public void onLocationSelected(String databaseName, double lat, double lng) {
        mapFragment.showPlaceMarker(databaseName, lat, lng);
    }

    /**
     * Tab 0 refreshes the map and then falls through to tell search it is hidden; tab 1 only tells
     * search; any other position does nothing. Called from onResume and after every real tab
     * change.
     */
    public void refreshTabState() {
        int position = tabHost.getCurrentTab();
        switch (position) {

            default:

                break;
            case 0:
                mapFragment.refreshMap();
                // falls through
            case 1: {
                searchFragment.onSearchHidden();
            }

        }
    }

    @Override
    public void onHistoryTabSelected() {
        searchFragment.refreshHistory();
    }


    @Override
    public void onPoiResultsRefresh() {
        searchFragment.refreshPoiResults();
    }


    @Override
    public void onOverlaysChanged() {
        mapFragment.updateOverlays();
    }

    @Override
    public void onMapSelected(AddressRecord rec) {
        selectedMap = rec;
    }

    @Override
    public void onBoundsChanged(AddressRecord tl, AddressRecord tr, AddressRecord bl, AddressRecord br) {
        mapFragment.setBounds(tl, tr, bl, br);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BaseActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();

        usesActionBar = FeatureFlags.hasActionBar();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // When the activity is launched from the launcher into a task that already holds
        // activities, this new instance is finished so the existing one is shown instead.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
            }

        }

        // mapsforge needs this factory instance before any of its graphics are made, so it is
        // created before setContentView inflates the map fragment.
        AndroidGraphicFactory.createInstance(this.getApplication());

        if (settings == null)
            this.settings = AppSettings.load(this);

        try {

            setContentView(ResourceLookup.layout("fragment_activity_main"));

            tabHost = (DxTabHost) findViewById(ResourceLookup.id("tabs"));

            // The labels are set, and this activity is registered as tab listener, only when the
            // array resource is found.
            String[] tabs = getResources().getStringArray(ResourceLookup.array("tabs"));
            if (tabs != null) {
                tabHost.setLabels(tabs);
                tabHost.setOnTabChangedListener(this);
            }
            searchFragment = (SearchFragment) fragmentManager.findFragmentById(ResourceLookup.id("searchFragment"));
            mapFragment = (ImprovedMapFragment) fragmentManager.findFragmentById(ResourceLookup.id("mapFragment"));
            // Once a pop leaves the back stack empty the activity finishes; SearchFragment's back
            // key handler pops the whole stack, which can end the activity this way.
            fragmentManager.addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (fragmentManager.getBackStackEntryCount() == 0) {
                        BaseActivity.this.finish();
                    }
                }
            });

            // The tabs are hidden and switched only from code; tab 0 is selected at start.
            tabHost.setShowTabs(false);
            selectTab(0);

            // the public key resource is read but not used further
            getResources().getString(ResourceLookup.string("codedPublicKey"));

            Logger.log("MainActivity.onCreate", "Creating IAB helper");

            // Billing starts last, and a missing resource skips it along with every other
            // remaining step, because the catch covers the whole block.
            setupBilling();

        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // Frees the mapsforge resource bitmaps before the activity is torn down.
        AndroidResourceBitmap.clearResourceBitmaps();
        System.out.println("onDestroy() called");
        super.onDestroy();
        Log.d("BaseActivity", "Destroying helper.");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the first press of back is handled (repeat count 0). With search on top, the POI
        // search steps up one category level, or hides its results, before any tab switch; each of
        // these paths returns true, so the framework never sees the key. With the map on top, or
        // with no fragment manager, the activity finishes and the key still reaches super. The
        // home key also finishes the activity.
        int repeatCount = keyEvent.getRepeatCount();
        if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0) {
            FragmentManager manager = this.fragmentManager;
            if (manager != null) {
                List<Fragment> visibleFragments = getVisibleFragments(manager);
                boolean searchVisible = false;
                boolean mapVisible = false;
                if (!visibleFragments.isEmpty() && visibleFragments.get(0) != null) {
                    Class<?> fragmentClass = visibleFragments.get(0).getClass();
                    if (fragmentClass.equals(ImprovedMapFragment.class)) {
                        mapVisible = true;
                    } else if (fragmentClass.equals(SearchFragment.class)) {
                        searchVisible = true;
                    }
                }
                if (searchVisible) {
                    // let the POI search step back through its own levels first
                    Fragment fragment = findFragmentByClass(searchFragment.getChildFragmentManager(), PoiSearchFragment.class);
                    if (fragment != null) {
                        PoiSearchFragment poiFragment = (PoiSearchFragment) fragment;
                        boolean showingResults = poiFragment.isShowingResults();
                        boolean showingCategories = poiFragment.isShowingCategories();
                        boolean hasResults = poiFragment.hasResults();
                        // With categories showing and no results, back goes to the parent
                        // category, or leaves search when already at the top level.
                        if (!showingResults && showingCategories) {
                            if (!poiFragment.isTopCategory()) {
                                poiFragment.showParentCategory();
                                return true;
                            }
                            onBackRequested();
                            return true;
                        }
                        // Results that have entries are hidden first; any other state leaves
                        // search.
                        if (showingResults && hasResults) {
                            poiFragment.hideResults();
                            return true;
                        }
                        onBackRequested();
                        return true;
                    }
                    onBackRequested();
                    return true;
                }
                if (mapVisible) {
                    finish();
                }
            } else {
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Passes the fix to the map, then refreshes its info display.
        mapFragment.setLocation(location);
        mapFragment.refreshInfo();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The trim only acts when the headroom check in trimMemoryIfNeeded passes.
        trimMemoryIfNeeded();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button returns to tab 0; other items get the default handling.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                selectTab(0);
                return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {
        mapFragment.onLocationStatusChanged(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        mapFragment.onLocationStatusChanged(provider);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded to the map fragment before the default handling.
        mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onResume() {
        Logger.trace("BaseActivity.onResume");
        super.onResume();
        // Refreshes the current tab's fragments on every resume, after the framework's own resume.
        refreshTabState();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onMapResetRequested() {
        mapFragment.resetMap();
    }

    @Override
    public void onStreetResultsRefresh() {
        searchFragment.refreshStreetResults();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTabChanged(int oldPosition, int newPosition) {

        // Selecting the tab that is already current is ignored; a real change rebuilds the options
        // menu when an action bar is in use and refreshes the newly current tab.
        if (oldPosition != newPosition) {
            if(FeatureFlags.hasActionBar()){
                invalidateOptionsMenu();
            }

            refreshTabState();
        }
    }

    @Override
    public void onStreetSearchCleared() {
        searchFragment.clearStreetSearch();
    }

    @Override
    public void onMapVisibilityChanged(boolean isMapVisible) {
        mapFragment.setMapVisible(isMapVisible);
    }

    @Override
    public void onAddressSelected(AddressRecord map, AddressRecord city, AddressRecord street, AddressRecord building) {
        // Hands the full address chain, from map down to building, to the map fragment to show.
        mapFragment.showSearchResult(map, city, street, building);
    }


}
