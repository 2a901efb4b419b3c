/*
 * Empty common base activity over AppCompatActivity that app screens such as MarketAuthorActivity
 * extend.
 */
package com.elretro.ap7.ui;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivityNew extends AppCompatActivity {
}
