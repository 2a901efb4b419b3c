/*
 * Shows the first page of the device setup guide: it lists the instruction lines from a string
 * array and its Next button asks the hosting DeviceSetup activity for page 1.
 */
package com.elretro.ap7.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elretro.ap7.DeviceSetup;
import com.elretro.ap7.R;

public class DeviceSetupOne extends Fragment
{	
	private ViewGroup rootView;
	
	private DeviceSetup oParent;
	
	private TextView txtInst;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		rootView = (ViewGroup) inflater.inflate(R.layout.device_setup_one, container, false);
				
		InitPage();
		
		return rootView;
	}	
	
	private void InitPage()
	{	
		// The cast requires the inflated view's context to be a DeviceSetup; otherwise it throws
		// ClassCastException.
		oParent = (DeviceSetup)rootView.getContext();
		txtInst = (TextView)rootView.findViewById(R.id.txtInst);
		
		String insts ="";
		String[] instSplit = oParent.getResources().getStringArray(R.array.device_setup_1a);
		for (String s : instSplit)
		{
			// Every line, the last included, gets a trailing newline, so the text ends with a line
			// break.
			insts += s + "\n";
		}
		txtInst.setText(insts);
		
		Button btnNext = (Button)rootView.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{	
				oParent.NextPage(1);
			}
		});
	}
}
