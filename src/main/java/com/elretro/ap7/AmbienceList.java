/*
 * Shows the ambiences read through dalFantasy as a list and returns the tapped entry to the
 * calling activity as a RESULT_OK Intent, then finishes. onResume refills the list the adapter
 * holds and notifies the adapter. onBackPressed is overridden empty, so Back leaves the screen
 * open.
 */
package com.elretro.ap7;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dto.dtoAmbience;

import java.util.ArrayList;

public class AmbienceList extends BaseActivity{
	//objects
	private AmbienceListAdapter moListAdapter;
	/**
	 * Same instance given to the adapter, so it is cleared and refilled in place and never
	 * replaced.
	 */
	private ArrayList<dtoAmbience> asListItem = new ArrayList<dtoAmbience>();
	private final String PATH_AMBIENCE = AppSettings.GetPathAmbience();
	
	private ListView lv;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		PAGENAME = "AmbienceList";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ambience_list);
				
		moListAdapter = new AmbienceListAdapter(this, R.layout.item_list_ambience, asListItem);
		
		lv = (ListView) findViewById(R.id.listItem);
		lv.setAdapter(moListAdapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {			
				dtoAmbience o = (dtoAmbience) moListAdapter.getItem(position);

				int nAmbience = o.getID();
				Intent data = new Intent();
				// Entries with an ID of 0 or less send 0 and empty strings, so the caller gets no
				// file paths.
				if (nAmbience>0){					
					
					data.putExtra("ID", nAmbience);
					data.putExtra("Title", o.getName());
					// Stored names are joined to the ambience folder path, which init builds with
					// a trailing slash.
					data.putExtra("Filename", PATH_AMBIENCE + o.getFilename());
										
					data.putExtra("Image", PATH_AMBIENCE + o.getImage());					
				}else{
					data.putExtra("ID", 0);
					data.putExtra("Title", "");
					data.putExtra("Filename", "");
					data.putExtra("Image", "");					
				}

				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed(){}
	
	private void GetItemList(){

		dalFantasy dal = new dalFantasy(this);
		
		asListItem.clear();
		asListItem.addAll(dal.GetAmbiences());		
	}

	@Override
	public void onResume(){
		super.onResume();
		//load the latest	
		if (moListAdapter!=null){
			GetItemList();
			moListAdapter.notifyDataSetChanged();
		}
	}
	

}
