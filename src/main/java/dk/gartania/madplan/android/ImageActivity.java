/*
 * Shows one image file as the whole screen, taking its path from the filename extra and decoding
 * it with inSampleSize 2, so half the width and height, a quarter of the pixels.
 */
package dk.gartania.madplan.android;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

public class ImageActivity extends MyActivity
{

	private String filename;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.gc();
		
		Bundle extras = getIntent().getExtras();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize=2;
		filename = extras.getString("filename");
		ImageView imageView = new ImageView(getApplicationContext());
		imageView.setImageBitmap(BitmapFactory.decodeFile(filename, options));
		setContentView(imageView);
	}
}
