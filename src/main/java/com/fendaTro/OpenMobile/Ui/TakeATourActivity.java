/*
 * Builds the five tour slide fragments in order and shows them in a ViewPager through
 * SlidesPagerAdapter.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.misc.SlidesPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Service overview: the tour slides (TourPage1Fragment to TourPage5Fragment) in a pager.
 */
public class TakeATourActivity extends BaseActivity {

    /**
     * Must equal the number of slides added in onCreate; getTotalNoOfSlides gives it to other code
     * without needing an instance.
     */
    private static final int TOTAL_SLIDES = 5;

    public static int getTotalNoOfSlides() {
        return TOTAL_SLIDES;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_a_tour_layout);
        setTitle(R.string.help_service_overview);

        // The order of adding is the page order in the pager.
        List<Fragment> slides = new ArrayList<Fragment>();
        slides.add(new TourPage1Fragment());
        slides.add(new TourPage2Fragment());
        slides.add(new TourPage3Fragment());
        slides.add(new TourPage4Fragment());
        slides.add(new TourPage5Fragment());

        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(new SlidesPagerAdapter(getSupportFragmentManager(), slides));
    }
}
