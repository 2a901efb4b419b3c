/*
 * Serves market operations over the Backend from in-memory state that register fills by calling
 * load, so every handler sees an empty catalogue until register has run once. load reads
 * catalogue.json into ITEMS and AUTHORS (both in file order, which fixes FantasyID and listing
 * order), FOLLOWERS and COMMENTS. Each route looks up the caller with Accounts.signedIn, answers
 * from or updates those maps, and builds reply JSON through the helpers. A purchase holds the
 * account's lock while it checks ownership and credit, then records the Purchase and raises
 * DownloadCount. Packages are zipped fresh on each download and cut to half length for identifiers
 * in DAMAGED. Tests read the outcome back through purchases, comments, follows, REQUESTS and
 * REPORTS.
 */
package backend;

import com.elretro.ap7.util.AESCrypt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backend replacement's market: the catalogue kept in stubs/market/catalogue.json (sections, items with
 * prices, authors, comments, followers), its covers and samples (plain placeholders in stubs/market/), and the
 * fantasy packages it sells, zipped as ServiceDownload unpacks them, with a main.xml made by the app's own AESCrypt
 * from stubs/market/scene.xml. It keeps what users do: purchases against the account's credit, comments, follows
 * and reports. Every request needs a signed-in user.
 */
public final class Market {

	private static final String FILES = "https://storage.service.example/marketfiles/";

	/** One purchase as the server recorded it: what was bought and what it cost. */
	public static final class Purchase {
		public final String identifier;
		public final int charged;

		Purchase(String identifier, int charged) {
			this.identifier = identifier;
			this.charged = charged;
		}
	}

	/** One report of an item (reason "0" abuse, "1" spam, "2" offensive). */
	public static final class Report {
		public final String nickname;
		public final String identifier;
		public final String reason;

		Report(String nickname, String identifier, String reason) {
			this.nickname = nickname;
			this.identifier = identifier;
			this.reason = reason;
		}
	}

	/** Purchases by lower-cased nickname. */
	public static final Map<String, List<Purchase>> PURCHASES = new ConcurrentHashMap<>();
	public static final List<Report> REPORTS = new CopyOnWriteArrayList<>();
	/** The searches, section pages and files asked for, as "operation?query" or "marketfiles/..." lines, in order. */
	public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
	/** Packages the server sends damaged (cut off halfway): tests put an identifier here. */
	public static final Set<String> DAMAGED = ConcurrentHashMap.newKeySet();

	private static final Map<String, JSONObject> ITEMS = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<String, JSONObject> AUTHORS = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Comments on an item or author, by its identifier; each is {CommentID, By, Comment, Date, Replies}. */
	private static final Map<String, List<JSONObject>> COMMENTS = new ConcurrentHashMap<>();
	/** Followers (lower-cased nicknames) by author. */
	private static final Map<String, Set<String>> FOLLOWERS = new ConcurrentHashMap<>();
	private static String featuredAuthor = "";
	private static long lastCommentId = 0;

	private Market() {
	}

	static void register(Backend backend) throws Exception {
		load();
		// The web service's market pages (util/WebService)
		backend.route("getpurchaseditems", Market::purchasedItems);
		backend.route("purchasestoreitem", Market::purchase);
		backend.route("downloadstorepackage", Market::downloadPackage);
		backend.route("getfantasystoreitems", Market::storeItems);
		// The Retrofit market client (data/network/MarketApi)
		backend.route("getfantasystoreaudiobooklists", Market::sections);
		backend.route("searchfantasystoreaudiobooks", Market::sectionPage);
		backend.route("getaudiobookprofile", Market::itemProfile);
		backend.route("getauthorprofile", Market::authorProfile);
		backend.route("getmoreauthoraudiobook", Market::authorItems);
		backend.route("followauthor", r -> follow(r, true));
		backend.route("unfollowauthor", r -> follow(r, false));
		backend.route("flagstoreitem", Market::report);
		backend.route("addaudiobookcomment", r -> comment(r, "AudiobookIdentifier"));
		backend.route("addauthorcomment", r -> comment(r, "AuthorIdentifier"));
		backend.route("getfeaturedauthor", Market::featuredAuthor);
		// Covers, samples and author pictures that the catalogue's URLs name
		backend.route("marketfiles", Market::file);
	}

