package unnamed;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.Vector;

/**
 * Adapter for a paged list of shared songs (a user's records, popular, new, search results); rows
 * come from Utils.getUserSongView. A trailing null element is the next-page row: a loading row, or
 * a retry row after a network error (mIsNetworkError), which the list's click handler retries.
 */
public final class UserSongListAdapter extends BaseAdapter {

	public Vector<SharedRecord> _items;
	public boolean mIsNetworkError;
	private PagedTab _host;

	public UserSongListAdapter(Vector<SharedRecord> data, PagedTab host) {
		_items = data;
		_host = host;
	}

	public void setDataSource(Vector<SharedRecord> data) {
		_items = data;
		notifyDataSetChanged();
	}

	public int getCount() {
		return _items.size();
	}

	public Object getItem(int position) {
		return _items.elementAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		SharedRecord record = _items.elementAt(position);
		if (record == null) {
			return getMoreView(mIsNetworkError);
		}
		return Utils.getUserSongView(view, record, onActionClickListener);
	}

	/**
	 * The row drawn for a trailing null element: "loading" while the next page may come, "tap to
	 * retry" after a network error. It has no item_* id, so no row recycles it.
	 */
	static View getMoreView(boolean isNetworkError) {
		return MainActivity.getInstance().getLayoutInflater().inflate(isNetworkError ? R.layout.retry : R.layout.item_loading_view, null);
	}

	private View.OnClickListener onActionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// getUserSongView tags the action button with its record.
			showSongMenu(view, (SharedRecord) view.getTag());
		}
	};

	/**
	 * The shared-song menu of the player screen; editing has no call of its own, so it is removed.
	 */
	private void showSongMenu(View view, final SharedRecord record) {
		PopupMenu popup = new PopupMenu(MainActivity.getInstance(), view);
		popup.getMenuInflater().inflate(R.menu.item_user_song, popup.getMenu());
		popup.getMenu().removeItem(R.id.menu_item_edit);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.menu_item_share_on_fb) {
					Utils.shareOnFacebook(record);
				} else if (item.getItemId() == R.id.menu_item_share_on_google) {
					Utils.shareOnGooglePlus(record);
				} else if (item.getItemId() == R.id.menu_item_share) {
					Utils.share(record);
				} else {
					loadSong(record, item.getItemId() == R.id.menu_item_sing_now);
				}
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Fetches the song the record was sung on (type 0 a YouTube video, type 1 a catalogue song) while
	 * the host shows its busy animation, then opens it to sing or adds it to the sing-later list.
	 */
	private void loadSong(final SharedRecord record, final boolean singNow) {
		String url;
		if (record.type == 0) {
			url = String.format(AppData.getSignal().youtubeGetVideoDetailsUrl, record.mappingId);
		} else if (record.type == 1) {
			url = String.format(AppData.getSignal().getSongInfoByMyIDApi, record.mappingId);
		} else {
			Utils.showMessageToast(R.string.can_not_sing_msg);
			return;
		}
		_host.showBusyAnimation();
		Utils.download(new DownloadCallback() {
			@Override
			public void returnResult(Object sender, final ResultType result, final byte[] data) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						_host.hideBusyAnimation();
						if (result != ResultType.Success) {
							Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							return;
						}
						try {
							SongInfo song = null;
							if (record.type == 0) {
								song = YoutubeParserHolder.parser.parse(new String(data));
							} else {
								Vector<SongInfo> songs = SymbolTable.RecordStore.parseRecords(new String(data));
								if (songs.size() > 0) {
									song = songs.elementAt(0);
								}
							}
							if (song == null) {
								Utils.showMessageToast(R.string.error_occurred);
							} else if (singNow) {
								MainActivity.getInstance().launchFragment(PreSingFragment.newInstance(song));
							} else if (SongListManager.add(song, Constants.SongListType.Later)) {
								Utils.showMessageToast(MainActivity.getInstance().getString(R.string.added_to_sing_later));
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, url);
	}
}
