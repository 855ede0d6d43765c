/*
 * Supplies the home screen's pager with its pages: position 0 is HomeFragment, 1 is
 * FriendsFragment, and 2 is SearchFragment, each newly created when getItem is called.
 */
package com.zaltelor.simpletexts.texts.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zaltelor.simpletexts.texts.home.FriendsFragment;
import com.zaltelor.simpletexts.texts.home.HomeFragment;
import com.zaltelor.simpletexts.texts.home.SearchFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {

    /**
     * Comes from the caller and is not checked against the switch; any position above 2 yields
     * null from getItem.
     */
    private final int pageCount;

    public HomePagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {

        // FragmentPagerAdapter calls getItem only when no fragment for that position is already
        // held by the FragmentManager, so a new instance does not appear on every swipe.
        switch (position) {
            case 0:
                return new HomeFragment();
            case 1:
                return new FriendsFragment();
            case 2:
                return new SearchFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
