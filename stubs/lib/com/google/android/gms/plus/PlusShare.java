// Stand-in for Google Play services' PlusShare (not served by Maven Central): only the members this app calls. It
// builds a plain ACTION_SEND intent holding the text and the link.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

	private PlusShare() {
	}

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);
		private CharSequence text;
		private Uri contentUrl;

		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Intent getIntent() {
			String message = text == null ? "" : text.toString();
			if (contentUrl != null) {
				message = message.length() == 0 ? contentUrl.toString() : message + "\n" + contentUrl;
			}
			return intent.putExtra(Intent.EXTRA_TEXT, message);
		}
	}
}
