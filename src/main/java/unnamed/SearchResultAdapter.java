/*
 * Turns a Vector of SearchItem into list rows, picking each row's layout from the item's itemType:
 * a title header, a song row, a show-more row, or a separator for any other type. Song rows get an
 * action listener that opens a trimmed popup menu, and the only entry it acts on adds the song to
 * the sing-later list. setDataSource replaces the backing vector by reference and asks the list to
 * redraw.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.Vector;

public final class SearchResultAdapter extends BaseAdapter {

    Vector<SearchItem> _items = new Vector<>();

    public SearchResultAdapter(Vector<SearchItem> data) {
        this._items = data;
    }

    public final void setDataSource(Vector<SearchItem> data) {
        this._items = data;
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

    /**
     * Only song rows reuse oldView, through Utils.getSongView. Header, show-more and separator
     * rows are inflated fresh on every call with a null parent.
     */
    public final View getView(final int position, View oldView, final ViewGroup parent) {

        final SearchItem item = _items.elementAt(position);
        final LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        View view;
        if (item.itemType == Constants.ItemType.Title) {
            // Title items carry their heading as dataInfo, which toString turns into the displayed
            // text.
            final String s = item.dataInfo.toString();
            view = inflater.inflate(R.layout.item_header_search, null);
            ((TextView) view.findViewById(R.id.text_view_title)).setText(s);
        } else if (item.itemType == Constants.ItemType.Song) {
            // For Song items, dataInfo must be a SongInfo; any other object makes this cast throw
            // ClassCastException.
            final SongInfo songInfo = (SongInfo) item.dataInfo;
            view = Utils.getSongView(oldView, songInfo, true, new View.OnClickListener() {
                @Override
                @SuppressLint("NewApi")
                public final void onClick(View view) {
                    showSongMenu(view, songInfo);
                }
            }, false);
        } else if (item.itemType == Constants.ItemType.ShowMore) {
            view = inflater.inflate(R.layout.show_all, null);
            // The show-more row carries the item's dataInfo as its view tag for whatever handles a
            // click on it.
            view.setTag(item.dataInfo);
        } else {
            view = inflater.inflate(R.layout.separator_view, null);
        }
        return view;
    }

    private void showSongMenu(View view, final SongInfo songInfo) {

        // The menu is anchored to the tapped action view, so it opens beside that row.
        final PopupMenu popup = new PopupMenu(MainActivity.getInstance(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.item_song, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_item_add_to_sing_later) {
                    // The toast appears only when SongListManager.add reports the song was added; otherwise
                    // nothing is shown.
                    if (SongListManager.add(songInfo, Constants.SongListType.Later))
                        Utils.showMessageToast(MainActivity.getInstance().getString(R.string.added_to_sing_later));
                }
                // Every menu click is reported as handled, including entries other than
                // add-to-sing-later, which do nothing here.
                return true;
            }
        });

        // The shared item_song menu is trimmed after inflation, so remove, sing-now and share
        // never appear for search results.
        popup.getMenu().removeItem(R.id.menu_item_remove);
        popup.getMenu().removeItem(R.id.menu_item_sing_now);
        popup.getMenu().removeItem(R.id.menu_item_share);
        popup.show();
    }

}
