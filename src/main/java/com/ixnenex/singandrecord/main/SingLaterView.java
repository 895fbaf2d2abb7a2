/*
 * Shows the songs in SongListManager's "Later" list as a ListView, with a placeholder message when
 * that list is empty, and acts as a Tab with a back button and no right-hand action. Tapping a row
 * opens a PreSingFragment for that song. Each row's action button opens a popup menu from which
 * the song can be removed, and the list and placeholder are then reloaded from SongListManager.
 * Back is passed to the SettingsFragment given at construction.
 */
package com.ixnenex.singandrecord.main;

import android.annotation.SuppressLint;
import android.content.Context;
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

import unnamed.Tab;
import unnamed.SettingsFragment;
import unnamed.SongListAdapter;
import unnamed.PreSingFragment;
import unnamed.SongInfo;
import unnamed.SongListManager;
import unnamed.Constants;
import unnamed.Utils;

public class SingLaterView extends FrameLayout implements
        AdapterView.OnItemClickListener, Tab {

    private ViewGroup containerView;
    /**
     * Non-null exactly while the placeholder is attached; refreshData relies on this so it adds
     * the placeholder once and removes it once.
     */
    private View _noItemView;
    SongListAdapter _adapter;
    SettingsFragment _settingsView;
    /**
     * The list last read from SongListManager. Row clicks index into it, so it is replaced
     * together with the adapter's data.
     */
    private Vector<SongInfo> _songList;

    public SingLaterView(Context context, SettingsFragment settingsView) {
        super(context);
        _settingsView = settingsView;
        containerView = (ViewGroup) MainActivity.getInstance()
                .getLayoutInflater().inflate(R.layout.container_view, null);
        createView();
        addView(containerView);
    }

    private void createView() {

        _songList = SongListManager.getSongList(Constants.SongListType.Later);
        // The placeholder is added before the list, and the list itself is always added, even when
        // it is empty.
        if (_songList.size() == 0) {
            _noItemView = Utils.createNoItem(containerView, MainActivity
                    .getInstance().getString(R.string.no_song_found));
            containerView.addView(_noItemView);

        }
        ListView list = new ListView(MainActivity.getInstance());
        _adapter = new SongListAdapter(_songList, onActionClickListener);
        list.setAdapter(_adapter);
        list.setOnItemClickListener(this);
        containerView.addView(list);
    }

    public void refreshData() {
        _songList = SongListManager.getSongList(Constants.SongListType.Later);
        // The adapter gets the same list object that onItemClick reads, which keeps positions in
        // step.
        _adapter.setDataSource(_songList);
        if (_songList.size() == 0) {
            if (_noItemView == null) {
                _noItemView = Utils.createNoItem(containerView, MainActivity
                        .getInstance().getString(R.string.no_song_found));
                containerView.addView(_noItemView);

            }
        } else {
            if (_noItemView != null) {
                containerView.removeView(_noItemView);
                _noItemView = null;
            }

        }

    }

    OnClickListener onActionClickListener = new OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // The clicked view's tag is read as the SongInfo of that row.
            showSongMenu(v, (SongInfo) v.getTag());
        }
    };

    private void showSongMenu(View view, final SongInfo songInfo) {

        PopupMenu popup = new PopupMenu(MainActivity.getInstance(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.item_song, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Only the remove item has an action, and the view refreshes only when removeSong
                // reports success. Every item click is reported as handled.
                if (item.getItemId() == R.id.menu_item_remove) {
                    if (SongListManager.removeSong(songInfo,
                            Constants.SongListType.Later)) {
                        refreshData();
                    }
                }
                return true;
            }
        });

        // The shared song menu is trimmed so that add-to-later, sing-now and share are not offered
        // on this screen.
        popup.getMenu().removeItem(R.id.menu_item_add_to_sing_later);
        popup.getMenu().removeItem(R.id.menu_item_sing_now);
        popup.getMenu().removeItem(R.id.menu_item_share);
        popup.show();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position maps straight onto _songList because this ListView has no header rows.
        PreSingFragment songDetailFragment = PreSingFragment
                .newInstance(_songList.elementAt(position));
        MainActivity.getInstance().launchFragment(songDetailFragment);
    }

    @Override
    public Constants.LeftTitleType getLeftTitleType() {
        return Constants.LeftTitleType.Back;
    }

    @Override
    public Constants.RightTitleType getRightTitleType() {
        return Constants.RightTitleType.None;
    }

    @Override
    public String getTitle() {

        return MainActivity.getInstance().getString(R.string.sing_later);
    }

    @Override
    public String getRightTitle() {
        return null;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public OnClickListener getOnClickListener() {
        return null;
    }

    @Override
    public void doBack() {
        // Back navigation belongs to the settings view that hosts this tab.
        _settingsView.doBack();

    }

    @Override
    public Tab getITab() {

        return null;
    }

}
