package app.lorvivex.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class about extends AppCompatActivity {

	private Typeface mRobotoBold;
	private Typeface mRobotoMedium;
	private Typeface mRobotoRegular;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView, so the scaling is in place before the layout is inflated.
		ProcessMessage.adjustFontScale(getResources().getConfiguration(), about.this); //Aplica el escalado de texto

		setContentView(R.layout.activity_about);

		ProcessMessage.ChangeColorStatusBar(about.this);
		ProcessMessage.transparentStatusAndNavigation(about.this);

		mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
		mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");
		mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

		TextView textview = (TextView) findViewById(R.id.textStatus);
		textview.setTypeface(mRobotoBold);
		textview = (TextView) findViewById(R.id.textTitle);
		textview.setTypeface(mRobotoMedium);
		textview = (TextView) findViewById(R.id.textCopyright);

		SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy");
		String year = simpleDateFormatter.format(new Date());
		String str = "Copyright \u00A9 " + year + ". Versión 2.0.6";

		textview.setText(str);
		textview.setTypeface(mRobotoMedium);

		textview = (TextView) findViewById(R.id.textResumen);
		textview.setTypeface(mRobotoRegular);

		// One listener instance is shared by the image back button and the extra back button, so
		// both close the screen the same way.
		OnSingleClickListener backListener = new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v)
			{
				processBack();
			}	// View v
		};	// OnSingleClickListener

		AppCompatImageView btnBack = (AppCompatImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(backListener);

		Button button = (Button) findViewById(R.id.btn_back_extra);
		button.setOnClickListener(backListener);

		AppCompatImageView FaceBTN = (AppCompatImageView) findViewById(R.id.imageview_facebook);
		FaceBTN.setOnClickListener( new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp"));
				startActivity(intent);
			}
		});

		AppCompatImageView InstaBTN = (AppCompatImageView) findViewById(R.id.imageview_instagram);
		InstaBTN.setOnClickListener( new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sampleapp"));
				startActivity(intent);
			}
		});

		AppCompatImageView ShareBTN = (AppCompatImageView) findViewById(R.id.imageview_share);

		ShareBTN.setOnClickListener( new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				// ACTION_SEND with a text/plain type and a chooser lets the user pick which app
				// receives the subject and link each time.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Descarga la APP QBolá?!");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=app.lorvivex");
				startActivity(Intent.createChooser(sendIntent, "Compartir usando"));
			}
		});
	}

	/**
	 * The back key goes through processBack instead of the default handling, so every exit path
	 * runs the same code.
	 */
	@Override
	public void onBackPressed()
	{
		processBack();
	}

	private void processBack()
	{
		finish();
	}
}