	private static void load() throws Exception {
		File dir = new File(Backend.stubsDir(), "market");
		JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
		featuredAuthor = catalogue.getString("FeaturedAuthor");
		JSONArray authors = catalogue.getJSONArray("Authors");
		for (int i = 0; i < authors.length(); i++) {
			JSONObject author = authors.getJSONObject(i);
			String id = author.getString("AuthorIdentifier");
			AUTHORS.put(id, author);
			Set<String> followers = ConcurrentHashMap.newKeySet();
			JSONArray names = author.getJSONArray("Followers");
			for (int n = 0; n < names.length(); n++) {
				followers.add(names.getString(n).toLowerCase(Locale.ROOT));
			}
			FOLLOWERS.put(id, followers);
		}
		JSONArray items = catalogue.getJSONArray("Items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			ITEMS.put(item.getString("FantasyIdentifier"), item);
		}
		JSONArray comments = catalogue.getJSONArray("Comments");
		for (int i = 0; i < comments.length(); i++) {
			JSONObject given = comments.getJSONObject(i);
			JSONObject comment = newComment(given.getString("By"), given.getString("Comment"));
			JSONArray replies = given.getJSONArray("Replies");
			for (int r = 0; r < replies.length(); r++) {
				comment.getJSONArray("Replies").put(newComment(replies.getJSONObject(r).getString("By"), replies.getJSONObject(r).getString("Comment")));
			}
			commentsOn(given.getString("On")).add(comment);
		}
	}

	// ----- what tests read back

	/** What the user bought, in order. */
	public static List<Purchase> purchases(String nickname) {
		return PURCHASES.computeIfAbsent(nickname.toLowerCase(Locale.ROOT), k -> new CopyOnWriteArrayList<>());
	}

	/** The comment texts on an item or author, newest first; replies follow their comment, indented by "> ". */
	public static List<String> comments(String identifier) {
		List<String> texts = new ArrayList<>();
		for (JSONObject comment : commentsOn(identifier)) {
			texts.add(comment.optString("By") + ": " + comment.optString("Comment"));
			JSONArray replies = comment.optJSONArray("Replies");
			for (int i = 0; i < replies.length(); i++) {
				texts.add("> " + replies.optJSONObject(i).optString("By") + ": " + replies.optJSONObject(i).optString("Comment"));
			}
		}
		return texts;
	}

	public static boolean follows(String nickname, String author) {
		return FOLLOWERS.get(author).contains(nickname.toLowerCase(Locale.ROOT));
	}

	// ----- web service pages

	private static Backend.Reply purchasedItems(Backend.Request r) throws Exception {
		Accounts.Account account = Accounts.signedIn(r);
		if (account == null) {
			return Accounts.invalidToken();
		}
		JSONArray owned = new JSONArray();
		for (Purchase purchase : purchases(account.nickname)) {
			owned.put(purchase.identifier);
		}
		return Backend.Reply.json(new JSONObject().put("FantasyIdentifiers", owned));
	}

	/** A priced item is charged once to the account's credit, and refused while the credit doesn't cover it. */
	private static Backend.Reply purchase(Backend.Request r) throws Exception {
		Accounts.Account account = Accounts.signedIn(r);
		if (account == null) {
			return Accounts.invalidToken();
		}
		String id = r.json().optString("FantasyIdentifier");
		JSONObject item = ITEMS.get(id);
		if (item == null) {
			return Backend.Reply.fail("This fantasy is not in the market.");
		}
		synchronized (account) {
			if (!owns(account.nickname, id)) {
				int price = account.premium ? 0 : item.getInt("Price");
				if (account.credit < price) {
					return Backend.Reply.fail("Insufficient credit.");
				}
				account.credit -= price;
				purchases(account.nickname).add(new Purchase(id, price));
				item.put("DownloadCount", item.getInt("DownloadCount") + 1);
			}
		}
		return Backend.Reply.json(new JSONObject().put("IsPremiumDownload", account.premium && item.getInt("Price") > 0 ? 1 : 0)
				.put("FantasyPackage", new JSONObject().put("Filename", id)));
	}

