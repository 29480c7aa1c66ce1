/*
 * Supplies a ViewPager with a fixed list of fragments, where page n shows the nth fragment. The
 * list is kept by reference, so its size at each call sets the page count.
 */
package com.fendaTro.OpenMobile.Ui.misc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class SlidesPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public SlidesPagerAdapter(FragmentManager fm, final List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
