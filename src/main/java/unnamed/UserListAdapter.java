/*
 * Lists UserInfo entries as rows showing thumbnail, name, follower count and record count, reusing
 * rows inflated from item_user. A null entry in the vector is drawn by
 * UserSongListAdapter.getMoreView, whose look depends on the public mIsNetworkError flag read at
 * draw time. setDataSource replaces the vector by reference and asks the list to redraw.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Vector;

public class UserListAdapter extends BaseAdapter {
	
    public Vector<UserInfo> _items = null;  
    /**
     * Read only when the null row is drawn, so a change shows after the list next redraws that
     * row.
     */
    public boolean mIsNetworkError;
    
    public UserListAdapter(Vector<UserInfo> data)
    {
    	this._items = data;
    }
    
    public void setDataSource(Vector<UserInfo> data)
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
    	// A trailing null is the next-page row (loading, or retry after a network error).
    	if (_items.elementAt(position) == null)
    		return UserSongListAdapter.getMoreView(mIsNetworkError);
    	return getUserView(view,  _items.elementAt(position));
    }
    
    /**
     * Reuse is keyed on the view id: only a view whose id is the item_user layout id, as set on
     * each inflation here, is rebound.
     */
    public View getUserView(View oldView, final UserInfo user)
    {
		View view;
		if (oldView == null)
		{
			 view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.item_user,
                     null);
			 
			 view.setId(R.layout.item_user);
		}
		else if (oldView.getId() != R.layout.item_user)
		{
			view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.item_user,
                    null);
			
			view.setId(R.layout.item_user);
		}
		else
			view = oldView;
				
		ImageView iview = (ImageView)view.findViewById(R.id.user_profile_thumb);
		// Reset to the default icon first, so a reused row does not keep the previous user's photo
		// while a new one loads or when this user has no thumbnail URL.
		iview.setImageResource(R.drawable.icon_user);
		
		if (!Utils.isNullOrEmpty(user.thumbUrl))
			ImageLoader.getInstance().displayImage(user.thumbUrl, iview);
		
		// set user name
		TextView title = (TextView)view.findViewById(R.id.text_view_user);
		title.setText(user.name);
		
		TextView numOfFollowers = (TextView)view.findViewById(R.id.text_view_num_of_followers);
		// The plural suffix is used only for counts above 1, as with the record count below.
		numOfFollowers.setText(Utils.formatNumber(user.followerCount) + (user.followerCount > 1 ? " followers" : " follower"));
		
		TextView numOfRecords = (TextView)view.findViewById(R.id.text_view_num_of_records);
		numOfRecords.setText(Utils.formatNumber(user.recordedCount) + (user.recordedCount > 1 ? " records" : " record"));
		
    	return view;
    }
    
    protected void finalize() throws Throwable {
       super.finalize(); 
    } 
}
