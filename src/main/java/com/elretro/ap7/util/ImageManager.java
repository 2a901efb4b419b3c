/*
 * Loads bitmaps into ImageViews off the UI thread, using a memory cache and a file cache.
 * DisplayImage records in mapImageViews the URL each view wants, serves a memory-cache hit at
 * once, and otherwise shows the placeholder and queues a PhotosLoader on a five-thread pool. The
 * loader calls getBitmap, which decodes the cached file if present. Otherwise it fetches the image
 * over HTTP, by a JSON POST to the shared-photo service, or from a local path, writes it to that
 * file and decodes it with downsampling. The result goes into the memory cache and is posted to
 * the UI thread by BitmapDisplayer, and mapImageViews is checked before and after so a view reused
 * for another URL does not get the old image.
 */
package com.elretro.ap7.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.widget.ImageView;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.R;
import com.elretro.ap7.service.ApacheSecureSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class ImageManager {
	
	/**
	 * Tag passed to VibeLog for every error logged by this class.
	 */
	private final String PAGENAME 	= "ImageManager";
	
    /**
     * Shared by the UI thread and the loader threads, keyed by the full URL string.
     */
    MemoryCache memoryCache		 	= new MemoryCache();
    FileCache fileCache;
    /**
     * Holds the latest URL asked for each view. Weak keys let discarded views be collected without
     * removal here. The synchronized wrapper covers the lookups made from loader threads.
     */
    private Map<ImageView, String> mapImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
    /**
     * Appended to a shared-photo name before hashing, which gives the file name of its full-size
     * copy.
     */
    public final String ORIGINAL_EXTENSION	= "_ori";
    private Context _context;
    
    //Settings
    public final int EMPTY_STUB = 0;
    /**
     * Shown while a load is pending (unless 0) and whenever a load returns null.
     */
    private int stub_id 	= R.drawable.transparent;
    private boolean mbShowRounded = false;
    /**
     * Set while ReDisplayImage runs, so a nested call during its reload returns at once.
     */
    private boolean mbDisplaying = false;
    private String msCopyFileAs  = "";
    private double mnRoundCorner 	= 0.50;
    private String msSender 	= "";
    private String msRecipient	= "";
    /**
     * Bounds used by getBitmap to decide whether a fetched image is downsampled; 220 by 220 unless
     * changed.
     */
    private int mnResizeWidth	= 220;
    private int mnResizeHeight	= 220;

	
	/**
	 * The context must be an Activity, because PhotosLoader casts it to post results to the UI
	 * thread.
	 */
	public ImageManager(Context context)
	{
        fileCache = new FileCache(context);

        // A fixed pool, so at most five fetch-and-decode jobs run at the same time and the rest
        // wait in its queue.
        executorService = Executors.newFixedThreadPool(5);
        
        _context	= context;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size that keeps only the pixels inside the
	 * largest centred circle. For example, a 200x120 input gets radius 60 centred at (100, 60),
	 * and everything outside that circle is transparent. The input bitmap is only read.
	 */
	public Bitmap CropImageToCircle(Bitmap bmpBitmap)
	{
        int w = bmpBitmap.getWidth();
        int h = bmpBitmap.getHeight();
 
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
 
        Paint paint = new Paint();
        Rect destRect = new Rect(0, 0, w, h);
        int radius = (w > h) ? (h / 2) : (w / 2);
 
        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so the area outside the circle keeps alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242); // Dark Gray
        // The opaque circle acts only as a mask; its gray never shows, because SRC_IN below takes
        // colour from the source wherever the circle left alpha.
        canvas.drawCircle(w / 2, h / 2, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmpBitmap, destRect, destRect, paint);
 
        return output;
	}
	
	/**
	 * Sets the view directly, so it must be called on the UI thread. Values of four characters or
	 * fewer are ignored, which also keeps the substring(0, 4) in getBitmap in range.
	 */
	public void DisplayImage(String url, ImageView imageView)
	{
		if (url.length() <= 4)
			return;
		
        // Registering before the lookup makes any earlier loader for this view see it as reused,
        // so that loader drops its result.
        mapImageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap!=null)
        {
        	// The crop is applied each time the bitmap is shown. The cached bitmap stays
        	// uncropped, so turning rounding off later still shows the full image.
        	if (mbShowRounded == true)
        	{
        		bitmap = CropImageToCircle(bitmap);
        	}
        	
        	imageView.setImageBitmap(bitmap);
        }
        else
        {
            QueuePhotoToLoad(url, imageView);
            if(stub_id!=0)
            { 
            	imageView.setImageResource(stub_id);
            }
        }
    }
        
	private void QueuePhotoToLoad(String url, ImageView imageView)
    {
		dtoPhotoToLoad p = new dtoPhotoToLoad(url, imageView);
        executorService.submit(new PhotosLoader(p));
    }

    /**
     * Runs on a loader thread. Any exception in the fetch or decode is logged, not thrown, and the
     * method returns whatever bitmap was decoded, possibly null.
     */
    private Bitmap getBitmap(String url)
    {
    	URL imageurl 				= null;
    	HttpURLConnection conn		= null;
    	InputStream inputStream		= null;
        File f=fileCache.getFile(url);
        Bitmap b = null;

        //from SD cache
        try {
        	// decodeFile returns null for a missing or undecodable file, which sends the request
        	// on to the fetch below.
        	b = BitmapFactory.decodeFile(f.getPath());
        }
        catch (OutOfMemoryError oe)
        {
        	VibeLog.e(PAGENAME, "Not enough memory getBitmap:200");
        	// Dropping every cached bitmap frees heap before the fetch and the second decode
        	// attempt.
        	memoryCache.clear();
        }
        
        if(b != null)
        {
            return b;
        }
            
        //from web, shared photo service or local file
        try {

        	String sFilename		= f.getPath();
            boolean mbNeedResize 	= false;

            // The case-insensitive "http" prefix also matches https URLs.
            if (url.substring(0, 4).equalsIgnoreCase("http"))
            {
            	imageurl	= new URL(url);
            	conn 		= (HttpURLConnection) imageurl.openConnection();

            	conn.setRequestMethod("GET");
            	conn.setConnectTimeout(30000);
            	conn.setReadTimeout(30000);
            	conn.setInstanceFollowRedirects(true);
            	inputStream		= new BufferedInputStream(conn.getInputStream());

            	OutputStream output 	= new BufferedOutputStream(new FileOutputStream(sFilename), 512);
            	byte data[]				= new byte[512];

            	int count;
            	while ((count=inputStream.read(data, 0, 512)) >= 0)
            	{
            		output.write(data, 0, count);
            	}

            	output.flush();
            	output.close();
            	inputStream.close();

            	conn.disconnect();
            }
            else if (url.length() == 24)
            {
            	final String sURLFile	= "https://secure.example/WebService/Service.svc/downloadsharedphoto";
            	
                org.apache.http.client.HttpClient httpClient 	= GetHttpsClient();
                HttpPost httpPost 								= new HttpPost(sURLFile);
                
                JSONObject jsonObject							= new JSONObject();
                
                jsonObject.put("Username"			, AppSettings.getNicknameStatic());
                jsonObject.put("PartnerUsername"	, AppSettings.getPartnerNickStatic());
                jsonObject.put("Filename"			, url);
               
                httpPost.setEntity(new StringEntity(jsonObject.toString()));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setHeader("AuthField1", AppSettings.getNicknameStatic());
                httpPost.setHeader("AuthField2", AppSettings.getTokenStatic());

                HttpResponse httpResp;

                //Fall back to the client pinned to the temporary certificate
                try
                {
                	httpResp 	= httpClient.execute(httpPost);
                }
                catch(Exception e)
                {
                	// If the first attempt throws, the request is sent again with the client pinned
                	// to the temporary certificate, and its failure goes to the outer catch.
                	httpClient	= GetHttpsClientTempCert();
                	httpResp	= httpClient.execute(httpPost);
                }

                // Only a 200 response with a positive Content-Length writes the file. In any other
                // case (including -1 for an unknown length) the cache file is not written by this
                // request.
                if (httpResp.getStatusLine().getStatusCode() == 200)
                {
                	HttpEntity entity = httpResp.getEntity();
                	if (entity != null)
                	{
                		InputStream instream 	= entity.getContent();
                		long size				= entity.getContentLength();
                		
                		if (size > 0)
                		{
                			OutputStream output 	= new FileOutputStream(sFilename);
                			byte data[]				= new byte[512];

                			int count;
                			while ((count=instream.read(data)) >= 0)
                			{
                				output.write(data, 0, count);
                			}

                			output.flush();
                			output.close();
                			instream.close();

                			// A second copy of the full-size download goes to the images folder
                			// under the hash of url + "_ori". It is needed because the cache file
                			// at sFilename may be overwritten below by a downscaled JPEG.
                			InputStream input1	= new FileInputStream(sFilename);
                			
                			String sOriName     = String.valueOf((url + ORIGINAL_EXTENSION).hashCode());
                			String sPath		= AppSettings.GetPathImages() + sOriName;
                			OutputStream output1 	= new FileOutputStream(sPath);
                			
                			while ((count=input1.read(data)) >= 0)
                			{
                				output1.write(data, 0, count);
                			}

                			output1.flush();
                			output1.close();
                			input1.close();
                		}
                	}
                }

                // Each call builds its own client, so its connection manager is shut down here to
                // release its connections.
                httpClient.getConnectionManager().shutdown();
            }
            else
            {
            	// Any other value is treated as a local file path and copied into the cache file.
            	File imagefile		= new File(url);
            	inputStream			= new BufferedInputStream(new FileInputStream(imagefile));
            	OutputStream output	= new BufferedOutputStream(new FileOutputStream(sFilename), 512);
            	byte data[]			= new byte[512];

            	int count;
            	while ((count=inputStream.read(data, 0, 512)) >= 0)
            	{
            		output.write(data, 0, count);
            	}

            	output.flush();
            	output.close();
            	inputStream.close();
            }

        	int nWidth			= mnResizeWidth;
        	int nHeight			= mnResizeHeight;
            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();

            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            bmpOptions.inJustDecodeBounds 	= true;
            BitmapFactory.decodeFile(sFilename, bmpOptions);
            int iOriWidth 					= bmpOptions.outWidth;
            int iOriHeight 					= bmpOptions.outHeight;

        	// The sample size comes from the shorter side. For a 1000x600 image against 220x220,
        	// 600/220 = 2.73 rounds to 3. For a 300x200 image, 200/220 = 0.91 rounds to 1 and is
        	// then raised to 2.
        	if (iOriWidth > nWidth || iOriHeight > nHeight)
        	{
        		int scalitudeX	= 1;
        		if (iOriWidth > iOriHeight)
        		{
        			scalitudeX	= Math.round((float)iOriHeight/(float)nHeight);		
        		}
        		else
        		{
        			scalitudeX	= Math.round((float)iOriWidth/(float)nWidth);		
        		}
        		
        		// A floor of 2 makes sure every image over the bounds is actually reduced, even
        		// when the rounded ratio is 1.
        		if (scalitudeX < 2)
        		{
        			scalitudeX = 2;
        		}
        		
        		bmpOptions.inSampleSize	= scalitudeX;
        		
        		mbNeedResize	= true;
        	}
        	
        	bmpOptions.inJustDecodeBounds = false;
            try
            {
            	b = BitmapFactory.decodeFile(sFilename, bmpOptions);
            }
            catch (OutOfMemoryError oe)
            {
            	VibeLog.e(PAGENAME, "Not enough memory getBitmap:370");
            	memoryCache.clear();
            	b = BitmapFactory.decodeFile(sFilename, bmpOptions);
            }
        	
            // Overwrites the cache file with the reduced bitmap as JPEG quality 80, so the next
            // cache read decodes the small version directly. If b is null, compress throws, and
            // the exception is logged in the catch below.
            if (mbNeedResize == true)
        	{
        		OutputStream fos = null;
        	    try {
        	        fos = new FileOutputStream(f);
        	        b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        	    } catch (Exception ex) {
        	    	VibeLog.e(PAGENAME, ex);
        	    } finally {
        	       try {
        	    	   if (fos != null)
        	    	   {
        	    		   fos.close();
        	    	   }
        	       } catch (Exception ex) {
        	       }
        	    }
        	}


			bmpOptions.inTempStorage = null;
        } catch (Exception ex){
			VibeLog.e(PAGENAME, ex);
        }
        
       return b;   
    }
    
    //Task for the queue
    private class dtoPhotoToLoad
    {
        /**
         * Pairs one URL with the view that asked for it, for a single queued load.
         */
        public String url;
        public ImageView imageView;
        
        public dtoPhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
    }
    
    /**
     * Pool task that fetches one image and hands it to the UI thread.
     */
    class PhotosLoader implements Runnable {
        dtoPhotoToLoad photoToLoad;
        PhotosLoader(dtoPhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
            // Skips the fetch entirely when the view has already been given another URL.
            if(ImageViewReused(photoToLoad))
                return;

            Bitmap bmp=getBitmap(photoToLoad.url);
            // The bitmap is cached before the second reuse check, so the work still serves later
            // requests. A null result is stored too, and because get returns null for it, the next
            // DisplayImage of that URL loads again.
            memoryCache.put(photoToLoad.url, bmp);

            if(ImageViewReused(photoToLoad))
                return;

            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
            Activity a=(Activity)_context;
            a.runOnUiThread(bd);
        }
    }
    
    /**
     * Returns true when the view has no entry (for example after Close) or its latest URL differs
     * from this task's URL.
     */
    private boolean ImageViewReused(dtoPhotoToLoad photoToLoad)
    {
        String tag=mapImageViews.get(photoToLoad.imageView);
        if(tag==null || !tag.equals(photoToLoad.url))
            return true;
        
        return false;
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        dtoPhotoToLoad photoToLoad;
        
        public BitmapDisplayer(Bitmap b, dtoPhotoToLoad p){
        	bitmap=b;
        	photoToLoad=p;
        }
        
        @Override
        public void run()
        {
            // Checked again on the UI thread, because another DisplayImage may have run while this
            // runnable waited in the queue.
            if(ImageViewReused(photoToLoad))
                return;

            if(bitmap!=null)
            {
            	if (mbShowRounded == true)
            	{
            		bitmap = CropImageToCircle(bitmap);
            	}
            	
            	photoToLoad.imageView.setImageBitmap(bitmap);
            }
            else
            {
                photoToLoad.imageView.setImageResource(stub_id);
            }
        }
    }

    /**
     * Forces a fresh load by deleting the URL's memory and file cache entries. It does this only
     * when some registered view currently maps to that URL; otherwise the call does nothing.
     */
    public void ReDisplayImage(String url, ImageView imageView)
    {
    	if (mbDisplaying == true)
    		return;
    	
    	mbDisplaying = true;
    	
    	if (mapImageViews.containsValue(url) == true)
    	{
    		memoryCache.remove(url);
    		fileCache.removeFile(url);
    		
    		DisplayImage(url, imageView);
    	}

    	mbDisplaying = false;
    }

    /**
     * Emptying the view map makes in-flight loaders treat every view as reused and drop their
     * results. Cached files and the thread pool are left as they are.
     */
    public void Close()
	{
        mapImageViews.clear();
        memoryCache.clear();
	}
    
    public void SetShowRounded(boolean bShowRounded)
    {
    	mbShowRounded	= bShowRounded;
    }
    
    public void SetRoundCorner(double nRoundCorner)
    {
    	mnRoundCorner	= nRoundCorner;
    }
    
    public void SetDetaultImage(int nDefaultImage)
    {
    	stub_id		= nDefaultImage;
    }
    
    public void SetCopyFileAs(String sCopyAs)
    {
    	msCopyFileAs	= sCopyAs;
    }

    /**
     * Affects only images fetched afterwards; cache files already written keep their earlier size.
     */
    public void SetResizeWidth(int nResizeWidth)
    {
    	mnResizeWidth	= nResizeWidth;
    }

    public void SetResizeHeight(int nResizeHeight)
    {
    	mnResizeHeight	= nResizeHeight;
    }
    
    /**
     * Maps each URL to a file in AppSettings.GetPathImages() named by the decimal
     * String.valueOf(url.hashCode()), which can be negative, for example "-1234".
     */
    public class FileCache {
        
        private File cacheDir;
        
        public FileCache(Context context)
        {
            // Both branches choose the same directory, so the storage state does not change where
            // files go.
            if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            {
            	android.os.Environment.getExternalStorageDirectory();
            	cacheDir = new File(AppSettings.GetPathImages());
            }
            else
            {
            	cacheDir = new File(AppSettings.GetPathImages());
            }

            if (!cacheDir.exists())
            {
                cacheDir.mkdirs();
            }
        }
        
        public File getFile(String url)
        {
            String filename	= String.valueOf(url.hashCode());
            File f = new File(cacheDir, filename);

            return f;
        }
        
        public void removeFile(String url)
        {
            String filename=String.valueOf(url.hashCode());
            File f = new File(cacheDir, filename);
            
            if (f.exists())
            {
            	f.delete();
            }
        }
        
        /**
         * Deletes every file in the directory, including the "_ori" full-size copies, since
         * getBitmap writes them to the same images path.
         */
        public void clear()
        {
            File[] files=cacheDir.listFiles();
                
            for(File f:files)
			{
            	f.delete();
			}
        }
    }
    
    /**
     * Tracks an estimate of the total bytes held. Once the total passes the limit, the whole map
     * is emptied instead of evicting one entry at a time.
     */
    public class MemoryCache
    {
        /**
         * Access order set to true moves each key read to the end of the iteration order.
         */
        private Map<String, Bitmap> map 		= Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
        private long size 						= 0;//current allocated size
        private long limit 						= 1000000;//max memory in bytes

        
        /**
         * For example, a 64 MB maximum heap gives a limit of about 12.8 MB.
         */
        public MemoryCache(){
            //use a fifth of the available heap size
            limit = Runtime.getRuntime().maxMemory()/5;
        }
        
        public void setLimit(long new_limit){
        }
        
        public Bitmap get(String key)
        {
        	try
        	{
        		if (map.containsKey(key) == false)
        			return null;

                return map.get(key);
        	}
        	catch (NullPointerException ex)
        	{
        		return null;
        	}
        }
        
        public void put(String key, Bitmap bitmap)
        {
        	try
        	{
                if (map.containsKey(key))
                {
                	// Subtracts the replaced bitmap first, so storing the same key twice does not
                	// count it twice.
                	size -= getSizeInBytes(map.get(key));	
                }
                
                map.put(key, bitmap);
                size += getSizeInBytes(bitmap);
                checkSize();        		
        	}
        	catch (Throwable th)
        	{
        		th.printStackTrace();
        	}
        }
        
        public void remove(String key)
        {
        	try
        	{
                if (map.containsKey(key))
                {
                	size -= getSizeInBytes(map.get(key));	
                	map.remove(key);
                	
	                checkSize();
                }
        	}
        	catch (Throwable th)
        	{
        		th.printStackTrace();
        	}
        }

        public void checkSize()
        {
            if (size > limit)
            {
                clear();
            }
        }
        
        public void clear()
        {
        	size	= 0;
            map.clear();
            System.gc();
        }
        
        /**
         * Row bytes times height; for example, a 220x220 ARGB_8888 bitmap is 880 × 220 = 193,600
         * bytes.
         */
        public long getSizeInBytes(Bitmap bitmap)
        {
            if(bitmap == null)
                return 0;
            
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        
    }
    
	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy without
	 * notice, and neither stream is closed here.
	 */
	public void CopyStream(InputStream is, OutputStream os)
	{
        final int buffer_size = 1024;
        try
        {
                byte[] bytes = new byte[buffer_size];
                
                for(;;)
                {
                  int count = is.read(bytes, 0, buffer_size);
                  if(count == -1)
                      break;
                  os.write(bytes, 0, count);
                }
        }
        catch(Exception ex){}
    }

	/**
	 * Returns a one-element list built from the PEM certificate in CONST, for the HTTPS socket
	 * factory.
	 */
	private List<X509Certificate> checkSSLCertificate() throws Exception {
		final String pemcert = CONST.PINNED_CERTIFICATE;
		List<X509Certificate> pinnedCerts = new ArrayList<X509Certificate>();
		
		pinnedCerts.add(CertpinningUtil.convertToX509Certificate(pemcert));
		
		return pinnedCerts;
	}
	
	private List<X509Certificate> checkSSLCertificateTemp() throws Exception {
		final String temppemcert	= CONST.TEMP_PINNED_CERTIFICATE;
		List<X509Certificate> pinnedCerts = new ArrayList<X509Certificate>();
		
		pinnedCerts.add(CertpinningUtil.convertToX509Certificate(temppemcert));
		Log.i("HttpsClientTempCert", "CHANGED");
		
		return pinnedCerts;
	}
	
	/**
	 * Builds a new client with its own connection manager on each call, so the caller shuts it
	 * down. If the certificate cannot be converted, no https scheme is registered, so https
	 * requests through this client fail at execute. In getBitmap that failure triggers the retry
	 * with the temporary certificate.
	 */
	public HttpClient GetHttpsClient()
	{
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		
		HttpClient httpclient = null;

		int timeoutConnection	= 20000;
		int timeoutSocket 		= 20000;
		
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		try{
			registry.register(new Scheme("https", new ApacheSecureSocketFactory(null, checkSSLCertificate(), true, false), 443));
		} catch (Exception e) {
		}			

		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
		httpclient = new DefaultHttpClient(ccm, params);

		return httpclient;
	}

	// Same as GetHttpsClient, pinned to the temporary certificate
	public HttpClient GetHttpsClientTempCert()
	{
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		HttpClient httpclient = null;

		int timeoutConnection	= 20000;
		int timeoutSocket 		= 20000;

		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		try{
			registry.register(new Scheme("https", new ApacheSecureSocketFactory(null, checkSSLCertificateTemp(), true, false), 443));
		} catch (Exception e) {
		}			

		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
		httpclient = new DefaultHttpClient(ccm, params);

		return httpclient;
	}
}
