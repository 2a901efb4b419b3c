/*
 * Keeps a local SQLite catalogue of market items in FantasyLibrary and a per-user list of download
 * records in FantasyDownload, and maps rows to and from dtoMarketItem and dtoDownloadItem. Each
 * statement is built as a SQL string, with single quotes in text values doubled, and sent through
 * the adapter held in db. Most download reads and writes are scoped to the nickname read once in
 * the constructor. The joined reads attach that user's download record to each catalogue row by
 * identifier, or a placeholder record when there is none. Both tables must exist before the other
 * methods run, and the two Recreate methods build them.
 */
package com.elretro.ap7.dal;

import android.content.Context;
import android.database.Cursor;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.dto.dtoDownloadItem;
import com.elretro.ap7.dto.dtoMarketItem;

import java.util.ArrayList;

public class dalFantasyLibrary {

	/**
	 * Adapter returned by DBAdapter.getInstance; every read goes through QuerySQL and every write
	 * through ExecSQL.
	 */
	private DBAdapter db;
	/**
	 * Used only in the constructor to obtain the adapter.
	 */
	private final Context gContext;
	/**
	 * Owner value used as FD_Owner for writes and as the filter for reads of FantasyDownload. It
	 * is read once, so a nickname changed later in AppSettings is not seen by this instance; only
	 * a new instance picks it up.
	 */
	private String msNickname;	
	
	/**
	 * Captures the nickname at construction time, so create a fresh instance after the user
	 * changes.
	 */
	public dalFantasyLibrary(Context pContext)
	{
		gContext = pContext;
		db = DBAdapter.getInstance(gContext);
		msNickname = AppSettings.getNicknameStatic();
	}
	
	/**
	 * Drops FantasyLibrary if it is there and creates it empty, so every catalogue row is lost. If
	 * QuerySQL returns null, nothing is dropped or created and the method returns silently.
	 */
	public void RecreateLibrary()
	{
		Cursor oCursor;
		oCursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='FantasyLibrary';");	
		if ( oCursor != null )
		{
			// A row from sqlite_master means the table already exists.
			if ( oCursor.getCount() > 0 )
			{
				db.ExecSQL("DROP TABLE IF EXISTS FantasyLibrary;");
			}
			// Creo la tabla 
			String lsCreate = "CREATE TABLE FantasyLibrary (FL_ID INTEGER PRIMARY KEY AUTOINCREMENT, "; 
			lsCreate += "\tFL_Title TEXT NOT NULL, FL_Description TEXT NOT NULL, FL_Artist TEXT NOT NULL, ";
			lsCreate += "FL_Identifier TEXT NOT NULL, FL_Price INTEGER NOT NULL,";
			lsCreate += "\tFL_Rating INTEGER NOT NULL, FL_AudioPath TEXT NOT NULL, FL_ImagePath TEXT NOT NULL, ";
			lsCreate += "FL_PublishDate TEXT NOT NULL, FL_Type INTEGER NOT NULL, ";
			// FL_DateReleased is the only nullable column besides the key, so every insert must
			// supply all the others, as AddFantasy does. FL_LastModified receives the text from
			// DATETIME('NOW').
			lsCreate += "\tFL_Duration INTEGER NOT NULL, FL_LoveCount INTEGER NOT NULL, FL_DownloadCount INTEGER NOT NULL, FL_LastModified DATETIME NOT NULL, FL_DateReleased INTEGER); ";
			db.ExecSQL(lsCreate);
			// Clean up
			oCursor.close();			
		}
	}
	
	/**
	 * Same drop-and-create step for FantasyDownload, which wipes the download records of every
	 * owner, not just the current one.
	 */
	public void RecreateDownload()
	{
		Cursor oCursor;
		oCursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='FantasyDownload';");
		if ( oCursor != null )
		{
			if ( oCursor.getCount() > 0 )
			{
				db.ExecSQL("DROP TABLE IF EXISTS FantasyDownload;");
			}
			// Creo la tabla
			String lsCreate = "CREATE TABLE FantasyDownload (FD_ID INTEGER PRIMARY KEY AUTOINCREMENT, ";
			// FD_Progress and FD_Size may be NULL. FD_State holds the text of a CONST.STATE value
			// that the readers turn back into the enum with valueOf.
			lsCreate += "\tFD_Owner TEXT NOT NULL, FD_Title TEXT NOT NULL, FD_Identifier TEXT NOT NULL, FD_Progress INTEGER, FD_Size INTEGER, FD_State TEXT NOT NULL); ";
			db.ExecSQL(lsCreate);
			// Clean up
			oCursor.close();			
		}
	}
	
	/**
	 * Returns true when at least one catalogue row has this identifier, whatever its type.
	 * Doubling quotes keeps the literal whole: it's becomes 'it''s'. A null argument becomes the
	 * text "null" through String.valueOf, so that literal is what gets looked up.
	 */
	public boolean ContainsFantasy(String psIdentifier)
	{
		Cursor oCursor;
		boolean lbExist = false;
		String lsSQL;
		lsSQL = "SELECT * FROM FantasyLibrary WHERE FL_Identifier = '" + String.valueOf(psIdentifier).replace("'", "''") + "'";
		oCursor = db.QuerySQL(lsSQL);
		if ( oCursor != null)
		{
			if ( oCursor.moveToNext() )
			{
				lbExist = true;
			}
			oCursor.close();
		}
		return lbExist;
	}
	
