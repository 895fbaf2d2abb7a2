/*
 * Shows one shared record's details and its comments in a list, and lets the user comment on it,
 * follow or unfollow its owner, while counting a play. The constructor binds a SongDetailsAdapter
 * to the _comments vector, then starts three downloads: the owner's user info, the first comment
 * page and the play count. Every callback that touches views moves to the UI thread, clears its
 * own loading flag and pushes new data into the adapter. Comments come in pages of 20 from
 * _commentIndex; a trailing null element marks that another page may exist, and an idle scroll
 * onto the last row requests it. A failed user-info or comment load hides the list behind a retry
 * view.
 */
package com.ixnenex.singandrecord.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Vector;

import unnamed.SymbolTable;
import unnamed.UserInfoParser;
import unnamed.Comment;
import unnamed.UserInfo;
import unnamed.SharedRecord;
import unnamed.BusyAnimator;
import unnamed.AppData;
import unnamed.DownloadCallback;
import unnamed.Utils;
import unnamed.SongDetailsAdapter;

/**
 * Implements the scroll listener only to page comments from onScrollStateChanged.
 */
public class PlayerSongInfoView extends FrameLayout implements AbsListView.OnScrollListener {
	
	private ViewGroup _containerView;
	private ListView _listView;
	/**
	 * The adapter gets this vector, and it is replaced by a fresh one after a comment is posted,
	 * so each swap must be followed by setDataSource.
	 */
	private Vector<Comment> _comments = new Vector<Comment>();
	SongDetailsAdapter _adapter;	
	/**
	 * Shared by follow and unfollow, so only one of the two requests can be in flight.
	 */
	private boolean _isLoading;
	private boolean _isLoadingUserInfo;
	/**
	 * Also set while a new comment is being posted, so posting and page loads exclude each other.
	 */
	private boolean _isLoadingComments;
	/**
	 * Offset sent with the next page request, counting real comments only, never the null
	 * placeholder.
	 */
	private int _commentIndex;
	private SharedRecord _songInfo;
	private View _viewReload;
	private LoadingView _busyView;
	private UserInfo _userInfo;
	private Dialog _dialogSignIn;
	/**
	 * Kept in a field so the button listeners created before it exists can dismiss it.
	 */
	AlertDialog _alertDialog;
	
	public PlayerSongInfoView(Context context, SharedRecord songInfo){
		super(context);		
		this._songInfo = songInfo;
		this._containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		
		this._listView = new ListView(MainActivity.getInstance());		
		this._adapter = new SongDetailsAdapter(this._songInfo, this._comments, this);		
		this._listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this._listView.setAdapter(this._adapter);	
		this._listView.setOnScrollListener(this);
		this._containerView.addView(this._listView); 
		Utils.setFullScreen(this._containerView);		
		// Both loads may show the busy view; each callback hides it only when the other load has
		// finished too.
		this.loadUserInfo();
		this.loadComments();
		// Fire-and-forget: its callback ignores the reply.
		this.increaseNumOfPlays();
		super.addView(_containerView);		
	}
	
	/**
	 * The guard stops a second request while one is pending; a signed-out user is sent as an empty
	 * id.
	 */
	private void loadUserInfo(){
		if (!this._isLoadingUserInfo){
			this._isLoadingUserInfo = true;
			String url = String.format(AppData.getSignal().getUserInfoApi, this._songInfo.userID, 
					AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().id);
			Utils.download(_downloadCompleted, url);
			this.showBusyAnimation(); 
		}
	}
	
