/*
 * Shows a Vector of SongInfo as song rows. Each row gets either a listener supplied by the caller
 * or a built-in one that opens a trimmed song popup menu. The constructor chosen fixes both
 * choices: the public-list constructor always uses the built-in menu, and the listener constructor
 * always passes false for the public-list flag.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.Vector;

/**
 * Adapter for a plain song list; each row is built by Utils.getSongView.
 */
public class SongListAdapter extends BaseAdapter {
	
    public Vector<SongInfo> _items = null;  
    private View.OnClickListener _onActionClickListener;
    private boolean _isPublicList = false;
    
    /**
     * Leaves _onActionClickListener null, so getView falls back to the built-in menu listener.
     */
    public SongListAdapter(Vector<SongInfo> data, boolean isPublicList)
    {
    	_items = data;
    	_isPublicList = isPublicList;
    }
    
    /**
     * _isPublicList keeps its default of false with this constructor.
     */
    public SongListAdapter(Vector<SongInfo> data, View.OnClickListener onActionClickListener) {
        this._items = data;
        _onActionClickListener = onActionClickListener;
        
    }
    
	public void setDataSource(Vector<SongInfo> data)
    {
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
    
    public View getView(final int position, View view, final ViewGroup parent)
    {
    	final SongInfo songInfo = _items.elementAt(position);
    	// The listener is picked on each call, so every row gets the caller's listener whenever
    	// the constructor was given one.
    	return Utils.getSongView(view, songInfo, false, _onActionClickListener == null ? onActionClickListener : _onActionClickListener, _isPublicList);    	
    }
    
    View.OnClickListener onActionClickListener = new View.OnClickListener() {
		
		@Override
		@SuppressLint("NewApi")
		public void onClick(View view) {
			// Reads the song from the clicked view's tag, so the row view must carry its SongInfo as
			// tag.
			showSongMenu(view, (SongInfo)view.getTag());			
		}
	};
	
	/**
	 * The item_song menu is inflated and then stripped of remove, sing-now and share. Only
	 * add-to-sing-later has an effect, and every click returns true as handled.
	 */
	private void showSongMenu(View view, final SongInfo songInfo) {	
		
		final PopupMenu popup = new PopupMenu(MainActivity.getInstance(), view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.item_song, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_item_add_to_sing_later) {
                	if (SongListManager.add(songInfo, Constants.SongListType.Later))
                		Utils.showMessageToast(MainActivity.getInstance().getString(R.string.added_to_sing_later));
                }
                return true;
            }
        });
        
        popup.getMenu().removeItem(R.id.menu_item_remove);
        popup.getMenu().removeItem(R.id.menu_item_sing_now);
        popup.getMenu().removeItem(R.id.menu_item_share);
        popup.show();
	}
	
    protected void finalize() throws Throwable {
       super.finalize(); 
    } 
}
