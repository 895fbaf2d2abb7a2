/*
 * Lists the user's saved recordings from SymbolTable.RecordStore and shows a placeholder when
 * there are none. createView loads the records and builds the list once, and refreshData reloads
 * them and adds or removes the placeholder so that at most one is present. Tapping a row opens
 * FinishSingFragment. Each row's action button opens a popup menu to queue the song for later,
 * sing it now, share it or remove it; removal asks for confirmation first and then calls
 * refreshData. The Tab methods give a back button and a fixed title, and back is forwarded only
 * when a SettingsFragment parent was supplied.
 */
package com.ixnenex.singandrecord.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.Vector;

import unnamed.SongListManager;
import unnamed.SymbolTable;
import unnamed.SongInfo;
import unnamed.FinishSingFragment;
import unnamed.Constants;
import unnamed.Utils;
import unnamed.SongListAdapter;
import unnamed.Tab;
import unnamed.SettingsFragment;
import unnamed.ShareSongFragment;
import unnamed.PreSingFragment;

public class MyRecordsView extends FrameLayout implements AdapterView.OnItemClickListener, Tab
{

	/**
	 * refreshData swaps in a freshly loaded vector. onItemClick reads rows from the current
	 * vector, which is the one the adapter was last given.
	 */
	private Vector<SongInfo> _songList;
	private ViewGroup containerView;
	
	private SettingsFragment _settingsView;
	/**
	 * Non-null exactly while the placeholder is in containerView, so refreshData never adds it
	 * twice and never removes it when it is absent.
	 */
	private View _noItemView;
	private SongListAdapter _adapter;
	
	public MyRecordsView(Context context)
	{
		super(context);
		
		containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view,null);
		// onActionClickListener is a field initializer, which runs after super(context) but before
		// the rest of the constructor, so it is already set when createView hands it to the
		// adapter.
		createView();
		addView(containerView);
	}
	
	/**
	 * Used when opened from SettingsFragment; only then does doBack forward to a parent.
	 */
	public MyRecordsView(Context context, SettingsFragment parent)
	{
		super(context);
		_settingsView = parent;
		
		containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view,null);
		createView();
		addView(containerView);
	}
	
	private void createView()
	{
		_songList = SymbolTable.RecordStore.loadRecords();
		// The list view is still created when there are no records, so refreshData can fill it
		// later.
		if (_songList.size() == 0)
		{
			_noItemView = Utils.createNoItem(containerView, MainActivity.getInstance().getString(R.string.no_song_found));
			containerView.addView(_noItemView);
		}
		
		ListView _listView = new ListView(MainActivity.getInstance());
		// Each row's action button calls onActionClickListener, which reads the row's SongInfo from the
		// button's tag.
		_adapter = new SongListAdapter(_songList, onActionClickListener);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(this);
		containerView.addView( _listView );
	}
	
	public void refreshData()
	{
		// The list is reloaded from loadRecords() after changes such as a removal, and the adapter is
		// repointed at the new vector.
		_songList = SymbolTable.RecordStore.loadRecords();
		_adapter.setDataSource(_songList);
		
		if (_songList.size() == 0)
		{
			if (_noItemView == null)
			{
				_noItemView = Utils.createNoItem(containerView, MainActivity.getInstance().getString(R.string.no_song_found));
				containerView.addView(_noItemView);
			}
		}
		else
		{
			if (_noItemView != null)
			{
				containerView.removeView(_noItemView);
				_noItemView = null;
			}
		}
	}
	
	private void showSongMenu(View anchorView, final SongInfo songInfo)
	{
		final PopupMenu menu = new PopupMenu(MainActivity.getInstance(), anchorView);
		MenuInflater inflater = menu.getMenuInflater();
		inflater.inflate(R.menu.item_song, menu.getMenu());
		
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Any menu id other than the three checked here falls through to removeRecord.
				if (item.getItemId() == R.id.menu_item_add_to_sing_later)
				{
					// A toast appears only when SongListManager.add returns true; otherwise
					// nothing is shown.
					if (SongListManager.add(songInfo, Constants.SongListType.Later))
					{
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.added_to_sing_later));
					}
				}
				else if (item.getItemId() == R.id.menu_item_sing_now)
				{
					PreSingFragment nextView = PreSingFragment.newInstance(songInfo);
					MainActivity.getInstance().launchFragment(nextView);
				}
				else if (item.getItemId() == R.id.menu_item_share)
				{
					share(songInfo);
				}
				else
				{
					removeRecord(songInfo);
				}
				// Returning true marks every menu click as handled.
				return true;
			}
		});
		
		menu.show();
	}
	
	private void removeRecord(final SongInfo songInfo)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
		
		bld.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
		bld.setMessage(MainActivity.getInstance().getString(R.string.confirm_remove));
		// Back and outside touches do not dismiss the dialog, so only OK or Cancel closes it.
		bld.setCancelable(false);
		
		bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The list refreshes only when deleteRecord reports success; a thrown error is
					// printed and the list stays as it was.
					if (SymbolTable.RecordStore.deleteRecord(songInfo)) {
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.removed));
						// The reload drops the removed record, and it brings back the placeholder
						// when that record was the last one.
						refreshData();
					}
				} catch (Throwable e) { e.printStackTrace(); }
			}
		});

		bld.setNeutralButton("Cancel", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		bld.show();
	}
	
	/*
	 * Event Handlers
	 */
	OnClickListener onActionClickListener = new OnClickListener()
	{
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v)
		{
			// The menu is anchored to the tapped button. The button's tag must hold the row's
			// SongInfo, or the cast fails.
			showSongMenu(v, (SongInfo)v.getTag());
		}
	};
	
	private void share(SongInfo songInfo)
	{
		try
		{
			// Any error while creating or launching ShareSongFragment is printed, and the screen
			// stays as it is.
			ShareSongFragment nextView = ShareSongFragment.newInstance(songInfo);
			MainActivity.getInstance().launchFragment(nextView);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			// The true flag is passed only from this screen; GenreSongsView opens PreSingFragment instead.
			FinishSingFragment nextView = FinishSingFragment.newInstance(_songList.elementAt(position), true);
			MainActivity.getInstance().launchFragment(nextView);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
		
	/*
	 * protocol functions
	 */
	@Override
	public Constants.LeftTitleType getLeftTitleType()
	{
		return Constants.LeftTitleType.Back;
	}

	@Override
	public Constants.RightTitleType getRightTitleType()
	{
		return Constants.RightTitleType.None;
	}

	@Override
	public String getTitle()
	{
		// The title is read from the string resource on each call.
		return MainActivity.getInstance().getString(R.string.my_records);
	}

	@Override
	public String getRightTitle()
	{
		return null;
	}
	
	@Override
	public boolean isRoot()
	{
		return false;
	}
	
	@Override
	public void doBack()
	{
		// Without a parent from SettingsFragment, back does nothing here.
		if (_settingsView != null)
			_settingsView.doBack();
	}

	@Override
	public View.OnClickListener getOnClickListener()
	{
		return null;
	}

	@Override
	public Tab getITab()
	{
		return null;
	}
}
