/*
 * Shows one market item and lets the user buy, download, play or sample it. The identifier comes
 * from the launch intent, and loadData fetches the item, its comments and its author through
 * MarketRepo on an IO thread. The results fill the header views and the detail and comment pages
 * of the pager. The download button acts on the item's download state: it buys with a credit
 * check, downloads through the bound ServiceDownload, or opens FantasyPlay once the download is
 * complete. A receiver registered in PostPopulateData follows progress, packing, completion and
 * failure for this item only, and onDestroy undoes the request, the player, the binding and the
 * receiver.
 */
package com.elretro.ap7;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.models.market.Comment;
import com.elretro.ap7.models.response.ResponseMarketSingle;
import com.elretro.ap7.service.ServiceDownload;
import com.elretro.ap7.ui.market.MarketAuthorActivity;
import com.elretro.ap7.ui.market.MarketFantasyCommentController;
import com.elretro.ap7.ui.market.adapters.MarketFantasyPagerAdapter;
import com.elretro.ap7.util.AppUtil;
import com.elretro.ap7.util.WebService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.UnknownHostException;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONObject;

/**
 * appSettings, ShowAlert and GetString are not declared in this class, so they are inherited from
 * BaseActivity.
 */
public class MarketFantasy extends BaseActivity {
    private String PAGENAME = "MarketFantasy";

    /**
     * Both intent keys are written by the startActivity overloads and read back in InitPage.
     */
    private static final String KEY_IDENTIFIER = "marketFantasy.identifier";
    private static final String KEY_DEEPLINK = "marketFantasy.deeplink";
    /**
     * Both permission requests use this code, and onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 101;

    private LinearLayout layoutButton;
    private LinearLayout layoutCredit;
    private LinearLayout layoutPremiumSubscriber;
    private LinearLayout layoutDownload;
    private ProgressBar progressDownload;
    private ImageView imgCover;
    private ImageView imgBackground;
    private TextView txtTitle;
    private TextView txtAuthor;
    private TextView txtDuration;
    private TextView txtLikes;
    private TextView txtShare;
    private TextView txtCredit;
    private Button btnDownload;
    private Button btnSample;
    private ImageButton btnBack;
    private ImageButton btnCancel;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MarketFantasyPagerAdapter pagerAdapter;

    /**
     * Read from the launch extras, then passed to getMarketSingle and to
     * svcDownload.isDownloadingAudio.
     */
    private String identifier;
    /**
     * Stays false when the extra is absent, because Bundle.getBoolean defaults to false.
     */
    private boolean deeplink = false;

    private dalUser dbUser;

    private MediaPlayer mediaPlayer;
    /**
     * Local profile found by nickname in InitPage. Its balance drives the credit check and the
     * credit label.
     */
    private dtoUserProfile oUser;
    /**
     * Null until a successful response arrives, so tapping the author name does nothing before
     * then.
     */
    private Author author;
    /**
     * Null until populateAudiobook runs. The receiver returns early while it is null, but the
     * click handlers read it directly.
     */
    private dtoMarketItem item;

    private MarketRepo repoMarket;
    /**
     * The request in flight. loadData disposes any previous one first, so only one subscription is
     * alive at a time.
     */
    private Disposable disposable;

