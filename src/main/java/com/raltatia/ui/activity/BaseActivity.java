package com.raltatia.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
