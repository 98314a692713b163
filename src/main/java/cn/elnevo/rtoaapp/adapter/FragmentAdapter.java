/*
 * Serves a fixed list of fragments as ViewPager pages, with the tab title for each page taken from
 * titles at the same index. titles must therefore have at least as many entries as fragmentList.
 */
package cn.elnevo.rtoaapp.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的分页适配器，标题与页面一一对应
 */
public class FragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragmentList;
    private List<String> titles;

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> titles) {
        // With this behavior flag only the page on screen is resumed; the other attached fragments
        // are held at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentList = fragmentList;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
