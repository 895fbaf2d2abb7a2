/*
 * Builds the genre list from two resource arrays read side by side, and on a tap swaps the list
 * for a GenreSongsView inside one container. _isRoot and _genreSongsView carry which of the two is
 * shown; isRoot, getITab and doBack read or reset them for MainActivity's title bar and back
 * handling. The ListView is built once per onCreateView and kept, so doBack can put the same
 * instance back.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.GenreSongsView;

/**
 * The genres tab, the first page of MainTabsFragment. The genres (ids and titles in the
 * genre_ids and genre_titles arrays) are listed; a tap shows that genre's songs in the list's place
 * until doBack puts the list back, as SettingsFragment does with its sub-views.
 */
public final class SongBookFragment extends BaseFragment implements Tab {

	/**
	 * Holds exactly one child at a time, the list or the genre view; every swap clears it first.
	 */
	private ViewGroup _containerView;
	private ListView _listView;
	private GenreSongsView _genreSongsView;
	/**
	 * True while the genre list is shown.
	 */
	private boolean _isRoot = true;

	public static SongBookFragment newInstance() {
		return new SongBookFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		// Both arrays are indexed by the tapped list position, so they must keep the same order
		// and length; an ids array shorter than titles throws on a tap past its end.
		final String[] ids = getResources().getStringArray(R.array.genre_ids);
		final String[] titles = getResources().getStringArray(R.array.genre_titles);
		_listView = new ListView(MainActivity.getInstance());
		_listView.setAdapter(new ArrayAdapter<String>(MainActivity.getInstance(), android.R.layout.simple_list_item_1, titles));
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GenreInfo genre = new GenreInfo();
				genre.id = ids[position];
				genre.title = titles[position];
				// Cleared before updateHomeTitle so the header, reading isRoot and getITab,
				// already sees the genre view.
				_isRoot = false;
				_genreSongsView = new GenreSongsView(getActivity(), SongBookFragment.this, genre);
				_containerView.removeAllViews();
				_containerView.addView(_genreSongsView);
				MainActivity.getInstance().updateHomeTitle();
			}
		});
		_containerView.addView(_listView);
		Utils.setFullScreen(_containerView);
		return _containerView;
	}

	@Override
	public Tab getTab() {
		return this;
	}

	@Override
	public String getTitle() {
		// Read through MainActivity rather than this fragment, so the title is available even when
		// the fragment is not attached.
		return MainActivity.getInstance().getString(R.string.song_book);
	}

	@Override
	public Constants.LeftTitleType getLeftTitleType() {
		return Constants.LeftTitleType.None;
	}

	@Override
	public Constants.RightTitleType getRightTitleType() {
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

	@Override
	public boolean isRoot() {
		return _isRoot;
	}

	@Override
	public void doBack() {
		if (!_isRoot) {
			_isRoot = true;
			// _genreSongsView is left set, but getITab ignores it while _isRoot is true, and the
			// next tap replaces it.
			_containerView.removeAllViews();
			_containerView.addView(_listView);
		}
	}

	@Override
	public Tab getITab() {
		// While a genre is open, the title bar is driven by the GenreSongsView itself as the Tab.
		return _isRoot ? this : _genreSongsView;
	}
}
