/*
 * Searches the market through a web service and lists the results, but only when the
 * "SearchCategory" extra is "Market". Pressing Enter hides the keyboard, cancels any running
 * search and starts an AsyncSearchMarket task. Before running, the task clears the list and
 * deletes the stored SEARCH rows. In the background, it stores each returned item as a SEARCH-type
 * row in the local library, and afterwards it reads those rows back into the adapter. Tapping a
 * row opens MarketFantasy with that item's identifier.
 */
package com.elretro.ap7;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEngine extends BaseActivity {
	private dalFantasyLibrary dbLib;
	/**
	 * Backs mAdapter and is filled only in onPostExecute from database rows, never straight from
	 * JSON, so it shows only what was stored.
	 */
	private ArrayList<dtoMarketItem> maList;
	private MarketListAdapter mAdapter;
	private LinearLayout layoutContent;
	private ProgressBar progressLoader;
	private ImageButton btnBack;
	private EditText txtSearch;
	private ImageView imgContent;
	private TextView txtTitle;
	/**
	 * Stays null unless the "Market" extra was given; in that case, Search and item clicks do
	 * nothing.
	 */
	private CONST.SEARCH_CATEGORY mCategory;
	private ClickListener mClistener;
	private ListView listSearch;
	/**
	 * The current search task. It is cancelled when a newer search starts and when the activity is
	 * destroyed, and set to null once it finishes or is closed.
	 */
	private AsyncSearchMarket oAsyncMarket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_engine);
		InitPage();
	}

	private void InitPage() {
		dbLib = new dalFantasyLibrary(this);

		layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		listSearch = (ListView) findViewById(R.id.listSearch);
		progressLoader = (ProgressBar) findViewById(R.id.progressLoader);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		imgContent = (ImageView) findViewById(R.id.imgContent);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		btnBack = (ImageButton) findViewById(R.id.btnBack);

		listSearch.setOnItemClickListener(new ItemClickListener());

		mClistener = new ClickListener();
		btnBack.setOnClickListener(mClistener);
		txtSearch.setOnKeyListener(new KeyListener());

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("SearchCategory") != null
				&& bundle.getString("SearchCategory").equals("Market")) {
			InitMarket();
		}
	}

	private void InitMarket() {
		mCategory = CONST.SEARCH_CATEGORY.MARKET;
		txtSearch.setHint(GetString(R.string.search_start_search));
		maList = new ArrayList<dtoMarketItem>();
		mAdapter = new MarketListAdapter(this,
				R.layout.item_list_market_fantasy, maList);
		listSearch.setAdapter(mAdapter);
	}

	private void Search() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

		if (mCategory == CONST.SEARCH_CATEGORY.MARKET) {
			if (oAsyncMarket != null) {
				// With cancel(true), AsyncTask skips onPostExecute for that task, so a superseded
				// search never adds its rows to maList.
				oAsyncMarket.cancel(true);
			}

			oAsyncMarket = new AsyncSearchMarket();
			oAsyncMarket.execute(txtSearch.getText().toString());
		}
	}

	private void Close() {
		if (oAsyncMarket != null) {
			oAsyncMarket.cancel(true);
			oAsyncMarket = null;
		}
	}

	private class AsyncSearchMarket extends
			AsyncTask<String, String, String> {
		private JSONObject jsonResult;
		private String sMessage;
		private boolean bStatus;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			maList.clear();
			progressLoader.setVisibility(View.VISIBLE);
			layoutContent.setVisibility(View.GONE);
			dbLib.DeleteFantasyByType(CONST.FANTASY_TYPE.SEARCH, 0);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String sParameter = params[0];

				HashMap<String, String> dataSend = new HashMap<String, String>();
				// Only "query" varies, taking the typed text, which can be empty; the other
				// parameters are fixed.
				dataSend.put("type", "0");
				dataSend.put("purchaseType", "0");
				dataSend.put("offset", "0");
				dataSend.put("limit", "0");
				dataSend.put("query", sParameter);
				dataSend.put("OS", "VIB-WEB");
				WebService svc = new WebService(SearchEngine.this);
				svc.SetRequestType(WebService.WebRequestType.GET_MARKET_ITEMS);

				final dtoHttpRequest result = svc.HttpNewGet(dataSend, null);
				// With no JSON, onPostExecute still runs, finds no SEARCH rows after the delete
				// above and shows the no-result view.
				if (!result.HasJSONResult())
					return "";

				JSONObject jsonObject = result.GetJSONResult();
				jsonResult = jsonObject;
				bStatus = jsonObject.getBoolean("Status");
				if (!bStatus) {
					sMessage = jsonObject.getString("Message");
				} else {
					JSONArray jsonAr = jsonObject.getJSONArray("FantasyItems");
					// A newer search cancels this one and deletes the SEARCH rows, so a cancelled
					// loop stops adding them.
					for (int i = 0; i < jsonAr.length() && !isCancelled(); i++) {

						String sTitle = jsonAr.getJSONObject(i).getString(
								"Title");
						String sSampleAudioPath = jsonAr.getJSONObject(i)
								.getString("SampleAudioPath");
						String sRating = jsonAr.getJSONObject(i).getString(
								"Rating");
						String sPrice = jsonAr.getJSONObject(i).getString(
								"Price");
						jsonAr.getJSONObject(i).getString("ItemType");
						String sImagePath = jsonAr.getJSONObject(i).getString(
								"ImagePath");
						String sIdentifier = jsonAr.getJSONObject(i).getString(
								"FantasyIdentifier");
						String sDescription = jsonAr.getJSONObject(i)
								.getString("Description");
						String sDatePublished = jsonAr.getJSONObject(i)
								.getString("DatePublished");
						String sArtist = jsonAr.getJSONObject(i).getString(
								"Artist");
						int iDuration = jsonAr.getJSONObject(i).getInt(
								"Duration");
						int iLoveCount = jsonAr.getJSONObject(i).getInt(
								"LoveCount");
						int iDownloadCount = jsonAr.getJSONObject(i).getInt(
								"DownloadCount");
						{
							// skip prices beyond the int range or with a fraction
							float fPrice = Float.parseFloat(sPrice);
							// For example, "12.0" is stored as 12 and "12.5" is skipped. A
							// non-numeric price makes parseFloat throw, which ends the whole loop
							// through the catch below.
							if (fPrice > Integer.MAX_VALUE || fPrice != (int) fPrice)
								continue;

							dtoMarketItem item = new dtoMarketItem();
							item.setTitle(sTitle);
							// A rating such as "4.5" makes parseInt throw, which aborts the
							// remaining items; rows already added stay in the database.
							item.setRating(Integer.parseInt(sRating));
							item.setAudioPath(sSampleAudioPath);
							item.setImagePath(sImagePath);
							item.setPrice((int) fPrice);
							item.setIdentifier(sIdentifier);
							item.setDescription(sDescription);
							item.setPublishDate(sDatePublished);
							item.setArtist(sArtist);
							item.setDuration(iDuration);
							item.setLoveCount(iLoveCount);
							item.setDownloadCount(iDownloadCount);
							item.setType(CONST.FANTASY_TYPE.SEARCH.toInt());
							// Each row is written as soon as it is parsed, so a failure on a later
							// item still leaves the earlier items visible.
							dbLib.AddFantasy(item);
						}
					}
				}
			} catch (Exception e) {
				// Any JSON, parse or network failure ends the task the same way: status false,
				// with the exception text as the message.
				VibeLog.e(PAGENAME, e);
				bStatus = false;
				sMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			progressLoader.setVisibility(View.GONE);

			// Rows are read back by type, so the list shows exactly the SEARCH rows this task
			// managed to store.
			maList.addAll(dbLib.GetJoinedFantasyListByType(
					CONST.FANTASY_TYPE.SEARCH, 0, 0,
					20));
			mAdapter.notifyDataSetChanged();

			// layoutContent was hidden in onPreExecute and is shown again only for an empty
			// result, with the no-result icon and text.
			if (maList.isEmpty()) {
				layoutContent.setVisibility(View.VISIBLE);
				imgContent.setImageResource(R.drawable.icon_search_no_result);
				txtTitle.setText(GetString(R.string.search_no_result));
			}

			// DestroyAsyncMarketSearch
			if (oAsyncMarket != null) {
				// The task has already finished, so this cancel has no effect; clearing the field
				// means Close and Search see no running task.
				oAsyncMarket.cancel(true);
				oAsyncMarket = null;
			}
		}

	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == btnBack) {
				onBackPressed();
			}
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (mCategory == CONST.SEARCH_CATEGORY.MARKET) {
				// The position indexes maList directly, which matches the adapter because the
				// adapter was built on this same list.
				String identifier = maList.get(position).getIdentifier();
				MarketFantasy.startActivity(SearchEngine.this, identifier);
			}
		}
	}

	private class KeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent data) {
			// Acting only on ACTION_DOWN gives one search per Enter press. Returning false still
			// lets the EditText handle the key itself.
			if (data.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				// start the search when enter is pressed
				case KeyEvent.KEYCODE_ENTER:
					Search();
					break;
				default:
					break;
				}
			}
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a search that is still running from updating the views of this
		// destroyed activity in onPostExecute.
		Close();
	}
}
