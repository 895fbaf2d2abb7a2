// Stand-in for google-api-services-oauth2's Userinfoplus (its Android sign-in needs Google Play services): only the
// members this app and the Oauth2 stand-in call.
package com.google.api.services.oauth2.model;

public class Userinfoplus {

	private String name;
	private String picture;

	public String getName() {
		return name;
	}

	public Userinfoplus setName(String name) {
		this.name = name;
		return this;
	}

	public String getPicture() {
		return picture;
	}

	public Userinfoplus setPicture(String picture) {
		this.picture = picture;
		return this;
	}
}
