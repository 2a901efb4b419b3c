/*
 * Keeps the last-used device of each local owner in the SQLite table Device, through the shared
 * DBAdapter and filtered by the nickname read at construction. AddDevice deletes the owner's rows
 * before inserting, so each owner normally has one row, which GetLastDevice reads back. On a fresh
 * database, Recreate must run first to create the table.
 */
package com.elretro.ap7.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.dto.dtoDevice;

import java.util.ArrayList;

public class dalDevice {
    private final Context context;   
    private DBAdapter db;
    /**
     * Set to false in the constructor; nothing here changes it, so GetIsOpen returns false.
     */
    private boolean mbIsOpen;
    private String msNickname;

    public dalDevice(Context ctx) 
    { 
        this.context = ctx;
    	mbIsOpen = false;
    	msNickname = AppSettings.getNicknameStatic();
        db = DBAdapter.getInstance(context);
    } 

	/**
	 * Drops Device when present and recreates it empty for every owner. If the sqlite_master query
	 * returns null, nothing is created.
	 */
	public void Recreate(){
		Cursor cursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='Device';");
		 
		if (cursor != null ) {   
	         if (cursor.getCount() > 0 ) {
				db.ExecSQL ("DROP TABLE IF EXISTS Device; ");
	         }
	         
	         db.ExecSQL ("CREATE TABLE Device (_id INTEGER  PRIMARY KEY, DeviceName TEXT NOT NULL, DeviceAddress TEXT NOT NULL, DeviceVersion TEXT, BTVersion INTEGER, Owner TEXT NOT NULL); ");

	    	 cursor.close();
		}		
	}

	
	/**
	 * Copies only name and address; the version fields keep their dtoDevice defaults.
	 */
	public ArrayList<dtoDevice> GetDeviceList(){
		
		// Get array list object from database
		ArrayList<dtoDevice> DeviceList = new ArrayList<dtoDevice>();
		String lsSQL; 
		lsSQL = "SELECT _id, DeviceName, DeviceAddress FROM Device WHERE Owner='"+ String.valueOf(msNickname).replace("'", "''") +"' ";
		Cursor cursor = db.QuerySQL (lsSQL);
		if (cursor != null) {
			// Extract data.
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast ()) {
				String deviceName = cursor.getString(cursor.getColumnIndexOrThrow("DeviceName"));
				String deviceAddress = cursor.getString(cursor.getColumnIndexOrThrow("DeviceAddress"));
				
				dtoDevice device = new dtoDevice();
				device.setName(deviceName);
				device.setAddress(deviceAddress);
				DeviceList.add(device);
		     	
				cursor.moveToNext();
			}				        	
	        cursor.close();
		}
		return DeviceList;
	}

	/**
	 * Takes the highest _id, that is the last inserted row, and returns null when the owner has no
	 * device. If reading BTVersion fails, it stays 0.
	 */
	public dtoDevice GetLastDevice(){ 
		String lsSQL;
		lsSQL = "SELECT _id, DeviceName, DeviceAddress, DeviceVersion, BTVersion FROM Device WHERE Owner='"+ String.valueOf(msNickname).replace("'", "''") +"' ORDER BY _id DESC ";
		
		Cursor cursor = db.QuerySQL (lsSQL);
		
		dtoDevice device = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				// 	Get Values
				String deviceName = cursor.getString(cursor.getColumnIndexOrThrow("DeviceName"));
				String deviceAddress = cursor.getString(cursor.getColumnIndexOrThrow("DeviceAddress"));

				device = new dtoDevice(deviceName, deviceAddress);
				int btVersion = 0;
				try{
					btVersion = cursor.getInt(cursor.getColumnIndexOrThrow("BTVersion"));
				} catch(Exception e) {
					String error = e.getMessage();
				}
				device.setBTVersion(btVersion);
				device.setDeviceVersion(cursor.getString(cursor.getColumnIndexOrThrow("DeviceVersion")));
			}
			cursor.close();
		}		
		return device;
	}

	/**
	 * The select only checks whether the owner already has rows. Deleting them first leaves
	 * exactly one device for this owner. If QuerySQL returns null, nothing is inserted.
	 * ContentValues binds the values, so no quote doubling is needed.
	 */
	public void AddDevice(dtoDevice poDevice){

		String lsSQL;
		lsSQL = "SELECT _id, DeviceName, DeviceAddress FROM Device WHERE Owner='"+ String.valueOf(msNickname).replace("'", "''") +"' "; 
		
		Cursor cursor = db.QuerySQL(lsSQL);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				db.ExecSQL ("DELETE FROM Device WHERE Owner='"+ String.valueOf(msNickname).replace("'", "''") +"' ");
			}
			ContentValues values = new ContentValues();
			values.put("DeviceName", poDevice.getName());
			values.put("DeviceAddress", poDevice.getAddress());
			values.put("DeviceVersion", poDevice.getDeviceVersion());
			values.put("BTVersion", poDevice.getBTVersion());
			values.put("Owner", msNickname);
			db.Insert("Device", values);
			cursor.close();
		}		

	}
	
	/**
	 * Removes only this owner's devices; other owners' rows remain.
	 */
	public void ClearDevice(){ 
		db.ExecSQL ("DELETE FROM Device WHERE Owner = '"+ String.valueOf(msNickname).replace("'", "''") +"' ");
	}

	public boolean GetIsOpen(){
		return mbIsOpen;
	}
}
