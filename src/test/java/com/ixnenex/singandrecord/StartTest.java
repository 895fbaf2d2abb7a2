package com.ixnenex.singandrecord;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.Constants;
import unnamed.MainTabsFragment;
import unnamed.SignInFragment;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsSignInThenLaterRunsGoToTheTabs() throws Exception {
		final MainActivity first = start(true);
		assertTrue(first.getCurrentFrag() instanceof SignInFragment);
		assertTrue(screen(first).contains("Sign in later"));
		waitFor("app_1.xml and the signal stored", new Callable<Boolean>() {
			public Boolean call() {
				return new File(Constants.FOLDER_APP, "app_1.xml").exists() && new File(Constants.FOLDER_APP, "config.xml").exists();
			}
		});

		first.findViewById(R.id.tv_signin_later).performClick();
		idle();
		assertTrue(first.getCurrentFrag() instanceof MainTabsFragment);
		assertTrue(screen(first).containsAll(java.util.Arrays.asList("SongBook", "Explore", "Search", "Records", "Settings")));
		first.finish();

		MainActivity second = start(true);
		assertTrue(second.getCurrentFrag() instanceof MainTabsFragment);
		assertFalse(screen(second).contains("Sign in later"));
	}
}
