/*
 * Shows a product detail screen: a swipeable image pager with previous and next buttons, a block
 * of spec lines built at runtime with bold labels, and an embedded WebView that opens an order
 * page when the buy button is pressed. One click listener handles all four buttons by comparing
 * the clicked view. The back key first walks the WebView's history, then hides the WebView, and
 * only then leaves the screen. Links inside the WebView stay there only for the shop and PayPal
 * hosts; any other link goes to an external viewer.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class DevicePurchase extends BaseActivity {

	private LinearLayout layoutDescription;
	private Button btnBack, btnBuy;
	private ImageButton btnPrev, btnNext;
	private TextView txtName, txtPrice, txtPriceExtra, txtReviewRate, txtReview, txtDescription;
	private ScrollView scroll;
	private ViewPager pagerImage;
	private ImagePagerAdapter mAdapter; 
	/**
	 * Drawable resource IDs shown by the pager, one page per entry; both getCount and the
	 * next-button clamp read its size.
	 */
	private ArrayList<Integer> maImage;
	/**
	 * Stays hidden until the buy button is pressed, and its visibility decides what the back key
	 * does.
	 */
	private WebView webPurchase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_purchase);
		InitPage();
	}

	private void InitPage()
	{
		maImage = new ArrayList<Integer>();
		webPurchase = (WebView) findViewById(R.id.webPurchase);
		pagerImage = (ViewPager) findViewById(R.id.pagerImage);
		scroll = (ScrollView) findViewById(R.id.scroll);
		txtName = (TextView) findViewById(R.id.txtName); 
		txtPrice = (TextView) findViewById(R.id.txtPrice); 
		txtPriceExtra = (TextView) findViewById(R.id.txtPriceExtra); 
		txtReviewRate = (TextView) findViewById(R.id.txtReviewRate); 
		txtReview = (TextView) findViewById(R.id.txtReview); 
		txtDescription = (TextView) findViewById(R.id.txtDescription); 
		btnPrev = (ImageButton) findViewById(R.id.btnPrev);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBuy = (Button) findViewById(R.id.btnBuy);
		// The adapter reads maImage on each call, so the list must already exist when the pager
		// first asks for its count, which is why it is created at the top of this method.
		mAdapter = new ImagePagerAdapter(this);
		pagerImage.setAdapter(mAdapter);

		ClickListener click = new ClickListener();
		btnBack.setOnClickListener(click);
		btnBuy.setOnClickListener(click);
		btnPrev.setOnClickListener(click);
		btnNext.setOnClickListener(click);

		layoutDescription = (LinearLayout) findViewById(R.id.layoutDescription);
		ArrayList<TextView> maText = new ArrayList<TextView>();
		// Each spec line is a label and value pair turned into one styled TextView, and the rows
		// are added to layoutDescription in list order.
		maText.add(CreateTextView(GetString(R.string.dimensions), "3.1\" x 1.5\" x 0.9\" (78 x 37 x 22 mm)"));
		maText.add(CreateTextView(GetString(R.string.shipping_weight), "1.63 oz (46g)"));
		maText.add(CreateTextView(GetString(R.string.model_number), "VB21"));
		maText.add(CreateTextView(GetString(R.string.requirements), GetString(R.string.model_requirement)));

		for( TextView text : maText)
		{
			layoutDescription.addView(text);
		}
		// JavaScript is switched on here, before any page is loaded, because loading only starts
		// from the buy button.
		webPurchase.getSettings().setJavaScriptEnabled(true);
	}	
	/**
	 * Builds one full-width, padded text row that reads "title description" with only the title in
	 * bold; for title "Model Number" and value "VB21" the text is "Model Number VB21" and
	 * characters 0 to 11 are bold, so the space and the value stay plain.
	 */
	private TextView CreateTextView(String TitleText,  String DescriptionText )
	{
		TextView text = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(params);
		text.setTextColor(getResources().getColor(R.color.light_gray));
		text.setTextSize(15);

		int padding = getResources().getDimensionPixelSize(R.dimen.playscreenview_ten_margin);
		text.setPadding(padding, padding, padding, padding);

		String txt = TitleText + " " + DescriptionText;

		// Title part in bold
		Spannable WordtoSpan = new SpannableString(txt);  
		WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, TitleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		text.setText(WordtoSpan, TextView.BufferType.SPANNABLE);
		return text;
	}

	private class ImagePagerAdapter extends PagerAdapter
	{
		private Context context;

		public ImagePagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return maImage.size();
		}

		/**
		 * instantiateItem returns the ImageView itself as the page key, so a page matches its key
		 * by identity.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((ImageView) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(context);
			image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			// The position indexes maImage directly, and the pager only asks for positions below
			// getCount.
			image.setImageResource(maImage.get(position));
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}
	}

	private class ClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(v == btnBack)			
				onBackPressed();
			else if (v == btnBuy){
				webPurchase.setVisibility(View.VISIBLE);
				webPurchase.loadUrl("https://www.shop.example/ordernow.aspx");
				// Each buy click reloads the order page and installs a new client.
				webPurchase.setWebViewClient(new WebClient());
			}
			else if(v == btnPrev)
			{
				// Steps back one page with a floor of 0: from page 3 it goes to 2, and from page 0
				// it stays at 0.
				pagerImage.setCurrentItem( pagerImage.getCurrentItem() - 1 > 0 ?  pagerImage.getCurrentItem() - 1 :  0  );
			}
			else if(v == btnNext)
			{
				// Steps forward one page but never past the last index, size minus one; on the
				// last page it selects the current page again.
				pagerImage.setCurrentItem( pagerImage.getCurrentItem() + 1 < maImage.size()  ?  pagerImage.getCurrentItem() + 1 :  pagerImage.getCurrentItem() );
			}
		}		
	}

	@Override
    public void onBackPressed() {
        // Back works in three stages: go back in WebView history if there is any, otherwise close
        // a visible WebView, otherwise leave the activity as usual.
        if (webPurchase.canGoBack()) {
        	webPurchase.goBack();
        } else if(webPurchase.getVisibility() == View.VISIBLE){
        	webPurchase.setVisibility(View.GONE);
        } else {
            // Let the system handle the back button
            super.onBackPressed();
        }
    }
	
	// Shop and PayPal pages stay in the WebView; other links open externally
	private class WebClient extends WebViewClient{
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // getHost can return null for a URL without a host, and putting the literal on the
            // left makes that case fall to the external branch instead of throwing.
            if("www.shop.example".equals(Uri.parse(url).getHost()) || "www.paypal.com".equals(Uri.parse(url).getHost())) 
            {               
                return false;
            }
            else 
            {
	            // Returning true tells the WebView the load was handled here, so the page it shows
	            // does not change.
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));         
	            startActivity(intent);
	            return true;
            }
        }
	}
}