	/**
	 * Inserts one catalogue row without checking for duplicates, so two calls give two rows with
	 * the same FL_Identifier and different FL_ID. Every text getter must return non-null, because
	 * replace is called on each one.
	 */
	public void AddFantasy(dtoMarketItem poItem)
	{
		String lsSQL;
		String lsTitle =   poItem.getTitle().replace("'", "''");
		String lsDesc =    poItem.getDescription().replace("'", "''");
		String lsArtist =  poItem.getArtist().replace("'", "''");
		String lsIdentify = poItem.getIdentifier().replace("'", "''");
		String lsAudio =   poItem.getAudioPath().replace("'", "''");
		String lsImage =   poItem.getImagePath().replace("'", "''");
		String lsPublish = poItem.getPublishDate().replace("'", "''");
		lsSQL = "INSERT INTO FantasyLibrary (FL_Title, FL_Description, FL_Artist, FL_Identifier, FL_Price, FL_Rating, FL_AudioPath, FL_ImagePath, FL_PublishDate, FL_Type, FL_Duration, FL_LoveCount, FL_DownloadCount, FL_LastModified, FL_DateReleased) "; 
		// Numbers are sent as quoted text; SQLite's INTEGER column affinity stores '120' as the
		// integer 120. DATETIME('NOW') stamps the current UTC time.
		lsSQL += "VALUES ('"+ lsTitle +"','"+ lsDesc +"','"+ lsArtist +"','"+ lsIdentify + "','"+ poItem.getPrice() +"','"+ poItem.getRating() +"','"+ lsAudio +"','"+ lsImage  +"','" + lsPublish + "' , '"+ poItem.getType() +"' ,  '" 
				+ poItem.getDuration() + "','"+ poItem.getLoveCount() +"','" + poItem.getDownloadCount() + "', DATETIME('NOW'), '" + poItem.getReleaseDate() + "') ";
		db.ExecSQL(lsSQL);
	}
	
	/**
	 * Changes only the row whose FL_ID equals poItem.getID() and whose stored FL_Type equals
	 * eType; if either differs, nothing is updated. FL_Type is then set to poItem.getType(), so a
	 * row can move to another type. FL_Price, FL_Rating and FL_DateReleased are not written and
	 * keep their stored values. The refreshed FL_LastModified moves the row to the end of
	 * GetFantasyList's order.
	 */
	public void UpdateFantasyByType(dtoMarketItem poItem,CONST.FANTASY_TYPE eType)
	{
		String lsSQL;
		int liType = eType.toInt();
		lsSQL = "UPDATE FantasyLibrary SET FL_Title = '"+poItem.getTitle().replace("'", "''")  +"', FL_Description = '" + poItem.getDescription().replace("'", "''")
				+ "', FL_Artist = '" + poItem.getArtist().replace("'", "''") + "', \tFL_Identifier = '" + poItem.getIdentifier().replace("'", "''") 
				+ "', FL_AudioPath = '" + poItem.getAudioPath().replace("'", "''") + "', FL_ImagePath = '" + poItem.getImagePath().replace("'", "''")
				+ "', \tFL_PublishDate = '" + poItem.getPublishDate().replace("'", "''") + "' , FL_Type = '" + poItem.getType() + "' , \tFL_Duration = '" + poItem.getDuration()
				+ "', FL_LoveCount = '" + poItem.getLoveCount() + "', FL_DownloadCount = '" + poItem.getDownloadCount() + "', \tFL_LastModified = DATETIME('NOW') WHERE FL_ID = '" + poItem.getID()
				+ "' AND FL_Type = '" + liType + "' ";
		db.ExecSQL(lsSQL);
	}
	
