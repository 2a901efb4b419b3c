/*
 * Walks through the market screens the way a user would, against the backend replacement. Each
 * test signs in with MarketSetup.signIn, waits in marketHome until the sections load, then taps
 * into item pages, section lists, the author page, search or MarketNew, and takes each newly
 * started activity with MarketSetup.next. The checks compare the texts from AppRunner.visibleTexts
 * with the backend's Market records: REQUESTS, purchases, comments, REPORTS and follows. recycler
 * finds a RecyclerView by the class of its adapter, which separates the sections list from the
 * item lists in one window. The sample is fetched and played by hand through Robolectric's
 * DownloadManager and MediaPlayer shadows, and the test then sends the completion broadcast
 * itself.
 */
package com.elretro.ap7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.service.ServicePlay;
import com.elretro.ap7.ui.market.MarketAuthorActivity;
import com.elretro.ap7.ui.market.MarketMoreActivity;

import com.elretro.ap7.ui.market.adapters.MarketRecyclerAdapter;
import com.elretro.ap7.ui.market.adapters.MarketSectionRecyclerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import backend.Market;

import static com.elretro.ap7.MarketSetup.next;
import static com.elretro.ap7.MarketSetup.signIn;
import static com.elretro.ap7.MarketSetup.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The market jobs, each from the app's start with a signed-in user, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	@After
	public void tearDown() {
		// Stops the services that signIn started, after every test.
		AppRunner.stopServices();
	}

	@Test
	public void marketHomeShowsTheSectionsAndTheFeaturedAuthor() throws Exception {
		signIn("mara", 0, 0);
		Activity main = MarketSetup.marketHome();
		RecyclerView sections = recycler(main.getWindow().getDecorView(), MarketSectionRecyclerAdapter.class);
		Set<String> seen = new LinkedHashSet<>();
		// Scrolls to each position in turn so its row is bound, collecting the texts seen;
		// LinkedHashSet drops repeats and keeps the order in which texts were first seen.
		for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
			sections.scrollToPosition(i);
			AppRunner.settle(100);
			seen.addAll(AppRunner.visibleTexts(main));
		}
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("Featured", "Beach Walk", "Harbour Lights", "New", "Recommended",
				"Forest Path", "Weekly Top", "Night Train", "What's Hot", "Rooftop Jazz", "Worth Listening", "Mountain Lake")));
		// the featured author's tile comes first, above the six sections, and opens the author's page
		assertEquals(7, sections.getAdapter().getItemCount());
		// Scrolls back so a holder exists for position 0; findViewHolderForAdapterPosition returns
		// null for a position that has no bound view.
		sections.scrollToPosition(0);
		AppRunner.settle(200);
		sections.findViewHolderForAdapterPosition(0).itemView.performClick();
		// next passes over any activities started before MarketAuthorActivity.
		Activity author = next(MarketAuthorActivity.class);
		AppRunner.waitUntil("the author", 10000, () -> AppRunner.visibleTexts(author).contains("Lena Marsh"));
	}

	@Test
	public void itemPageShowsTheItemItsSampleAndComments() throws Exception {
		signIn("nils", 0, 0);
		// Both storage permissions are granted up front, so the page already holds them when the
		// sample is tapped.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Activity main = MarketSetup.marketHome();
		tap(main, "Harbour Lights");
		Activity page = next(MarketFantasy.class);
		AppRunner.waitUntil("the item", 10000, () -> AppRunner.visibleTexts(page).contains("Lena Marsh"));
		List<String> shown = AppRunner.visibleTexts(page);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Harbour Lights", "15:05", "17", "310", "30 credits",
				"A night by the harbour as the boats come in.", "oskar", "My favourite for falling asleep.", "1 replies")));
		// The cover counts as loaded once the backend has logged its request.
		AppRunner.waitUntil("the cover", 10000, () -> Market.REQUESTS.contains("marketfiles/cover/harbour-lights.jpg"));

		// the sample: fetched by the download manager, copied beside the downloads, played from there
		tap(page, "Sample");
		// "Loading…" shows while the sample is still being fetched.
		assertTrue(AppRunner.visibleTexts(page).contains("Loading…"));
		DownloadManager manager = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one request was queued; its id is 0 or 1 depending on the shadow's numbering,
		// and getRequest returns null for the other.
		assertEquals(1, shadowOf(manager).getRequestCount());
		long id = shadowOf(manager).getRequest(0) != null ? 0 : 1;
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		assertEquals("https://storage.service.example/marketfiles/sample/harbour-lights.mp3", shadowOf(request).getUri().toString());
		File fetched = new File(shadowOf(request).getDestination().getPath());
		fetched.getParentFile().mkdirs();
		// The shadow only records the request, so the test copies the file from its URL to the
		// destination itself.
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			Files.copy(in, fetched.toPath());
		}
		// Marks the request as successful before the broadcast, so the page finds it finished when
		// it queries the request.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		dtoMarketItem item = new dtoMarketItem();
		item.setIdentifier("harbour-lights");
		// Gives the shadow player a 3000 ms length for the path the sample is played from, which
		// dtoMarketItem derives from the identifier.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getSampleAudio()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Sends the completion broadcast with the same id that the request was given.
		page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// "| |" is the text the page shows once the sample plays.
		AppRunner.waitUntil("the sample playing", 10000, () -> AppRunner.visibleTexts(page).contains("| |"));
		// The copy the page made at getSampleAudio must not be empty.
		assertTrue(new File(item.getSampleAudio()).length() > 0);

		// a comment posted shows at the top and the server keeps it
		EditText input = (EditText) page.findViewById(R.id.inComment);
		input.setText("Lovely harbour");
		page.findViewById(R.id.btnPost).performClick();
		// The server stores comments as "nickname: text".
		AppRunner.waitUntil("the comment", 10000, () -> Market.comments("harbour-lights").contains("nils: Lovely harbour"));
		AppRunner.waitUntil("the comment shown", 10000, () -> AppRunner.visibleTexts(page).contains("Lovely harbour"));

		// a report with its reason
		tap(page, "Report");
		assertTrue(MarketSetup.dialog().containsAll(Arrays.asList("Abuse", "Spam", "Offensive")));
		// Index 1 is the second reason listed, "Spam", and the report must record reason 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		AppRunner.waitUntil("the thanks", 10000, () -> MarketSetup.dialog().contains("Thank you. We will look into it."));
		// Takes the newest report, the one this tap created.
		Market.Report report = Market.REPORTS.get(Market.REPORTS.size() - 1);
		assertEquals("nils harbour-lights 1", report.nickname + " " + report.identifier + " " + report.reason);
	}

	@Test
	public void sectionListShowsTheSectionsItems() throws Exception {
		signIn("olga", 0, 0);
		Activity main = MarketSetup.marketHome();
		RecyclerView sections = recycler(main.getWindow().getDecorView(), MarketSectionRecyclerAdapter.class);
		// Position 0 is the author tile and 1 is Featured, so position 2 is the "New" section,
		// whose More button opens its full list.
		sections.scrollToPosition(2);
		AppRunner.settle(200);
		sections.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnMore).performClick();
		Activity list = next(MarketMoreActivity.class);
		AppRunner.waitUntil("the section's items", 10000, () -> AppRunner.visibleTexts(list).contains("Rain on the Window"));
		List<String> shown = AppRunner.visibleTexts(list);
		// The section title from the intent is the first visible text.
		assertEquals("New", shown.get(0));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Beach Walk", "Free", "Harbour Lights", "30 credits", "20 credits")));
		// The list asked for its first page with offset 0 and limit 15.
		assertTrue(Market.REQUESTS.contains("searchfantasystoreaudiobooks?query=NewReleased&offset=0&limit=15"));
		tap(list, "Rain on the Window");
		Activity page = next(MarketFantasy.class);
		AppRunner.waitUntil("the item", 10000, () -> AppRunner.visibleTexts(page).contains("Tom Reyes"));
	}

	@Test
	public void downloadingAnItemPutsItInMyFantasies() throws Exception {
		signIn("piet", 0, 0);
		Activity main = MarketSetup.marketHome();
		tap(main, "Beach Walk");
		Activity page = next(MarketFantasy.class);
		AppRunner.waitUntil("the item", 10000, () -> AppRunner.visibleTexts(page).contains("Download"));
		tap(page, "Download");
		AppRunner.waitUntil("the download done", 20000, () -> AppRunner.visibleTexts(page).contains("Play"));
		// The bar is full when the download finishes.
		assertEquals(100, ((ProgressBar) page.findViewById(R.id.progressBar)).getProgress());
		// The free item is recorded as a purchase with a charge of 0.
		assertEquals("beach-walk 0", Market.purchases("piet").get(0).identifier + " " + Market.purchases("piet").get(0).charged);
		// My fantasies' Downloaded tab lists it, and it plays
		AppRunner.waitUntil("the downloaded fantasy", 10000, () -> MarketSetup.find(main.findViewById(R.id.listDownloadFantasy), "Beach Walk") != null);
		// FantasyPlay starts the player before binding it; the runner delivers starts between looper turns,
		// which can come after the bind, so the start is delivered here first
		AppRunner.service(ServicePlay.class).onStartCommand(new Intent(page, ServicePlay.class), 0, 1);
		tap(page, "Play");
		Activity play = next(FantasyPlay.class);
		AppRunner.waitUntil("the fantasy playing", 10000, () -> AppRunner.visibleTexts(play).contains("Beach Walk"));
		play.finish();

		// a priced item without credit asks to buy credits
		page.finish();
		tap(main, "Harbour Lights");
		Activity priced = next(MarketFantasy.class);
		AppRunner.waitUntil("the item", 10000, () -> AppRunner.visibleTexts(priced).contains("30 credits"));
		tap(priced, "30 credits");
		// signIn stored a balance of 0, so instead of confirming the purchase the app offers to
		// buy credits.
		assertTrue(MarketSetup.dialog().contains("You do not have enough credits. Would you like to buy credits?"));
		MarketSetup.answer("Yes");
		next(MarketCredit.class);
		// Answering Yes opens MarketCredit and adds no purchase; the one purchase is still
		// beach-walk.
		assertEquals(1, Market.purchases("piet").size());
	}

	@Test
	public void authorPageShowsTheAuthorAndFollows() throws Exception {
		signIn("quinn", 0, 0);
		Activity main = MarketSetup.marketHome();
		tap(main, "Harbour Lights");
		Activity page = next(MarketFantasy.class);
		AppRunner.waitUntil("the item", 10000, () -> AppRunner.visibleTexts(page).contains("Lena Marsh"));
		tap(page, "Lena Marsh");
		Activity author = next(MarketAuthorActivity.class);
		AppRunner.waitUntil("the author's fantasies", 10000, () -> AppRunner.visibleTexts(author).contains("Beach Walk"));
		List<String> shown = AppRunner.visibleTexts(author);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Lena Marsh", "2 followers", "7 audiobooks", "Follow",
				"Writes slow seaside stories.", "Please write more seaside stories.")));

		tap(author, "Follow");
		AppRunner.waitUntil("following", 10000, () -> AppRunner.visibleTexts(author).contains("Following"));
		// Following raises the count from 2 to 3, and the server records the follow.
		assertTrue(AppRunner.visibleTexts(author).contains("3 followers"));
		assertTrue(Market.follows("quinn", "lena-marsh"));
		tap(author, "Following");
		AppRunner.waitUntil("unfollowed", 10000, () -> AppRunner.visibleTexts(author).contains("2 followers"));
		// Waits for both reloads from follow and unfollow to finish.
		AppRunner.settle(1000);
		// each of the author's fantasies once, after both reloads
		assertEquals(7, recycler(author.getWindow().getDecorView(), MarketRecyclerAdapter.class).getAdapter().getItemCount());

		EditText input = (EditText) author.findViewById(R.id.inComment);
		input.setText("Waiting for the next one");
		author.findViewById(R.id.btnPost).performClick();
		AppRunner.waitUntil("the comment", 10000, () -> Market.comments("lena-marsh").contains("quinn: Waiting for the next one"));

		tap(author, "Beach Walk");
		Activity item = next(MarketFantasy.class);
		AppRunner.waitUntil("the author's item", 10000, () -> AppRunner.visibleTexts(item).contains("10:10"));
	}

	@Test
	public void searchFindsItemsByText() throws Exception {
		signIn("rosa", 0, 0);
		Activity main = MarketSetup.marketHome();
		main.findViewById(R.id.btnSearch).performClick();
		Activity search = next(SearchEngine.class);
		EditText text = (EditText) search.findViewById(R.id.txtSearch);
		text.setText("rain");
		// Only the key-down event is sent, and it is enough to run the search.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppRunner.waitUntil("the results", 10000, () -> AppRunner.visibleTexts(search).contains("Garden Rain"));
		List<String> shown = AppRunner.visibleTexts(search);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Rain on the Window", "Night Train")));
		assertTrue(!shown.contains("Beach Walk"));
		ListView results = (ListView) search.findViewById(R.id.listSearch);
		// Covers arrive after the results, so the test waits for the first row's image.
		AppRunner.waitUntil("the covers", 10000, () -> ((ImageView) results.getChildAt(0).findViewById(R.id.imgCover)).getDrawable() != null);

		text.setText("snowstorm");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppRunner.waitUntil("no result", 10000, () -> AppRunner.visibleTexts(search).contains("No results found"));
		// The earlier results are gone once no result is found.
		assertTrue(!AppRunner.visibleTexts(search).contains("Garden Rain"));

		text.setText("harbour");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppRunner.waitUntil("the result", 10000, () -> AppRunner.visibleTexts(search).contains("Harbour Lights"));
		// Clicks row 0, the single "harbour" result.
		results.performItemClick(results.getChildAt(0), 0, 0);
		Activity page = next(MarketFantasy.class);
		AppRunner.waitUntil("the item", 10000, () -> AppRunner.visibleTexts(page).contains("15:05"));
	}

	/** MarketNew, which nothing starts, run in MainTab where it expects to be: every item, page by page. */
	@Test
	public void marketNewListsEveryItemPageByPage() throws Exception {
		signIn("sven", 0, 0);
		MainTab main = (MainTab) MarketSetup.marketHome();
		// an item looked at is in the stored catalogue, which MarketNew shows first
		tap(main, "Harbour Lights");
		next(MarketFantasy.class).finish();
		MarketNew market = new MarketNew();
		// commitNow adds MarketNew at once into MainTab's content view, so getView is ready on the
		// next line.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, market).commitNow();
		ListView list = (ListView) market.getView().findViewById(R.id.listMarket);
		// the stored catalogue is shown at once, the server's first page of 20 then replaces it
		AppRunner.waitUntil("the first page", 10000, () -> list.getCount() == 20);
		// Selecting row 19, the last row of the first page of 20, triggers the next page.
		list.setSelection(19);
		// 22 rows means the second page added 2.
		AppRunner.waitUntil("the second page", 10000, () -> list.getCount() == 22);
		Set<String> titles = new LinkedHashSet<>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((dtoMarketItem) list.getItemAtPosition(i)).getTitle());
		}
		// 22 distinct titles, so the stored catalogue and the pages left no repeats.
		assertEquals(22, titles.size());
		assertTrue(Market.REQUESTS.contains("getfantasystoreitems?query=&offset=20&limit=20"));
	}

	/** MarketNew with nothing stored yet (no item looked at) still fetches and shows the server's first page. */
	@Test
	public void marketNewWithNothingStoredLoadsTheFirstPage() throws Exception {
		signIn("tara", 0, 0);
		MainTab main = (MainTab) MarketSetup.marketHome();
		MarketNew market = new MarketNew();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, market).commitNow();
		ListView list = (ListView) market.getView().findViewById(R.id.listMarket);
		AppRunner.waitUntil("the first page", 10000, () -> list.getCount() == 20);
		// With nothing stored, the first request still starts at offset 0 with limit 20.
		assertTrue(Market.REQUESTS.contains("getfantasystoreitems?query=&offset=0&limit=20"));
	}

	/**
	 * Depth-first search of the view tree that returns the first RecyclerView whose adapter is an
	 * instance of the given class, or null if there is none.
	 */
	static RecyclerView recycler(View view, Class<?> adapter) {
		if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter())) {
			return (RecyclerView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = recycler(((ViewGroup) view).getChildAt(i), adapter);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
