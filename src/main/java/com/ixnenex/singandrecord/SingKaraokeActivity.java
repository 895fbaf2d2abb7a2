/*
 * Runs one karaoke session for the song passed in the intent. It fetches the lyric JSON and,
 * unless streaming is enabled, downloads the audio in ranged chunks. It then builds a page-by-page
 * lyric view, plays the track, highlights each word at its start time and can record the singer
 * into wav files. Word timing is a chain of one-shot steps (doPage, animateWord, doNextWord,
 * waitToWriteNextPage): each step installs a new _handlerAnimationAction and schedules a
 * PausableTimer that messages it, so a pause cancels the timer and a resume reschedules the
 * remaining time. Separate Timers rotate animated backgrounds, refresh the progress bar and bank
 * usage time, and onDestroy cancels them all.
 */
package com.ixnenex.singandrecord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnenex.singandrecord.main.AdsBannerView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.AnimationTag;
import unnamed.AppData;
import unnamed.Constants;
import unnamed.Utils;
import unnamed.AudioRecorder;
import unnamed.DownloadCallback;
import unnamed.Request;
import unnamed.AnimationParser;
import unnamed.FileUtils;
import org.apache.http.message.BasicNameValuePair;
import unnamed.SymbolTable;
import unnamed.LyricLine;
import unnamed.LyricPage;
import unnamed.LyricWord;
import unnamed.PausableTimer;
import unnamed.SongInfo;
import unnamed.LyricDocument;

public class SingKaraokeActivity extends Activity {

	private SongInfo _songInfo;
	private ViewGroup _mainView;
	/**
	 * Parsed lyrics, loaded in visibleStartButton; their id is overwritten with the song's myID,
	 * and the record folder is named after it.
	 */
	private LyricDocument _songLyricInfo;
	/**
	 * Set by pauseAnimation and onDestroy, cleared by resumeAnimation and restart; every timing
	 * step does nothing while it is true, which halts the word chain.
	 */
	private boolean _isPaused;
	/**
	 * Page currently shown; doNextWord and the title-page handler advance it, and after the last
	 * page it equals pages.size().
	 */
	private int _indexPage;

	private MediaPlayer _mediaPlayer;
	/**
	 * Static and replaced at every timing step; timer callbacks read it only when they fire, so a
	 * delayed message reaches whichever step installed it last.
	 */
	public static Handler _handlerAnimationAction;
	/**
	 * Set to null once its task fires; resumeAnimation reads a non-null value as an interrupted
	 * wait and takes its remaining time.
	 */
	private PausableTimer _timerAnimation;
	private ScrollView _scrollView;
	/**
	 * Set to null by stopRecording, so it must be fetched again through getInstanse
	 * (prepareRecorderSecond or restart) before the next start.
	 */
	private AudioRecorder _recorder;

	/**
	 * From the intent's "sing_type_info" extra; when false nothing is recorded and done returns
	 * RESULT_CANCELED.
	 */
	private boolean _isSingAndSave;
	private String recordFolder;
	private String mainOutputFile;
	/**
	 * mainOutputFile receives the first take and outputFile1 each take after a resume; all three
	 * sit in the song's Temp folder.
	 */
	private String outputFile1;
	private String outputFile2;
	private String recordFolderTmp;

	/**
	 * Animation definitions from AnimationParser; buildRandomList drains this list into
	 * _elementListBuilt in random order, so it is empty after the first shuffle.
	 */
	private Vector<Element> _elementList = new Vector<Element>();
	private Vector<Element> _elementListBuilt = new Vector<Element>();
	/**
	 * Resolved background images, either full paths under the app folder or asset names.
	 */
	private Vector<String> _bgAnimations = new Vector<String>();
	private Timer _timerBG, _timerBGFadeOut;
	private TimerTask _taskBG, _taskBGFadeOut;
	/**
	 * _bgIndex walks _bgAnimations in order; _animationIndex walks the shuffled definitions and
	 * moves only when a fade-out ends.
	 */
	private int _bgIndex = 0, _animationIndex = 0;
	private ImageView _imgBG;

	/**
	 * Set in onDestroy; the chunk download callback checks it and stops requesting further chunks.
	 */
	boolean _isExited;
	/**
	 * Player position captured when the current word's highlight starts.
	 */
	long animateWordAt;

	/**
	 * Line and word on the current page whose highlight comes next; doNextWord advances them and
	 * restart resets them.
	 */
	public int _runIndexLine;
	public int _runIndexWord;

	private String _lyricPath, _audioPath, _audioPathTmp, _audioUrl, _lyricUrl;

	/**
	 * _startRange is the count of bytes already in the .tmp file and the offset of the next Range
	 * request; _fileSize is the Content-Length, read once; _percentage is 0..100 for the download
	 * bar.
	 */
	private long _fileSize, _startRange;
	private int _percentage;
	
	/**
	 * Cleared in onPause and set in onResume; the usage timer banks time only while it is true.
	 */
	boolean _isInApp = true;

	/**
	 * Highlight view expanded by animateWord; pauseAnimation clears its animation and
	 * resumeAnimation expands it again with zero duration.
	 */
	private View _animatingView;

	private Timer _timer, _timerAds;
	private TimerTask _task, _taskAds;

