/*
 * Shows the screen before singing a song: a pre-sing layout inside a full-screen container, with a
 * headphone image and a message that match whether headphones are plugged in. Its two buttons pass
 * the stored SongInfo to MainActivity.startSing, with the record flag true for sing-and-record and
 * false for sing only. newInstance keeps a clone of the song in a field, and the Tab takes its
 * title from it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

public final class PreSingFragment extends BaseFragment {
	private ViewGroup _mainView;
	private SongInfo _songInfo;
	
	public static PreSingFragment newInstance(SongInfo songInfo) {
		PreSingFragment fragment = new PreSingFragment();
		fragment._songInfo = songInfo.clone();
		return fragment;
	}
	
	public PreSingFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The song is kept only in a field, not in the arguments bundle, so an instance the system
		// recreates through the empty constructor has none and shows an empty View.
		if(_songInfo==null){
			return new View(getActivity());
		}
		
		_mainView = createContainerView();
		Utils.setFullScreen(_mainView);
		createView();
		return _mainView;
	}
	
	private ViewGroup createContainerView(){
		return (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
	}
	
	/**
	 * The pre-sing layout must be added to _mainView before bindData runs, because bindData finds
	 * its image and text views through _mainView.
	 */
	private void createView(){
		MainActivity mainActivity = MainActivity.getInstance();
        
		View view = mainActivity.getLayoutInflater().inflate(R.layout.pre_sing_view, null);
		Button btnSingAndRecord = (Button) view.findViewById(R.id.button_sing_and_record);
		btnSingAndRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSing(true);
			}
		});
		
		Button btnSing = (Button) view.findViewById(R.id.button_sing_only);
		btnSing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSing(false);
			}
		});
		
		_mainView.addView(view);
		
		bindData();
	}
	
	/**
	 * Reads the headphone state each time it is called. When headphones are plugged in it shows
	 * the plugged image and the connected message; otherwise it shows the unplugged image and the
	 * message asking to connect.
	 */
	public void bindData(){
		boolean headphonePlugged = MainActivity.getInstance().getHeadphonePlugged();
		ImageView imgView = (ImageView)_mainView.findViewById(R.id.img_headphone);
		TextView textView = (TextView)_mainView.findViewById(R.id.text_view_msg);
		if(headphonePlugged){
			imgView.setImageResource(R.drawable.headphone_plugged);
			textView.setText(R.string.connected_to_headphone_msg);
		} else {
			imgView.setImageResource(R.drawable.headphone_unplugged);
			textView.setText(R.string.connect_to_headphone_msg);
		}
	}
	
	public void startSing(boolean isRecord){
		MainActivity.getInstance().startSing(_songInfo, isRecord, true);
	}
	
	@Override
	public Tab getTab() {
		return new Tab() {
			@Override
			public boolean isRoot() {
				return true;
			}

			@Override
			public String getTitle() {
				return _songInfo.title;
			}

			@Override
			public Constants.LeftTitleType getLeftTitleType() {
				return Constants.LeftTitleType.Back;
			}

			@Override
			public Tab getITab() {
				return null;
			}

			@Override
			public void doBack() {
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
			public View.OnClickListener getOnClickListener() {
				return null;
			}
		};
	}
}