	/**
	 * Returns every catalogue row of the given type, without download data. The list is empty when
	 * nothing matches or the cursor is null.
	 */
	public ArrayList<dtoMarketItem> GetFantasyList(CONST.FANTASY_TYPE eType) 
	{
		// Variables
		int						liID;
		int						liType;

		String					lsTitle;
		String					lsDescription;
		String					lsArtist;
		String					lsIdentifier;
		String                  lsAudioPath;
		String                  lsImagePath;
		String                  lsPublishDate;
		int						liPrice;
		int						liRating;
		int                     liDuration;
		int                     liLoveCount;
		int                     liDownCount;
		long                    lReleaseDate;
	
		
		// Array para los elementos dtoMarketItem
		ArrayList<dtoMarketItem> oLibraryFantasyList = new ArrayList<dtoMarketItem>();
		// Variable para almacenar el objeto dtoMarketItem
		dtoMarketItem oLibraryFantasy = null;
		
		// Parsear a int
		liType = eType.toInt();
	
		Cursor oCursor;
		String lsSQL;
		// The quoted type matches the INTEGER column through affinity, so '3' finds rows stored as
		// 3. The 'YYYY-MM-DD HH:MM:SS' text from DATETIME sorts chronologically as plain text, so
		// the oldest change comes first. Rows stamped in the same second have no defined order
		// among themselves.
		lsSQL = "SELECT * FROM FantasyLibrary WHERE FL_Type = '" + liType + "' ORDER BY FL_LastModified ASC ";
		oCursor = db.QuerySQL(lsSQL); 
		if ( oCursor != null )
		{
			// Recorrer filas
			while ( oCursor.moveToNext() )
			{
				// Columnas		
				liID = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_ID"));
				lsTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Title"));
				lsDescription = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Description"));
				lsArtist = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Artist"));		
				lsIdentifier = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Identifier"));
				liPrice = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Price"));
				liRating = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Rating"));
				lsAudioPath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_AudioPath"));
				lsImagePath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_ImagePath"));
				lsPublishDate = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_PublishDate"));	
				// liType is reused here to hold each row's stored type instead of the filter
				// value.
				liType = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Type"));	
				liDuration = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Duration"));
				liLoveCount = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_LoveCount"));
				liDownCount = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_DownloadCount"));
				lReleaseDate = oCursor.getLong(oCursor.getColumnIndexOrThrow("FL_DateReleased"));	
				// Crear el objeto
				oLibraryFantasy = new dtoMarketItem();
				// Agregar los datos
				oLibraryFantasy.setID(liID);
				oLibraryFantasy.setTitle(lsTitle);
				oLibraryFantasy.setDescription(lsDescription);
				oLibraryFantasy.setArtist(lsArtist);
				oLibraryFantasy.setIdentifier(lsIdentifier);
				oLibraryFantasy.setPrice(liPrice);
				oLibraryFantasy.setRating(liRating);
				oLibraryFantasy.setAudioPath(lsAudioPath);
				oLibraryFantasy.setImagePath(lsImagePath);
				oLibraryFantasy.setPublishDate(lsPublishDate);
				oLibraryFantasy.setType(liType);
				oLibraryFantasy.setDuration(liDuration);
				oLibraryFantasy.setLoveCount(liLoveCount);
				oLibraryFantasy.setDownloadCount(liDownCount);	
				oLibraryFantasy.setReleaseDate(lReleaseDate);	
				// Agregar a la lista
				oLibraryFantasyList.add(oLibraryFantasy);
			}
			// Limpio memoria
			oCursor.close();
		}
		
		return oLibraryFantasyList;
	}
	
	/**
	 * Returns the first row with this identifier and type, or null when none exists. With
	 * duplicate rows and no ORDER BY, SQL does not fix which row comes first. No download data is
	 * attached.
	 */
	public dtoMarketItem GetFantasy(String psIdentifier, CONST.FANTASY_TYPE eType)
	{
		// Variables
		dtoMarketItem oLibraryFantasy = null;
		int						liID;
		int						liType;

		String					lsTitle;
		String					lsDescription;
		String					lsArtist;
		String					lsIdentifier;
		int						liPrice;
		int						liRating;
		String                  lsAudioPath;
		String                  lsImagePath;
		String                  lsPublishDate;
		int                     liDuration;
		int                     liLoveCount;
		int                     liDownCount;
		long                    lReleaseDate;
		

		String lsSQL;
		liType = eType.toInt();
		// lsIdentifier first holds the escaped form for the query and is later overwritten with
		// the column value, so the DTO gets the unescaped text.
		lsIdentifier = psIdentifier.replace("'", "''");
		lsSQL = "SELECT * FROM FantasyLibrary WHERE FL_Identifier='" + lsIdentifier + "' AND FL_Type = '" + liType + "' ";
		Cursor oCursor = db.QuerySQL(lsSQL); 
		if ( oCursor != null )
		{
			if ( oCursor.moveToNext() )
			{
				// Columnas		
				liID = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_ID"));
				lsTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Title"));
				lsDescription = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Description"));
				lsArtist = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Artist"));		
				lsIdentifier = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Identifier"));
				liPrice = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Price"));
				liRating = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Rating"));
				lsAudioPath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_AudioPath"));
				lsImagePath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_ImagePath"));
				lsPublishDate = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_PublishDate"));	
				liType = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Type"));	
				liDuration = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Duration"));
				liLoveCount = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_LoveCount"));
				liDownCount = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_DownloadCount"));
				lReleaseDate = oCursor.getLong(oCursor.getColumnIndexOrThrow("FL_DateReleased"));	
				// Crear el objeto
				oLibraryFantasy = new dtoMarketItem();
				// Agregar los datos
				oLibraryFantasy.setID(liID);
				oLibraryFantasy.setTitle(lsTitle);
				oLibraryFantasy.setDescription(lsDescription);
				oLibraryFantasy.setArtist(lsArtist);
				oLibraryFantasy.setIdentifier(lsIdentifier);
				oLibraryFantasy.setPrice(liPrice);
				oLibraryFantasy.setRating(liRating);
				oLibraryFantasy.setAudioPath(lsAudioPath);
				oLibraryFantasy.setImagePath(lsImagePath);
				oLibraryFantasy.setPublishDate(lsPublishDate);
				oLibraryFantasy.setType(liType);
				oLibraryFantasy.setDuration(liDuration);
				oLibraryFantasy.setLoveCount(liLoveCount);
				oLibraryFantasy.setDownloadCount(liDownCount);	
				oLibraryFantasy.setReleaseDate(lReleaseDate);	
			}
			// Limpio memoria
			oCursor.close();
		}
		return oLibraryFantasy;
	}
	
