/*
 * Shows a web share dialog for a shared record inside a WebView, with a busy indicator until the
 * page chain settles and a link to sign out. createView fills the share URL from server-provided
 * templates, loads it and installs a client whose two flags, loadingFinished and redirect, tell
 * whether a finished page is the end of a load or only a step in a redirect chain. Reaching the
 * redirect URL counts as a finished share and steps back. getTab gives the title bar a Back button
 * and the share title.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

public final class FacebookShareFragment extends BaseFragment {

	private SharedRecord _songInfo;

	private WebView _webView;

	private ViewGroup _mainView;

	private LoadingView _busyView;
	
	boolean loadingFinished = true;

	boolean redirect = false;

	public static FacebookShareFragment newInstance(SharedRecord songInfo) {
		FacebookShareFragment fragment = new FacebookShareFragment();
		fragment._songInfo = songInfo;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The container is built first because createView adds the web layout into it and then
		// lays the busy view on top.
		_mainView = createContainerView();

		Utils.setFullScreen(_mainView);

		createView();

		return _mainView;
	}


	private ViewGroup createContainerView() {
		return (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
	}
	

	private void createView() {

		// Resetting both flags means a rebuilt view starts with no redirect pending.
		loadingFinished = true;
		redirect = false;
		
		// The template is filled in order with the app id, the URL-encoded record title, the
		// URL-encoded player link built from the record id, and the redirect URL.
		String fbDialogUrl = String.format(AppData.getSignal().shareOnFacebookUrl
				,MainActivity.getInstance().getString(R.string.APP_ID)
				,Utils.urlEncode(_songInfo.title)
				,Utils.urlEncode(String.format(AppData.getSignal().playerUrl, _songInfo.id))
				,AppData.getSignal().redirectUrl);

		View mainView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.facebook_share_view, null);

		_webView = (WebView) mainView.findViewById(R.id.webview);

		_webView.getSettings().setJavaScriptEnabled(true);
		

		final View signOut = mainView.findViewById(R.id.layout_sign_out);
		signOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switchUser();

			}
		});

		_webView.loadUrl(fbDialogUrl);

		_webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				try {

					// A new navigation arriving before the previous page finished is treated as a
					// redirect.
					if (!loadingFinished) {
						redirect = true;
					}

					loadingFinished = false;

					// Reaching the redirect URL means the share went through: the screen steps
					// back and a toast confirms. Returning false lets the WebView handle that URL
					// itself.
					if (url.contains(AppData.getSignal().redirectUrl)) {

						MainActivity.getInstance().doBackStep();
						
						Utils.showMessageToast(R.string.shared_success);

						return false;

					} else {
						// Every other URL is loaded in the same view and true is returned because
						// it was handled here; this is also returned after an exception, so that
						// URL is not loaded.
						view.loadUrl(url);
					}

				} catch (Throwable e) {

					e.printStackTrace();
				}

				return true;

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingFinished = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				boolean allowToShow = true;

				try {

					// Trace: a plain load sets loadingFinished false on start and true here, so
					// the page is shown. In a redirect, the early override set redirect true, so
					// this first finish only clears redirect and keeps the busy view up; the next
					// finish then shows the page.
					if (!redirect) {
						loadingFinished = true;
					}

					if (loadingFinished && !redirect) {
						allowToShow = true;
					} else {
						redirect = false;
						allowToShow = false;
					}

					if (allowToShow) {

						hideBusyAnimation();

						// The sign-out link appears on every page except the sign-in page, where
						// there is no one to sign out.
						if (!url.contains(AppData.getSignal().fbSignInUrl)) {
							signOut.setVisibility(View.VISIBLE);
						} else {
							signOut.setVisibility(View.GONE);
						}

					}

				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		
		_mainView.addView(mainView);

		showBusyAnimation();

	}

	/**
	 * After confirmation, clearing all WebView cookies ends the current sign-in; the flags are
	 * reset as for a fresh load and the reload brings back the sign-in page for another user.
	 * Cancel only closes the dialog.
	 */
	private void switchUser() {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);

		alert.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
		alert.setMessage(MainActivity.getInstance().getString(R.string.fb_switch_user_confirm));

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {

					CookieManager.getInstance().removeAllCookie();

					loadingFinished = true;
					redirect = false;
					
					_webView.reload();

				} catch (Throwable e) {

					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.cancel();
				} catch (Throwable e) {

					e.printStackTrace();
				}
			}
		});

		alert.show();

	}

	private void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(_mainView, _busyView);
	}

	private void showBusyAnimation() {

		// The returned view is kept so hideBusyAnimation removes the same view and a later show
		// reuses it.
		_busyView = BusyAnimator.getInstance().showBusyAnimation(_mainView, _busyView);

	}

	/**
	 * Returns a new Tab object on each call, describing the title bar for this screen: a Back
	 * button on the left, the share title and nothing on the right.
	 */
	public Tab getTab() {

		return new Tab() {

			@Override
			public Constants.LeftTitleType getLeftTitleType() {
				return Constants.LeftTitleType.Back;
			}

			@Override
			public String getTitle() {
				return MainActivity.getInstance().getString(R.string.share_on_facebook);
			}

			@Override
			public boolean isRoot() {
				return true;
			}

			@Override
			public void doBack() {

			}

			@Override
			public Tab getITab() {
				return null;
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
