/*
 * Pages a fixed list of views in a ViewPager and uses each view itself as its key. It overrides
 * the older instantiateItem(View, int) form, which the ViewGroup overload of PagerAdapter forwards
 * to.
 */
package com.torrovia.russiatv.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TabAdapter extends PagerAdapter {

    private List<View> pages = null;

    public TabAdapter(List<View> pages){
        super();
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(View pager, int position) {
        View v = pages.get(position);

        ((ViewPager) pager).addView(v, 0);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject( View view, Object object) {
        return view == object;
    }
}
