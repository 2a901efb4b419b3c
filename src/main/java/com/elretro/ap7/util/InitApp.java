/*
 * Copies every file in the app's "ambience" asset folder into a private app directory of the same
 * name. Prepare must run first: it resolves that directory's path and sets the flag
 * CopyResourceToSD checks, which returns false otherwise. A failure on one file is logged, makes
 * the result false, and the loop moves on to the next file.
 */
package com.elretro.ap7.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InitApp {
	private final String AMBIENCE	= "ambience";
	private final String PAGENAME 	= "InitApp";
	
	private String PATH_AMBIENCE	= "";
	private Context context;
	private boolean mbSDMounted	=false;
	
	public InitApp(Context ctx)
	{
		context	= ctx;
	}
	
	/**
	 * getDir creates the directory if needed. This method returns true in every case.
	 */
	public boolean Prepare()
	{
		File filedir = context.getDir(AMBIENCE, Context.MODE_PRIVATE);
		PATH_AMBIENCE 	= filedir.getAbsolutePath()+"/";

		mbSDMounted		= true;
		
		return	mbSDMounted;
	}
	
	public boolean CopyResourceToSD()
	{
		if (mbSDMounted == false)
			return false;

		boolean bResult	= true;
		
		try
		{
			File dir	= new File(PATH_AMBIENCE);
			if (!dir.exists()) 
			{
				dir.mkdirs(); // Create the directory when it doesn't exist
			}			
			
			AssetManager assetManager	= context.getResources().getAssets();
			String files[]	= null;
			
			try {
				files			= assetManager.list(AMBIENCE);
			} catch (Exception ex) {
				VibeLog.e(PAGENAME, ex);
				bResult		= false;
			}
			
			int i			= 0;
			// If listing failed, files is null; the NullPointerException from files.length is
			// caught by the outer catch, and the method returns the false already set.
			while (i<files.length)
			{
				InputStream in		= null;
				OutputStream out 	= null;
				try
				{
					in		= assetManager.open(AMBIENCE+"/"+files[i]);
					out 	= new FileOutputStream(PATH_AMBIENCE+files[i]);
					
					copyFile(in, out);
					
					in.close();
			        out.flush();
			        out.close();
				}
				catch (Exception e)
				{
					VibeLog.e(PAGENAME, e);
					bResult		= false;
				}
				finally
				{
					try { if (in != null) in.close(); } catch (IOException e) { VibeLog.e(PAGENAME, e); }
					try { if (out != null) out.close(); } catch (IOException e) { VibeLog.e(PAGENAME, e); }
				}
				
				i++;
			}
		}
		catch (Exception e)
		{
			VibeLog.e(PAGENAME, e);
		}
		
		return bResult;
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1; closing both streams is left to the
	 * caller.
	 */
	public void copyFile(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[4096];
	    int read;
	    while ((read = in.read(buffer)) != -1)
	    {
	      out.write(buffer, 0, read);
	    }
	}
}
