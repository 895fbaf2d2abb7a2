/*
 * Wraps a MyRecordsView as a pager page and answers the Tab title-bar queries for it: a fixed
 * title from the string resources, no left or right title buttons, no click listener and nothing
 * to do on back.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.MyRecordsView;

public final class MyRecordsFragment extends Fragment implements Tab {
    public static MyRecordsFragment newInstance() {
        return new MyRecordsFragment();
    }

    private MyRecordsView _myRecordsView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A fresh MyRecordsView is built on each view creation, replacing the one refreshData
        // reaches.
        _myRecordsView = new MyRecordsView(getActivity());
        return _myRecordsView;
    }

    public void refreshData() {
        // Before the first onCreateView there is no view, so the refresh is skipped.
        if(_myRecordsView != null) _myRecordsView.refreshData();
    }

    @Override
    public Constants.LeftTitleType getLeftTitleType() {
        return Constants.LeftTitleType.None;
    }

    @Override
    public String getTitle() {
        return MainActivity.getInstance().getString( R.string.my_records );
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
    public void doBack() { }

    @Override
    public Tab getITab() {
        return null;
    }

    @Override
    public boolean isRoot() {
        // Being root, this fragment is what MainTabsFragment.getTab returns, rather than its
        // getITab result, which is null.
        return true;
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        return null;
    }
}
