/*
 * Fetches the news list from the web service on a background thread and shows it in a list, with a
 * progress bar until the request ends. asyncGetData posts the user's nickname, records whether the
 * request succeeded and the error message in its fields, and keeps the JSON result. Its
 * onPostExecute then either shows an alert or rebuilds asListItem, which the adapter shares, with
 * reformatted dates.
 */
package com.elretro.ap7;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoNews;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreNews extends BaseActivity {
    /**
     * The same list object is given to MoreNewsAdapter, so clearing and refilling it here, then
     * calling notifyDataSetChanged, updates what the list shows.
     */
    private ArrayList<dtoNews> asListItem = new ArrayList<>();
    private ListView listItem;
    private MoreNewsAdapter moAdapter;
    private ProgressBar progressLoading;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        PAGENAME = "MoreNews";

        super.onCreate( savedInstanceState );
        setContentView( R.layout.more_news );

        InitPage();
    }

    private void InitPage() {
        progressLoading = (ProgressBar) findViewById(R.id.progressLoading);
        moAdapter = new MoreNewsAdapter(this, R.layout.item_list_news, asListItem);
        listItem = (ListView) findViewById(R.id.listItem);
        listItem.setAdapter(moAdapter);

        new asyncGetData().execute();
    }

    /**
     * doInBackground runs off the UI thread and only fills bStatus, sMessage and jsonResult;
     * onPostExecute reads them on the UI thread once the background work has finished.
     */
    class asyncGetData extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String sMessage = "";
        JSONObject jsonResult;

        @Override
        protected String doInBackground( String... params ) {
            try {
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("Username", appSettings.getNickname());

                WebService httpWebService = new WebService(getApplicationContext());
                httpWebService.SetRequestType(WebService.WebRequestType.GETNEWSLIST);
                dtoHttpRequest request_result = httpWebService.HttpPostGetJson( jsonParams );
                // When there is no JSON result, bStatus becomes false but sMessage stays empty, so
                // the alert shows no message text.
                if ( request_result.HasJSONResult() ) {
                    jsonResult = request_result.GetJSONResult();
                    bStatus = jsonResult.getBoolean("Status");
                    if ( !bStatus ) {
                        sMessage = jsonResult.getString("Message");
                    }
                } else {
                    bStatus = false;
                }
            } catch ( Exception e ) {
                VibeLog.e( PAGENAME, e );
                bStatus = false;
                // Some exceptions have no localized message, so toString is used instead; this
                // keeps the alert from showing null.
                sMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute( String file_url ) {
            if ( !bStatus ) {
                ShowAlert(GetString(R.string.error), sMessage );
            } else {
                try {
                    JSONArray jsonList = jsonResult.getJSONArray("SysNotificationList");
                    asListItem.clear();

                    // Server dates arrive as year-month-day and are shown as day, short English
                    // month name and year, with no leading zero on the day.
                    SimpleDateFormat fromUser = new SimpleDateFormat( "yyyy-MM-dd" );
                    SimpleDateFormat myFormat = new SimpleDateFormat( "d MMM yyyy", Locale.US);
                    for ( int i=0; i < jsonList.length(); i++ ) {
                        String sTitle = jsonList.getJSONObject(i).getString("SysNotificationTitle");
                        String sBody = jsonList.getJSONObject(i).getString("SysNotificationContent");
                        String sDate = jsonList.getJSONObject(i).getString("SysNotificationDate");

                        // Empty dates are skipped, and a date that fails to parse is shown exactly
                        // as it was received.
                        if ( sDate.length() > 0 ) {
                            try {
                                sDate = myFormat.format(fromUser.parse(sDate));
                            } catch ( ParseException e ) {
                                e.printStackTrace();
                            }
                        }

                        dtoNews e = new dtoNews(sTitle, sBody, sDate);
                        asListItem.add(e);
                    }

                    moAdapter.notifyDataSetChanged();
                } catch ( JSONException e ) {
                    e.printStackTrace();
                    ShowAlert(GetString(R.string.error), e.getLocalizedMessage() );
                }
            }
            // Hidden on every path, after an error alert as well as after a successful load.
            progressLoading.setVisibility(View.GONE);
        }
    }

    public void onClick( View v ) {
        switch (v.getId()) {
            case R.id.btnBack:
                this.onBackPressed();
                break;
        }
    }
}
