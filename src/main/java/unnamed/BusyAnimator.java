/*
 * Adds and removes a loading view on whatever container a caller passes in. The constructor stores
 * the most recently built instance in a static field, so getInstance returns null until one
 * BusyAnimator has been created.
 */
package unnamed;

import android.view.ViewGroup;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.views.LoadingView;

public final class BusyAnimator {
	
	private MainActivity _activity;
	
	private static BusyAnimator _instance;
	public static BusyAnimator getInstance() {
		return _instance;
	}
	
	public BusyAnimator(MainActivity context) {
		_instance = this;
		_activity = context;
	}
	
	/**
	 * show busy animation, creating the view if needed
	 */
	public final LoadingView showBusyAnimation(ViewGroup mainView, LoadingView busyView) {
		
		try {
			
			if (busyView == null) {
				busyView = new LoadingView(_activity);
			}
			
			ViewGroup viewGroup = (ViewGroup) busyView.getParent();
			if (viewGroup != null)
				viewGroup.removeView(busyView);

			mainView.addView(busyView);
			
			busyView.bringToFront();
			
			return busyView;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * hide busy animation
	 */
	public final void hideBusyAnimation(ViewGroup mainView, LoadingView busyView) {
		
		try {
			
			if (busyView != null)
				mainView.removeView(busyView);
	
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	
	
	

}