	/**
	 * Obtiene los tonos joineados de downloadItem por tipo y categoria 
	 * @param eType CONST.FANTASY_TYPE Filtro por tipo de fantasy a obtener
	 * @param eCategory Filtro por categoria de fantasy a obtener (1 gratis, 2 de pago, otro todas)
	 * @param offset Desde que fila empezar
	 * @param limit Cantidad maxima de filas
	 * @return Un arreglo de marketitem con downloadItem ya joineado, listo para ser desplegado
	 *  */
	public ArrayList<dtoMarketItem> GetJoinedFantasyListByType(CONST.FANTASY_TYPE eType,  int eCategory, int offset, int limit)
	{
		// Variables
		
		int						liID;
		int						liType;

		String					lsTitle;
		String					lsDescription;
		String					lsArtist;
		String					lsIdentifier;
		int						liPrice;
		int						liRating;
		String                  lsAudioPath;
		String                  lsImagePath;
		String                  lsPublishDate;
		int                     liDuration;
		int                     liDownCount;
		int						liLoveCount;
		long                    lReleaseDate;  
		int						liDLId;
		String                  lsDLTitle;
		String                  lsDLIdentifier;
		String                  lseDLState; 
		int                     liDLProgress;
		int                     liDLSize;
		
		String					lsWhereCategory = "";
		String					lsAdditionalFilter;
		
		// Array para los elementos dtoMarketItem
		ArrayList<dtoMarketItem> oLibraryFantasyList = new ArrayList<dtoMarketItem>();
		// Variable para almacenar el objeto dtoMarketItem
		dtoMarketItem oLibraryFantasy = null;
		// Variable para almacenar el objeto dtoDownloadItem
		dtoDownloadItem oLibraryDownload = null;
		
		// Parsear a int
		liType = eType.toInt();

		

		// Category rule: 1 keeps free rows (price 0), 2 keeps priced rows (price > 0), and any
		// other value, such as 0 or 3, adds no price filter.
		if ( eCategory == 1 ) // todas de 0
		{
			lsWhereCategory = 	" AND FantasyLibrary.FL_Price = 0";
		}
		else if ( eCategory == 2 )
		{
			lsWhereCategory = 	"AND FantasyLibrary.FL_Price > 0"; 
		}
		
		// Sacar comas simples 
		lsAdditionalFilter = " AND FantasyDownload.FD_Owner = '" + msNickname.replace("'", "''") + "' ";
		
		Cursor oCursor;
		String lsSQL;
		lsSQL = "SELECT FantasyLibrary.*, FantasyDownload.* ";
		// The owner test sits in the ON clause, not in WHERE. Catalogue rows that have no download
		// for this user still come back, with the FD columns NULL. Moving the test to WHERE would
		// drop those rows.
		lsSQL += "FROM FantasyLibrary LEFT JOIN FantasyDownload ON FantasyLibrary.FL_Identifier = FantasyDownload.FD_Identifier" + lsAdditionalFilter ;
		// GROUP BY FL_Identifier keeps one output row per identifier even when several download
		// rows match; SQLite then fills the bare columns from one of them. LIMIT and OFFSET page
		// through the FL_ID order: offset 20 with limit 10 gives the 21st to 30th groups.
		lsSQL += " WHERE FantasyLibrary.FL_Type = '" + liType + "' " + lsWhereCategory + " GROUP BY FantasyLibrary.FL_Identifier ORDER BY FL_ID ASC LIMIT " + limit + " OFFSET " + offset;
		oCursor = db.QuerySQL(lsSQL);
		if ( oCursor != null )
		{
			// Recorrer filas
			while ( oCursor.moveToNext() )
			{
				// Columnas		
				liID = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_ID"));
				lsTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Title"));
				lsDescription = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Description"));
				lsArtist = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Artist"));		
				lsIdentifier = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Identifier"));
				liPrice = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Price"));
				liRating = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Rating"));
				lsAudioPath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_AudioPath"));
				lsImagePath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_ImagePath"));
				lsPublishDate = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_PublishDate"));	
				liType = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Type"));	
				liDuration = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Duration"));
				liLoveCount = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_LoveCount"));
				liDownCount = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_DownloadCount"));
				lReleaseDate = oCursor.getLong(oCursor.getColumnIndexOrThrow("FL_DateReleased"));
				
				// DownloadINFO
				liDLId = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_ID"));
				lsDLTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_Title"));
				lsDLIdentifier = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_Identifier"));
				liDLProgress = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_Progress"));
				liDLSize = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_Size"));
				lseDLState = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_State")); 
				// Crear el objeto
				oLibraryFantasy = new dtoMarketItem();
				// Agregar los datos
				oLibraryFantasy.setID(liID);
				oLibraryFantasy.setTitle(lsTitle);
				oLibraryFantasy.setDescription(lsDescription);
				oLibraryFantasy.setArtist(lsArtist);
				oLibraryFantasy.setIdentifier(lsIdentifier);
				oLibraryFantasy.setPrice(liPrice);
				oLibraryFantasy.setRating(liRating);
				oLibraryFantasy.setAudioPath(lsAudioPath);
				oLibraryFantasy.setImagePath(lsImagePath);
				oLibraryFantasy.setPublishDate(lsPublishDate);
				oLibraryFantasy.setType(liType);
				oLibraryFantasy.setDuration(liDuration);
				oLibraryFantasy.setLoveCount(liLoveCount);
				oLibraryFantasy.setDownloadCount(liDownCount);	
				oLibraryFantasy.setReleaseDate(lReleaseDate);
				
		
				// Crear el objeto					
				oLibraryDownload = new dtoDownloadItem();
				// Agregar los datos
				if ( lsDLIdentifier != null && lsDLIdentifier.length() > 0 )	// Si lo encuentra
				{
					oLibraryDownload.setID(liDLId);
					oLibraryDownload.setTitle(lsDLTitle);
					oLibraryDownload.setIdentifier(lsDLIdentifier);
					oLibraryDownload.setProgress(liDLProgress);
					oLibraryDownload.setSize(liDLSize);	 
					// valueOf needs the stored text to match a constant name exactly. Otherwise it
					// throws IllegalArgumentException, and the whole list read fails.
					oLibraryDownload.setState(CONST.STATE.valueOf(lseDLState));
				}
				else
				{
					// Sin descarga todavia: se arma con los datos de la libreria
					oLibraryDownload.setTitle(lsTitle);
					oLibraryDownload.setIdentifier(lsIdentifier);
					oLibraryDownload.setProgress(0);
					oLibraryDownload.setSize(0);	 
					// setID is never called on this placeholder. Every unmatched row gets
					// ABLE_TO_PURCHASE whatever its price.
					oLibraryDownload.setState(CONST.STATE.ABLE_TO_PURCHASE);  
				}
					
				
				// Guardar el downloaditem
				oLibraryFantasy.setDownloadItem(oLibraryDownload);
				
				// Agregar a la lista
				oLibraryFantasyList.add(oLibraryFantasy);
			}
			// Limpio memoria
			oCursor.close();
		}
		return oLibraryFantasyList;
	}
	
	
	/**
	 * Same join and owner filter as the list version, for one identifier and type, without GROUP
	 * BY or paging. When several rows join, only the first cursor row is used. The result is never
	 * null: when nothing matches, it is the fresh object below and setDownloadItem is never called
	 * on it. DeleteDownloadItem relies on this to probe each type.
	 */
	public dtoMarketItem GetJoinedFantasy(String psIdentifier, CONST.FANTASY_TYPE eType)
	{
		// Variables
		dtoMarketItem 			oLibraryFantasy;
		int						liID;
		int						liType;

		String					lsTitle;
		String					lsDescription;
		String					lsArtist;
		String					lsIdentifier;
		int						liPrice;
		int						liRating;
		String                  lsAudioPath;
		String                  lsImagePath;
		String                  lsPublishDate;
		int                     liDuration;
		int                     liDownCount;
		int                     liLoveCount;
		long                    lReleaseDate; 
		
		int						liDLId;
		String                  lsDLTitle;
		String                  lsDLIdentifier;
		String                  lseDLState; 
		int                     liDLProgress;
		int                     liDLSize;
		
		String lsAdditionalFilter;		
			
		String lsSQL;
		liType = eType.toInt();
		// Created before the query so the caller always gets an object, even when the cursor is
		// null or empty.
		oLibraryFantasy = new dtoMarketItem();
		// Sacar comas simples
		lsAdditionalFilter = " AND FantasyDownload.FD_Owner = '" + msNickname.replace("'", "''") + "' ";
		lsIdentifier = psIdentifier.replace("'", "''");
		lsSQL = "SELECT FantasyLibrary.*, FantasyDownload.* ";
		lsSQL += "FROM FantasyLibrary LEFT JOIN FantasyDownload ON FantasyLibrary.FL_Identifier = FantasyDownload.FD_Identifier" + lsAdditionalFilter ;
		// The unqualified FL_Type resolves to FantasyLibrary, since FantasyDownload has no column
		// of that name.
		lsSQL += "\tWHERE FantasyLibrary.FL_Identifier = '" + lsIdentifier + "' AND FL_Type = '" + liType + "' ";
		
		Cursor oCursor = db.QuerySQL(lsSQL); 
		if ( oCursor != null )
		{
			if ( oCursor.moveToFirst() )
			{
				// Columnas Fantasy Library
				liID = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_ID"));
				lsTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Title"));
				lsDescription = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Description"));
				lsArtist = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Artist"));		
				lsIdentifier = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Identifier"));
				liPrice = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Price"));
				liRating = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Rating"));
				lsAudioPath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_AudioPath"));
				lsImagePath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_ImagePath"));
				lsPublishDate = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_PublishDate"));	
				liType = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Type"));	
				liDuration = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Duration"));
				liLoveCount = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_LoveCount"));
				liDownCount = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_DownloadCount"));
				lReleaseDate = oCursor.getLong(oCursor.getColumnIndexOrThrow("FL_DateReleased"));	
				
				// Columnas Fantasy Download
				liDLId = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_ID"));
				lsDLTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_Title"));
				lsDLIdentifier = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_Identifier"));
				liDLProgress = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_Progress"));
				liDLSize = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_Size"));
				lseDLState = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_State")); 
				
				// Agregar los datos
				oLibraryFantasy.setID(liID);
				oLibraryFantasy.setTitle(lsTitle);
				oLibraryFantasy.setDescription(lsDescription);
				oLibraryFantasy.setArtist(lsArtist);
				oLibraryFantasy.setIdentifier(lsIdentifier);
				oLibraryFantasy.setPrice(liPrice);
				oLibraryFantasy.setRating(liRating);
				oLibraryFantasy.setAudioPath(lsAudioPath);
				oLibraryFantasy.setImagePath(lsImagePath);
				oLibraryFantasy.setPublishDate(lsPublishDate);
				oLibraryFantasy.setType(liType);
				oLibraryFantasy.setDuration(liDuration);
				oLibraryFantasy.setLoveCount(liLoveCount);
				oLibraryFantasy.setDownloadCount(liDownCount);	
				oLibraryFantasy.setReleaseDate(lReleaseDate);	
				
				// Crear el objeto					
				dtoDownloadItem oLibraryDownload = new dtoDownloadItem();
				// Agregar los datos
				if ( lsDLIdentifier != null && lsDLIdentifier.length() > 0 )	// Si lo encuentra
				{
					oLibraryDownload.setID(liDLId);
					oLibraryDownload.setTitle(lsDLTitle);
					oLibraryDownload.setIdentifier(lsDLIdentifier);
					oLibraryDownload.setProgress(liDLProgress);
					oLibraryDownload.setSize(liDLSize);	 
					// An unknown state text throws here, before the item is returned.
					oLibraryDownload.setState(CONST.STATE.valueOf(lseDLState));
				}
				else
				{
					// Sin descarga todavia: se arma con los datos de la libreria
					oLibraryDownload.setTitle(lsTitle);
					oLibraryDownload.setIdentifier(lsIdentifier);
					oLibraryDownload.setProgress(0);
					oLibraryDownload.setSize(0);	 
					oLibraryDownload.setState(CONST.STATE.ABLE_TO_PURCHASE);  
				}
					
				
				// Guardar el downloaditem
				oLibraryFantasy.setDownloadItem(oLibraryDownload);
			}
			// Limpio memoria
			oCursor.close();
		}
		return oLibraryFantasy;
	}
	
