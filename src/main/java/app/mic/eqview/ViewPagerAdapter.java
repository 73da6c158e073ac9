package app.mic.eqview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.galrera.motiv.video.R;

/**
 * Polar pattern pages: page 0 holds the stereo width view, pages 1 to 3 show the icons of the
 * other patterns. Each page is tagged with its position.
 */
public class ViewPagerAdapter extends PagerAdapter {
    public final Context context;
    public final int[] pageTitles;
    
    public ViewPagerAdapter(Context context, int[] pageTitles) {
        this.context = context;
        this.pageTitles = pageTitles;
    }

    @Override
    public int getCount() {
        // The stereo width page plus one page per icon.
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RelativeLayout page;
        if (position == 0) {
            page = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.page_stereo_width, container, false);
        } else {
            page = new RelativeLayout(context);
            ImageView icon = new ImageView(context);
            icon.setImageResource(pageTitles[position - 1]);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            page.addView(icon, params);
        }
        page.setTag(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object must be a RelativeLayout, or the cast throws.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison, not equals().
        return view == object;
    }

    /**
     * Redraws the pages already built.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
