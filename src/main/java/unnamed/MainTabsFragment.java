/*
 * Builds the app's main screen: a five-page ViewPager with an IconTabPageIndicator whose icon tabs
 * are set to vertical orientation. The fourth page depends on whether AppData has a current user
 * when the view is created: the account (user profile) page if so, the my-records page if not.
 * createView fills tabViews, TAB_TITLES_FULL and TAB_ICONS_FULL in the same order, and the inner
 * adapter reads all three by page position. Page changes refresh the activity's home title and, on
 * the profile page, ask the activity to publish records, while other methods pass refreshes,
 * activity results and the current Tab on to the pages.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.IconTabPageIndicator;

public final class MainTabsFragment extends BaseFragment {
    private final String EXPLORE = "Explore";
    private final String SONGBOOK = "SongBook";
    private final String SEARCH = "Search";
    private final String MYRECORDS = "Records";
    private final String SETTINGS = "Settings";
    private final String ACCOUNT = "Account";
    /**
     * Titles by page position; the adapter wraps the position with a modulo, so any non-negative
     * index picks a title.
     */
    private String[] TAB_TITLES_FULL;
    /**
     * Static, so every instance reads the icon array written by the most recent createView; unlike
     * titles, icons are indexed without wrapping.
     */
    private static int[] TAB_ICONS_FULL;

    /**
     * Page fragments in display order; its length is the page count the pager sees.
     */
    private Fragment[] tabViews;

    int _tabIndex = -1;
    ViewPager _pager;
    FragmentPagerAdapter _adapter;

    ExploreFragment _exploreView;
    SongBookFragment _genresTab;
    SearchFragment _searchView;
    UserProfileFragment _userProfileView;
    MyRecordsFragment _myRecordsView;
    SettingsFragment _settingsView;

    private boolean _isInAccount;

    public static MainTabsFragment newInstance() {
        MainTabsFragment fragment = new MainTabsFragment();
        Bundle args = new Bundle();
        // Without a current user no arguments are set. An instance the system recreates keeps
        // only the arguments, so onCreateView reads _isInAccount back from them.
        if(AppData.getCurrentUser() != null) {
            args.putString("FragmentId", AppData.getCurrentUser().id.toString());
            fragment.setArguments(args);
            fragment._isInAccount = true;
        }
        return fragment;
    }

    final class TabPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when its manager holds no fragment tagged
            // for this position, which is why createView stores kept fragments in the fields.
            return tabViews[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES_FULL[position % TAB_TITLES_FULL.length];
        }

        @Override
        public int getIconResId(int index) {
          return TAB_ICONS_FULL[index];
        }

        @Override
        public int getCount() {
            return tabViews.length;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Clears the first-run flag each time this view is created.
        Utils.saveToSharedPref("first_time_setting", false);
        _isInAccount = getArguments() != null;
        return createView();
    }

    private View createView() {
        LayoutInflater viewInflater = MainActivity.getInstance().getLayoutInflater();
        View view = viewInflater.inflate(R.layout.main_view, null);

        //* Song Book */
        _genresTab = (SongBookFragment) keptTab(0, SongBookFragment.newInstance());
        // Search view
        _searchView = (SearchFragment) keptTab(2, SearchFragment.newInstance());
        //* My Records  */
        _myRecordsView = (MyRecordsFragment) keptTab(3, MyRecordsFragment.newInstance());
        // Settings view
        _settingsView = (SettingsFragment) keptTab(4, SettingsFragment.newInstance());
        // Explore view
        _exploreView = (ExploreFragment) keptTab(1, ExploreFragment.newInstance());
        // User profile view
        if(AppData.getCurrentUser() != null) {
            TAB_TITLES_FULL = new String[]{SONGBOOK, EXPLORE, SEARCH, ACCOUNT, SETTINGS};
            // Position 3 is the account tab here, so a fragment kept under that tag is a
            // UserProfileFragment; the my-records lookup above then finds no MyRecordsFragment and
            // makes a new one that is never shown.
            _userProfileView = (UserProfileFragment) keptTab(3, UserProfileFragment.newInstance());
            TAB_ICONS_FULL = new int[]{R.drawable.page_genres, R.drawable.page_explore, R.drawable.page_search, R.drawable.page_account, R.drawable.page_setting};
            tabViews = new Fragment[]{_genresTab, _exploreView, _searchView, _userProfileView, _settingsView};
        }
        else {
            TAB_TITLES_FULL = new String[]{SONGBOOK, EXPLORE, SEARCH, MYRECORDS, SETTINGS};
            TAB_ICONS_FULL = new int[]{R.drawable.page_genres, R.drawable.page_explore, R.drawable.page_search, R.drawable.page_my_records, R.drawable.page_setting};
            tabViews = new Fragment[]{_genresTab, _exploreView, _searchView, _myRecordsView, _settingsView};
        }

        _adapter = new TabPagerAdapter(getChildFragmentManager());
        ViewPager pager = (ViewPager)view.findViewById(R.id.pager);
        pager.setAdapter(_adapter);
        // With five pages, a limit of five on each side keeps every page alive whichever one is
        // current, so no tab is torn down while swiping.
        pager.setOffscreenPageLimit(5);
        // Bind the indicator to the pager
        IconTabPageIndicator indicator = (IconTabPageIndicator)view.findViewById(R.id.indicator);
        indicator.mTabOrientation = IconTabPageIndicator.TabOrientation.Vertical;
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager reports onPageScrolled on each frame of a swipe, so the title update
                // and the profile-page check run many times per page change.
                MainActivity.getInstance().updateHomeTitle();
                publicRecords();
            }

            @Override
            public void onPageSelected(int position) {
                MainActivity.getInstance().updateHomeTitle();
                publicRecords();
            }
        });
        _pager = pager;
        MainActivity.getInstance().updateHomeTitle();

        return view;
    }

    /**
     * The tab that the child fragment manager kept at this position from an earlier view (the
     * pager shows that one again, not the new one), or the new tab when none of its class is kept.
     */
    private Fragment keptTab(int position, Fragment tab) {
        Fragment kept = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return tab.getClass().isInstance(kept) ? kept : tab;
    }

    /**
     * Calls publicRecords on the activity while the user profile tab is the current page
     */
    private void publicRecords() {
        try {
            // Throwable is caught, so a call before createView, while _adapter or _pager is still
            // null, only prints a stack trace.
            if(_adapter.getItem(_pager.getCurrentItem()) instanceof UserProfileFragment){
                MainActivity.getInstance().publicRecords();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh the "My Records" view
     */
    public void refreshMyRecords() {
        try {
            // When a user was present at createView, this fragment is not a page and never gets a
            // view, so MyRecordsFragment.refreshData skips it; before createView the field is null
            // and the exception is printed.
            _myRecordsView.refreshData();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the user profile tab, and only when a user was logged in at
        // createView.
        if (_userProfileView != null) {
            _userProfileView.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void refreshMyProfile() {
        if (_userProfileView != null) {
            _userProfileView.loadData();
        }
    }

    @Override
    public Tab getTab() {
        try {
            Fragment fragment = _adapter.getItem(_pager.getCurrentItem());

            if (fragment instanceof Tab) {
                // A root tab is returned itself; a non-root one hands back whatever its getITab
                // gives. Any other page or an error yields null.
                return ((Tab)fragment).isRoot() ? (Tab) fragment : ((Tab) fragment).getITab();
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    public ViewGroup getLayoutBannerAds(){
        try {
            // getView is null before the view exists or after it is destroyed; that exception is
            // caught and null returned.
            return (ViewGroup)getView().findViewById(R.id.layout_banner_ads);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    public boolean isInAccount() {
        // True when newInstance found a current user; createView checks AppData again, so the tab
        // set can differ if the user changed in between.
        return _isInAccount;
    }
}