	/**
	 * Removes every catalogue row with this identifier and type. FantasyDownload rows for the
	 * identifier are left in place.
	 */
	public void DeleteFantasy(CONST.FANTASY_TYPE eType, String psIdentifier)
	{
		String lsSQL;
		lsSQL = "DELETE FROM FantasyLibrary WHERE FL_Identifier = '"+String.valueOf(psIdentifier).replace("'", "''")+"' AND FL_Type = '" + eType.toInt() + "'";
		db.ExecSQL(lsSQL);
	}
	
	/**
	 * Removes catalogue rows of one type, using the same category rule as
	 * GetJoinedFantasyListByType; for example, type T with category 1 deletes only T's free rows.
	 * Download rows stay.
	 */
	public void DeleteFantasyByType(CONST.FANTASY_TYPE eType, int eCategory)
	{
		String lsSQL;
		int liType = eType.toInt();
		String lsWhereCategory = "";
		
		if ( eCategory == 1 ) // todas de 0
		{
			lsWhereCategory = 	" AND FL_Price = 0";
		}
		else if ( eCategory == 2 )
		{
			lsWhereCategory = 	"AND FL_Price > 0"; 
		}
		
		lsSQL = "DELETE FROM FantasyLibrary WHERE FL_Type = '" + liType + "' " + lsWhereCategory + " ";
		db.ExecSQL(lsSQL);
	}
	
