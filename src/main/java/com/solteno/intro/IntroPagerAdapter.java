package com.solteno.intro;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteno.sensorsforconverpro.R;

/**
 * The intro pages: a picture and a line of text each.
 */
public class IntroPagerAdapter extends PagerAdapter {
    public final int[][] pages = {
            {R.drawable.intro_proximity, R.string.intro_proximity},
            {R.drawable.intro_double_tap, R.string.intro_double_tap},
            {R.drawable.intro_bubble, R.string.intro_bubble}};
    private final Context context;

    public IntroPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(context);
        image.setImageResource(pages[position][0]);
        page.addView(image);
        TextView text = new TextView(context);
        text.setText(pages[position][1]);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(context.getResources().getColor(R.color.intro_text));
        text.setPadding(32, 32, 32, 32);
        page.addView(text);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
