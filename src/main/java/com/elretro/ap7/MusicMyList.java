/*
 * Lists the device's MP3 songs in a list view and opens the player screen for the one tapped.
 * onCreateView inflates the layout and keeps its context, then onActivityCreated calls InitPage,
 * which loads songs through getPlayList, hands them to MusicMyListAdapter and wires row clicks to
 * PlayFantasy. filterMusic reloads the songs and narrows the adapter's list by a search string.
 * onActivityResult closes the host activity when the player reports a save.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elretro.ap7.dto.dtoMusic;

import java.util.ArrayList;

public class MusicMyList extends Fragment {
	
	private String PAGENAME;
	
	private View rootView;						// 파편 화면
	private Context context;					// 환경변수
	private ArrayList<dtoMusic> music;			// Data
	private MusicMyListAdapter musicMyListAdapter;

	private ListView listItem;
	
	private final int RESULT_SAVE_MUSIC = 1;
	
	public MusicMyList() {
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		PAGENAME = "MusicMyList";	//	MusicMyList
		super.onActivityCreated(savedInstanceState);
		
		// InitPage runs here rather than in onCreateView because by now onCreateView has set
		// rootView and context, which InitPage and getPlayList read.
		InitPage();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.music_my_list, container, false);
		context = rootView.getContext();
		
		return rootView;
	}	
	
	public void InitPage() {
		
		//	Media list 불러오자
		music = getPlayList();
		// The adapter receives the same list object as music; the adapter's filter later clears
		// and refills that list.
		musicMyListAdapter = new MusicMyListAdapter(context, R.layout.item_list_song, music);
		
		//	Item List 세팅
		listItem = (ListView)rootView.findViewById(R.id.listItem);
		listItem.setAdapter(musicMyListAdapter);
		
		//	항목 선택시 실행 기기내 음악 구성하는 방법
		listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The song is taken from the adapter, so after filtering the position indexes the
				// filtered list.
				dtoMusic streamingMusic = (dtoMusic) musicMyListAdapter.getItem(position);
				PlayFantasy(streamingMusic);
			}
		});
	}
	
	/**
	 * Builds the song list from the device's external audio store, sorted by title key. A null
	 * cursor yields an empty list, and the finally block closes the cursor even when a column
	 * lookup throws.
	 */
	private ArrayList<dtoMusic> getPlayList() {
        final String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        Cursor mmusicCursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);

        ArrayList<dtoMusic> files = new ArrayList<dtoMusic>();

        if (mmusicCursor != null) {
            try {
            if (mmusicCursor.moveToFirst()) {
                while (!mmusicCursor.isAfterLast()) {
                	
                	dtoMusic item = new dtoMusic();
                	
                	int _id = mmusicCursor.getInt(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID));
                	int _trackId = mmusicCursor.getInt(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM_ID));
                	// Missing title, album, artist or path values become empty strings, so later
                	// setters and the adapter never see null for them.
                	String _title = mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.TITLE)) != null ?  mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.TITLE)) : "";
                	String _album = mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM)) != null ?  mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM)) : "";
                	String _artist = mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ARTIST)) != null ?  mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ARTIST)) : "";
                	String _path = mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATA)) != null ?  mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATA)) : "";
                	long duration = mmusicCursor.getLong(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DURATION));
                	Long size = mmusicCursor.getLong(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.SIZE));
                	String fileName = mmusicCursor.getString(mmusicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
                	
                	// Only rows whose display name ends in exactly ".mp3" or ".MP3" are kept, so
                	// "a.Mp3" or a null name is skipped while the cursor still advances.
                	if(fileName != null) {
                		if(fileName.endsWith(".mp3") || fileName.endsWith(".MP3")) {
                			item.setMusicPath(_path);											//	Path
                			item.setMusicName(_title);											//	이름
                			// The cast applies before the division: 215400 ms becomes 215 s, with
                			// the remainder dropped.
                			item.setMusicLength((int) duration / 1000);							//	duration ms->s
                			item.setId(_id);
                			item.setTrackId(_trackId);
                			// The title field holds the file name, not the TITLE column, and it is
                			// what the adapter's filter searches.
                			item.setTitle(fileName);
                			item.setAlbum(_album);
                			item.setArtist(_artist);
                			item.setSize(size);
                			
                			//	앨범이미지 경로
                			item.setAlbumPath("");
                			
                			files.add(item);
                		}
                	}
                	
                    mmusicCursor.moveToNext();
                }
                
            }
            } finally {
                mmusicCursor.close();
            }
        }
        return files;
    }
	
	/**
	 * Re-queries the store each time, so filtering starts from the full list rather than from an
	 * earlier filtered result.
	 */
	public void filterMusic(String filterString) {
		music = getPlayList();
		musicMyListAdapter.filter(music, filterString);
	}
	
	/** 음악 기기내 재생 */
	private void PlayFantasy(dtoMusic fantasyMusic) {
		// Starts the player screen with the song's path, name, album image path and artist, using
		// request code 1 so the result returns to onActivityResult.
		Intent musicPlay = new Intent(context.getApplicationContext(), MusicVibePlay.class); 
		musicPlay.putExtra("path", fantasyMusic.getMusicPath());
		musicPlay.putExtra("name", fantasyMusic.getMusicName());
		musicPlay.putExtra("albumImage", fantasyMusic.getAlbumPath());
		musicPlay.putExtra("artist", fantasyMusic.getArtist());
		musicPlay.putExtra("sample", 1);
		startActivityForResult(musicPlay, RESULT_SAVE_MUSIC);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
			case RESULT_SAVE_MUSIC :
				// When the player returns RESULT_OK with savedMessage "true", the hosting activity
				// is closed as well; any other result leaves this screen open.
				if(resultCode == Activity.RESULT_OK) {
					
					String saveCheck = data.getStringExtra("savedMessage");
					if(saveCheck != null && saveCheck.equals("true")) {
						getActivity().finish();
					}
				}
				break;
				
			default :
				break;
		}
	}
}
