/*
 * Checks the market's edge rules under Robolectric against the backend's Market and Accounts
 * records. Each test signs in a new user with MarketSetup.signIn, opens a MarketFantasy item page
 * or the MarketMoreActivity "New" list, acts through MarketSetup.tap and answer, and checks both
 * the screen and server records such as Market.purchases and Market.REQUESTS. The helpers item and
 * newSection only return once their screen shows its starting state, so every action starts on a
 * loaded page. MarketSetup.downloads holds the bound download service that the failure tests
 * query.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.dto.dtoDownloadItem;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.ui.market.MarketMoreActivity;
import com.elretro.ap7.ui.market.adapters.MarketRecyclerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.Accounts;
import backend.Market;

import static com.elretro.ap7.MarketSetup.answer;
import static com.elretro.ap7.MarketSetup.dialog;
import static com.elretro.ap7.MarketSetup.signIn;
import static com.elretro.ap7.MarketSetup.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the market jobs rest on: credit, owned items, damaged packages, failed calls, paging. */
@RunWith(RobolectricTestRunner.class)
public class MarketRulesTest {

	/**
	 * The failure text is matched exactly against dialog texts, so it must equal the app's message
	 * word for word.
	 */
	private static final String FAILED = "The download failed. Please try again.";

	@After
	public void tearDown() {
		// Stops the services after each test, since signIn binds new ones every time.
		AppRunner.stopServices();
	}

	@Test
	public void pricedItemIsRefusedWithoutCreditBoughtOnceCreditIsGivenAndDownloadsAgainFree() throws Exception {
		// the stored balance still shows 30, the server's credit is 0
		Accounts.Account account = signIn("tess", 0, 30);
		Activity page = item("harbour-lights", "30 credits");
		// The stored balance of 30 covers the price, so the app asks for confirmation here, and
		// the server then refuses because its credit is 0.
		tap(page, "30 credits");
		// The confirmation shows the title and the price on separate lines of one text.
		assertTrue(dialog().contains("Harbour Lights\n30 credits"));
		answer("Yes");
		AppRunner.waitUntil("the refusal", 10000, () -> dialog().contains(FAILED));
		// The refusal records no purchase and leaves the server credit at 0.
		assertTrue(Market.purchases("tess").isEmpty());
		assertEquals(0, account.credit);

		// The server credit now covers the price, so the same tap succeeds.
		account.credit = 30;
		tap(page, "30 credits");
		answer("Yes");
		AppRunner.waitUntil("the download", 20000, () -> AppRunner.visibleTexts(page).contains("Play"));
		assertEquals(1, Market.purchases("tess").size());
		// The server charged 30, which takes the credit from 30 down to 0.
		assertEquals(30, Market.purchases("tess").get(0).charged);
		assertEquals(0, account.credit);
		page.finish();

		// deleted from My fantasies as its long press does (its folder stays, emptied), then downloaded again
		dalFantasy fantasies = new dalFantasy(page);
		dtoFantasy mine = fantasies.GetMyTunes("harbour-lights");
		File folder = new File(AppSettings.GetPathDownloadedTunes() + mine.getFolder());
		// Deletes the stored row, then empties the folder, then drops the download record, so the
		// page offers Download instead of Play.
		fantasies.DeleteMyTunes(mine.getID());
		for (File file : folder.listFiles()) {
			file.delete();
		}
		new dalFantasyLibrary(page).DeleteDownloadItem("harbour-lights");
		Activity again = item("harbour-lights", "Download");
		tap(again, "Download");
		// No confirmation on the repeat: either no dialog ever showed or the latest one is closed.
		assertTrue(dialog().isEmpty() || !ShadowDialog.getLatestDialog().isShowing());
		AppRunner.waitUntil("the download", 20000, () -> AppRunner.visibleTexts(again).contains("Play"));
		// Still one purchase and a credit of 0, so downloading an owned item charged nothing.
		assertEquals(1, Market.purchases("tess").size());
		assertEquals(0, account.credit);
		// The unpacked file is written again into the same folder.
		assertTrue(new File(folder, "main.xml").length() > 0);
	}

	@Test
	public void aPackageThatDoesNotUnpackLeavesNoItem() throws Exception {
		signIn("ugo", 0, 0);
		// Marks the package so the server serves one that does not unpack.
		Market.DAMAGED.add("forest-path");
		Activity page = item("forest-path", "Download");
		tap(page, "Download");
		AppRunner.waitUntil("the failure", 20000, () -> dialog().contains(FAILED));
		assertNull(new dalFantasy(page).GetMyTunes("forest-path"));
		dtoDownloadItem download = new dalFantasyLibrary(page).GetDownloadItem("forest-path");
		// A download record may remain, but it must not be COMPLETED.
		assertTrue(download == null || download.getState() != CONST.STATE.COMPLETED);
		assertFalse(MarketSetup.downloads.isDownloading("forest-path"));
		// The page offers Download again after the failure.
		AppRunner.waitUntil("the button back", 10000, () -> AppRunner.visibleTexts(page).contains("Download"));
	}