	// Download
	public void AddDownloadItem(dtoDownloadItem poItem)
	{
		String lsSQL;
		lsSQL = "INSERT INTO FantasyDownload (FD_Owner, FD_Title, FD_Identifier, FD_Progress, FD_Size, FD_State) VALUES  ('"
				+msNickname.replace("'", "''")+"' , '" + poItem.getTitle().replace("'", "''") + "' , '" + poItem.getIdentifier().replace("'", "''") 
				+"' , '"+poItem.getProgress() + "' , '" + poItem.getSize() +"' , '"+poItem.getState().toString() + "' )";
		db.ExecSQL(lsSQL);
	}

	/**
	 * Returns true when the current owner has at least one download row for this identifier; rows
	 * of other owners are ignored.
	 */
	public boolean ContainsDownloadItem(String psIdentifier)
	{
		Cursor oCursor;
		boolean lbExist = false;
		String lsSQL;
		lsSQL = "SELECT * FROM FantasyDownload WHERE FD_Identifier = '" + String.valueOf(psIdentifier).replace("'", "''") + "' AND FD_Owner = '" + msNickname.replace("'", "''") + "' ";
		oCursor = db.QuerySQL(lsSQL);
		if ( oCursor != null)
		{
			if ( oCursor.moveToNext() )
			{
				lbExist = true;
			}
			oCursor.close();
		}
		return lbExist;
	}
	
	/**
	 * Updates every row of the current owner with poItem's identifier. FD_Identifier is rewritten
	 * to the same value it is matched on, so the identifier itself never changes. When no row
	 * matches, nothing is inserted.
	 */
	public void UpdateDownloadItem(dtoDownloadItem poItem)
	{
		String lsSQL, lsNickName;  
		lsNickName = msNickname.replace("'", "''");
		lsSQL = "UPDATE FantasyDownload SET FD_Title = '"+ poItem.getTitle().replace("'", "''") +"', FD_Identifier = '"+ poItem.getIdentifier().replace("'", "''")
				+"', \tFD_Progress = '"+ poItem.getProgress() +"', FD_Size = '" + poItem.getSize() +"', FD_State = '"+poItem.getState().toString()+
				"' WHERE FD_Identifier = '" + poItem.getIdentifier().replace("'", "''") + "' \tAND FD_Owner = '" + lsNickName + "'";
		db.ExecSQL(lsSQL);
	}
	
