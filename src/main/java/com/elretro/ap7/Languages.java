/*
 * Lists the languages of LANGUAGE_CODES, each named in its own language, then stores the tapped
 * code and closes.
 */
package com.elretro.ap7;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

/**
 * Picks the app language. The code is stored with SharedPreference.setAppLanguage; Settings
 * applies it when it resumes.
 */
public class Languages extends BaseActivity {
	/**
	 * The tapped list position is used as the index into this array, so the names built from it
	 * and the codes stay aligned only while both come from this one array.
	 */
	private final String[] LANGUAGE_CODES = {"en", "de"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PAGENAME = "Languages";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.languages);

		String[] asName = new String[LANGUAGE_CODES.length];
		for (int i = 0; i < LANGUAGE_CODES.length; i++) {
			Locale locale = new Locale(LANGUAGE_CODES[i]);
			// Naming each locale in itself shows, for example, "Deutsch" for "de" whatever the
			// device language is.
			asName[i] = locale.getDisplayLanguage(locale);
		}

		ListView listLanguages = (ListView) findViewById(R.id.listLanguages);
		listLanguages.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, asName));
		listLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new SharedPreference(Languages.this).setAppLanguage(LANGUAGE_CODES[position]);
				finish();
			}
		});
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		}
	}
}
