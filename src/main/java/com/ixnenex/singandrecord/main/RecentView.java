/*
 * Shows the user's sing history as a list inside a frame, and swaps in a "no song found"
 * placeholder whenever that list is empty. createView fetches the history once and binds it to a
 * HistoryAdapter. refreshData later re-fetches the history after a removal or a clear, then
 * re-binds it and adds or removes the placeholder. Tapping a row opens the pre-sing screen for a
 * song. Each row's action button opens a popup that can remove the song from the history or add it
 * to the sing-later list. As a Tab, the view asks for a Back title button and no right button, and
 * it hands back navigation to the settings view that created it.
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
import unnamed.SongInfo;
import unnamed.Constants;
import unnamed.Utils;
import unnamed.HistoryAdapter;
import unnamed.Tab;
import unnamed.SettingsFragment;
import unnamed.PreSingFragment;

public class RecentView extends FrameLayout implements AdapterView.OnItemClickListener, Tab {
	private ViewGroup containerView;
	/**
	 * The settings screen that owns this view; doBack forwards to it.
	 */
	SettingsFragment _settingsView;
	private Vector<SongInfo> _songList;
	/**
	 * Kept so refreshData can give the adapter a new list without rebuilding the ListView.
	 */
	HistoryAdapter _adapter;
	/**
	 * Non-null exactly while the placeholder is attached to containerView; refreshData relies on
	 * this to avoid adding it twice or removing it when absent.
	 */
	private View _noItemView;

	public RecentView(Context context, SettingsFragment settingsView) {
		super(context);
		_settingsView = settingsView;

		// Inflated with a null parent and then added to this FrameLayout by the constructor;
		// createView must run in between because it fills this container.
		this.containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		this.createView();
		this.addView(this.containerView);
	}

	private void createView() {
		this._songList = SongListManager.getSongList(Constants.SongListType.History);
		// At construction the placeholder is added only for an empty history, and it goes in
		// before the list view.
		if (this._songList.size() == 0) {
			this._noItemView = Utils.createNoItem(this.containerView, MainActivity.getInstance().getString(R.string.no_song_found));
			this.containerView.addView(this._noItemView);
		}
		ListView listView = new ListView(MainActivity.getInstance());
		// onActionClickListener is a field initializer, so it is already assigned here even though
		// it is declared further down; Java runs field initializers before the constructor body.
		_adapter = new HistoryAdapter(_songList, onActionClickListener);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(this);
		this.containerView.addView(listView);
	}

	/**
	 * Replaces _songList as well as the adapter's data, so the indexes onItemClick uses stay in
	 * step with the rows shown. For example, clearing the history leaves an empty list, so the
	 * placeholder is created; a later non-empty fetch removes it and nulls the field.
	 */
	public void refreshData() {
		this._songList = SongListManager.getSongList(Constants.SongListType.History);
        this._adapter.setDataSource(this._songList);

		if (this._songList.size() == 0) {
			if (this._noItemView == null) {
				this._noItemView = Utils.createNoItem(this.containerView, MainActivity.getInstance().getString(R.string.no_song_found));
				this.containerView.addView(this._noItemView);
			}
		} else {
			if (this._noItemView != null) {
				this.containerView.removeView(this._noItemView);
				this._noItemView = null;
			}
		}
	}

	OnClickListener onActionClickListener = new OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public final void onClick(View v) {
			// Expects the clicked action view to carry its SongInfo as its tag; any other tag type
			// makes this cast throw.
			SongInfo songInfo = (SongInfo) v.getTag();
			showSongMenu(v, songInfo);
		}
	};

	private void showSongMenu(View v, final SongInfo songInfo) {
		PopupMenu popupMenu = new PopupMenu(MainActivity.getInstance(), v);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.item_song, popupMenu.getMenu());
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.menu_item_remove) {
					// The list is refreshed only when the manager reports that the removal
					// succeeded.
					if (SongListManager.removeSong(songInfo, Constants.SongListType.History)) {
						refreshData();
					}
				}else if (item.getItemId() == R.id.menu_item_add_to_sing_later) {
					// add to sing later
					if (SongListManager.add(songInfo, Constants.SongListType.Later)) {
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.added_to_sing_later));
					}
				}
				// Returns true for every item, including ones not handled above, so the click
				// counts as consumed.
				return true;
			}
		});

		// The shared song menu is trimmed after inflation, so only remove and add-to-sing-later
		// appear on history rows.
		popupMenu.getMenu().removeItem(R.id.menu_item_sing_now);
		popupMenu.getMenu().removeItem(R.id.menu_item_share);
		
		popupMenu.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The first row clears the history; songs start at position 1
		if (position == 0) {
			this.showRemoveConfirmation();
		}else {
			// Row indexes are shifted by one. For example, position 3 opens the element at index
			// 2, the third song.
			PreSingFragment songView = PreSingFragment.newInstance(_songList.elementAt(position - 1));
			MainActivity.getInstance().launchFragment(songView);
		}
	}

	private void showRemoveConfirmation() {
		// Called for the first row. Nothing is cleared unless the user picks Remove.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_DARK);
		alertDialog.setTitle("Confirmation");
		alertDialog.setMessage(MainActivity.getInstance().getString(R.string.clear_confirm));
		alertDialog.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	try {
            		// The clear runs before refreshData so that the re-fetch sees the empty
            		// history and shows the placeholder. A failure in either step is only printed.
            		SongListManager.clearHistory();
            		refreshData();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
		
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            }
        });
        alertDialog.show();
	}
	
	@Override
	public Constants.LeftTitleType getLeftTitleType() {
		return Constants.LeftTitleType.Back;
	}

	@Override
	public String getTitle() {
		return MainActivity.getInstance().getString(R.string.sing_history);
	}

	@Override
	public boolean isRoot() {
		return false;
	}

	@Override
	public void doBack() {
		this._settingsView.doBack();
	}

	@Override
	public Tab getITab() {
		// This tab has no nested tab, and the two methods below return null because it has no
		// right title or right-button handler.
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