	/**
	 * Returns the current owner's first download row for this identifier, or null if there is
	 * none.
	 */
	public dtoDownloadItem GetDownloadItem(String psIdentifier)
	{
		// Variables
		dtoDownloadItem oLibraryDownload = null;
		int						liID;
		String					lsTitle;
		String                  lseState; 
		int                     liProgress;
		int                     liSize;


		String lsSQL;
		// FD_Identifier is not selected, which is why the DTO's identifier is set from the
		// argument instead.
		lsSQL = "SELECT FD_ID, FD_Title, FD_Progress, FD_Size, FD_State FROM FantasyDownload WHERE FD_Identifier='"+String.valueOf(psIdentifier).replace("'", "''")+"' AND FD_Owner = '" + msNickname.replace("'", "''") + "' ";
		Cursor oCursor = db.QuerySQL(lsSQL); 
		if ( oCursor != null )
		{
			if ( oCursor.moveToFirst() )
			{
				// Columnas		
				liID = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_ID"));
				lsTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_Title"));
				liProgress = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_Progress"));
				liSize = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_Size"));
				lseState = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_State"));
				// Crear el objeto					
				oLibraryDownload = new dtoDownloadItem();
				// Agregar los datos
				oLibraryDownload.setID(liID);
				oLibraryDownload.setTitle(lsTitle);
				oLibraryDownload.setIdentifier(psIdentifier);
				oLibraryDownload.setProgress(liProgress);
				oLibraryDownload.setSize(liSize);	 
				oLibraryDownload.setState(CONST.STATE.valueOf(lseState));
				 
			}
			// Limpio memoria
			oCursor.close();
		}
		return oLibraryDownload;
	}
	
	/**
	 * Lists the current owner's downloads in FD_ID order. Because AUTOINCREMENT keys only grow,
	 * this is insertion order.
	 */
	public ArrayList<dtoDownloadItem> GetDownloadItemList() 
	{
		// Variables
		
		int						liID;

		String					lsTitle;
		String					lsIdentifier;
		String                  lseState; 
		int                     liProgress;
		int                     liSize;

		// Array para los elementos dtoDownloadItem
		ArrayList<dtoDownloadItem> oLibraryDownloadList = new ArrayList<dtoDownloadItem>();
		// Variable para almacenar el objeto dtoDownloadItem
		dtoDownloadItem oLibraryDownload = null;
		
		Cursor oCursor;
		String lsSQL;
		lsSQL = "SELECT FD_ID, FD_Title, FD_Identifier, FD_Progress, FD_Size, FD_State FROM FantasyDownload WHERE FD_Owner = '" + String.valueOf(msNickname).replace("'", "''") + "'  ORDER BY FD_ID ASC";
		oCursor = db.QuerySQL(lsSQL); 
		if ( oCursor != null )
		{
			// Recorrer filas
			oCursor.moveToFirst();
			// On an empty cursor moveToFirst finds no row and isAfterLast is already true, so the
			// body never runs.
			while ( !oCursor.isAfterLast() )
			{
				// Columnas		
				liID = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_ID"));
				lsTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_Title"));
				lsIdentifier = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_Identifier"));
				liProgress = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_Progress"));
				liSize = oCursor.getInt(oCursor.getColumnIndexOrThrow("FD_Size"));
				lseState = oCursor.getString(oCursor.getColumnIndexOrThrow("FD_State"));
				// Crear el objeto
				oLibraryDownload = new dtoDownloadItem();
				// Agregar los datos
				oLibraryDownload.setID(liID);
				oLibraryDownload.setTitle(lsTitle);
				oLibraryDownload.setIdentifier(lsIdentifier);
				oLibraryDownload.setProgress(liProgress);
				oLibraryDownload.setSize(liSize);	
				oLibraryDownload.setState(CONST.STATE.valueOf(lseState));
				
				// Agregar a la lista
				oLibraryDownloadList.add(oLibraryDownload);
				
				// Advancing here is what moves the loop toward isAfterLast. Without it, the same
				// row would be read forever.
				oCursor.moveToNext();
			}
			// Limpio memoria
			oCursor.close();
		}
		
		return oLibraryDownloadList;
	}
	
	
	
	/**
	 * Finds the catalogue row for the identifier by trying each type, then either keeps or removes
	 * this owner's download record. Paid items keep their row marked PURCHASED_REDOWNLOAD. Free
	 * items have their row deleted.
	 */
	public void DeleteDownloadItem(String psIdentifier)
	{
		dtoMarketItem lMarketItem = null;
		// The lookup tries each FANTASY_TYPE value in turn, ALL first, and keeps the first one that
		// finds the catalogue row.
		for ( CONST.FANTASY_TYPE eType : CONST.FANTASY_TYPE.values() )
		{
			lMarketItem = GetJoinedFantasy(psIdentifier,eType);
			// setDownloadItem runs only when GetJoinedFantasy matched a catalogue row, so a set
			// download item marks the type that holds the item.
			if ( lMarketItem.getDownloadItem() != null )
			{
				break;
			}
		}
		// Si es de pago se conserva como comprado para volver a descargar
		if ( lMarketItem.getPrice() >0)
		{
			lMarketItem.getDownloadItem().setState(CONST.STATE.PURCHASED_REDOWNLOAD);
			UpdateDownloadItem(lMarketItem.getDownloadItem());
		}
		else
		{
			String lsSQL;
			lsSQL = "DELETE FROM FantasyDownload WHERE FD_Identifier = '"+psIdentifier.replace("'", "''")+"' AND FD_Owner = '" + msNickname.replace("'", "''") + "' ";
			db.ExecSQL(lsSQL);
		}

	}
	
