package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.Vector;

import unnamed.eK;
import unnamed.er;
import unnamed.fE;
import unnamed.fO;
import unnamed.fh;
import unnamed.fp;

public class SearchDetailsView extends FrameLayout implements AdapterView.OnItemClickListener, fO {
	private FrameLayout _contentView;
	private fh _parentView;
	private Vector<eK> _songList = new Vector<eK>();
	fE _adapterSong;
	private er.f _searchType;
	ListView _listView;
	public SearchDetailsView(Context context, fh parentView, Vector<eK> songList, er.f searchType) {
		super(context);
		
		_parentView = parentView;
		_songList = songList;
		_searchType = searchType;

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
		_listView = new ListView(MainActivity.getInstance());
		_adapterSong = new fE(_songList, false);
		_listView.setAdapter(_adapterSong);
		_listView.setOnItemClickListener(this);

		return _listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		fp songView = fp.newInstance(_songList.elementAt(position));
		MainActivity.getInstance().launchFragment(songView);
	}

	@Override
	public er.c getLeftTitleType() {
		return er.c.Back;
	}

	@Override
	public String getTitle() {
		return MainActivity.getInstance().getString(this._searchType == er.f.Song ? R.string.songs : R.string.from_youtube);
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
	public fO getITab() {
		return null;
	}

	@Override
	public er.d getRightTitleType() {
		return er.d.None;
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
