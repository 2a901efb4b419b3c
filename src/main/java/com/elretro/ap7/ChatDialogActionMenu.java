/*
 * Activity that shows a titled list of action labels, one inflated row per label, and reacts to a
 * tap on a row. Rows are built once in InitPage from asMenuItem; each row's listener captures its
 * own label and passes it to OnClickMenu, which matches the label text to a target activity.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ChatDialogActionMenu extends BaseActivity	{

	private TextView lblTitle;
	private LinearLayout layoutList;
	/**
	 * InitPage appends to this list without clearing it, so a second call would add every row
	 * again.
	 */
	private ArrayList<String> asMenuItem = new ArrayList<String>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	PAGENAME = "ChatDialogMenu";
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.chat_dialog_menu);
	    
	    InitPage();
	}

    private void InitPage(){ 
		lblTitle = (TextView) findViewById(R.id.lblTitle);
		layoutList = (LinearLayout) findViewById(R.id.layoutList);
		
		lblTitle.setText( "Select Action" );
		
		asMenuItem.add(GetString(R.string.request_vibe));
		asMenuItem.add(GetString(R.string.take_photo));
		asMenuItem.add(GetString(R.string.select_from_gallery));
		
		for (int i = 0; i < asMenuItem.size(); i++){
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View itemView = inflater.inflate(R.layout.item_list_label, null);

	        final String item = asMenuItem.get(i);
	        if (item != null) {
		        TextView txtTitle = (TextView) itemView.findViewById(R.id.txtItem);
		        txtTitle.setText(item);
	        }

	        // Hides the first row's top border so the list doesn't open with a divider above its
	        // first item.
	        if (i == 0){
	        	View lineTop =itemView.findViewById(R.id.lineBorderTop1);
	        	lineTop.setVisibility(View.INVISIBLE);
	        }
	        
	        itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				        OnClickMenu(item);
				}
	        });
	
	        layoutList.addView(itemView);
		}

     }

    /**
     * Matches the label case-insensitively against fixed text; a label matching neither leaves the
     * intent null, so the tap starts nothing.
     */
    private void OnClickMenu(String menuItem){
		Intent i = null;

		if ( menuItem.equalsIgnoreCase( "My Profile" )) { 	    	
			i = new Intent(getApplicationContext(), UserProfile.class);
		} else if ( menuItem.equalsIgnoreCase( "Privacy Settings" )) {
			i = new Intent(getApplicationContext(), UserSecurity.class);
		}
		
		if (i!=null) startActivity(i);
    }

}
