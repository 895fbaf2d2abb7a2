/*
 * Builds the song-detail list shown in the player. Row 0 is the song panel with plays, likes,
 * dislikes, uploader and follow button, and row 1 is a comment header with an add-comment button.
 * Later rows are comments, plus a loading row when the comment vector ends in null. Follow,
 * unfollow and add-comment actions go to the PlayerSongInfoView handler, while like and dislike
 * are sent by this adapter as download requests. The vote state lives in _isLiked, _isDisliked and
 * the song's counters; setLikeInfo and setUserInfo update them and redraw.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.PlayerSongInfoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Vector;

import org.json.JSONObject;

public final class SongDetailsAdapter extends BaseAdapter {

    /**
     * Comments shown from position 2 onward; a null last element stands for the loading row.
     */
    public Vector<Comment> _items;
    private SharedRecord _songInfo;
    private UserInfo _userInfo;
    private PlayerSongInfoView _actionHandler;
    /**
     * The signed-in user's vote on the song. It changes only after a successful server reply and
     * decides which like and dislike button images are drawn.
     */
    private boolean _isLiked, _isDisliked;
    /**
     * Shared by likeVideo and dislikeVideo, so while either request is pending, taps on both
     * buttons are ignored.
     */
    private boolean _isLoading;

    public SongDetailsAdapter(SharedRecord songInfo, Vector<Comment> items, PlayerSongInfoView actionHandler) {
        _items = items;
        _songInfo = songInfo;
        _actionHandler = actionHandler;
    }

    public final void setDataSource(Vector<Comment> items) {
        _items = items;
        notifyDataSetChanged();
    }

    /**
     * Fills in the song's uploader name and thumbnail only where they are empty, so values already
     * on the SharedRecord win. userInfo is dereferenced whenever either field is empty. Storing
     * _userInfo also enables the follower count and follow button in getSongView.
     */
    public final void setUserInfo(UserInfo userInfo) {
        _userInfo = userInfo;
        if (Utils.isNullOrEmpty(_songInfo.userName)) {
            _songInfo.userName = _userInfo.name;
        }
        if (Utils.isNullOrEmpty(_songInfo.userThumbUrl)) {
            _songInfo.userThumbUrl = _userInfo.thumbUrl;
        }
        notifyDataSetChanged();
    }

    /**
     * The counts are written straight into the SharedRecord, so the song panel shows the server's
     * numbers on the next redraw.
     */
    public final void setLikeInfo(boolean liked, boolean disliked, int likes, int dislikes) {
        _isLiked = liked;
        _isDisliked = disliked;
        _songInfo.numOfLikes = likes;
        _songInfo.numOfDislikes = dislikes;
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View oldView, ViewGroup parent) {

        // Position 0 is the song panel, 1 is the comment header, and each position p from 2 on
        // shows comment p - 2. The last position, size + 1, becomes the loading row when the last
        // comment is null. For example, with three entries whose last is null, getCount is 5,
        // positions 2 and 3 are comments and 4 is loading. With an empty vector getCount is 2, so
        // the lastElement call is never reached.
        return position == 0 ? getSongView(oldView, _songInfo) : position == 1 ? getCommentHeaderView() : (position == _items.size() + 1 && _items.lastElement() == null) ?
                MainActivity.getInstance().getLayoutInflater().inflate(R.layout.item_loading_view, null) :
                getCommentView(oldView, _items.elementAt(position - 2));
    }

    /**
     * Always inflated anew. Its id is set to the layout id so that getSongView and getCommentView
     * will not reuse it as one of their own rows.
     */
    private View getCommentHeaderView() {
        View view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.comment_header, null);
        ImageView addCommentButton = (ImageView) view.findViewById(R.id.image_view_add_comment);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                _actionHandler.addComment();
            }
        });

        view.setId(R.layout.comment_header);
        return view;
    }

    /**
     * A recycled view is reused only when its id equals the player_song_details layout id, the
     * marker set on every view this method inflates. Any other view, such as a comment row, is
     * replaced by a fresh inflation.
     */
    public final View getSongView(View oldView, SharedRecord songInfo) {

        View view;
        if (oldView == null) {
            view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.player_song_details, null);
            view.setId(R.layout.player_song_details);
        } else if (oldView.getId() != R.layout.player_song_details) {
            view = MainActivity.getInstance().getLayoutInflater()
                    .inflate(R.layout.player_song_details, null);

            view.setId(R.layout.player_song_details);
        } else
            view = oldView;

        // set song title and info
        TextView textSongTitle = (TextView) view.findViewById(R.id.text_view_song_title);
        textSongTitle.setText(songInfo.title);

        TextView textNumPlays = (TextView) view.findViewById(R.id.text_view_num_plays);
        // The stored play count is shown one higher: with numOfPlays 0 it reads 1 view, and with 4
        // it reads 5 views.
        textNumPlays.setText(Utils.formatNumber(songInfo.numOfPlays + 1) + (songInfo.numOfPlays > 0 ? " views" : " view"));

        TextView textNumLikes = (TextView) view.findViewById(R.id.text_view_num_likes);
        textNumLikes.setText(Utils.formatNumber(songInfo.numOfLikes));

        TextView textNumDislikes = (TextView) view.findViewById(R.id.text_view_num_dislikes);
        textNumDislikes.setText(Utils.formatNumber(songInfo.numOfDislikes));

        ImageView userThumb = (ImageView) view.findViewById(R.id.user_profile_thumb);
        // With no thumbnail URL, the image view is left untouched, so a reused panel keeps the
        // image it already had.
        if (!Utils.isNullOrEmpty(songInfo.userThumbUrl)) {
            ImageLoader.getInstance().displayImage(songInfo.userThumbUrl, userThumb);
        }

        TextView userName = (TextView) view.findViewById(R.id.text_view_user);
        userName.setText(songInfo.userName);

        TextView textNumOfFollowers = (TextView) view.findViewById(R.id.text_view_num_of_followers);
        if (_userInfo != null) {
            // The plural suffix is used only when the count is above 1.
            textNumOfFollowers.setText(Utils.formatNumber(_userInfo.followerCount) + (_userInfo.followerCount > 1 ? " followers" : " follower"));

            ImageView followButton = (ImageView) view.findViewById(R.id.button_follow);
            // The follow button is hidden when the signed-in user's id matches the uploader's id,
            // compared ignoring case.
            if (AppData.getCurrentUser() != null && AppData.getCurrentUser().id.toString().equalsIgnoreCase(_userInfo.id.toString().toLowerCase()))
                followButton.setVisibility(View.GONE);

            // The button width is set to match each image: 95 points for the followed state and 81
            // for follow, converted by Utils.pointToPixels.
            if (_userInfo.isFollowing) {
                android.view.ViewGroup.LayoutParams params = followButton.getLayoutParams();
                params.width = Utils.pointToPixels(95);
                followButton.setLayoutParams(params);
                followButton.setImageResource(R.drawable.button_followed);
            } else {
                android.view.ViewGroup.LayoutParams params = followButton.getLayoutParams();
                params.width = Utils.pointToPixels(81);
                followButton.setLayoutParams(params);
                followButton.setImageResource(R.drawable.button_follow);
            }

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {

                    // isFollowing is read at click time, so the choice between unfollow and follow
                    // reflects the current _userInfo, not its state when the view was bound.
                    if (_userInfo.isFollowing)
                        _actionHandler.doUnfollowing();
                    else
                        _actionHandler.follow();

                }
            });
        }

        view.findViewById(R.id.layout_channel_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view_) {

                // Before setUserInfo has run, a UserInfo is assembled from the uploader fields on
                // the song so the user page can still open.
                UserInfo uinfo;
                if (_userInfo != null)
                    uinfo = _userInfo;
                else {
                    uinfo = new UserInfo();
                    uinfo.id = _songInfo.userID;
                    uinfo.name = _songInfo.userName;
                    uinfo.thumbUrl = _songInfo.userThumbUrl;
                }
                UserDetailsFragment f = UserDetailsFragment.newInstance(uinfo);
                MainActivity.getInstance().launchFragment(f);

            }
        });

        ImageView likeButton = (ImageView) view.findViewById(R.id.tab_info_like);
        // The images come from the adapter's flags, so the redraw after setLikeInfo shows the new
        // vote.
        likeButton.setImageResource(_isLiked ? R.drawable.button_liked : R.drawable.button_like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                likeVideo();

            }
        });

        ImageView dislikeButton = (ImageView) view.findViewById(R.id.tab_info_dislike);
        dislikeButton.setImageResource(_isDisliked ? R.drawable.button_disliked : R.drawable.button_dislike);
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dislikeVideo();
            }
        });

        return view;

    }

    /**
     * The recycled view is reused only when its id marks it as an item_comment row, matching the
     * id set on each comment view inflated here.
     */
    private View getCommentView(View oldView, Comment comment) {

        View view;
        if (oldView == null) {
            view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.item_comment, null);
            view.setId(R.layout.item_comment);
        } else if (oldView.getId() != R.layout.item_comment) {
            view = MainActivity.getInstance().getLayoutInflater()
                    .inflate(R.layout.item_comment, null);

            view.setId(R.layout.item_comment);
        } else
            view = oldView;

        // set user name
        TextView title = (TextView) view.findViewById(R.id.text_view_title);
        title.setText(comment.userName);

        //set time
        TextView time = (TextView) view.findViewById(R.id.text_view_time);
        time.setText(comment.createdDate);

        // set content
        final TextView content = (TextView) view.findViewById(R.id.text_view_content);
        content.setText(comment.content);

        return view;
    }

    @Override
    public final int getCount() {
        // Two fixed rows, the song panel and the comment header, come before the comments; a
        // trailing null counts as the loading row.
        return _items.size() + 2;
    }

    @Override
    public final Object getItem(int position) {
        // The header row has no backing object, so position 1 returns null.
        return position == 0 ? _songInfo : position == 1 ? null : _items.elementAt(position - 2);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Sends vote deltas rather than a new state. Likes is +1 when not yet liked and -1 when
     * undoing a like; dislikes is -1 only when an existing dislike is replaced. For example,
     * tapping like while disliked sends +1 and -1. With no signed-in user, the id and name go out
     * as empty strings. likeVideoApi is formatted with the song id, user id, URL-encoded name,
     * then the two deltas.
     */
    private void likeVideo() {

        if (!_isLoading) {
            _isLoading = true;
            final int NumOfLikes = _isLiked ? -1 : 1;
            final int NumOfDislikes = _isDisliked ? -1 : 0;
            final String userId = AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().id.toString();
            final String userName = AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().name;
            final String url = String.format(AppData.getSignal().likeVideoApi, _songInfo.id, userId, Utils.urlEncode(userName), NumOfLikes, NumOfDislikes);
            Utils.download(likeVideoDownloadCompleted, url);
        }

    }

    /**
     * Works like likeVideo with the roles swapped and the same likeVideoApi endpoint. Dislikes is
     * +1, or -1 when undoing a dislike; likes is -1 only when an existing like is replaced.
     */
    private void dislikeVideo() {

        if (!_isLoading) {
            _isLoading = true;
            final int NumOfLikes = _isLiked ? -1 : 0;
            final int NumOfDislikes = _isDisliked ? -1 : 1;
            final String userId = AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().id.toString();
            final String userName = AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().name;
            final String url = String.format(AppData.getSignal().likeVideoApi, _songInfo.id, userId, Utils.urlEncode(userName), NumOfLikes, NumOfDislikes);
            Utils.download(dislikeVideoDownloadCompleted, url);
        }

    }

    /**
     * Only a Success result whose JSON body has Result true changes state. The like flag flips,
     * any dislike is cleared, and the counts are taken from Content.NumOfLikes and
     * Content.NumOfDislikes. A parse failure is only printed, with no toast; a non-success result
     * shows the network-error toast.
     */
    private DownloadCallback likeVideoDownloadCompleted = new DownloadCallback() {

        @Override
        public final void returnResult(Object tag, DownloadCallback.ResultType result,
                                       byte[] responseData) {

            // Cleared on the UI thread with the flags, so a new tap is accepted once any reply,
            // success or failure, has been applied.
            MainActivity.getInstance().runOnUiThread(
                    new Runnable() {

                        public final void run() {

                            _isLoading = false;
                            if (result == DownloadCallback.ResultType.Success)
                                try {
                                    final String resultString = new String(
                                            responseData);
                                    final JSONObject json = new JSONObject(
                                            resultString);

                                    if (json.getBoolean("Result") == true) {
                                        final JSONObject content = json.getJSONObject("Content");
                                        _isLiked = !_isLiked;
                                        _isDisliked = false;
                                        final int likes = content.getInt("NumOfLikes");
                                        final int dislikes = content.getInt("NumOfDislikes");

                                        setLikeInfo(_isLiked, _isDisliked, likes, dislikes);
                                    }

                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                            if (result != DownloadCallback.ResultType.Success)
                                Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));

                        }
                    });

        }

    };

    /**
     * Handles the dislike reply the same way as the like callback, except that the dislike flag
     * flips and any like is cleared.
     */
    private DownloadCallback dislikeVideoDownloadCompleted = new DownloadCallback() {

        @Override
        public final void returnResult(Object tag, DownloadCallback.ResultType result,
                                       byte[] responseData) {

            MainActivity.getInstance().runOnUiThread(
                    new Runnable() {

                        public final void run() {

                            _isLoading = false;
                            if (result == DownloadCallback.ResultType.Success)
                                try {
                                    final String resultString = new String(
                                            responseData);
                                    final JSONObject json = new JSONObject(
                                            resultString);

                                    if (json.getBoolean("Result") == true) {
                                        final JSONObject content = json.getJSONObject("Content");
                                        _isDisliked = !_isDisliked;
                                        _isLiked = false;
                                        final int likes = content.getInt("NumOfLikes");
                                        final int dislikes = content.getInt("NumOfDislikes");

                                        setLikeInfo(_isLiked, _isDisliked, likes, dislikes);
                                    }

                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                            if (result != DownloadCallback.ResultType.Success)
                                Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));

                        }
                    });

        }

    };
}
