/*
 * Shows a three-page animated introduction and then leads on to registration. The pager adapter
 * and the dots both use NUM_PAGES. The page listener moves the selected dot and switches the
 * "listo" text between active and grey. A tap on that text opens register only while the last page
 * is selected. Each illustration and text is wrapped in an SCViewAnimation with a start position
 * and per-page moves. All of them are registered on the pager, which plays them as the user
 * swipes.
 */
package app.lorvivex.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import com.dev.sacot41.scviewpager.DotsView;
import com.dev.sacot41.scviewpager.SCPositionAnimation;
import com.dev.sacot41.scviewpager.SCViewAnimation;
import com.dev.sacot41.scviewpager.SCViewAnimationUtil;
import com.dev.sacot41.scviewpager.SCViewPager;
import com.dev.sacot41.scviewpager.SCViewPagerAdapter;

public class wizard extends AppCompatActivity {

    private SCViewPager mViewPager;
    private SCViewPagerAdapter mPageAdapter;
    private DotsView mDotsView;
    /**
     * Page indices run 0 to 2, and the listener below tests index 2 as the last page, so changing
     * this count needs that test changed too.
     */
    private static final int NUM_PAGES = 3;
    private View ilust_a;
    private Intent nextIntent;
    private TextView textview_listo;
    /**
     * True only while the last page is selected; it is the only gate on moving to register.
     */
    private boolean bListo = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ProcessMessage.adjustFontScale(getResources().getConfiguration(), this);

		setContentView(R.layout.activity_wizard);

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        mViewPager = (SCViewPager) findViewById(R.id.viewpager_main_activity);
		mDotsView = (DotsView) findViewById(R.id.dotsview_main);
		// The first drawable marks the selected page's dot and the second the others.
		mDotsView.setDotRessource(R.drawable.drawable_dot_selected, R.drawable.drawable_dot_unselected);
        mDotsView.setNumberOfPage(NUM_PAGES);

       
        FragmentManager fragmentManager = getSupportFragmentManager();
        mPageAdapter = new SCViewPagerAdapter(fragmentManager);   
        mPageAdapter.setNumberOfPage(NUM_PAGES);
        mPageAdapter.setFragmentBackgroundColor(R.color.white);         
        mViewPager.setAdapter(mPageAdapter);

