/*
 * Opens a themed screen holding only an ImageView and has UserInfo.loadImage fill it from the
 * "url" extra of the starting intent.
 */
package com.privolin.mafia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Shows the picture at the extra "url".
 */
public class ViewPicture extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		MainActivity.setupActionBar(this);
		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		UserInfo.loadImage(this, getIntent().getStringExtra("url"), imageView);
	}
}
