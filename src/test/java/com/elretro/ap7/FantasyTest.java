package com.elretro.ap7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dto.dtoFantasy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The fantasy tab's jobs (issue 5): browse, play, record and save; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FantasyTest {

	@Before
	public void start() {
		AppRunner.reset();
		backend.Backend.start();
		AppRunner.startServices();
	}

	/** Signs in a new user as login leaves it (first run done, nickname and token stored) and opens MainTab. */
	static MainTab signedIn(String nick) {
		AppSettings settings = (AppSettings) RuntimeEnvironment.getApplication();
		settings.init(settings);
		AppRunner.launch();
		AppRunner.waitUntil("first run set-up", 20000, () -> !settings.IsFirstTimeRun());
		backend.Accounts.Account account = new backend.Accounts.Account();
		account.nickname = nick;
		account.token = "token-" + nick;
		account.tokenExpiry = Long.MAX_VALUE;
		backend.Accounts.ACCOUNTS.put(nick.toLowerCase(), account);
		settings.setNickname(nick);
		settings.setToken(account.token);
		settings.setTokenExpiry("2099-01-01 00:00:00");
		settings.SetPreferenceInt("ForceLogout", 1);
		settings.SetPreference("VERSION_NO", "562");
		settings.SetPreferenceInt("PreviousPage", 0);
		return (MainTab) AppRunner.launch();
	}

	private static final int[] LISTS = {R.id.listFantasy, R.id.listDownloadFantasy, R.id.listMusicDevice};

	/** Opens the fantasy tab of MainTab, then the given tab (All, Downloaded, My vibes) of its pager; returns its list. */
	static ListView fantasyTab(MainTab main, int page) {
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		AppRunner.settle(300);
		View fantasy = null;
		for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof FantasyTabsManager) {
				fantasy = fragment.getView();
			}
		}
		((TabLayout) fantasy.findViewById(R.id.tabLayout)).getTabAt(page).select();
		AppRunner.settle(300);
		return (ListView) fantasy.findViewById(LISTS[page]);
	}

	static List<String> titles(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((dtoFantasy) list.getAdapter().getItem(i)).getTitle());
		}
		return texts;
	}

	@Test
	public void browseSeedsTheDemosAndDeletesWithALongPress() {
		MainTab main = signedIn("browse");
		String nick = AppSettings.getNicknameStatic();
		File beach = new File(AppSettings.GetPathMyTunes() + String.valueOf((nick + "demodata1").hashCode()).replace("-", "0"));
		ListView all = fantasyTab(main, 0);
		assertEquals(Arrays.asList("Fun in the rain", "Beach play"), titles(all));
		assertTrue(new File(beach, "main.xml").isFile() && new File(beach, "cover.jpg").isFile());
		ListView downloaded = fantasyTab(main, 1);
		assertEquals(0, downloaded.getAdapter().getCount());
		assertTrue(((View) downloaded.getParent()).findViewById(R.id.layoutContent).isShown());
		assertEquals(Arrays.asList("Fun in the rain", "Beach play"), titles(fantasyTab(main, 2)));

		all = fantasyTab(main, 0);
		// scrolling the list slides the quick-play button away, and back when it stops
		AbsListView.OnScrollListener scrolled = ReflectionHelpers.getField(all, "mOnScrollListener");
		View quickPlay = ((View) all.getParent().getParent().getParent()).findViewById(R.id.btnPlayNew);
		scrolled.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		AppRunner.settle(600);
		assertTrue(quickPlay.getTranslationY() > 0);
		scrolled.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppRunner.settle(600);
		assertEquals(0f, quickPlay.getTranslationY(), 0.01f);

		all.getChildAt(1).performLongClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRunner.visibleTexts(main).contains("Do you want to delete\n\"Beach play\" ?"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(300);
		assertEquals(Arrays.asList("Fun in the rain"), titles(all));
		assertEquals(Arrays.asList("Fun in the rain"), titles(fantasyTab(main, 2)));
		assertFalse(beach.exists());
		assertEquals(1, new dalFantasy(main).GetMyTunesList().size());
	}
}
