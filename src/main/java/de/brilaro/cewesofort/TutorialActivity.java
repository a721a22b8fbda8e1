/*
 * Runs a full-screen, five-page swipeable tutorial. Buttons move forward or leave for
 * MainActivity, and Back steps to the previous page before leaving. Leaving shows the shared
 * progress HUD, and onResume dismisses it when the user returns.
 */
package de.brilaro.cewesofort;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public class TutorialActivity extends FragmentActivity {

    private ViewPager mPager;

    private Progressbar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        // Only the status bar is hidden here.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.fragment_tutorial);

        mPager = findViewById(R.id.tutorialPager);
        PagerAdapter mPagerAdapter = new AndroidImageAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the first page. Anywhere else it goes back one page.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }


    /**
     * Is executed each time this activity is resumed
     */
    @Override
    protected void onResume(){
        super.onResume();
        // A HUD shown by a button before the user came back is ended first.
        if (progressbar != null) {
            progressbar.dismiss();
        }
        // Passing this same activity again returns the existing HUD. A different context in
        // between would create a new one.
        progressbar = Progressbar.getInstance(this);
    }

    public void closeTutorialBtnPressed(View v){
        progressbar.show();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void weiterTutorialBtnPressed(View v){
        int currentPage = mPager.getCurrentItem();
        // Page index 4 is the last of the five slides, so the forward button finishes there
        // instead of advancing.
        if (currentPage == 4){
            progressbar.show();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            mPager.setCurrentItem(currentPage+1);
        }
    }



    private class AndroidImageAdapter extends FragmentStatePagerAdapter {

        /**
         * The length of this array sets the page count, so the Tutorialtext array must have at
         * least as many entries.
         */
        private final int[] sliderImagesId = new int[] {
                R.drawable.intro_00,
                R.drawable.intro_01,
                R.drawable.intro_02,
                R.drawable.intro_03,
                R.drawable.intro_04
        };

        public AndroidImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            int imageId = sliderImagesId[position];
            // The text is chosen by the same position as the image. Position 2, for example, pairs
            // intro_02 with entry 2.
            String currentText = getApplicationContext().getResources().getStringArray(R.array.Tutorialtext)[position];
            return TutorialSlidePageFragment.newInstance(imageId, currentText, position);
        }

        @Override
        public int getCount() {
            return sliderImagesId.length;
        }
    }
}