        textview_listo = (TextView) findViewById(R.id.textview_listo);
        textview_listo.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Taps on pages 0 and 1 do nothing while the text is grey.
                if(bListo) {
                    nextIntent = new Intent(wizard.this, register.class);
                    startActivity(nextIntent);
                    // finish() keeps Back on register from returning to the wizard.
                    finish();
                }
            }
        });
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mDotsView.selectDot(position);
                // Index 2 is NUM_PAGES - 1. The colour and bListo change together, so the text is
                // purple exactly when a tap works.
                if(position == 2) {
                    bListo = true;
                    textview_listo.setTextColor(Color.parseColor("#6834D7"));
                } else {
                    textview_listo.setTextColor(Color.parseColor("#CCCCCC"));
                    bListo = false;
                }
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

        // The display width is used as the horizontal step. -point_display.x moves a view one
        // screen width left, and startToPosition(point_display.x) parks a view one width right,
        // off screen.
        Point point_display = SCViewAnimationUtil.getDisplaySize(this);

		ilust_a = findViewById(R.id.imageview_ilustracion_a);
		// This is called before getHeight is read below; a view not yet laid out reports height 0,
		// which would leave the upward move at 0.
		SCViewAnimationUtil.prepareViewToGetSize(ilust_a);
		SCViewAnimation ilustA = new SCViewAnimation(ilust_a);
        // images slide up by their own height plus 30%
		ilustA.addPageAnimation(new SCPositionAnimation(this, 0, 0, -ilust_a.getHeight() - (int) (ilust_a.getHeight() * 0.3)));
		mViewPager.addAnimation(ilustA);

        View textIlustracionA1 = findViewById(R.id.textview_ilustracion_a_1);
        SCViewAnimation textViewIlustA1Animation = new SCViewAnimation(textIlustracionA1);
        // Page A texts start on screen at x 0 and leave one width to the left while page 0 is
        // scrolled away.
        textViewIlustA1Animation.startToPosition(0, null);
		textViewIlustA1Animation.addPageAnimation(new SCPositionAnimation(this, 0,  -point_display.x, 0));
        mViewPager.addAnimation(textViewIlustA1Animation);

        View textIlustracionA2 = findViewById(R.id.textview_ilustracion_a_2);
        SCViewAnimation textViewIlustA2Animation = new SCViewAnimation(textIlustracionA2);
        textViewIlustA2Animation.startToPosition(0, null);
		textViewIlustA2Animation.addPageAnimation(new SCPositionAnimation(this, 0,  -point_display.x, 0));
        mViewPager.addAnimation(textViewIlustA2Animation);

        //*************************************************************
        View ilustB = findViewById(R.id.imageview_ilustracion_b);
		SCViewAnimationUtil.prepareViewToGetSize(ilustB);
		SCViewAnimation animacionImagenB1 = new SCViewAnimation(ilustB);
		// Image B waits one width right, enters by moving one width left during page 0, and then
		// slides up during page 1 instead of moving sideways.
		animacionImagenB1.startToPosition(point_display.x, null);
		animacionImagenB1.addPageAnimation(new SCPositionAnimation(this, 0, -point_display.x, 0));
		// The 30% is cast to int before adding. A height of 205 gives 61.5, cut to 61, so the move
		// is -266.
		animacionImagenB1.addPageAnimation(new SCPositionAnimation(this, 1, 0, -ilustB.getHeight() - (int) (ilustB.getHeight() * 0.3)));
		mViewPager.addAnimation(animacionImagenB1);

        //*******  B1 ************************************************
        View textIlustracionB1 = findViewById(R.id.textview_ilustracion_b_1);
        SCViewAnimation textViewIlustB1Animation = new SCViewAnimation(textIlustracionB1);
        textViewIlustB1Animation.startToPosition(point_display.x, null);
        textViewIlustB1Animation.addPageAnimation(new SCPositionAnimation(this, 0, -point_display.x, 0));
        // B texts move one width left on page 0 and again on page 1. With a width of 1080 they go
        // from 1080 to 0 while page 1 comes in, then to -1080 as it leaves.
        textViewIlustB1Animation.addPageAnimation(new SCPositionAnimation(this, 1,  -point_display.x, 0));
        mViewPager.addAnimation(textViewIlustB1Animation);

        //*******  B2 ************************************************
        View textIlustracionB2 = findViewById(R.id.textview_ilustracion_b_2);
        SCViewAnimation textViewIlustB2Animation = new SCViewAnimation(textIlustracionB2);
        textViewIlustB2Animation.startToPosition(point_display.x, null);
        textViewIlustB2Animation.addPageAnimation(new SCPositionAnimation(this, 0, -point_display.x, 0));
        textViewIlustB2Animation.addPageAnimation(new SCPositionAnimation(this, 1,  -point_display.x, 0));
        mViewPager.addAnimation(textViewIlustB2Animation);

        //*******  B3 ************************************************
        View textIlustracionB3 = findViewById(R.id.textview_ilustracion_b_3);
        SCViewAnimation textViewIlustB3Animation = new SCViewAnimation(textIlustracionB3);
        textViewIlustB3Animation.startToPosition(point_display.x, null);
        textViewIlustB3Animation.addPageAnimation(new SCPositionAnimation(this, 0, -point_display.x, 0));
        textViewIlustB3Animation.addPageAnimation(new SCPositionAnimation(this, 1,  -point_display.x, 0));
        mViewPager.addAnimation(textViewIlustB3Animation);

        //*************************************************************
        View ilustC = findViewById(R.id.imageview_ilustracion_c);
        SCViewAnimationUtil.prepareViewToGetSize(ilustC);
        SCViewAnimation animacionImagenC1 = new SCViewAnimation(ilustC);
        // Image C waits off screen to the right until page 1 is scrolled, which brings it to x 0
        // for the last page.
        animacionImagenC1.startToPosition(point_display.x, null);
        animacionImagenC1.addPageAnimation(new SCPositionAnimation(this, 1, -point_display.x, 0));
        // On page 2 image C gets the same upward move as images A and B, with its own measured
        // height.
        animacionImagenC1.addPageAnimation(new SCPositionAnimation(this, 2, 0, -ilustC.getHeight() - (int) (ilustC.getHeight() * 0.3)));
        mViewPager.addAnimation(animacionImagenC1);

        //*******  C1 ************************************************
        View textIlustracionC1 = findViewById(R.id.textview_ilustracion_c_1);
        SCViewAnimation textViewIlustC1Animation = new SCViewAnimation(textIlustracionC1);
        textViewIlustC1Animation.startToPosition(point_display.x, null);
        // C texts follow the B pattern shifted by one page: they enter during page 1 and move a
        // further width left on page 2.
        textViewIlustC1Animation.addPageAnimation(new SCPositionAnimation(this, 1, -point_display.x, 0));
        textViewIlustC1Animation.addPageAnimation(new SCPositionAnimation(this, 2,  -point_display.x, 0));
        mViewPager.addAnimation(textViewIlustC1Animation);

        //*******  C2 ************************************************
        View textIlustracionC2 = findViewById(R.id.textview_ilustracion_c_2);
        SCViewAnimation textViewIlustC2Animation = new SCViewAnimation(textIlustracionC2);
        textViewIlustC2Animation.startToPosition(point_display.x, null);
        textViewIlustC2Animation.addPageAnimation(new SCPositionAnimation(this, 1, -point_display.x, 0));
        textViewIlustC2Animation.addPageAnimation(new SCPositionAnimation(this, 2,  -point_display.x, 0));
        mViewPager.addAnimation(textViewIlustC2Animation);

    }


}
