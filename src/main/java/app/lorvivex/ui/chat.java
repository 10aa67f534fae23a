/*
 * Shows a chat screen that applies the shared status-bar styling, tints its progress bar, sets a
 * bold typeface on the title, and wires two back controls that only finish the activity.
 */
package app.lorvivex.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

public class chat extends AppCompatActivity {

	private RepoDB mRepoDB = null;
	private UserinfoModel userinfoModel = null;
	private ProgressBar progressBar;
	private Typeface mRobotoBold;
	private Typeface mRobotoMedium;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		ProcessMessage.ChangeColorStatusBar(chat.this);
		ProcessMessage.transparentStatusAndNavigation(chat.this);

		progressBar = findViewById(R.id.progressBar);
		// SRC_IN replaces the spinner drawable's color with the given color while keeping its
		// shape.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3C22D6"), PorterDuff.Mode.SRC_IN);

		mRobotoBold = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Bold.ttf");
		mRobotoMedium = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Medium.ttf");

		TextView textview = (TextView) findViewById(R.id.textStatus);
		textview.setTypeface(mRobotoBold);

		// Both back controls share this listener, which closes the screen directly.
		OnSingleClickListener backListener = new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				finish();
			}	// View v
		};	// OnSingleClickListener

		AppCompatImageView btnBack = (AppCompatImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(backListener);
		Button button = (Button) findViewById(R.id.btn_back_extra);
		button.setOnClickListener(backListener);
	}

	@Override
	public void onBackPressed()
	{
		// The default back handling runs first, then finish() is called.
		super.onBackPressed();
		finish();
	}

}
