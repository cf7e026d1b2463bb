/*
 * Pages a fixed list of prebuilt views inside a CustomViewPager. Every page except index 1 gets
 * typefaces on its textView1 and textView2 and a back control. That control returns the pager to
 * page 1 with a slowed scroll. getItemPosition returns POSITION_NONE, so after
 * notifyDataSetChanged the pager destroys and re-creates every page.
 */
package com.torrovia.russiatv.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrovia.russiatv.R;
import com.torrovia.russiatv.utils.CustomViewPager;

import java.util.List;

public class MainAdapter  extends PagerAdapter {

    private Activity mActivity;
    private CustomViewPager viewPager;
    private List<View> pages = null;

    View.OnClickListener clickBtnBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The duration factor is set before setCurrentItem so this jump animates with the
            // longer duration. It is not reset here, so later scrolls keep the factor.
            viewPager.setScrollDurationFactor(5);
            viewPager.setCurrentItem(1);
        }
    };

    public MainAdapter(Activity activity, List<View> pages, CustomViewPager viewPager){
        this.pages = pages;
        this.mActivity = activity;
        this.viewPager = viewPager;
    }

    public View getPage(int position){
        return pages.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        final View page = pages.get(i);
        // The same view object is added each time, so it must have no parent at this point.
        // destroyItem removing it from the container keeps that true.
        container.addView(page, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);


        // Page 1 is where the back controls lead and needs none of these views. Every other page
        // must contain textView1, textView2 and back, or findViewById returns null and this block
        // throws.
        if(i != 1){
            Typeface faceLigth = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeueCyr-Light.otf");
            Typeface faceMedium = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeueCyr-Roman.otf");
            ((TextView)page.findViewById(R.id.textView1)).setTypeface(faceMedium);
            ((TextView)page.findViewById(R.id.textView2)).setTypeface(faceLigth);

            LinearLayout back = (LinearLayout) page.findViewById(R.id.back);
            back.setOnClickListener(clickBtnBack);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.i("", "destroyItem " + position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This comparison works because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