	/**
	 * Deletes the current owner's row for this identifier unconditionally, with no catalogue
	 * lookup or price check, unlike DeleteDownloadItem.
	 */
	public void DeletePremiumDownloadItem(String psIdentifier)
	{
		String lsSQL;
		lsSQL = "DELETE FROM FantasyDownload WHERE FD_Identifier = '"+String.valueOf(psIdentifier).replace("'", "''")+"' AND FD_Owner = '" + msNickname.replace("'", "''") + "' ";
		db.ExecSQL(lsSQL);
	}

	/** 
	 * Agrega un downloadItem a la base de datos con el owner del propio item, sin validaciones
	 * @param poItem downloadItem a agregar
	 */
	public void VersionTwoAddDownloadItem(dtoDownloadItem poItem)
	{
		String lsSQL;
		// The owner comes from the item itself, not msNickname, so rows can be written for any
		// owner. getOwner must return non-null for replace to run.
		lsSQL = "INSERT INTO FantasyDownload (FD_Owner, FD_Title, FD_Identifier, FD_Progress, FD_Size, FD_State) VALUES  ('"
				+poItem.getOwner().replace("'", "''")+"' , '" + poItem.getTitle().replace("'", "''") + "' , '" + poItem.getIdentifier().replace("'", "''") 
				+"' , '"+poItem.getProgress() + "' , '" + poItem.getSize() +"' , '"+poItem.getState().toString() + "' )";
		db.ExecSQL(lsSQL);
	}
	
	/**
	 * Obtiene un dtoMarketItem por titulo y descripcion
	 * @param psTitle titulo a buscar
	 * @param psDescription descripcion a buscar
	 */
	public dtoMarketItem VersionTwoGetFantasy(String psTitle, String psDescription) 
	{
		// Variables
		int						liID;

		String					lsTitle;
		String					lsDescription;
		String					lsArtist;
		String					lsIdentifier;
		int						liPrice;
		int						liRating;
		String                  lsAudioPath;
		String                  lsImagePath;
		String                  lsPublishDate;
		dtoMarketItem oLibraryFantasy = null;
		
		Cursor oCursor;
		String lsSQL;
		// solo por Descripcion e titulo
		
		psTitle = psTitle.replace("'", "''");
		psDescription = psDescription.replace("'", "''");
		// Requires an exact match on both title and description, across every type. The first
		// matching row is used, and null is returned when none match.
		lsSQL = "SELECT * FROM FantasyLibrary WHERE FL_Title='" + psTitle + "' AND FL_Description = '" + psDescription + "' ";
		oCursor = db.QuerySQL(lsSQL); 
		if ( oCursor != null )
		{
			if ( oCursor.moveToNext() )
			{
				// Columnas		
				liID = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_ID"));
				lsTitle = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Title"));
				lsDescription = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Description"));
				lsArtist = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Artist"));		
				lsIdentifier = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_Identifier"));
				liPrice = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Price"));
				liRating = oCursor.getInt(oCursor.getColumnIndexOrThrow("FL_Rating"));
				lsAudioPath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_AudioPath"));
				lsImagePath = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_ImagePath"));
				// Only these nine columns are copied. Type, duration, counts, release date and the
				// download item are never set on the returned object.
				lsPublishDate = oCursor.getString(oCursor.getColumnIndexOrThrow("FL_PublishDate"));	
		
				// Crear el objeto
				oLibraryFantasy = new dtoMarketItem();
				// Agregar los datos
				oLibraryFantasy.setID(liID);
				oLibraryFantasy.setTitle(lsTitle);
				oLibraryFantasy.setDescription(lsDescription);
				oLibraryFantasy.setArtist(lsArtist);
				oLibraryFantasy.setIdentifier(lsIdentifier);
				oLibraryFantasy.setPrice(liPrice);
				oLibraryFantasy.setRating(liRating);
				oLibraryFantasy.setAudioPath(lsAudioPath);
				oLibraryFantasy.setImagePath(lsImagePath);
				oLibraryFantasy.setPublishDate(lsPublishDate);
			}
			// Limpio memoria
			oCursor.close();
		}

		return oLibraryFantasy;
	}

	/**
	 * Borra todos los registros de la tabla FantasyDownload
	 */
	public void VersionTwoClearDownloadTable()
	{
		String lsSQL;
		// Removes the download rows of every owner, not just msNickname. The table itself remains,
		// and SQLite keeps the AUTOINCREMENT counter, so new FD_ID values continue above the old
		// ones.
		lsSQL = "DELETE FROM FantasyDownload";
		db.ExecSQL(lsSQL);
	}
	
	/** 
	 * Borra todos los registros de la tabla FantasyLibrary
	 */
	public void VersionTwoClearFantasyLibraryTable()
	{
		String lsSQL;
		// Empties the catalogue but leaves FantasyDownload untouched. The joined reads therefore
		// return nothing until rows are added again, and FL_ID keeps counting up from its previous
		// maximum.
		lsSQL = "DELETE FROM FantasyLibrary";
		db.ExecSQL(lsSQL);
	}
	
}