	@Test
	public void aPurchaseCallThatFailsEndsTheDownload() throws Exception {
		Accounts.Account account = signIn("vera", 0, 0);
		Activity page = item("snow-cabin", "Download");
		// The expiry is cleared after the page has loaded, so only the purchase call made by the
		// tap is refused.
		account.tokenExpiry = 0;
		tap(page, "Download");
		// Uses shown, because other dialogs may have opened on top of the failure.
		AppRunner.waitUntil("the failure", 20000, () -> shown(FAILED));
		assertFalse(MarketSetup.downloads.isDownloading("snow-cabin"));
		assertTrue(Market.purchases("vera").isEmpty());
	}

	@Test
	public void sectionPagingStopsAfterTheLastPage() throws Exception {
		RecyclerView rows = newSection("wim");
		MarketRecyclerAdapter adapter = (MarketRecyclerAdapter) rows.getAdapter();
		rows.scrollToPosition(12);
		// The first page holds 15 items, and a count of 18 means the second page added 3.
		AppRunner.waitUntil("the second page", 10000, () -> adapter.getItemCount() == 18);
		rows.scrollToPosition(15);
		AppRunner.waitUntil("the page past the last", 10000,
				() -> Market.REQUESTS.contains("searchfantasystoreaudiobooks?query=NewReleased&offset=18&limit=15"));
		AppRunner.settle(500);
		assertTrue(Market.REQUESTS.contains("searchfantasystoreaudiobooks?query=NewReleased&offset=15&limit=15"));
		Set<String> identifiers = new HashSet<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			identifiers.add(adapter.getList().get(i).getIdentifier());
		}
		assertEquals(18, adapter.getItemCount());
		// 18 distinct identifiers among 18 rows, so no page was added twice.
		assertEquals(18, identifiers.size());
	}

	@Test
	public void sectionScrolledStraightToItsLastRowLoadsTheNextPage() throws Exception {
		RecyclerView rows = newSection("xena");
		MarketRecyclerAdapter adapter = (MarketRecyclerAdapter) rows.getAdapter();
		// Position 14 is the last row of the first page (rows 0 to 14).
		rows.scrollToPosition(14);
		AppRunner.waitUntil("the second page", 10000, () -> adapter.getItemCount() == 18);
	}

	@Test
	public void freeSectionPageHoldsOnlyFreeItemsAfterAPageOfAll() throws Exception {
		newSection("yara");
		List<dtoMarketItem> page = Injector.getMarketRepo(RuntimeEnvironment.getApplication())
				.getMarketList("free", CONST.FANTASY_TYPE.NEW_RELEASED, 0, 15).blockingFirst().getList();
		// Only 6 of the section's items are free, and every one of them must have a price of 0.
		assertEquals(6, page.size());
		for (dtoMarketItem item : page) {
			assertEquals(item.getTitle(), 0, item.getPrice());
		}
	}

	/** The "New" section's full list, signed in as this user, once its first page of 15 shows. */
	private static RecyclerView newSection(String nickname) throws Exception {
		signIn(nickname, 0, 0);
		// The extras give the section's type and the title shown at the top of the list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketMoreActivity.class)
				.putExtra("marketMore.type", CONST.FANTASY_TYPE.NEW_RELEASED.toInt()).putExtra("marketMore.title", "New");
		RecyclerView rows = (RecyclerView) AppRunner.start(intent).findViewById(R.id.recyclerView);
		// 15 is the page size, so this waits for exactly the first page.
		AppRunner.waitUntil("the first page", 10000, () -> rows.getAdapter().getItemCount() == 15);
		return rows;
	}

	/** The item's page as the market opens it, once it shows this text. */
	private static Activity item(String identifier, String shows) {
		Activity page = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), MarketFantasy.class)
				.putExtra("marketFantasy.identifier", identifier));
		// Waits until the given text shows, for example "Download", "Play" or a price.
		AppRunner.waitUntil(identifier, 10000, () -> AppRunner.visibleTexts(page).contains(shows));
		return page;
	}

	/** Whether a dialog with this text was shown (others may have come on top since). */
	private static boolean shown(String text) {
		// Searches every dialog shown so far, not just the latest one, using MarketSetup.find,
		// which skips views that are not shown.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog shown : dialogs) {
			if (MarketSetup.find(shown.getWindow().getDecorView(), text) != null) {
				return true;
			}
		}
		return false;
	}
}