	AdsBannerView _bannerView;
	/**
	 * Start of the current usage interval in epoch milliseconds; saveUsingTime adds the seconds
	 * since then and resets it.
	 */
	long _startedTimeAds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// currentSong and the asset manager come from the MainActivity singleton, so without it
		// the activity closes at once.
		if (MainActivity.getInstance() == null) {
			finish();
			return;
		}
		try {
			_startedTimeAds = new Date().getTime();

			_songInfo = (SongInfo) getIntent().getExtras().getSerializable(
					"song_info");
			_songInfo.reinitData();

			// Shares the song object with MainActivity; the volume and recordedByMic values
			// written later go to this shared object.
			MainActivity.getInstance().currentSong = _songInfo;
			_isSingAndSave = getIntent().getExtras()
					.getBoolean("sing_type_info");

			// The platform requires requestFeature before setContentView, so the feature is
			// requested before the layout is set.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.sing_view);

			_mainView = (ViewGroup) findViewById(R.id.layout_sing_container);
			setNavVisibility(false);

			// Order of setup: the title is shown, then the lyric download starts (it leads to the
			// audio download and then to the lyric view), then backgrounds rotate and the banner
			// and usage timer start.
			initTitle();
			initDownloadLyric();
			rotateBackgrounds(true);
			showBannerAds();
			processUsingTime();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called with true from onCreate and with false from onResume.
	 */
	private void rotateBackgrounds(boolean isFirstTime) {
		// The preference defaults to true, so rotation is on unless it was switched off; the first
		// call loads the main background either way.
		boolean isRotate = Utils
				.getSharedPrefValue("animated_karaoke_bg_setting", true);
		if (isFirstTime)
			loadMainBGImage();
		// Only one background timer exists at a time; onPause cancels it and sets it to null, so
		// onResume (isFirstTime false) restarts it without reloading the lists.
		if (isRotate && _timerBG == null) {
			// if enable back ground animation
			if (isFirstTime) {
				// load background images and animation definitions
				loadBGList();
				loadAnimation();
			}

			// Each tick shows _bgAnimations[_bgIndex] and then wraps the index, e.g. with 3 images
			// the order is 0,1,2,0,…; the work is posted to the UI thread because doAnimation adds
			// views.
			_timerBG = new Timer();
			_taskBG = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								doAnimation(_bgIndex);

								_bgIndex++;
								if (_bgIndex >= _bgAnimations.size())
									_bgIndex = 0;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			};
			// RotateBGTime serves as both the first delay and the period, in milliseconds as Timer
			// expects.
			int delay = AppData.getVersionInfo().RotateBGTime;
			_timerBG.schedule(_taskBG, delay, delay);
		}
	}

	private void loadAnimation() {
		_elementList = AnimationParser.load();
	}

	/**
	 * Shuffles by repeatedly moving a random remaining element. The first call drains the parsed
	 * list; on later calls that list is empty, so the previous shuffled list becomes the source
	 * and a new order of the same elements is drawn, e.g. [A,B,C] might give [B,A,C] and then
	 * [C,B,A].
	 */
	private void buildRandomList() {
		if (_elementList.size() == 0 && _elementListBuilt.size() > 0)
			_elementList = _elementListBuilt;

		_elementListBuilt = new Vector<Element>();
		while (_elementList.size() > 0) {
			int i = Utils.randomWithRange(0, _elementList.size() - 1);
			_elementListBuilt.add(_elementList.elementAt(i));
			_elementList.remove(i);
		}
	}

	private void loadBGList() {
		_bgAnimations = new Vector<String>();

		// AnimationBGs is a comma-separated list of names such as "a.jpg,b.jpg". A copy under the
		// app folder's sing_images wins over an asset of the same name, and a name found in
		// neither is dropped, so the list can be shorter than the setting.
		for (String img : AppData.getVersionInfo().AnimationBGs.split("[,]")) {
			String bgImage = Utils.combinePaths(Constants.FOLDER_APP,
					"sing_images", img);

			if (FileUtils.exists(bgImage))
				_bgAnimations.add(bgImage);
			else if (FileUtils.existsInAssets(img))
				_bgAnimations.add(img);
		}
	}

