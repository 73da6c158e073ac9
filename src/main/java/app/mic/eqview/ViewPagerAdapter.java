package app.mic.eqview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ViewPagerAdapter extends b.w.a.a_2 {
    public final Context context;
    public final int[] pageTitles;
    
    public ViewPagerAdapter(Context context, int[] pageTitles) {
        this.context = context;
        this.pageTitles = pageTitles;
    }

    @Override
    public int a() {
        // Always 4, whatever the length of pageTitles.
        return 4;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // object must be a RelativeLayout, or the cast throws.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean a(View view, Object object) {
        // Identity comparison, not equals().
        return view == object;
    }
}
