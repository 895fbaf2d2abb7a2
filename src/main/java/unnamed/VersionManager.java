/*
 * Keeps the app's remote configuration current. processUpdateVersion saves a freshly fetched
 * config XML into a caches subfolder, parses it into an AppConfig and compares each part's version
 * with the stored one; for every changed part it starts a download and clears that part's static
 * flag, otherwise it sets the flag. Each download callback checks the payload, writes the file,
 * sets its flag and calls updateNewVersion, which promotes the cached config only once all four
 * flags are true. The read side, getVersionInfo, parses app_1.xml by reflection and falls back to
 * the bundled asset.
 */
package unnamed;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.lang.reflect.Field;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.DownloadCallback.ResultType;

public final class VersionManager {

	/**
	 * One flag per downloadable part; true means that part is current. They are shared between
	 * processUpdateVersion and the download callbacks.
	 */
	private static boolean _isSignalDownloaded;
	private static boolean _isCodeDownloaded;
	private static boolean _isAnimationConfigDownloaded;
	private static boolean _isPlayerCodeDownloaded;

	/**
	 * House-ad settings take no part in the flags; doShowHouseAds runs on both outcomes, so a
	 * failed download does not stop house ads from showing.
	 */
	private static DownloadCallback downloadHouseAdsCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, ResultType code, byte[] response) {
			if (code == ResultType.Success) {
				try {
					FileUtils.writeToFolder(response, Constants.FOLDER_APP, "houseAdsSettings.xml");
					AppData.doShowHouseAds();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				Utils.showMessageToast("Network error!");
				AppData.doShowHouseAds();
			}
		}
	};

	public static void processUpdateVersion(String xml) {
		// The new XML goes to caches/app_1.xml first, not to app_1.xml, so getVersionInfo() keeps
		// reading the previous config until updateNewVersion promotes it.
		String filePath = Utils.combinePaths("caches", "app_1.xml");

		FileUtils.writeToFolder(xml.getBytes(), Constants.FOLDER_APP, filePath);
		final AppConfig newVersionInfo = getVersionInfo(xml);
		// Nothing is downloaded or stored when the new XML fails to parse.
		if (newVersionInfo == null) return;

		final AppConfig oldVersionInfo = AppData.getVersionInfo();

		String urlSignal = "";
		String urlAnimation = "";
		String urlCode = "";

		// Versions are compared by string equality, so any difference, e.g. "3" against "2" or
		// even "3" against "03", triggers a download.
		if (!newVersionInfo.SignalVersion.equals(oldVersionInfo.SignalVersion)) {
			urlSignal = Utils.buildUrlNoCache(Utils.combinePaths("http://ads-host.example/ad_apps/karaoke/", "config.xml"));
			Utils.download(downloadSignalCompleted, urlSignal);
			_isSignalDownloaded = false;
		} else {
			_isSignalDownloaded = true;
		}

		if (!newVersionInfo.CodeVersion.equals(oldVersionInfo.CodeVersion)) {
			urlCode = Utils.buildUrlNoCache(Utils.combinePaths("http://ads-host.example/ad_apps/karaoke/", "code.html"));
			Utils.download(downloadCodeCompleted, urlCode);
			_isCodeDownloaded = false;
		} else {
			_isCodeDownloaded = true;
		}

		if (!newVersionInfo.PlayerCodeVersion.equals(oldVersionInfo.PlayerCodeVersion)) {
			urlCode = Utils.buildUrlNoCache(Utils.combinePaths("http://ads-host.example/ad_apps/karaoke/", "js.txt"));
			Utils.download(downloadPlayerCodeCompleted, urlCode);
			_isPlayerCodeDownloaded = false;
		} else {
			_isPlayerCodeDownloaded = true;
		}
		
		if (!newVersionInfo.AnimationVersion.equals(oldVersionInfo.AnimationVersion)) {
			urlAnimation = Utils.buildUrlNoCache(Utils.combinePaths("http://ads-host.example/ad_apps/karaoke/", "sing_animation.xml"));
			Utils.download(downloadAnimationConfigCompleted, urlAnimation);
			_isAnimationConfigDownloaded = false;
		}
		else {
			_isAnimationConfigDownloaded = true;
		}

		if (AppData.showRateAndReview()) {
			MainActivity.getInstance().removePendingToShowAds();
		}

		if (!newVersionInfo.PopupAdVersion.equals(oldVersionInfo.PopupAdVersion)) {
			String urlHouseAd = Utils.combinePaths("http://ads-host.example/ad_apps/karaoke/", "houseAdsSettings.xml");
			Utils.download(downloadHouseAdsCompleted, urlHouseAd);
		} else {
			AppData.doShowHouseAds();
		}

		// The ad comparisons run later on the UI thread, using both configs captured as final
		// locals; only ids that differ from the stored config are re-registered.
		MainActivity.getInstance().runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				String oldAdsId = oldVersionInfo.AdmobIntersitialAdUnitId;
				String newAdsId = newVersionInfo.AdmobIntersitialAdUnitId;
				if (!oldAdsId.equals(newAdsId)) {
					MainActivity.getInstance().registerAdmobAdsId(newAdsId);
				}

				if (!oldVersionInfo.AdsId.equals(newVersionInfo.AdsId)) {
					MainActivity.getInstance().registerStartappAdsID(newVersionInfo.DevId, newVersionInfo.AdsId);
				}
				
				int oldSmaatoAdsId = oldVersionInfo.SmaatoAdspaceId;
				String oldAdmobAdsId = oldVersionInfo.AdmobAdUnitId;
				String oldBannerType = oldVersionInfo.BannerTypes;

				int newSmaatoAdsId = newVersionInfo.SmaatoAdspaceId;
				String newAdmobAdsId = newVersionInfo.AdmobAdUnitId;
				String newBannerType = newVersionInfo.BannerTypes;

				// Banners are re-registered if any of these four fields changes; for example,
				// unchanged unit ids but a different banner type string is enough.
				if (oldSmaatoAdsId != newSmaatoAdsId || !oldAdmobAdsId.equals(newAdmobAdsId) || !oldBannerType.equals(newBannerType) || oldVersionInfo.ShowBannerAds != newVersionInfo.ShowBannerAds) {
					MainActivity.getInstance().registerBannerAppAdsId(newVersionInfo.ShowBannerAds, newVersionInfo.AdmobAdUnitId, newVersionInfo.SmaatoPublisherId, newVersionInfo.SmaatoAdspaceId, newVersionInfo.BannerTypes, newVersionInfo.EnableCustomAds);
				}

				if (oldVersionInfo.EnableCustomAds != newVersionInfo.EnableCustomAds) {
					MainActivity.getInstance().rotateCheckingCondition(newVersionInfo.EnableCustomAds);
				}
			}
		});

		// The new config is stored in AppData at once, before the downloads finish; the
		// updateNewVersion call here covers the case where no part changed and all flags are
		// already true.
		AppData.setVersion(newVersionInfo);
		updateNewVersion();
	}

	private static DownloadCallback downloadSignalCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, ResultType code, byte[] response) {
			if (code == ResultType.Success) {
				try {
					// The file is written and the flag set only if the payload parses to a
					// non-null config; otherwise the flag stays false and the cached config is not
					// promoted.
					SignalConfig signal = SymbolTable.parseConfig(new String(response));
					if (signal != null) {
						FileUtils.writeToFolder(response, Constants.FOLDER_APP, "config.xml");
						AppData.setSignal(signal);
						_isSignalDownloaded = true;
						updateNewVersion();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				Utils.showMessageToast("Network error!");
			}
		}
	};

	private static DownloadCallback downloadAnimationConfigCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, ResultType code, byte[] response) {
			if (code == ResultType.Success) {
				try {
					// An animation file that parses to an empty list is rejected the same way.
					if (AnimationParser.parse(new String(response)).size() > 0) {
						FileUtils.writeToFolder(response, Constants.FOLDER_APP, "sing_animation.xml");
						_isAnimationConfigDownloaded = true;
						updateNewVersion();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				Utils.showMessageToast("Network error!");
			}
		}
	};

	private static DownloadCallback downloadCodeCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, ResultType code, byte[] response) {
			if (code == ResultType.Success) {
				try {
					// Empty payloads are rejected, leaving the flag false.
					if (!Utils.isNullOrEmpty(new String(response))) {
						FileUtils.writeToFolder(response, Constants.FOLDER_APP, "code.html");
						_isCodeDownloaded = true;
						updateNewVersion();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			if (code != ResultType.Success) {
				Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};

	private static DownloadCallback downloadPlayerCodeCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, ResultType code, byte[] response) {
			if (code == ResultType.Success) {
				try {
					if (!Utils.isNullOrEmpty(new String(response))) {
						FileUtils.writeToFolder(response, Constants.FOLDER_APP, "js.txt");
						_isPlayerCodeDownloaded = true;
						updateNewVersion();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			if (code != ResultType.Success) {
				Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};
	
	private static void updateNewVersion() {
		// All four must be true; the single & still evaluates both sides but gives the same
		// boolean result as &&.
		if (_isCodeDownloaded && _isSignalDownloaded && _isAnimationConfigDownloaded & _isPlayerCodeDownloaded) {
			String appVersionPath = Utils.combinePaths("caches", "app_1.xml");
			FileUtils.copy(Constants.FOLDER_APP, appVersionPath, "app_1.xml");
		}
	}

	public static AppConfig getVersionInfo() {
		// Fallback order: the saved app_1.xml; if it is missing or empty, the bundled asset; if it
		// is present but unparseable, it is deleted and the asset is used.
		String xml = FileUtils.readFromFolder(Constants.FOLDER_APP, "app_1.xml");
		if (Utils.isNullOrEmpty(xml)) {
			xml = FileUtils.readAsset("app_1.xml");
		} else {
			AppConfig version = getVersionInfo(xml);
			if (version != null) return version;

			FileUtils.deleteFromFolder(Constants.FOLDER_APP, "app_1.xml");
			xml = FileUtils.readAsset("app_1.xml");
		}

		return getVersionInfo(xml);
	}

	/**
	 * Returns a default AppConfig when parseDocument yields null, and null when populate fails or
	 * an exception is thrown.
	 */
	public static AppConfig getVersionInfo(String xml) {
		try {
			AppConfig versionInfo = new AppConfig();

			Document doc = Utils.parseDocument(xml);
			if (doc != null) {
				versionInfo = populate(versionInfo, doc.getDocumentElement());
			}

			return versionInfo;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Fills the config by reflection: for each declared field it takes the first element anywhere
	 * below top whose tag equals the field name and converts its value attribute to the field's
	 * type, e.g. <CodeVersion value="5"/> sets CodeVersion from "5". Fields with no element, or
	 * whose value converts to null, keep their defaults.
	 */
	private static AppConfig populate(AppConfig versionInfo, Element top) {
		try {
			Field[] fields = versionInfo.getClass().getDeclaredFields();
			for (Field field : fields) {
				NodeList nodes = top.getElementsByTagName(field.getName());
				if (nodes.getLength() > 0) {
					Element element = (Element) nodes.item(0);
					Object fieldValue = Utils.toObject(field.getType(), element.getAttribute("value"));
					if (fieldValue != null)
						field.set(versionInfo, fieldValue);
				}
			}

			return versionInfo;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String getVersion(String fileName) {
		String xml = FileUtils.readFromFolder(Constants.FOLDER_APP, fileName);
		if (Utils.isNullOrEmpty(xml)) {
			xml = FileUtils.readAsset(fileName);
		}

		return getVersionByContent(xml);
	}

	public static String getVersionByContent(String xml) {
		try {
			Document doc = Utils.parseDocument(xml);
			if (doc != null) {
				// Reads the value attribute of the first Version element; "1" is returned when
				// there is none or parsing throws, and an element without that attribute gives an
				// empty string.
				NodeList nodes = doc.getElementsByTagName("Version");
				if (nodes.getLength() > 0) {
					Element node = (Element) nodes.item(0);
					return node.getAttribute("value");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return "1";
	}

	private static String getContentByNodeName(Element top, String nodeName) {
		// item(0) is null when no such element exists, so this throws NullPointerException in that
		// case.
		return top.getElementsByTagName(nodeName).item(0).getTextContent();
	}
}
