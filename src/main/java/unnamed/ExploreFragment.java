/*
 * Builds the Explore screen as a pager with three tabs, popular songs, search and new songs,
 * joined to a tab indicator. createView creates the child fragments and fills tabViews, and
 * TabAdapter serves pages and counts straight from that array, so the array must be filled before
 * the pager asks for pages. Tab titles come from a parallel array in the same order. As a Tab it
 * reports the title "Explore", is a root screen with no title buttons, and does nothing on back.
 */
package unnamed;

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
import com.viewpagerindicator.TabPageIndicator;

public final class ExploreFragment extends Fragment implements Tab {

	ViewPager _pager;
	
	ExploreSongsFragment _topUserSongsView;
	ExploreSongsFragment _newUserSongsView;
	UserSongSearchFragment _searchView;
	
	private Fragment[] tabViews;	

	public static ExploreFragment newInstance() {
		return new ExploreFragment();

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view and its three child fragments are built anew on each call.
		return createView();
	}

	
	private final String TOP = "POPULAR";
	
	private final String SEARCH = "SEARCH";
	
	private final String NEW = "NEW";

	private String[] TAB_TITLES_FULL = new String[] { TOP, SEARCH, NEW };	

	private View createView() {

		View mainView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.explore_view, null);
		

		_topUserSongsView = ExploreSongsFragment.newInstance(Constants.ExploreType.Popular);
		_searchView = UserSongSearchFragment.newInstance();
		_newUserSongsView = ExploreSongsFragment.newInstance(Constants.ExploreType.New);
	
		// This order must match TAB_TITLES_FULL, since titles are looked up by the same position.
		tabViews = new Fragment[] { _topUserSongsView, _searchView, _newUserSongsView };
		
		// The child fragment manager makes the pages belong to this fragment rather than the
		// activity.
		_adapter = new TabAdapter(this.getChildFragmentManager());

		ViewPager pager = ((ViewPager) mainView.findViewById(R.id.explore_pager));
		pager.setAdapter(_adapter);
		// A limit of 5 is more than the three tabs, so every page stays loaded while the user
		// swipes.
		pager.setOffscreenPageLimit(5);

		// Bind the title indicator to the pager
		TabPageIndicator indicator = ((TabPageIndicator) mainView.findViewById(R.id.explore_indicator));
		indicator.setViewPager(pager);
		
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
		});
		
		_pager = pager;		
		
		return mainView;
		
	}	
	

	FragmentPagerAdapter _adapter;
	int _tabIndex = -1;

	final class TabAdapter extends FragmentPagerAdapter {

		public TabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return tabViews[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// The modulo keeps the index inside the title array; for example position 4 would give
			// 4 % 3 = 1, SEARCH.
			return TAB_TITLES_FULL[position % TAB_TITLES_FULL.length];		
			
		}

		@Override
		public int getCount() {

			return tabViews.length;		
			
		}
	}

	@Override
	public final Constants.LeftTitleType getLeftTitleType() {
		return Constants.LeftTitleType.None;
	}

	@Override
	public final String getTitle() {
		return "Explore";
	}

	@Override
	public final boolean isRoot() {
		return true;
	}

	@Override
	public final void doBack() {

	}

	@Override
	public final Tab getITab() {

		return null;
	}



	@Override
	public final Constants.RightTitleType getRightTitleType() {
		return Constants.RightTitleType.None;
	}

	@Override
	public String getRightTitle() {
		return null;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return null;
	}

}