	/** The package of an item the user owns: downloadstorepackage/<Filename>.zip. */
	private static Backend.Reply downloadPackage(Backend.Request r) throws Exception {
		Accounts.Account account = Accounts.signedIn(r);
		String name = r.args.isEmpty() ? "" : r.args.get(0);
		String id = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
		if (account == null || !owns(account.nickname, id)) {
			return Backend.Reply.status(403);
		}
		byte[] zip = packageOf(ITEMS.get(id));
		// a damaged package is cut off halfway, as a broken transfer leaves it
		return Backend.Reply.bytes("application/zip", DAMAGED.contains(id) ? Arrays.copyOf(zip, zip.length / 2) : zip);
	}

	/** GET_MARKET_ITEMS: the items matching query (title, author or description), offset and limit (0 = all). */
	private static Backend.Reply storeItems(Backend.Request r) throws Exception {
		if (Accounts.signedIn(r) == null) {
			return Accounts.invalidToken();
		}
		String query = r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
		REQUESTS.add("getfantasystoreitems?query=" + query + "&offset=" + r.query.get("offset") + "&limit=" + r.query.get("limit"));
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : items()) {
			String text = (item.getString("Title") + " " + authorName(item) + " " + item.getString("Description")).toLowerCase(Locale.ROOT);
			if (text.contains(query)) {
				found.add(item);
			}
		}
		JSONArray list = new JSONArray();
		for (JSONObject item : page(found, r)) {
			list.put(new JSONObject().put("Title", item.getString("Title")).put("SampleAudioPath", FILES + "sample/" + id(item) + ".mp3")
					.put("Rating", "0").put("Price", String.valueOf(item.getInt("Price"))).put("ItemType", "0")
					.put("ImagePath", FILES + "cover/" + id(item) + ".jpg").put("FantasyIdentifier", id(item))
					.put("Description", item.getString("Description")).put("DatePublished", item.getString("Released"))
					.put("Artist", authorName(item)).put("Duration", item.getInt("Duration"))
					.put("LoveCount", loveCount(item)).put("DownloadCount", item.getInt("DownloadCount")));
		}
		return Backend.Reply.json(new JSONObject().put("FantasyItems", list));
	}

	// ----- the Retrofit market pages

	private static Backend.Reply sections(Backend.Request r) throws Exception {
		if (Accounts.signedIn(r) == null) {
			return Accounts.invalidToken();
		}
		return Backend.Reply.json(new JSONObject()
				.put("FeaturedAudiobooks", audiobooks(section("Featured")))
				.put("NewReleasedAudiobooks", audiobooks(section("NewReleased")))
				.put("RecommendedAudiobooks", audiobooks(section("Recommended")))
				.put("WeeklyTopDownloadAudiobooks", audiobooks(section("WeeklyTopDownload")))
				.put("WhatsHotAudiobooks", audiobooks(section("WhatsHot")))
				.put("WorthListeningAudiobooks", audiobooks(section("WorthListening"))));
	}

	/** One page of a section (query = the section's name; searchType all, free or paid). */
	private static Backend.Reply sectionPage(Backend.Request r) throws Exception {
		if (Accounts.signedIn(r) == null) {
			return Accounts.invalidToken();
		}
		String type = r.query.getOrDefault("searchType", "all");
		REQUESTS.add("searchfantasystoreaudiobooks?query=" + r.query.get("query") + "&offset=" + r.query.get("offset") + "&limit=" + r.query.get("limit"));
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : section(r.query.getOrDefault("query", ""))) {
			int price = item.getInt("Price");
			if (type.equals("all") || (type.equals("free") && price == 0) || (type.equals("paid") && price > 0)) {
				found.add(item);
			}
		}
		return Backend.Reply.json(new JSONObject().put("AudiobookList", audiobooks(page(found, r))));
	}

	private static Backend.Reply itemProfile(Backend.Request r) throws Exception {
		if (Accounts.signedIn(r) == null) {
			return Accounts.invalidToken();
		}
		JSONObject item = ITEMS.get(r.query.getOrDefault("id", ""));
		if (item == null) {
			return Backend.Reply.fail("This fantasy is not in the market.");
		}
		List<JSONObject> more = new ArrayList<>();
		for (JSONObject other : items()) {
			if (other != item && other.getString("Author").equals(item.getString("Author"))) {
				more.add(other);
			}
		}
		return Backend.Reply.json(new JSONObject().put("AudiobookDetail", audiobook(item)).put("CheckoutMore", audiobooks(more))
				.put("AuthorDetail", author(item.getString("Author"))).put("Comments", commentsJson(id(item), "AudiobookIdentified")));
	}

	private static Backend.Reply authorProfile(Backend.Request r) throws Exception {
		Accounts.Account account = Accounts.signedIn(r);
		if (account == null) {
			return Accounts.invalidToken();
		}
		String id = r.query.getOrDefault("id", "");
		if (!AUTHORS.containsKey(id)) {
			return Backend.Reply.fail("This author is not in the market.");
		}
		return Backend.Reply.json(new JSONObject().put("AuthorProfile", author(id)).put("IsFollowing", follows(account.nickname, id)));
	}

	private static Backend.Reply authorItems(Backend.Request r) throws Exception {
		if (Accounts.signedIn(r) == null) {
			return Accounts.invalidToken();
		}
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : items()) {
			if (item.getString("Author").equals(r.query.getOrDefault("id", ""))) {
				found.add(item);
			}
		}
		List<JSONObject> page = page(found, r);
		boolean more = Integer.parseInt(r.query.getOrDefault("offset", "0")) + page.size() < found.size();
		return Backend.Reply.json(new JSONObject().put("Albums", audiobooks(page)).put("MoreAlbums", more));
	}

	private static Backend.Reply follow(Backend.Request r, boolean follow) throws Exception {
		Accounts.Account account = Accounts.signedIn(r);
		if (account == null) {
			return Accounts.invalidToken();
		}
		Set<String> followers = FOLLOWERS.get(r.json().optString("AuthorIdentifier"));
		if (followers == null) {
			return Backend.Reply.fail("This author is not in the market.");
		}
		String key = account.nickname.toLowerCase(Locale.ROOT);
		if (follow) {
			followers.add(key);
		} else {
			followers.remove(key);
		}
		return Backend.Reply.ok();
	}

	private static Backend.Reply report(Backend.Request r) throws Exception {
		Accounts.Account account = Accounts.signedIn(r);
		if (account == null) {
			return Accounts.invalidToken();
		}
		String id = r.query.getOrDefault("identifier", "");
		if (!ITEMS.containsKey(id)) {
			return Backend.Reply.fail("This fantasy is not in the market.");
		}
		REPORTS.add(new Report(account.nickname, id, r.query.getOrDefault("type", "")));
		return Backend.Reply.ok();
	}

	/** A comment on an item or author, or a reply to the comment whose CommentID is given (-1: none). */
	private static Backend.Reply comment(Backend.Request r, String onKey) throws Exception {
		Accounts.Account account = Accounts.signedIn(r);
		if (account == null) {
			return Accounts.invalidToken();
		}
		JSONObject body = r.json();
		String on = body.optString(onKey);
		String text = body.optString("Comment").trim();
		if (!(ITEMS.containsKey(on) || AUTHORS.containsKey(on)) || text.isEmpty()) {
			return Backend.Reply.fail("The comment was not posted.");
		}
		JSONObject comment = newComment(account.nickname, text);
		long parent = body.optLong("CommentID", -1);
		List<JSONObject> list = commentsOn(on);
		if (parent == -1) {
			list.add(0, comment);
		} else {
			JSONObject target = null;
			for (JSONObject top : list) {
				if (top.getLong("CommentID") == parent) {
					target = top;
				}
			}
			if (target == null) {
				return Backend.Reply.fail("The comment was not posted.");
			}
			target.getJSONArray("Replies").put(comment);
		}
		return Backend.Reply.json(new JSONObject().put("CommentID", comment.getLong("CommentID")));
	}

	private static Backend.Reply featuredAuthor(Backend.Request r) throws Exception {
		if (Accounts.signedIn(r) == null) {
			return Accounts.invalidToken();
		}
		return Backend.Reply.json(new JSONObject().put("AuthorInfo",
				new JSONObject().put("AuthorIdentifier", featuredAuthor).put("ImageUrl", FILES + "author/" + featuredAuthor + ".jpg")));
	}

	/** marketfiles/cover|author/<id>.jpg and marketfiles/sample/<id>.mp3: the placeholders. */
	private static Backend.Reply file(Backend.Request r) throws Exception {
		String kind = r.args.isEmpty() ? "" : r.args.get(0);
		REQUESTS.add("marketfiles/" + String.join("/", r.args));
		File file = new File(new File(Backend.stubsDir(), "market"), kind.equals("sample") ? "sample.mp3" : "cover.jpg");
		if (r.args.size() != 2 || !(kind.equals("cover") || kind.equals("author") || kind.equals("sample"))) {
			return Backend.Reply.status(404);
		}
		return Backend.Reply.bytes(kind.equals("sample") ? "audio/mpeg" : "image/jpeg", Files.readAllBytes(file.toPath()));
	}

	// ----- helpers

	private static List<JSONObject> items() {
		synchronized (ITEMS) {
			return new ArrayList<>(ITEMS.values());
		}
	}

	private static List<JSONObject> section(String name) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : items()) {
			JSONArray sections = item.getJSONArray("Sections");
			for (int i = 0; i < sections.length(); i++) {
				if (sections.getString(i).equalsIgnoreCase(name)) {
					found.add(item);
				}
			}
		}
		return found;
	}

	/** The offset/limit slice the request asks for; a limit of 0 means all. */
	private static List<JSONObject> page(List<JSONObject> all, Backend.Request r) {
		int offset = Math.max(0, Integer.parseInt(r.query.getOrDefault("offset", "0")));
		int limit = Integer.parseInt(r.query.getOrDefault("limit", "0"));
		int end = limit <= 0 ? all.size() : Math.min(all.size(), offset + limit);
		return offset >= end ? new ArrayList<>() : new ArrayList<>(all.subList(offset, end));
	}

	private static boolean owns(String nickname, String id) {
		for (Purchase purchase : purchases(nickname)) {
			if (purchase.identifier.equals(id)) {
				return true;
			}
		}
		return false;
	}

	private static String id(JSONObject item) throws Exception {
		return item.getString("FantasyIdentifier");
	}

	private static String authorName(JSONObject item) throws Exception {
		return AUTHORS.get(item.getString("Author")).getString("Name");
	}

	/** The catalogue's count plus the likes given here (Fantasies). */
	private static int loveCount(JSONObject item) throws Exception {
		return item.getInt("LoveCount") + Fantasies.LIKES.getOrDefault(id(item), java.util.Collections.emptySet()).size();
	}

	private static JSONArray audiobooks(List<JSONObject> items) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject item : items) {
			list.put(audiobook(item));
		}
		return list;
	}

	/** An item as dtoMarketItem reads it. */
	private static JSONObject audiobook(JSONObject item) throws Exception {
		return new JSONObject().put("FantasyID", new ArrayList<>(ITEMS.keySet()).indexOf(id(item)) + 1).put("Title", item.getString("Title"))
				.put("Author", authorName(item)).put("Description", item.getString("Description")).put("Price", item.getInt("Price"))
				.put("CoverImage", FILES + "cover/" + id(item) + ".jpg").put("AudioSample", FILES + "sample/" + id(item) + ".mp3")
				.put("FantasyIdentifier", id(item)).put("Duration", item.getInt("Duration")).put("LoveCount", loveCount(item))
				.put("DownloadCount", item.getInt("DownloadCount")).put("DateReleasedMillisecond", day(item.getString("Released")));
	}

	/** An author as models.fantasy.Author reads it, with the comments on the author. */
	private static JSONObject author(String id) throws Exception {
		JSONObject author = AUTHORS.get(id);
		int count = 0;
		for (JSONObject item : items()) {
			if (item.getString("Author").equals(id)) {
				count++;
			}
		}
		return new JSONObject().put("AuthorIdentifier", id).put("Name", author.getString("Name")).put("FollowerCount", FOLLOWERS.get(id).size())
				.put("TotalAudiobooks", count).put("ProfileImageUrl", FILES + "author/" + id + ".jpg").put("About", author.getString("About"))
				.put("Facebook", author.getString("Facebook")).put("Youtube", author.getString("Youtube")).put("Twitter", author.getString("Twitter"))
				.put("Comments", commentsJson(id, "authorIdentifier"));
	}

	private static List<JSONObject> commentsOn(String identifier) {
		return COMMENTS.computeIfAbsent(identifier, k -> new CopyOnWriteArrayList<>());
	}

	private static synchronized JSONObject newComment(String by, String text) throws Exception {
		return new JSONObject().put("CommentID", ++lastCommentId).put("By", by).put("Comment", text)
				.put("Date", System.currentTimeMillis()).put("Replies", new JSONArray());
	}

	/** Comments as models.market.Comment reads them; onKey names the item or author they belong to. */
	private static JSONArray commentsJson(String identifier, String onKey) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject comment : commentsOn(identifier)) {
			JSONObject json = commentJson(comment, identifier, onKey);
			JSONArray replies = comment.getJSONArray("Replies");
			for (int i = 0; i < replies.length(); i++) {
				json.getJSONArray("CommentReplies").put(commentJson(replies.getJSONObject(i), identifier, onKey));
			}
			list.put(json);
		}
		return list;
	}

	private static JSONObject commentJson(JSONObject comment, String identifier, String onKey) throws Exception {
		long minutes = (System.currentTimeMillis() - comment.getLong("Date")) / 60000;
		return new JSONObject().put("CommentID", comment.getLong("CommentID")).put("Comment", comment.getString("Comment"))
				.put("CommentDateMillisecond", comment.getLong("Date")).put(onKey, identifier)
				.put("TimeLapsed", minutes < 1 ? "a few seconds ago" : minutes + " min ago")
				.put("UserInfo", new JSONObject().put("Name", comment.getString("By")).put("ProfileImageUrl", ""))
				.put("CommentReplies", new JSONArray());
	}

	private static long day(String date) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(date).getTime();
	}

	/** The zip as ServiceDownload unpacks it: pkg/, pkg/main.xml (AESCrypt), pkg/sound.mp3, pkg/photo/, then the cover. */
	private static byte[] packageOf(JSONObject item) throws Exception {
		File dir = new File(Backend.stubsDir(), "market");
		String scene = new String(Files.readAllBytes(new File(dir, "scene.xml").toPath()), StandardCharsets.UTF_8)
				.replace("TITLE", item.getString("Title")).replace("AUTHOR", authorName(item));
		File plain = File.createTempFile("scene", ".xml");
		File cipher = File.createTempFile("main", ".xml");
		try {
			Files.write(plain.toPath(), scene.getBytes(StandardCharsets.UTF_8));
			new AESCrypt().encryptFile(plain.getPath(), cipher.getPath());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("pkg/"));
				put(zip, "pkg/main.xml", Files.readAllBytes(cipher.toPath()));
				put(zip, "pkg/sound.mp3", Files.readAllBytes(new File(dir, "sample.mp3").toPath()));
				zip.putNextEntry(new ZipEntry("pkg/photo/"));
				put(zip, "pkg/photo/cover.jpg", Files.readAllBytes(new File(dir, "cover.jpg").toPath()));
			}
			return bytes.toByteArray();
		} finally {
			plain.delete();
			cipher.delete();
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
