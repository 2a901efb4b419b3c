/*
 * Hosts the market pager and, when online, syncs which items the user has already downloaded
 * before asking the trending page to load. InitTabs builds the titles and the pager adapter, then
 * starts a background task that marks each identifier listed by the server as purchased-redownload
 * in the local download table. On success, that task calls InitData on the adapter, which forwards
 * to the trending fragment, and then starts a second task that fetches the profile and stores the
 * balance. RefreshSingle forwards through the adapter to the same trending fragment.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoDownloadItem;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.util.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketTabsManager extends Fragment
{

	private final String PAGENAME = "MarketTabsManager";
	private String[] TABS_TITLE;

	private View rootView;

	private Context context;

	private MarketPagerAdapter pager_adapter;
	private ViewPager view_pager;
	private dalFantasyLibrary dbLib;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);


		InitTabs();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Captured here for InitTabs, the tasks and GetString, all of which run after this.
		rootView = inflater.inflate(R.layout.market_tabs_manager, container, false);
		context = rootView.getContext();

		return rootView;
	}

	private void InitTabs()
	{
		// Created before the sync task starts because that task reads and writes through it.
		dbLib = new dalFantasyLibrary(context);
		// Titles are filled in before the adapter is attached, since getPageTitle indexes this
		// array.
		TABS_TITLE = new String[2];
		TABS_TITLE[0] = GetString(R.string.trending);
		TABS_TITLE[1] = GetString(R.string.new_new);

		view_pager = (ViewPager) rootView.findViewById(R.id.fragment_view_pager);
		pager_adapter = new MarketPagerAdapter(getChildFragmentManager());
		view_pager.setAdapter(pager_adapter);

		// Offline, no sync task runs, so InitData is not called from here.
		if (true == AppSettings.hasInternet())
		{
			AsyncGetDownloadedFantasies oAsync = new AsyncGetDownloadedFantasies();
			String[] input = {""};
			oAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
		}
	}

	private class AsyncAuthenticate extends AsyncTask<String, String, String>
	{
		JSONObject jsonResult;
		boolean bStatus = true;
		String sMessage = "";


		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				JSONObject jsonInput = new JSONObject();
				// The profile request is keyed by the stored nickname.
				jsonInput.put("Username", AppSettings.getNicknameStatic());

				WebService sw = new WebService(context);
				sw.SetRequestType(WebService.WebRequestType.GET_PROFILE);
				dtoHttpRequest request = sw.HTTPSPostGetJson(jsonInput);
				if(request.HasJSONResult())
				{
					jsonResult = request.GetJSONResult();
					bStatus = (boolean) jsonResult.getBoolean("Status");
					if(!bStatus)
					{
						sMessage = jsonResult.getString("Message");
					}
				}
			}
			catch (Exception e)
			{
				bStatus = false;
				sMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}


			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// On success, the Balance field of the profile response is written to the local user
			// record. Any failure reading it is printed, and the stored balance is left as it was.
			if(bStatus)
			{
				try
				{
					int balance = jsonResult.getInt("Balance");

					dalUser db = new dalUser(context);
					db.UpdateUserBalance(balance);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}


		}
	}

	private class AsyncGetDownloadedFantasies extends AsyncTask<String, String, String>
	{
		JSONObject jsonResult;
		boolean bStatus = true;
		String sMessage = "";


		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				WebService sw = new WebService(context);
				sw.SetRequestType(WebService.WebRequestType.GET_DOWNLOADED_FANTASY);
				// Appends the nickname to the request URL as an extra path segment.
				sw.setURLPage(sw.GetURLPage() + "/" + AppSettings.getNicknameStatic());
				dtoHttpRequest request = sw.HTTPGetJson();
				if(request.HasJSONResult())
				{
					jsonResult = request.GetJSONResult();
					bStatus = (boolean) jsonResult.getBoolean("Status");
					if(!bStatus)
					{
						sMessage = jsonResult.getString("Message");
					}
					else
					{
						JSONArray downloaded = jsonResult.getJSONArray("FantasyIdentifiers");

						for(int i = 0; i < downloaded.length(); i++)
						{
							String sIdentifier = downloaded.getString(i);
							dtoDownloadItem item =
									dbLib.GetDownloadItem(sIdentifier);
							if(item != null)
							{
								// Only items in ABLE_TO_PURCHASE or NONE move to
								// PURCHASED_REDOWNLOAD, so an item that is downloading or
								// completed keeps its state. Identifiers with no local record get
								// a new record in that state.
								if(item.getState() == CONST.STATE.ABLE_TO_PURCHASE ||
										item.getState() == CONST.STATE.NONE)
								{
									item.setState(CONST.STATE.PURCHASED_REDOWNLOAD);
									dbLib.UpdateDownloadItem(item);
								}
							}
							else
							{
								dtoDownloadItem newItem =  new dtoDownloadItem();
								newItem.setIdentifier(downloaded.getString(i));
								newItem.setState(CONST.STATE.PURCHASED_REDOWNLOAD);
								dbLib.AddDownloadItem(newItem);

							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// bStatus is left unchanged here, so a parse failure after a true Status still
				// loads the data; a failed request (e.g. INVALID_TOKEN) no longer ends the app.
				e.printStackTrace();
				sMessage = e.getLocalizedMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A Status of false shows the server's message in an alert through the host MainTab
			// and skips loading. Otherwise the trending page loads and the balance refresh starts.
			if(!bStatus)
			{
				MainTab parent = (MainTab)context;
				parent.ShowAlert(GetString(R.string.error), sMessage);
			}
			else
			{
				try
				{
					// Has its own try block, so a failure here still lets the balance refresh
					// below start.
					pager_adapter.InitData();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Runs on the default executor, unlike the sync task, which uses the thread pool.
				new AsyncAuthenticate().execute("");

			}

		}
	}
	private class MarketPagerAdapter extends FragmentStatePagerAdapter
	{

		/**
		 * Created up front so InitData and RefreshSingle have a target even before the pager
		 * instantiates a page.
		 */
		private MarketTrending marketTrending;
		public MarketPagerAdapter(FragmentManager fm)
		{
			super(fm);
			marketTrending = new MarketTrending();
		}

		@Override
		public int getCount()
		{
			// Only the trending page is exposed, so only position 0 is served and only the first
			// title is used.
			return  1;
		}


		@Override
		public Fragment getItem(int position)
		{
			switch(position)
			{
				case 0:
				{
					return marketTrending;
				}

			}
			// Any position other than 0 gets null.
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return TABS_TITLE[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// After a state restore, the fragment manager can return a restored MarketTrending
			// instead of the one built in the constructor. Re-pointing marketTrending to it makes
			// InitData and RefreshSingle reach the fragment that is actually shown.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0 && fragment instanceof MarketTrending)
			{
				marketTrending = (MarketTrending) fragment;
			}
			// Tracks live page fragments by position; destroyItem removes the entry when a page is
			// torn down.
			registeredFragments.put(position, fragment);
			return fragment;
		}

		private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public Fragment getRegisteredFragment(int position)
		{
			return registeredFragments.get(position);
		}

		public void RefreshSingle(String identifier)
		{
			marketTrending.refresh(identifier);
		}

		public void InitData()
		{
			marketTrending.loadData();
		}
	}

	public void RefreshSingle(String identifier)
	{
		pager_adapter.RefreshSingle(identifier);
	}

	private String GetString(int string_res)
	{
		Resources res = this.context.getResources();
		return res.getString(string_res);
	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();
	}
}
