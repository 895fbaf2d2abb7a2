// Stand-in for the YouTube Android Player API (not served by Maven Central): only the members this app calls. The
// stand-in player always initializes, so no result is ever reported.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
