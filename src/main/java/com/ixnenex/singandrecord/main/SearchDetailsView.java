/*
 * Lists songs handed in by a search screen and opens the pre-sing screen for the tapped song. The
 * list is built once in the constructor, and the adapter shares the caller's Vector, so a row
 * position is also the index into _songList. The title depends on the search type, and back
 * navigation is delegated to the parent SearchFragment.
 */
package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.Vector;

import unnamed.SongInfo;
import unnamed.Constants;
import unnamed.SongListAdapter;
import unnamed.Tab;
import unnamed.SearchFragment;
import unnamed.PreSingFragment;

public class SearchDetailsView extends FrameLayout implements AdapterView.OnItemClickListener, Tab {
	private FrameLayout _contentView;
	private SearchFragment _parentView;
	/**
	 * This empty Vector is always replaced by the constructor's songList argument.
	 */
	private Vector<SongInfo> _songList = new Vector<SongInfo>();
	SongListAdapter _adapterSong;
	private Constants.SearchType _searchType;
	ListView _listView;
	public SearchDetailsView(Context context, SearchFragment parentView, Vector<SongInfo> songList, Constants.SearchType searchType) {
		super(context);
		
		_parentView = parentView;
		_songList = songList;
		_searchType = searchType;

		// The field is always null in a fresh instance, so createMainView always runs here.
		if (this._contentView == null) {
			this.createMainView();
		}

		this.addView(this._contentView);
	}

	private void createMainView() {
		FrameLayout contentView = new FrameLayout(MainActivity.getInstance());

		View songView = this.createView();
		contentView.addView(songView);

		this._contentView = contentView;
	}

	public View createView() {
		// The list view is stored in a field so it stays reachable after being returned.
		_listView = new ListView(MainActivity.getInstance());
		_adapterSong = new SongListAdapter(_songList, false);
		_listView.setAdapter(_adapterSong);
		_listView.setOnItemClickListener(this);

		return _listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Unlike the history view there is no header row, so the position is used as the index
		// directly.
		PreSingFragment songView = PreSingFragment.newInstance(_songList.elementAt(position));
		MainActivity.getInstance().launchFragment(songView);
	}

	@Override
	public Constants.LeftTitleType getLeftTitleType() {
		return Constants.LeftTitleType.Back;
	}

	@Override
	public String getTitle() {
		// Song searches get the "songs" title. Any other search type gets the "from YouTube"
		// title.
		return MainActivity.getInstance().getString(this._searchType == Constants.SearchType.Song ? R.string.songs : R.string.from_youtube);
	}

	@Override
	public boolean isRoot() {
		return false;
	}

	@Override
	public void doBack() {
		this._parentView.doBack();
	}

	@Override
	public Tab getITab() {
		return null;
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
	public OnClickListener getOnClickListener() {
		return null;
	}
	
}