    /**
     * Set in onServiceConnected, which fires after bindService returns. It is null before that and
     * after a disconnect.
     */
    private ServiceDownload svcDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_fantasy);

        // Assigned before InitPage, because InitPage may call loadData, which uses the repo.
        repoMarket = Injector.getMarketRepo(this);

        InitPage();
        // Loaded once the pager has laid out its pages, which take the item and its comments.
        viewPager.post(this::loadData);
    }

    /**
     * This overload puts no deeplink extra, so the screen opens with deeplink false.
     */
    public static void startActivity(Context context, String identifier) {
        Intent intent = new Intent(context, MarketFantasy.class);
        intent.putExtra(KEY_IDENTIFIER, identifier);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, String identifier, boolean deeplink) {
        Intent intent = new Intent(context, MarketFantasy.class);
        intent.putExtra(KEY_IDENTIFIER, identifier);
        intent.putExtra(KEY_DEEPLINK, deeplink);
        context.startActivity(intent);
    }

    /**
     * Reads the launch extras, loads the local profile, creates the player and wires views and
     * listeners. deeplink is the boolean the 3-argument startActivity puts.
     */
    private void InitPage(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            identifier = extras.getString(KEY_IDENTIFIER);
            this.deeplink = extras.getBoolean(KEY_DEEPLINK);
        }

        dbUser = new dalUser(this);
        oUser = dbUser.GetUserProfile(appSettings.getNickname());

        // CompletionListener is a field initializer, so it already holds its listener when
        // onCreate reaches this line.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(5, 5);
        mediaPlayer.setOnCompletionListener(CompletionListener);


        layoutButton = (LinearLayout) findViewById(R.id.layoutButton);
        layoutCredit = (LinearLayout) findViewById(R.id.layoutCredit);
        layoutPremiumSubscriber = (LinearLayout) findViewById(R.id.layoutPremiumSubscriber);
        layoutDownload = (LinearLayout) findViewById(R.id.layoutProgress);
        progressDownload = (ProgressBar) findViewById(R.id.progressBar);

        imgCover = (ImageView) findViewById(R.id.imgCover);
        imgBackground = (ImageView) findViewById(R.id.imgBackground);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtAuthor = (TextView) findViewById(R.id.txtAuthor);
        txtDuration = (TextView) findViewById(R.id.txtDuration);
        txtLikes = (TextView) findViewById(R.id.txtLikes);
        txtShare = (TextView) findViewById(R.id.txtShare);
        txtCredit = (TextView) findViewById(R.id.txtCredit);
        btnDownload = (Button) findViewById(R.id.btnDownload);
        btnSample = (Button) findViewById(R.id.btnSample);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnCancel = (ImageButton) findViewById(R.id.btnCancel);

        ClickListener listener = new ClickListener();
        txtAuthor.setOnClickListener(listener);
        btnDownload.setOnClickListener(listener);
        btnSample.setOnClickListener(listener);
        btnBack.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);

        imgCover.setOnClickListener(listener);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new MarketFantasyPagerAdapter(MarketFantasy.this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Setting the limit to the page count keeps every page alive rather than destroying
        // off-screen ones. The detail and comment fragments filled later therefore stay in place.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);

        // With "a" and deeplink true, loadData runs here and again from the post in onCreate. With
        // "abc", PostPopulateData binds the service and registers the receiver. That happens only
        // when the identifier has at least two characters.
        if (identifier.length() < 2) {
            if (this.deeplink) {
                loadData();
            }
        } else {
            PostPopulateData();
        }
    }

    private void loadData () {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // Work is subscribed on the IO scheduler and observed on the main thread, so the populate
        // methods can touch views.
        disposable = repoMarket.getMarketSingle(identifier)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ResourceObserver<ResponseMarketSingle>() {
                    @Override
                    public void onNext(ResponseMarketSingle response) {
                        // An unsuccessful response changes nothing: the views keep their previous
                        // content and author keeps its old value.
                        if (response.isSuccessful()) {
                            populateAudiobook(response.getMarketItem());
                            populdateComments(response.getListComments(), response.getMarketItem());
                            author = response.getAuthor();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only a failed host lookup shows an alert; any other error ends the
                        // request silently.
                        if (e instanceof UnknownHostException) {
                            ShowAlert(getString(R.string.error), getString(R.string.no_internet_connection));
                        }
                        // Clearing the field lets the next loadData skip disposing a finished
                        // subscription.
                        disposable.dispose();
                        disposable = null;
                    }

                    @Override
                    public void onComplete() {
                        disposable.dispose();
                        disposable = null;
                    }
                });
    }

    /**
     * Stores the item so that the click handlers and the receiver act on the latest data, then
     * maps its fields and download state onto the views.
     */
    private void populateAudiobook(dtoMarketItem item){
        this.item = item;

        txtTitle.setText(item.getTitle());
        txtAuthor.setText(item.getArtist());
        txtDuration.setText(item.getDurationText());
        txtLikes.setText(String.valueOf(item.getLoveCount()));
        // The raw download count is turned into display text by AppUtil.calculateDownloadCount.
        txtShare.setText(AppUtil.calculateDownloadCount(item.getDownloadCount()));
        txtCredit.setText(String.valueOf(oUser.getBalance()));

        int isPremium = appSettings.getIsPremium();
        // Non-premium users see the price on the button: a price of 30 gives "30 " plus the
        // credits string. Free items and premium users keep the layout's label.
        if ((item.getPrice() > 0) && isPremium == 0) {
            btnDownload.setText(item.getPrice() + " " + getString(R.string.credits));
        }

        loadImage(item.getImagePath());

        // States not listed here, such as ABLE_TO_PURCHASE, leave the layouts as they are. The
        // COMPLETED and PURCHASED_REDOWNLOAD branches replace any price label set above.
        if(item.getDownloadItem().getState() == CONST.STATE.COMPLETED){
            layoutButton.setVisibility(View.VISIBLE);
            layoutDownload.setVisibility(View.GONE);
            btnDownload.setText(GetString(R.string.play));
        }else if(item.getDownloadItem().getState() == CONST.STATE.DOWNLOADING){
            layoutButton.setVisibility(View.GONE);
            layoutDownload.setVisibility(View.VISIBLE);
        }else if(item.getDownloadItem().getState() == CONST.STATE.PURCHASED_REDOWNLOAD){
            layoutButton.setVisibility(View.VISIBLE);
            layoutDownload.setVisibility(View.GONE);
            btnDownload.setText(GetString(R.string.download));
        }else if(item.getDownloadItem().getState() == CONST.STATE.PACKING){
            layoutButton.setVisibility(View.GONE);
            layoutDownload.setVisibility(View.VISIBLE);
            // Packing has no progress of its own, so it is shown as a full bar.
            progressDownload.setProgress(100);
        }

        pagerAdapter.getFragmentDetail().setData(item);
    }

    /**
     * Loads the same path twice: once sharp into the cover, and once at size 50 with a radius-10
     * blur into the background. The placeholder shows in both until the image loads.
     */
    private void loadImage(String path){
        Glide.with(this)
             .load(path)
             .placeholder(R.drawable.img_fantasy)
             .into(imgCover);

        Glide.with(this)
             .load(path)
             .override(50)
             .transform(new BlurTransformation(10))
             .placeholder(R.drawable.img_fantasy)
             .into(imgBackground);
    }

    /**
     * The user's photo and the comment list are always set. A comment controller is attached only
     * when both the item and the profile are present.
     */
    private void populdateComments(List<Comment> comments, dtoMarketItem item){
        pagerAdapter.getFragmentComment().setPhoto(oUser.getPhotoThumbnail());
        pagerAdapter.getFragmentComment().setComments(comments);
        if (item != null && oUser != null) {
            MarketFantasyCommentController controller = new MarketFantasyCommentController();
            controller.setData(item, oUser);
            pagerAdapter.getFragmentComment().setController(controller);
        }
    }

    /**
     * Connects this screen to ServiceDownload and its broadcasts, then shows either the credit
     * block or the premium-subscriber block.
     */
    private void PostPopulateData(){
        Intent intentService = new Intent(this, ServiceDownload.class);

        // A started service keeps running after unbindService in onDestroy, so the download goes
        // on when this screen closes. The IsRunning check avoids starting it again.
        if (!ServiceDownload.IsRunning) {
            startService(intentService);
        }

        bindService(intentService, serviceConnectionDownload, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(CONST.DOWNLOAD_COMPLETE);
        filter.addAction(CONST.DOWNLOAD_PROGRESS);
        filter.addAction(CONST.DOWNLOAD_PACKING);
        filter.addAction(CONST.DOWNLOAD_FAIL);
        filter.addAction(CONST.AUDIO_PROGRESS);
        filter.addAction(CONST.REFRESH_LIST);
        filter.addAction(CONST.AUDIO_PLAY);

        // The receiver gets every listed action, but it acts only on those it checks and only for
        // the current item's identifier.
        registerReceiver(downloadReceiver, filter);

        int isPremium = appSettings.getIsPremium();
        if (isPremium == 1) {
            layoutCredit.setVisibility(View.GONE);
            layoutPremiumSubscriber.setVisibility(View.VISIBLE);
        } else {
            layoutCredit.setVisibility(View.VISIBLE);
            layoutPremiumSubscriber.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied entry clears the flag. An empty result array, as when the request is
        // interrupted, also counts as denied through the length check below.
        boolean hasPermission = true;

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                for (int i=0;i<grantResults.length;i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                        break;
                    }
                }

                if ((grantResults.length > 0) && hasPermission) {
                    // On grant, this repeats the sample toggle from the btnSample click, so
                    // playback starts without a second tap.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        btnSample.setText(GetString(R.string.sample));
                    }else{
                        mediaPlayer.reset();
                        File file = new File(item.getSampleAudio());
                        svcDownload.isDownloadingAudio(identifier);

                        if (file.exists()) {
                            StartMedia(file.getAbsolutePath());
                        } else {
                            svcDownload.DownloadSampleAudio(item);
                            btnSample.setText(GetString(R.string.loading));
                        }
                    }
                } else {
                    // On API 23 and above, a denial shows an explanation whose OK asks again.
                    // Below that, only a toast is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showMessageOKCancel(GetString(R.string.permission_explain),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(this, GetString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Cancel has a null listener, so it simply closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Finds the local record by the market identifier and passes its local ID with Type 1 to
     * FantasyPlay. The local variable item hides the field inside this method.
     */
    private void PlayFantasy(){
        dalFantasy dbFantasy = new dalFantasy(this);
        dtoFantasy item = dbFantasy.GetMyTunes(this.item.getIdentifier());

        Intent intent = new Intent(getApplicationContext(), FantasyPlay.class);
        intent.putExtra("ID", item.getID());
        intent.putExtra("Type", 1);
        startActivity(intent);
    }

    /**
     * The state is set to DOWNLOADING before the item goes to the service, so later clicks and
     * refreshes see it as in progress. The button row is then swapped for the progress row.
     */
    private void DownloadFantasy(){
        item.getDownloadItem().setState(CONST.STATE.DOWNLOADING);
        svcDownload.addDownloadItem(item);

        layoutButton.setVisibility(View.GONE);
        layoutDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Asks before a paid purchase. The message is the title, a line break, then the price with the
     * credits label.
     */
    private void ShowConfirmation(){
        String message = item.getTitle()+"\n"+item.getPrice() + " " + GetString(R.string.credits);
        new AlertDialog.Builder(MarketFantasy.this)
                .setTitle(GetString(R.string.purchase_fantasy_confirmation))
                .setMessage(message)
                .setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadFantasy();

                        // The balance is reduced locally. A balance of 100 and a price of 30 shows
                        // and stores 70. The server balance is read again only after a download
                        // failure.
                        int tmp = oUser.getBalance() - item.getPrice();
                        txtCredit.setText(String.valueOf(tmp));
                        dbUser.UpdateUserBalance(tmp);
                    }

                })

                .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })

                .create()
                .show();
    }

    /**
     * Offered when a non-premium user's balance is below the price. Yes opens MarketCredit.
     */
    private void InSufficientCredit() {
        new AlertDialog.Builder(this)
                .setTitle(GetString(R.string.insufficient_credit_title))
                .setMessage(R.string.insufficient_credit)

                .setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MarketFantasy.this, MarketCredit.class);
                        startActivity(intent);
                    }

                })

                .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })

                .create()
                .show();
    }

    /**
     * After a sample ends, the player is stopped and the label restored. The next play goes
     * through reset in the click path.
     */
    private MediaPlayer.OnCompletionListener CompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            mediaPlayer.stop();
            btnSample.setText(GetString(R.string.sample));
        }
    };

    /**
     * The player must be idle before setDataSource, which the click paths ensure by calling reset
     * first. Any failure is rethrown unchecked to the caller. "| |" serves as the pause label.
     */
    private void StartMedia(String sample) {
        try {
            mediaPlayer.setDataSource(sample);
            mediaPlayer.prepare();
            mediaPlayer.start();
            btnSample.setText("| |");
        } catch (Exception e) {
            throw new RuntimeException("Error play voice",e);
        }
    }

    /**
     * Playback stops when the screen leaves view, but the player is kept so the sample can restart
     * on return.
     */
    @Override
    protected void onStop() {
        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                btnSample.setText(GetString(R.string.sample));
            }
        }
        super.onStop();
    }

    /**
     * The player is released here and then set to null.
     */
    @Override
    protected void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        try{
            Thread.sleep(200);
            mediaPlayer.release();
            mediaPlayer = null;
        }catch (Exception ex){}
        try{
            // When PostPopulateData never ran, nothing was bound or registered, so unbindService
            // throws and the catch absorbs it. In that case unregisterReceiver is skipped as well.
            unbindService(serviceConnectionDownload);
            unregisterReceiver(downloadReceiver);
        }catch (Exception e){}
        super.onDestroy();
    }

    /**
     * Fetches the profile from the server to refresh the stored and displayed credit balance. It
     * runs in the background and then shows an error dialog or the new balance.
     */
    private class AsyncAuthenticate extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String sMessage = "";
        JSONObject jsonResult;

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject postData = new JSONObject();
                postData.put("Username", appSettings.getNickname());

                WebService webService = new WebService(getApplicationContext());
                webService.SetRequestType(WebService.WebRequestType.GET_PROFILE);
                dtoHttpRequest result = webService.HTTPSPostGetJson(postData);

                // When there is no JSON result, bStatus stays true and jsonResult stays null.
                // onPostExecute then takes the balance branch, and its catch absorbs the failure.
                if (result.HasJSONResult()){
                    jsonResult = result.GetJSONResult();
                    bStatus = jsonResult.getBoolean("Status");

                    if (!bStatus) {
                        sMessage = jsonResult.getString("Message");
                    }
                }
            } catch (Exception e) {
                bStatus = false;
                String localized = e.getLocalizedMessage();
                // Some exceptions have no message, so the exception's own text is used instead.
                sMessage = localized != null ? localized : e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            if (!bStatus) {
                // The server code INVALID_TOKEN is shown as a localized message. The dialog's OK
                // also closes this screen.
                if (sMessage.equals("INVALID_TOKEN")) {
                    sMessage = GetString(R.string.invalid_token);
                }

                new AlertDialog.Builder(MarketFantasy.this)
                        .setTitle(GetString(R.string.error))
                        .setMessage(sMessage)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                try {
                    // On success the server balance is saved locally and displayed, replacing any
                    // locally deducted value.
                    int balance = jsonResult.getInt("Balance");
                    dbUser.UpdateUserBalance(balance);
                    txtCredit.setText(String.valueOf(balance));

                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }
    }

    /**
     * Hands the bound ServiceDownload to svcDownload. Until onServiceConnected runs, the code that
     * calls svcDownload has no service to use.
     */
    private ServiceConnection serviceConnectionDownload = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceDownload.ServiceDownloadBinder serviceBinder = (ServiceDownload.ServiceDownloadBinder) binder;
            svcDownload = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            svcDownload = null;
        }
    };

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(item == null)
            return;

        // Broadcasts carry the item identifier in CONST.MESSAGE, and those for other items are
        // ignored. Each action is tested with its own if rather than an else chain.
        String id = intent.getStringExtra(CONST.MESSAGE);
        if(!id.equals(item.getIdentifier()))
            return;

        if(intent.getAction().equals(CONST.DOWNLOAD_COMPLETE)){
            layoutButton.setVisibility(View.VISIBLE);
            layoutDownload.setVisibility(View.GONE);

            btnDownload.setText(GetString(R.string.play));
        }

        if(intent.getAction().equals(CONST.DOWNLOAD_PROGRESS)){
            // The double progress is truncated: 42.9 becomes 42.
            int progress = (int)intent.getDoubleExtra(CONST.DOWNLOAD_PROGRESS_VALUE, 0);
            progressDownload.setProgress(progress);

            // The layouts are swapped only on the first progress update. Later updates only move
            // the bar.
            if(layoutButton.getVisibility() != View.GONE){
                layoutButton.setVisibility(View.GONE);
                layoutDownload.setVisibility(View.VISIBLE);
            }
        }

        if(intent.getAction().equals(CONST.DOWNLOAD_PACKING)){
            layoutButton.setVisibility(View.GONE);
            layoutDownload.setVisibility(View.VISIBLE);
            progressDownload.setProgress(100);
        }

        // Resets the progress UI, alerts the user and reloads the item. When online, it also
        // fetches the server balance, because a purchase may already have been deducted locally.
        if(intent.getAction().equals(CONST.DOWNLOAD_FAIL)){
            layoutButton.setVisibility(View.VISIBLE);
            layoutDownload.setVisibility(View.GONE);
            progressDownload.setProgress(0);

            ShowAlert(GetString(R.string.error), GetString(R.string.download_fail));
            // The item is read again, so its button acts on its state after the failure.
            loadData();

            if(AppSettings.hasInternet())
                new AsyncAuthenticate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        if(intent.getAction().equals(CONST.AUDIO_PROGRESS)){
        }

        // Fired once the service has the sample ready, so the "loading" label set at the request
        // gives way to playback.
        if(intent.getAction().equals(CONST.AUDIO_PLAY)) {
            if (id.equals(item.getIdentifier()))
                StartMedia(item.getSampleAudio());
        }
    }
    };

    /**
     * Back works offline. Every other control needs a connection, and every other path reads item,
     * so it expects the data to be loaded.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v == btnBack){
                onBackPressed();
                return;
            }
            if(!AppSettings.hasInternet()) {
                ShowAlert(GetString(R.string.error), GetString(R.string.no_internet_connection));
                return;
            }

            if(v == btnDownload){
                // A balance of 20 against a price of 30 opens the insufficient-credit dialog, but
                // 30 against 30 passes. Premium users and free items skip both checks and download
                // at once.
                if(item.getDownloadItem().getState() == CONST.STATE.ABLE_TO_PURCHASE) {
                    int isPremium = appSettings.getIsPremium();

                    if ((oUser.getBalance() < item.getPrice()) && isPremium == 0) {
                        InSufficientCredit();
                        return;
                    }

                    if ((item.getPrice() > 0) && isPremium == 0) {
                        ShowConfirmation();
                    } else {
                        DownloadFantasy();
                    }

                } else if (item.getDownloadItem().getState() == CONST.STATE.PURCHASED_REDOWNLOAD) {
                    DownloadFantasy();
                } else if (item.getDownloadItem().getState() == CONST.STATE.COMPLETED) {
                    PlayFantasy();
                }
            } else if(v == btnCancel) {
                    // Cancelling returns the item to the purchasable state and pauses the download
                    // in the service, then shows the buttons again.
                    item.getDownloadItem().setState(CONST.STATE.ABLE_TO_PURCHASE);
                    svcDownload.PauseDownload(item.getIdentifier());

                    layoutButton.setVisibility(View.VISIBLE);
                    layoutDownload.setVisibility(View.GONE);
            } else if (v == btnSample) {
                // Below API 23 there is no runtime prompt, so the code falls through and plays
                // with the permissions granted at install.
                if (     (ActivityCompat.checkSelfPermission(MarketFantasy.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                     ||  (ActivityCompat.checkSelfPermission(MarketFantasy.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ) {
                    // we don't have permission so prompt the user
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                        return;
                    }
                }

                // The button toggles playback. When nothing is playing, a local sample file is
                // played at once; otherwise the service is asked to fetch it, and the AUDIO_PLAY
                // broadcast starts it later.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    btnSample.setText(GetString(R.string.sample));
                }else{
                    mediaPlayer.reset();
                    File file = new File(item.getSampleAudio());
                    svcDownload.isDownloadingAudio(identifier);

                    if (file.exists()) {
                        StartMedia(file.getAbsolutePath());
                    } else {
                        svcDownload.DownloadSampleAudio(item);
                        btnSample.setText(GetString(R.string.loading));
                    }
                }
            } else if (v == txtAuthor) {
                // author is null until a successful response, so the tap is ignored before then.
                if (author != null) {
                    MarketAuthorActivity.startActivity(MarketFantasy.this, author.getIdentifier());
                }
            }
        }
    }
}
