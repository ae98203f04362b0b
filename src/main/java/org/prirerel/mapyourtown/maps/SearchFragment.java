/*
 * Holds the search screen: a view pager with three child pages (POI search, street search and
 * history) under a sliding tab strip, built with the child fragment manager. The activity's calls
 * reach the pages through that manager, looked up by exact class, so they do nothing until the
 * view has been created and the page exists. A key listener on the root view catches back, clears
 * the parent back stack and asks the activity to go back. Switching to the history page asks the
 * activity to refresh history.
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import resources.ResourceLookup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.List;

import c2.Logger;

public class SearchFragment extends Fragment implements View.OnClickListener {


    private Activity activity;
    private SearchFragmentListener listener;
    /**
     * Child fragment manager, set in setupPager; it stays null until onCreateView has run, so the
     * refresh and clear methods need the view to exist first.
     */
    private FragmentManager fragmentManager;
    private FragmentPagerItemAdapter pagerAdapter;
    private SmartTabLayout tabLayout;
    private BaseActivity baseActivity;
    public ViewPager viewPager;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        baseActivity = (BaseActivity) activity;
        // The host must implement the listener interface; otherwise attaching fails with a
        // ClassCastException that names the activity.
        try {
            listener = (SearchFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement SearchFragmentListener");
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;

        try {
            // A missing resource is logged and setupPager still runs, leaving the pager unbound
            // when its views were not found.
            rootView = inflater.inflate(ResourceLookup.layout("search_main"), container, false);

            // fix for android back button handling
            rootView.setFocusableInTouchMode(true);
            // Taking focus in touch mode lets the root view receive key events, so the back key
            // reaches the listener below.
            rootView.requestFocus();
            rootView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Popping with a null name and the inclusive flag removes every entry from the
                    // parent manager's back stack; the event is consumed, so no other handler sees
                    // back.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // pop all fragments from stack, in order to ensure all related fragments are cleared
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        listener.onBackRequested();
                        return true;

                    }
                    return false;
                }
            });
            viewPager = (ViewPager) rootView.findViewById(ResourceLookup.id("viewPager"));
            tabLayout = (SmartTabLayout) rootView.findViewById(ResourceLookup.id("smartTabLayout"));
            tabLayout.setViewPager(viewPager);

        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        setupPager();

        return rootView;
    }

    private void setupPager() {
        // Page order fixes the indices used elsewhere: 0 is POI search, 1 street search and 2
        // history. The adapter is attached to the pager only when both the pager and the tab strip
        // were found.
        FragmentManager manager = fragmentManager = getChildFragmentManager();
        try {
            pagerAdapter = new FragmentPagerItemAdapter(manager, FragmentPagerItems.with(activity)
                    .add(ResourceLookup.string("SearchPOI"), PoiSearchFragment.class)
                    .add(ResourceLookup.string("SearchStreet"), AddressFragment.class)
                    .add(ResourceLookup.string("SearchHistory"), HistorySearchFragment.class).create());

        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        PoiSearchFragment poiFragment = null;
        AddressFragment streetFragment = null;
        HistorySearchFragment historyFragment = null;
        try {
            poiFragment = (PoiSearchFragment) pagerAdapter.getPage(0);
            streetFragment = (AddressFragment) pagerAdapter.getPage(1);
            historyFragment = (HistorySearchFragment) pagerAdapter.getPage(2);

        } catch (ClassCastException e1) {

        }

        if (viewPager != null && tabLayout != null) {
            viewPager.setAdapter(pagerAdapter);

            //Bind the title indicator to the adapter
            tabLayout.setViewPager(viewPager);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }


                @Override
                public void onPageSelected(int position) {

                    pagerAdapter.getPage(position).isVisible();
                    // Only the history page, at index 2, triggers a listener call.
                    if (position == 2) {
                        listener.onHistoryTabSelected();

                    }

                }

            });
        }


    }

    public void refreshPoiResults() {
        // Refreshes the POI results only if that page exists in the child manager; otherwise
        // nothing happens.
        Fragment fragment = this.findFragmentByClass(fragmentManager, PoiSearchFragment.class);
        if (fragment != null) {
            ((PoiSearchFragment) fragment).refreshResults();
        }
    }

    public void refreshStreetResults() {
        // Street results are refreshed by re-initialising the street page's selection.
        Fragment fragment = this.findFragmentByClass(fragmentManager, AddressFragment.class);

        if (fragment != null) {
            ((AddressFragment) fragment).initSelection();
        }
    }

    /**
     * Same exact-class search as the activity's version: first match wins, null when none is
     * found.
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

    public void clearStreetSearch() {
        // Clears the street page's selection if that page exists; does nothing otherwise.
        Fragment fragment = findFragmentByClass(fragmentManager, AddressFragment.class);

        if (fragment != null) {
            ((AddressFragment) fragment).clearSelection();
        }
    }


    public void resetStreetSearch() {
        // Resets the street page's search if that page exists; does nothing otherwise.
        Fragment fragment = findFragmentByClass(fragmentManager, AddressFragment.class);

        if (fragment != null) {
            ((AddressFragment) fragment).resetSearch();
        }
    }

    public void onSearchHidden() {
    }

    public void refreshHistory() {
        // Reloads the history page; onPageSelected reaches this through the activity when page 2
        // is chosen.
        Fragment fragment = this.findFragmentByClass(fragmentManager, HistorySearchFragment.class);
        if (fragment != null) {
            ((HistorySearchFragment) fragment).refresh();
        }
    }

    @Override
    public void onResume() {
        Logger.trace("SearchFragment.onResume");
        super.onResume();

    }

    /**
     * Implemented by the hosting activity: onBackRequested follows the back-key pop, and
     * onHistoryTabSelected follows selection of page 2.
     */
    public interface SearchFragmentListener {
        void onBackRequested();


        void onHistoryTabSelected();
    }

}