	/**
	 * Closes any earlier sign-in dialog first, then asks signed-out users to sign in instead of
	 * opening the editor.
	 */
	public void addComment(){
		if (this._dialogSignIn != null)
			this._dialogSignIn.cancel();
		
		if (AppData.getCurrentUser() == null){
			this._dialogSignIn = AppData.showSignIn(4);
		} else {
			final View addCommentView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.add_comment_view, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
			builder.setCancelable(false)
			.setTitle(MainActivity.getInstance().getString(R.string.add_comment))
			.setView(addCommentView)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
				}
			})
			.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (_alertDialog != null)
						_alertDialog.dismiss();
				}
			});
			
			// create alert dialog
			_alertDialog = builder.create();
		
			// The dialog must be shown before getButton returns its buttons.
			_alertDialog.show();
			
			// Replacing the button's own click listener stops the dialog from closing by itself,
			// so an empty comment leaves it open.
			_alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						EditText editTextComment = (EditText)addCommentView.findViewById(R.id.edit_text_comment);
						
						// Whitespace-only text counts as empty.
						if (Utils.isNullOrEmpty(editTextComment.getText().toString().trim())){
							Utils.showMessageToast(R.string.comment_content_is_required);
						} else if (!_isLoadingComments){
							if (_alertDialog != null)
								_alertDialog.dismiss();
							
							// Sends the text as typed, not the trimmed copy.
							addComment(editTextComment.getText().toString());
						}
					}catch (Throwable ex){
						ex.printStackTrace();
					}
				}
			});
		}
	}
		
	
	private void addComment(String comment){
		// Skipped while a comment page is loading, because both share the same flag; the dialog
		// stays open until then.
		if (AppData.getCurrentUser() != null && !this._isLoadingComments){
			this._isLoadingComments = true;
			String userName = AppData.getCurrentUser().name;
			
			// User name and comment are URL-encoded; the record id and user id are inserted as
			// they are.
			String url = String.format(AppData.getSignal().addCommentApi, this._songInfo.id, AppData.getCurrentUser().id, Utils.urlEncode(userName), Utils.urlEncode(comment));			
			Utils.download(_downloadAddCommentCompleted, url);
		}
	}
	
	/**
	 * The busy view appears only for the first page, so later pages load without covering the
	 * list.
	 */
	private void loadComments(){		
		if (!this._isLoadingComments){
			this._isLoadingComments = true;
			String url = String.format(AppData.getSignal().getCommentsOfSongApi, this._songInfo.id, this._commentIndex, 20);
			Utils.download(_downloadCommentsCompleted, url);
			
			if (this._commentIndex == 0)
				this.showBusyAnimation();
		}
	}
	
	private void increaseNumOfPlays(){
		// Runs for signed-out users too, sending empty id and name.
		String userId = AppData.getCurrentUser() != null ? AppData.getCurrentUser().id.toString() : "";
		String userName = AppData.getCurrentUser() != null ? AppData.getCurrentUser().name : "";
		
		String url = String.format(AppData.getSignal().increaseNumOfPlaysApi, this._songInfo.id,  userId, Utils.urlEncode(userName));					
		Utils.download(this._increaseNumOfPlaysDownloadCompleted, url);
	}
	
	/**
	 * Unlike doUnfollowing, a signed-out user is sent to the sign-in dialog.
	 */
	public void follow(){
		if (_dialogSignIn != null)
			_dialogSignIn.cancel();
		
		if (AppData.getCurrentUser() == null){
			this._dialogSignIn = AppData.showSignIn(3);
		} else {				
			// Following yourself is refused locally, before any request.
			if (this._userInfo.id.equals(AppData.getCurrentUser().id)){
				Utils.showMessageToast(R.string.can_not_follow_your_self);
			} else {
				if (!this._isLoading){
					this._isLoading = true;
					
					String url = String.format(AppData.getSignal().followApi, this._songInfo.userID, AppData.getCurrentUser().id);						
					Utils.download(this._followDownloadCompleted, url);
					
					this.showBusyAnimation();
				}
			}
		}
	}
	
	/**
	 * Asks for confirmation first; does nothing for a signed-out user.
	 */
	public void doUnfollowing(){
		if (AppData.getCurrentUser() != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), AlertDialog.THEME_HOLO_LIGHT);
			
			builder.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
			builder.setMessage(MainActivity.getInstance().getString(R.string.confirm_unfollow));
			builder.setCancelable(false);
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						unfollow();
					} catch (Throwable ex){
						ex.printStackTrace();
					}
				}
			});
			
			builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.show();
		}
	}
	
	private void unfollow(){
		if (AppData.getCurrentUser() != null && !this._isLoading){
			this._isLoading = true;
			
			String url = String.format(AppData.getSignal().unfollowApi, this._songInfo.userID, AppData.getCurrentUser().id);						
			Utils.download(this._unfollowDownloadCompleted, url);
			
			this.showBusyAnimation();
		}
	}
	
	/**
	 * Creates the retry view once and adds it over the list; later calls only re-register its
	 * listener.
	 */
	private void initReloadEvent(){
		try{
			LayoutInflater inf = MainActivity.getInstance().getLayoutInflater();
			if (this._viewReload == null){
				this._viewReload = (ViewGroup)inf.inflate(R.layout.retry, null);
				Utils.setFullScreen(this._viewReload);
				this._containerView.addView(this._viewReload);
			}
			
			_viewReload.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						if (_viewReload != null){
							// Removing the listener and view first means later touches cannot
							// start a second reload.
							_viewReload.setOnTouchListener(null);
							_containerView.removeView(_viewReload);
							_viewReload = null;
						}
						
						_listView.setVisibility(View.VISIBLE);
						// Both flags are reset so both loads start, even if one was still marked
						// as loading.
						_isLoadingUserInfo = false;
						_isLoadingComments = false;
						loadUserInfo();
						loadComments();
						
					} catch (Throwable ex){
						ex.printStackTrace();
					}
					
					// Returning false leaves the touch unconsumed.
					return false;
				}
			});
			
			this._listView.setVisibility(View.GONE);
		}catch (Throwable ex){
			ex.printStackTrace();
		}
	}
		
	/**
	 * Handles the user-info reply; runs its work on the UI thread because it touches views and
	 * shared fields.
	 */
	private DownloadCallback _downloadCompleted = new DownloadCallback() {
		
		@Override
		public void returnResult(Object tag, final DownloadCallback.ResultType downloadType,
				final byte[] data) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					_isLoadingUserInfo = false;
					// Leaves the busy view up while comments are still loading.
					if (!_isLoadingComments)
						hideBusyAnimation();
					
					if (downloadType == DownloadCallback.ResultType.Success){
						try{
							// Decoded with the platform default charset.
							String strData = new String(data);
							_userInfo = UserInfoParser.parseUserInfo(strData);
							if (_userInfo != null){
								_adapter.setUserInfo(_userInfo);
							}
						} catch (Throwable ex){
							ex.printStackTrace();
						}
					}
					
					// Any failure, or a reply that gives no user, shows the retry view, which reloads
					// both user info and comments.
					if (downloadType != DownloadCallback.ResultType.Success || _userInfo == null){
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						initReloadEvent();
					}
				}
			});
		}
	};
	
	/**
	 * After a posted comment, paging restarts from zero with a new vector, so the new comment
	 * appears after the first page reloads.
	 */
	private DownloadCallback _downloadAddCommentCompleted = new DownloadCallback() {
		
		@Override
		public void returnResult(Object tag, final DownloadCallback.ResultType downloadType,
				final byte[] data) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					_isLoadingComments = false;
					
					if (downloadType == DownloadCallback.ResultType.Success){
						try{
							// A reply that fails isSuccess changes nothing and shows no message.
							if (Utils.isSuccess(data)){
								_commentIndex = 0;
								_comments = new Vector<Comment>();
								_adapter.setDataSource(_comments);
								loadComments();
							}
						} catch (Throwable ex){
							ex.printStackTrace();
						}
					}
					
					if (downloadType != DownloadCallback.ResultType.Success)
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
				}
			});
		}
	};
	
	/**
	 * Appends one page of comments and keeps the null placeholder rule.
	 */
	private DownloadCallback _downloadCommentsCompleted = new DownloadCallback() {
		
		@Override
		public void returnResult(Object tag, final DownloadCallback.ResultType downloadType,
				final byte[] data) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					_isLoadingComments = false;
					if (!_isLoadingUserInfo)
						hideBusyAnimation();
					
					if (downloadType == DownloadCallback.ResultType.Success){
						try{
							String strData = new String(data);
							
							// A transport success whose reply fails isSuccess is ignored, without
							// a toast or the retry view.
							if (Utils.isSuccess(data)){
								Vector<Comment> tmp = SymbolTable.RecordStore.parseComments(strData);
								// drop the "load more" placeholder before appending
								if (_comments.size() > 0 && _comments.lastElement() == null)
									_comments.remove(_comments.size() - 1);
								_comments.addAll(tmp);
								// Example: the first page of 20 sets the index to 20, then the
								// placeholder makes the size 21; the next request starts at 20.
								_commentIndex = _comments.size();
								
								// a full page means more comments may follow
								if (tmp.size() == 20)
									_comments.add(null);
								
								_adapter.setDataSource(_comments);
							}
						} catch (Throwable ex){
							ex.printStackTrace();
						}
					}
					
					// Only a transport failure shows the retry view.
					if (downloadType != DownloadCallback.ResultType.Success){
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						initReloadEvent();
					}
				}
			});
		}
	};
	
	private DownloadCallback _increaseNumOfPlaysDownloadCompleted = new DownloadCallback() {
		
		@Override
		public void returnResult(Object tag, final DownloadCallback.ResultType downloadType,
				final byte[] data) {
		}
	};
	
	/**
	 * Updates the cached user's follow state only on a successful reply, so the adapter reflects
	 * it without reloading user info.
	 */
	private DownloadCallback _followDownloadCompleted = new DownloadCallback() {
		
		@Override
		public void returnResult(Object tag, final DownloadCallback.ResultType downloadType,
				final byte[] data) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					hideBusyAnimation();
					_isLoading = false;
					
					if (downloadType == DownloadCallback.ResultType.Success){
						try{
							if (Utils.isSuccess(data) && _userInfo != null){
								_userInfo.isFollowing = true;
								_adapter.setUserInfo(_userInfo);
								Utils.showMessageToast(R.string.followed_msg);
							}
						} catch (Throwable ex){
							ex.printStackTrace();
						}
					}
					
					if (downloadType != DownloadCallback.ResultType.Success)
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
				}
			});
		}
	};
	
	/**
	 * Mirrors the follow callback, setting isFollowing to false.
	 */
	private DownloadCallback _unfollowDownloadCompleted = new DownloadCallback() {
		
		@Override
		public void returnResult(Object tag, final DownloadCallback.ResultType downloadType,
				final byte[] data) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					hideBusyAnimation();
					_isLoading = false;
					
					if (downloadType == DownloadCallback.ResultType.Success){
						try{
							if (Utils.isSuccess(data) && _userInfo != null){
								_userInfo.isFollowing = false;
								_adapter.setUserInfo(_userInfo);
								Utils.showMessageToast(R.string.unfollowed_msg);
							}
						} catch (Throwable ex){
							ex.printStackTrace();
						}
					}
					
					if (downloadType != DownloadCallback.ResultType.Success)
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
				}
			});
		}
	};
	
	
	
	/**
	 * Uses the busy view stored by showBusyAnimation.
	 */
	private void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(this._containerView, this._busyView);
	}

	private void showBusyAnimation() {
		// The returned view is stored so that later calls reuse it and hideBusyAnimation can
		// remove it.
		this._busyView = BusyAnimator.getInstance().showBusyAnimation(this._containerView, this._busyView);
	}
	
	/**
	 * Paging is driven by scroll-state changes, not by scroll positions.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only once scrolling stops with the adapter's last row visible.
		if (scrollState == SCROLL_STATE_IDLE
				&& this._listView.getLastVisiblePosition() == this._listView.getAdapter().getCount() - 1){
			
			// Requests a page only when the list ends with the placeholder; loadComments ignores
			// the call while a page is loading.
			if (_comments.size() > 0 && _comments.lastElement() == null)
				this.loadComments();
		}
	}

	

}