	private void loadMainBGImage() {
		try {
			// In landscape the "_land" variant of the name is used, e.g. "bg.jpg" becomes
			// "bg_land.jpg".
			boolean inLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// A configured MainBGImage is read only from the app folder, and if that file is
			// missing the current background stays; without one, the built-in drawable for the
			// orientation is used.
			if (!Utils.isNullOrEmpty(AppData.getVersionInfo().MainBGImage)) {
				String mainBGImage = inLand ? AppData.getVersionInfo().MainBGImage
						.replace(".", "_land.") : AppData.getVersionInfo().MainBGImage;
				String bgImage = Utils.combinePaths(Constants.FOLDER_APP,
						"sing_images", mainBGImage);
				if (FileUtils.exists(bgImage)) {
					ViewGroup root = (ViewGroup) findViewById(R.id.layout_main);
					Bitmap bitmap = BitmapFactory.decodeFile(bgImage);
					root.setBackground(new BitmapDrawable(getResources(),
							bitmap));
				}
			} else {
				int res = inLand ? R.drawable.bg_sing_land
						: R.drawable.bg_sing;
				ViewGroup root = (ViewGroup) findViewById(R.id.layout_main);
				root.setBackgroundResource(res);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows one background in a new full-size ImageView and plays the first Item of the current
	 * definition as its entry. After FadeInWaitTime the second Item plays; when that ends the view
	 * is removed and the definition index moves on.
	 */
	private void doAnimation(int index) {
		try {
			// A fresh shuffle is drawn whenever the definition index has wrapped back to 0.
			if (_animationIndex == 0)
				buildRandomList();

			String bgImage = _bgAnimations.elementAt(index);
			_imgBG = new ImageView(getBaseContext());
			boolean inLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// The landscape variant replaces the image only if it exists as a file or as an asset.
			if (inLand) {
				String fileName = Utils.getFileName(bgImage);
				String newFileName = fileName.replace(".", "_land.");
				String newImage = bgImage.replace(fileName, newFileName);
				if (FileUtils.exists(newImage) || FileUtils.existsInAssets(newImage))
					bgImage = newImage;
			}
			// Paths under the app folder load as files; anything else opens as an asset name.
			if (bgImage.contains(Constants.FOLDER_APP))
				_imgBG.setImageURI(Uri.fromFile(new File(bgImage)));
			else {
				InputStream stream = MainActivity.getInstance().getAssets()
						.open(bgImage);
				_imgBG.setImageDrawable(Drawable.createFromStream(stream, null));
				stream.close();
			}
			// The tag keeps the path actually shown, so onConfigurationChanged can swap it for the
			// other orientation.
			_imgBG.setTag(bgImage);
			_imgBG.setLayoutParams(new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			_imgBG.setScaleType(ScaleType.FIT_XY);

			final ViewGroup layoutMain = (ViewGroup) findViewById(R.id.layout_main);
			// Index 0 puts the image beneath the other children of layout_main, behind the lyrics.
			layoutMain.addView(_imgBG, 0);

			Element element = _elementListBuilt.elementAt(_animationIndex);
			NodeList rootNodeList = element.getElementsByTagName("Item");
			// fade in animation
			Animation anim = buildAnimation((Element) rootNodeList.item(0));

			// Each image gets its own fade-out timer; pauseBGAnimation cancels whichever is
			// current.
			_timerBGFadeOut = new Timer();
			_taskBGFadeOut = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Animation anim = buildAnimation((Element) _elementListBuilt
										.elementAt(_animationIndex)
										.getElementsByTagName("Item").item(1));
								anim.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(
											Animation animation) {
									}
									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}
									@Override
									public void onAnimationEnd(
											Animation animation) {
										layoutMain.removeView(_imgBG);
										// next animation pair
										_animationIndex++;
										// Wrapping to 0 makes the next doAnimation call reshuffle.
										if (_animationIndex == _elementListBuilt
												.size())
											_animationIndex = 0;
									}
								});
								_imgBG.startAnimation(anim);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			};
			// wait before start running this fade out animation
			_timerBGFadeOut
					.schedule(_taskBGFadeOut,
							AppData.getVersionInfo().FadeInWaitTime);
			_imgBG.startAnimation(anim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps an Item element to an Animation: type 0 gives rotate, 1 alpha, 2 scale and any other
	 * value translate, with duration in milliseconds. The "...Type" attributes go straight in as
	 * Animation's ABSOLUTE, RELATIVE_TO_SELF or RELATIVE_TO_PARENT codes. A non-numeric attribute
	 * throws NumberFormatException, which doAnimation catches.
	 */
	private Animation buildAnimation(Element node) {
		Animation retAnim;
		int typeInt = Utils.getInt(node.getAttribute("type"));
		int duration = Utils.getInt(node.getAttribute("duration"));
		// Rotate animation
		if (typeInt == 0) {
			retAnim = new RotateAnimation(
					Float.parseFloat(node.getAttribute("fromDegrees")),
					Float.parseFloat(node.getAttribute("toDegrees")),
					Integer.parseInt(node.getAttribute("pivotXType")),
					Float.parseFloat(node.getAttribute("pivotXValue")),
					Integer.parseInt(node.getAttribute("pivotYType")),
					Float.parseFloat(node.getAttribute("pivotYValue")));
		}
		// Alpha animation
		else if (typeInt == 1) {
			retAnim = new AlphaAnimation(
					Float.parseFloat(node.getAttribute("fromAlpha")),
					Float.parseFloat(node.getAttribute("toAlpha")));
		}
		// Scale animation
		else if (typeInt == 2) {
			retAnim = new ScaleAnimation(
					Float.parseFloat(node.getAttribute("fromX")),
					Float.parseFloat(node.getAttribute("toX")),
					Float.parseFloat(node.getAttribute("fromY")),
					Float.parseFloat(node.getAttribute("toY")),
					Integer.parseInt(node.getAttribute("pivotXType")),
					Float.parseFloat(node.getAttribute("pivotXValue")),
					Integer.parseInt(node.getAttribute("pivotYType")),
					Float.parseFloat(node.getAttribute("pivotYValue")));
		}
		// Move animation
		else {
			retAnim = new TranslateAnimation(
					Integer.parseInt(node.getAttribute("fromXType")),
					Float.parseFloat(node.getAttribute("fromXValue")),
					Integer.parseInt(node.getAttribute("toXType")),
					Float.parseFloat(node.getAttribute("toXValue")),
					Integer.parseInt(node.getAttribute("fromYType")),
					Float.parseFloat(node.getAttribute("fromYValue")),
					Integer.parseInt(node.getAttribute("toYType")),
					Float.parseFloat(node.getAttribute("toYValue")));
		}
		retAnim.setDuration(duration);
		return retAnim;
	}

	private void initTitle() {
		((TextView) findViewById(R.id.tv_title)).setText(_songInfo.title);
	}

	/**
	 * Runs from the start button in download mode, or from onPrepared in streaming mode. doPage
	 * schedules the first lyric step, then the player starts, then the progress timer, then
	 * recording.
	 */
	private void start() {
		// The mic flag follows whether headphones are plugged in and is forced off when the
		// version settings disable mic recording.
		_songInfo.recordedByMic = MainActivity.getInstance()
				.getHeadphonePlugged();
		if (!AppData.getVersionInfo().EnableToRecordByMic)
			_songInfo.recordedByMic = false;
		doPage();
		// In download mode the player is built here from the local file; in streaming mode
		// prepareAudio has already prepared it.
		if (!AppData.getVersionInfo().EnableStreamDirectly)
			playAudio();
		else
			_mediaPlayer.start();
		countTime();
		startRecording();
	}

	/**
	 * Needs _recorder to hold an output file first (from prepareRecorder, prepareRecorderSecond or
	 * restart); failures are only logged.
	 */
	public void startRecording() {
		try {
			if (_isSingAndSave) {
				_recorder.prepare();
				_recorder.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the recorder and drops the reference, so a fresh getInstanse is needed
	 * before recording again.
	 */
	public void stopRecording() {
		try {
			if (_isSingAndSave) {
				_recorder.stop();
				_recorder.release();
				_recorder = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewinds the whole session. It hides highlights, resets page, line and word, seeks the player
	 * to 0 and deletes all three wav files so recording starts over in the main file. Then lyric
	 * timing and the progress timer restart.
	 */
	private void restart() {
		try {
			clearAnimation();
			_isPaused = false;
			_indexPage = 0;
			_runIndexLine = 0;
			_runIndexWord = 0;
			_mediaPlayer.seekTo(0);
			_mediaPlayer.start();
			if (_isSingAndSave) {
				FileUtils.deleteFile(mainOutputFile);
				FileUtils.deleteFile(outputFile1);
				FileUtils.deleteFile(outputFile2);
				_recorder = AudioRecorder.getInstanse();
				_recorder.setOutputFile(mainOutputFile);
			}
			doPage();
			countTime();
			startRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resume() {
		resumeAnimation();
		resumeRecording();
	}

	/**
	 * A take after a pause goes to outputFile1, which is deleted first; the next pause or done
	 * merges it with the main file.
	 */
	private void resumeRecording() {
		try {
			if (_isSingAndSave) {
				prepareRecorderSecond();
				startRecording();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only while playing and past position 0, so a second call while the dialog is up does
	 * nothing. It stops lyric timing, recording and playback, merges the wav takes and shows a
	 * non-cancelable dialog whose buttons resume, restart or finish.
	 */
	private void pause() {
		try {
			if (!_isPaused && _mediaPlayer.getCurrentPosition() != 0) {
				pauseAnimation();
				stopRecording();
				if (_mediaPlayer != null)
					_mediaPlayer.pause();
				if (_isSingAndSave) {
					SymbolTable.Bucket.mergeWavFiles(mainOutputFile, outputFile1,
							outputFile2);
				}
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.resume);
				dialog.setCancelable(false);
				dialog.show();
				((Button) dialog.findViewById(R.id.button_resume))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// Playback restarts first; resume then reschedules lyric timing
								// and starts a new take.
								_mediaPlayer.start();
								resume();
							}
						});
				((Button) dialog.findViewById(R.id.button_restart))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								restart();
							}
						});
				((Button) dialog.findViewById(R.id.button_done))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								done(false);
							}
						});
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops rotation and any pending fade-out and removes the image on screen. Both timers are set
	 * to null so that rotateBackgrounds(false) in onResume can start a new one.
	 */
	private void pauseBGAnimation() {
		try {
			if (_timerBG != null) {
				_timerBG.cancel();
				_timerBG.purge();
				_timerBG = null;
			}
			if (_timerBGFadeOut != null) {
				_timerBGFadeOut.cancel();
				_timerBGFadeOut.purge();
				_timerBGFadeOut = null;
			}
			if (_imgBG != null)
				((ViewGroup) findViewById(R.id.layout_main)).removeView(_imgBG);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one hidden vertical layout per page, tagged with its Integer index, inside a single
	 * column placed in the scroll view. Title pages show the title and style texts. Other pages
	 * wrap each word in a FrameLayout with a plain TextView and, above it, a highlight TextView
	 * tagged "page_line_word" (e.g. "2_0_3") that stays invisible until animateWord expands it.
	 */
	private void createSingView() {
		try {
			LinearLayout pagesLayout = new LinearLayout(this);
			pagesLayout.setOrientation(LinearLayout.VERTICAL);
			for (int indexPage = 0; indexPage < _songLyricInfo.pages.size(); indexPage++) {
				LyricPage page = _songLyricInfo.pages.elementAt(indexPage);
				LinearLayout layout = new LinearLayout(this);
				layout.setTag(indexPage);
				layout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setVisibility(View.GONE);

				if (page.id.equals("title_page")) {
					TextView textName = Utils.buildSingText(this, page.title,
							false, true);
					TextView textReference = Utils.buildSingText(this,
							page.style, false, true);
					layout.addView(textName);
					layout.addView(textReference);
				} else {
					for (int indexLine = 0; indexLine < page.lines.size(); indexLine++) {
						LinearLayout layoutLine = new LinearLayout(this);
						LyricLine line = page.lines.elementAt(indexLine);
						for (int indexWord = 0; indexWord < line.lyricList
								.size(); indexWord++) {
							FrameLayout frameLayoutWord = new FrameLayout(this);
							frameLayoutWord
									.setLayoutParams(new ViewGroup.LayoutParams(
											android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
											android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
							TextView textWord = Utils.buildSingText(this,
									line.lyricList.elementAt(indexWord).word,
									false, false);
							frameLayoutWord.addView(textWord);
							TextView textWordRP = Utils.buildSingText(this,
									line.lyricList.elementAt(indexWord).word,
									true, false);
							String key = String.format("%s_%s_%s", indexPage,
									indexLine, indexWord);
							textWordRP.setTag(key);
							textWordRP.setVisibility(View.INVISIBLE);
							frameLayoutWord.addView(textWordRP);
							layoutLine.addView(frameLayoutWord);
						}
						layoutLine.setGravity(Gravity.CENTER_HORIZONTAL);
						layout.addView(layoutLine);
					}
				}
				pagesLayout.addView(layout);
			}
			_scrollView = (ScrollView) findViewById(R.id.scroll_view);
			_scrollView.addView(pagesLayout);
			_scrollView.setVerticalScrollBarEnabled(false);
			// Consuming every touch stops manual scrolling; only doNextWord moves the view.
			_scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			android.view.ViewGroup.LayoutParams layoutParams = _scrollView
					.getLayoutParams();
			// The scroll view is made ten screen heights tall.
			layoutParams.height = Utils.getHeight(getApplicationContext()) * 10;
			_scrollView.setLayoutParams(layoutParams);
			final ImageView buttonStart = (ImageView) findViewById(R.id.button_start);
			buttonStart.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonStart.setVisibility(View.GONE);
					findViewById(R.id.layout_content).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.tv_title))
							.setVisibility(View.GONE);

					// Streaming mode prepares the player first, and start runs from onPrepared;
					// otherwise the audio is already local.
					if (AppData.getVersionInfo().EnableStreamDirectly)
						prepareAudio();
					else
						start();
				}
			});
			((Button) findViewById(R.id.button_pause))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							pause();
						}
					});
			findViewById(R.id.tv_done).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							done(true);
						}
					});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates FOLDER_RECORDS/<song id>/Temp and deletes tmp.wav, tmp1.wav and tmp2.wav, so a
	 * session never continues older takes; the first take is written to tmp.wav.
	 */
	private void prepareRecorder() {
		if (_isSingAndSave) {
			recordFolder = Constants.FOLDER_RECORDS + "/" + _songLyricInfo.id;

			Utils.createAllDirs(recordFolder);

			recordFolderTmp = recordFolder + "/Temp";
			Utils.createAllDirs(recordFolderTmp);
			mainOutputFile = recordFolderTmp + "/tmp" + ".wav";
			outputFile1 = recordFolderTmp + "/tmp1.wav";
			outputFile2 = recordFolderTmp + "/tmp2.wav";
			FileUtils.deleteFile(mainOutputFile);
			FileUtils.deleteFile(outputFile1);
			FileUtils.deleteFile(outputFile2);
			_recorder = AudioRecorder.getInstanse();
			// Copies the mic flag set in start onto the shared song object.
			MainActivity.getInstance().currentSong.recordedByMic = _songInfo.recordedByMic;
			_recorder.setOutputFile(mainOutputFile);
		}
	}

	private void prepareRecorderSecond() {
		if (_isSingAndSave) {
			FileUtils.deleteFile(outputFile1);
			_recorder = AudioRecorder.getInstanse();
			_recorder.setOutputFile(outputFile1);
		}
	}

	private void countTime() {
		// restart calls this again: the earlier timer is cancelled first
		if (_timer != null)
			_timer.cancel();
		// Every second, on the UI thread, sets the bar's max and progress in whole seconds;
		// integer division drops the milliseconds, e.g. a duration of 185400 ms gives a max of
		// 185.
		_timer = new Timer();
		_task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Skipped while paused, so the bar and clock freeze.
							if (_mediaPlayer != null && !_isPaused) {
								ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
								progressBar
										.setMax(Math.round(_mediaPlayer
												.getDuration() / 1000));
								int currentTime = Math
										.round(_mediaPlayer
												.getCurrentPosition() / 1000);
								progressBar.setProgress(currentTime);
								((TextView) findViewById(R.id.tv_time))
										.setText(Utils
												.secondToString(currentTime));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		_timer.schedule(_task, 1000, 1000);
	}

	/**
	 * It happens when user pause the application, this function will stop all
	 * the animation on screen, but keep status of it
	 */
	private void pauseAnimation() {
		_isPaused = true;
		if (_animatingView != null) {
			_animatingView.clearAnimation();
		}
		// Cancelling keeps the PausableTimer object, so resumeAnimation can still read its
		// remaining time.
		if (_timerAnimation != null)
			_timerAnimation.cancel();
	}

	/**
	 * Hide the highlighted words on all pages up to the current one and show
	 * only the first page again
	 */
	private void clearAnimation() {
		// Starts from _indexPage clamped to the last page, because after the final page _indexPage
		// equals pages.size(); every page but 0 is hidden.
		for (int i = Math.min(_indexPage, _songLyricInfo.pages.size() - 1); i >= 0; i--) {
			ViewGroup pageView = (ViewGroup) _mainView.findViewWithTag(i);
			if (pageView != null)
				pageView.setVisibility(i > 0 ? View.GONE : View.VISIBLE);
			LyricPage page = _songLyricInfo.pages.elementAt(i);
			for (int j = 0; j < page.lines.size(); j++) {
				LyricLine line = page.lines.elementAt(j);
				for (int k = 0; k < line.lyricList.size(); k++) {
					String key = String.format("%s_%s_%s", i, j, k);
					TextView view = (TextView) _mainView.findViewWithTag(key);
					if (view != null) {
						view.setVisibility(View.GONE);
						// Resetting interpolatedTime on the tag stored under R.id.none makes any
						// partly expanded highlight start again from zero.
						AnimationTag tag = (AnimationTag) view.getTag(R.id.none);
						if (tag != null) {
							tag.interpolatedTime = 0;
							view.setTag(R.id.none, tag);
						}
					}
				}
			}
		}
	}

	/**
	 * It happens when user resume the application, this function will resume
	 * all the animation on screen, and keep status of it
	 */
	private void resumeAnimation() {
		_isPaused = false;
		if (_animatingView != null) {
			Utils.expandCollapse(_animatingView, true, 0);
		}
		// A non-null timer means a wait was cut short, so a new timer fires after the remaining
		// time and messages the current handler. A null timer means the step already fired and did
		// nothing while paused, so the handler is messaged at once to rerun it.
		if (_timerAnimation != null) {
			long time = _timerAnimation.mRemainingTime;
			_timerAnimation = new PausableTimer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_timerAnimation = null;
							Message mesg = _handlerAnimationAction
									.obtainMessage();
							_handlerAnimationAction.sendMessage(mesg);
						}
					});
				}
			};
			_timerAnimation.schedule(task, time);
		} else {
			_timerAnimation = null;
			Message mesg = _handlerAnimationAction.obtainMessage();
			_handlerAnimationAction.sendMessage(mesg);
		}
	}

	/**
	 * Lyrics are cached at FOLDER_DATA/<myID>.json, and only a missing file is downloaded. On
	 * success the file is written and the audio step runs on the UI thread; on failure the retry
	 * dialog appears.
	 */
	private void initDownloadLyric() {
		_lyricPath = Constants.FOLDER_DATA
				+ String.format("/%s.json", _songInfo.myID);
		_lyricUrl = AppData.getSignal().dataUrl
				+ String.format("/%s.json", _songInfo.myID);
		if (!FileUtils.exists(_lyricPath))
			Utils.download(new DownloadCallback() {
				@Override
				public void returnResult(Object sender, ResultType result,
						byte[] response) {
					if (result == ResultType.Success) {
						FileUtils.writeFile(response, _lyricPath);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								initDownloadAudio();
							}
						});
					} else
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showRetryDownloadSong();
							}
						});
				}
			}, _lyricUrl);
		else
			initDownloadAudio();
	}

	/**
	 * The stream URL is always set. In download mode a missing .m4a is fetched on a background
	 * thread starting at the length reported for the .tmp file, so a partial download resumes
	 * where it stopped. When no download is needed, the start button is enabled at once.
	 */
	private void initDownloadAudio() {
		_audioUrl = AppData.getSignal().dataUrl
				+ String.format("/%s.m4a", _songInfo.myID);
		if (!AppData.getVersionInfo().EnableStreamDirectly) {
			_audioPath = Constants.FOLDER_DATA
					+ String.format("/%s.m4a", _songInfo.myID);
			_audioPathTmp = Constants.FOLDER_DATA
					+ String.format("/%s.tmp", _songInfo.myID);
			if (!FileUtils.exists(_audioPath)) {
				_startRange = FileUtils.fileLength(_audioPathTmp);
				new Thread(new Runnable() {
					@Override
					public void run() {
						downloadAudio();
					}
				}).start();
				return;
			}
		}
		visibleStartButton();
	}

	/**
	 * Retry reruns the lyric step, which skips anything already cached; Cancel closes the
	 * activity.
	 */
	private void showRetryDownloadSong() {
		AlertDialog.Builder confirmation = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		confirmation.setTitle(getString(R.string.connection_error));
		confirmation.setMessage("Do you want?");
		confirmation.setCancelable(false);
		confirmation.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int buttonPressed) {
						try {
							dialog.dismiss();
							initDownloadLyric();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
		confirmation.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		confirmation.show();
	}

	/**
	 * Handles each chunk. The chunk is appended to the .tmp file and the returned value becomes
	 * the next offset. While it is below _fileSize the next chunk is requested, e.g. 512000 of
	 * 2048000 bytes shows 25%. Otherwise the .tmp file is moved to the .m4a path and the start
	 * button is enabled. Any non-success result opens the retry dialog.
	 */
	private DownloadCallback downloadAudioCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, ResultType result, byte[] response) {
			if (_isExited)
				return;
			if (result == ResultType.Success) {
				try {
					_startRange = FileUtils.appendChunk(response,
							response.length, _audioPathTmp);
					if (_startRange < _fileSize) {
						// Skips the percentage when the length is zero, which would divide by
						// zero.
						if (_fileSize > 0)
							_percentage = (int) (_startRange * 100 / _fileSize);
						updateDownloadStatus();
						downloadAudio();
					} else {
						FileUtils.moveFile(_audioPathTmp, _audioPath);
						_percentage = 100;
						updateDownloadStatus();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								visibleStartButton();
							}
						});
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (result != ResultType.Success)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRetryDownloadSong();
					}
				});
		}
	};

	/**
	 * Runs off the UI thread. The first call opens a connection only to read Content-Length, and a
	 * non-200 reply shows the retry dialog. Each chunk is then requested with a Range header, e.g.
	 * offset 0 sends "bytes=0-102400"; HTTP range ends are inclusive, so a full chunk is 102401
	 * bytes.
	 */
	private void downloadAudio() {
		try {
			if (_fileSize == 0L) {
				HttpURLConnection con = (HttpURLConnection) new URL(_audioUrl)
						.openConnection();
				con.connect();
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
					_fileSize = con.getContentLength();
				else {
					con.disconnect();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRetryDownloadSong();
						}
					});
					return;
				}
				con.disconnect();
			}

			Vector<NameValuePair> headers = new Vector<NameValuePair>();
			String range = String.format("bytes=%s-%s", _startRange, _startRange + 100 * 1024);
			headers.add(new BasicNameValuePair("Range", range));

			Request chunkRequest = new Request(_audioUrl, downloadAudioCompleted, headers);
			chunkRequest.mHeaders = headers;
			chunkRequest.start();
		} catch (Throwable e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showRetryDownloadSong();
				}
			});
		}
	}

	/**
	 * Runs once the needed files are present. It swaps in the start image, hides the download area
	 * that also holds the banner, loads the lyrics, then builds the lyric views and prepares the
	 * recorder; those two steps depend on the lyrics loaded here.
	 */
	private void visibleStartButton() {
		((ImageView) findViewById(R.id.button_start))
				.setImageResource(R.drawable.button_start);
		((ViewGroup) findViewById(R.id.layout_download))
				.setVisibility(View.GONE);
		_songLyricInfo = SymbolTable.Bucket.loadLyricsFile(_lyricPath);
		_songLyricInfo.id = _songInfo.myID;
		createSingView();
		prepareRecorder();
	}

	/**
	 * Called from download threads, so the bar update is posted to the UI thread.
	 */
	private void updateDownloadStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ProgressBar) findViewById(R.id.progress_bar_download_song))
						.setProgress(_percentage);
			}
		});
	}

	/**
	 * Streaming mode: the player reads the URL directly, onPrepared runs start and completion ends
	 * the session with done(true).
	 */
	private void prepareAudio() {
		try {
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setDataSource(_audioUrl);
			_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							done(true);
						}
					});
			_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							start();
						}
					});
			_mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download mode: plays the local file as soon as it is prepared, and completion also calls
	 * done(true).
	 */
	private void playAudio() {
		try {
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setDataSource(_audioPath);
			_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							done(true);
						}
					});
			_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							_mediaPlayer.start();
						}
					});
			_mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isNatural is true when the song ends or the done text is tapped; that path first stops
	 * timing, recording and playback and merges the takes. The dialog's done button passes false
	 * because pause has already done this.
	 */
	private void done(boolean isNatural) {
		if (isNatural) {
			pauseAnimation();
			stopRecording();
			_mediaPlayer.pause();
			if (_isSingAndSave) {
				SymbolTable.Bucket.mergeWavFiles(mainOutputFile, outputFile1,
						outputFile2);
			}
		}
		if (_isSingAndSave) {
			// Round the volume to a step of 1 / MaxVolume.
			float volume = ((float) Math.round(Utils.getVolume() * AppData.getVersionInfo().MaxVolume)) / AppData.getVersionInfo().MaxVolume;
			// With volume 0.37 and MaxVolume 10 the value is round(3.7)/10 = 0.4. It is stored on
			// both song objects only when recording by mic, otherwise 0.
			MainActivity.getInstance().currentSong.volume = _songInfo.volume = _songInfo.recordedByMic ? volume : 0;
			// RESULT_OK tells the caller a recording was made.
			setResult(RESULT_OK);
		} else
			setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Shows the current page and hides the previous one, then schedules the next step. A title
	 * page waits page.duration and then moves to the next page. A lyric page waits until the
	 * player reaches the current word's startTime, e.g. word at 12000 ms and player at 11500 gives
	 * 500 ms, and then calls animateWord. Time spent in this method is subtracted, and a wait of
	 * zero or less messages the handler at once.
	 */
	private void doPage() {
		if (!_isPaused) {
			long startTime = new Date().getTime();

			if (_indexPage > 0)
				_mainView.findViewWithTag(_indexPage - 1).setVisibility(
						View.GONE);
			_mainView.findViewWithTag(_indexPage).setVisibility(View.VISIBLE);
			LyricPage page = _songLyricInfo.pages.elementAt(_indexPage);
			if (page.id.equals("title_page")) {
				long time = page.duration;
				_handlerAnimationAction = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						_indexPage++;
						waitToWriteNextPage();
						return false;
					}
				});
				time = time - (new Date().getTime() - startTime);
				if (time > 0) {
					_timerAnimation = new PausableTimer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_timerAnimation = null;
									Message mesg = _handlerAnimationAction
											.obtainMessage();
									_handlerAnimationAction.sendMessage(mesg);
								}
							});
						}
					};
					_timerAnimation.schedule(task, time);
				} else {
					_timerAnimation = null;
					Message mesg = _handlerAnimationAction.obtainMessage();
					_handlerAnimationAction.sendMessage(mesg);
				}
			} else {
				long time = page.lines.elementAt(_runIndexLine).lyricList
						.elementAt(_runIndexWord).startTime
						- _mediaPlayer.getCurrentPosition();
				_handlerAnimationAction = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						animateWord();
						return false;
					}
				});
				time = time - (new Date().getTime() - startTime);
				if (time > 0) {
					_timerAnimation = new PausableTimer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_timerAnimation = null;
									Message mesg = _handlerAnimationAction
											.obtainMessage();
									_handlerAnimationAction.sendMessage(mesg);
								}
							});
						}
					};
					_timerAnimation.schedule(task, time);
				} else {
					_timerAnimation = null;
					Message mesg = _handlerAnimationAction.obtainMessage();
					_handlerAnimationAction.sendMessage(mesg);
				}
			}
		}
	}

	/**
	 * Sets the current highlight's width to 0 and expands it over word.duration. It then waits
	 * until the word ends or the next word starts, whichever comes first: a word at 10000 lasting
	 * 800, player at 10100, next word at 10700 gives min(700, 600) = 600 ms. At a page's last word
	 * only the 700 ms remainder counts.
	 */
	private void animateWord() {
		if (!_isPaused) {
			long startTime = new Date().getTime();

			LyricPage page = _songLyricInfo.pages.elementAt(_indexPage);
			animateWordAt = _mediaPlayer.getCurrentPosition();
			String key = String.format("%s_%s_%s", _indexPage, _runIndexLine,
					_runIndexWord);
			TextView view = (TextView) _mainView.findViewWithTag(key);
			LyricWord word = page.lines.elementAt(_runIndexLine).lyricList
					.elementAt(_runIndexWord);
			// start the highlight from zero width and expand it over the word duration
			ViewGroup.LayoutParams originalLayoutParams = view.getLayoutParams();
			originalLayoutParams.width = 0;
			view.setLayoutParams(originalLayoutParams);
			Utils.expandCollapse(view, true, (int) word.duration);

			_animatingView = view;
			int timeWait = (int) (_mediaPlayer.getCurrentPosition() - word.startTime);
			LyricWord nextWord = getNextWord();
			if (nextWord == null)
				timeWait = (int) (word.duration - timeWait);
			else
				timeWait = Math.min(
						(int) (word.duration - timeWait),
						(int) (nextWord.startTime - _mediaPlayer
								.getCurrentPosition()));
			// When the wait ends, doNextWord moves on.
			_handlerAnimationAction = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					doNextWord(_indexPage);
					return false;
				}
			});
			timeWait = (int) (timeWait - (new Date().getTime() - startTime));
			if (timeWait > 0) {
				_timerAnimation = new PausableTimer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_timerAnimation = null;
								Message mesg = _handlerAnimationAction
										.obtainMessage();
								_handlerAnimationAction.sendMessage(mesg);
							}
						});
					}
				};
				_timerAnimation.schedule(task, timeWait);
			} else {
				_timerAnimation = null;
				Message mesg = _handlerAnimationAction.obtainMessage();
				_handlerAnimationAction.sendMessage(mesg);
			}
		}
	}

	/**
	 * Advances word, then line, then page. Past the last page nothing more is scheduled, and a
	 * finished page waits for the next page's start time. A new line scrolls the column, and every
	 * other case returns to doPage for the next word.
	 */
	private void doNextWord(int index) {
		_runIndexWord++;
		if (_runIndexWord >= _songLyricInfo.pages.elementAt(_indexPage).lines
				.elementAt(_runIndexLine).lyricList.size()) {
			_runIndexLine++;
			_runIndexWord = 0;
			if (_runIndexLine >= _songLyricInfo.pages.elementAt(_indexPage).lines
					.size()) {
				_indexPage++;
				_runIndexLine = 0;
				if (_indexPage == _songLyricInfo.pages.size())
					return;
				waitToWriteNextPage();
				return;
			} else {
				View view = _scrollView.getChildAt(0);
				int miniHeight = view.getHeight();
				int to = miniHeight
						* (_runIndexLine - 3)
						/ (_songLyricInfo.pages.elementAt(_indexPage)
								.lines.size() - 1);
				_scrollView.scrollTo(0, to);
			}
		}
		doPage();
	}

	/**
	 * Looks one word ahead within the current page only: the next word on the line, else the first
	 * word of the next line, else null at the page end.
	 */
	private LyricWord getNextWord() {
		int indexW = _runIndexWord + 1;
		int lineNo = _runIndexLine;
		if (indexW >= _songLyricInfo.pages.elementAt(_indexPage).lines
				.elementAt(_runIndexLine).lyricList.size()) {
			indexW = 0;
			lineNo = _runIndexLine + 1;
			if (lineNo >= _songLyricInfo.pages.elementAt(_indexPage).lines
					.size())
				return null;
		}
		return _songLyricInfo.pages.elementAt(_indexPage).lines
				.elementAt(lineNo).lyricList.elementAt(indexW);
	}

	/**
	 * Waits until the player reaches the page's startTime and then runs doPage; it follows a title
	 * page and a lyric page's last word, with _indexPage already pointing at the new page.
	 */
	private void waitToWriteNextPage() {
		if (!_isPaused) {
			long time = _songLyricInfo.pages.elementAt(_indexPage).startTime
					- _mediaPlayer.getCurrentPosition();
			_handlerAnimationAction = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					doPage();
					return false;
				}
			});
			if (time > 0) {
				try {
					_timerAnimation = new PausableTimer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_timerAnimation = null;
									Message mesg = _handlerAnimationAction
											.obtainMessage();
									_handlerAnimationAction.sendMessage(mesg);
								}
							});
						}
					};
					_timerAnimation.schedule(task, time);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				_timerAnimation = null;
				Message mesg = _handlerAnimationAction.obtainMessage();
				_handlerAnimationAction.sendMessage(mesg);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Once a player exists, back opens the pause dialog instead of leaving, and while paused
		// it does nothing, so the dialog buttons are the way out. Before playback back behaves
		// normally.
		if (_mediaPlayer != null) {
			if (!_isPaused)
				pause();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen pauses the song, which shows the resume dialog; it also stops
		// background rotation and banks the usage time.
		pause();
		pauseBGAnimation();
		saveUsingTime();
		_isInApp = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts rotation only if onPause stopped it, without reloading the lists, and starts a
		// new usage interval.
		rotateBackgrounds(false);
		
		_isInApp = true;
		_startedTimeAds = new Date().getTime();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The flags are set first so that in-flight callbacks, such as chunk downloads and
			// timing steps, stop.
			_isPaused = true;
			_isExited = true;
			if (_mediaPlayer != null) {
				_mediaPlayer.stop();
				_mediaPlayer.release();
			}
			if (_timerAnimation != null) {
				_timerAnimation.cancel();
				_timerAnimation = null;
			}
			if (_timer != null) {
				_timer.cancel();
				_timer.purge();
				_timer = null;
			}
			if (_timerBG != null) {
				_timerBG.cancel();
				_timerBG.purge();
				_timerBG = null;
			}
			if (_timerBGFadeOut != null) {
				_timerBGFadeOut.cancel();
				_timerBGFadeOut.purge();
				_timerBGFadeOut = null;
			}
			if (_timerAds != null) {
				_timerAds.cancel();
				_timerAds.purge();
				_timerAds = null;
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	public void setNavVisibility(boolean visible) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (!visible) {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(lp);
	}

	/**
	 * Puts a new banner, built from the version settings, into the download area and removes any
	 * earlier one.
	 */
	private void showBannerAds() {
		try {
			ViewGroup layoutAds = (ViewGroup) findViewById(R.id.layout_download);
			if (_bannerView != null)
				layoutAds.removeView(_bannerView);
			_bannerView = new AdsBannerView(this,
					AppData.getVersionInfo().ShowBannerAds,
					AppData.getVersionInfo().AdmobAdUnitId,
					AppData.getVersionInfo().SmaatoPublisherId,
					AppData.getVersionInfo().SmaatoAdspaceId,
					AppData.getVersionInfo().BannerTypes,
					AppData.getVersionInfo().EnableCustomAds);
			layoutAds.addView(_bannerView);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The timer is created only once. Every RotateAdsTime seconds (converted to ms), while the
	 * screen is in front, it banks the seconds since _startedTimeAds.
	 */
	private void processUsingTime() {
		try {
			if (_timerAds == null) {
				_timerAds = new Timer();
				_taskAds = new TimerTask() {
					@Override
					public void run() {
						try {
							if (_isInApp) {
								long currentTime = new Date().getTime();
								int totalSec = (int) (currentTime - _startedTimeAds) / 1000;
								if (totalSec > 0)
									saveUsingTime();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				};
			}
			int delay = AppData.getVersionInfo().RotateAdsTime * 1000;
			_timerAds.schedule(_taskAds, delay, delay);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Adds the whole seconds since the interval start to "total_time" and restarts the interval,
	 * e.g. 61500 ms adds 61. Less than a second adds nothing but still resets the start.
	 */
	private void saveUsingTime() {
		try {
			int duration = (int) (new Date().getTime() - _startedTimeAds) / 1000;
			if (duration > 0)
				Utils.increaseValue("total_time", duration);
			_startedTimeAds = new Date().getTime();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadMainBGImage();
		try {
			if (_imgBG != null) {
				String bgImage = _imgBG.getTag().toString();
				boolean inLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				if (inLand) {
					String fileName = Utils.getFileName(bgImage);
					String newFileName = fileName.replace(".", "_land.");
					bgImage = bgImage.replace(fileName, newFileName);
				} else
					bgImage = bgImage.replace("_land.", ".");
				if (FileUtils.exists(bgImage) || FileUtils.existsInAssets(bgImage)) {
					if (bgImage.contains(Constants.FOLDER_APP))
						_imgBG.setImageURI(Uri.fromFile(new File(bgImage)));
					else {
						InputStream stream = MainActivity.getInstance()
								.getAssets().open(bgImage);
						_imgBG.setImageDrawable(Drawable.createFromStream(stream,
								null));
						stream.close();
					}
					_imgBG.setTag(bgImage);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
