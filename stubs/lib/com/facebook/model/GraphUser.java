// Stand-in for the Facebook Android SDK 3 (not served by Maven Central): only the members this app calls.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getName();
}
