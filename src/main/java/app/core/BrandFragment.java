/*
 * Shows a brand bar with a logo, a title and an optional background. setLogo and setTitle apply a
 * value at once if the view already exists. They always keep the value as pending as well, so
 * onCreateView applies it again whenever the view is inflated anew. rootView stays null until the
 * first inflation, so calls made before then only store values.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalmero.parentupp.app.MainActivity;
import com.dalmero.parentupp.app.R;

public class BrandFragment extends Fragment {
    /**
     * Stores the logo even when it is shown at once, so a later onCreateView shows it again.
     */
    public void setLogo(Bitmap logo) {
        if (rootView != null) {
            logoView = rootView.findViewById(R.id.imgLogo);
            logoView.setImageBitmap(logo);
        }
        pendingLogo = logo;
    }

    ViewGroup rootView;

    Bitmap pendingLogo;
    ImageView logoView;

    String pendingTitle;
    TextView titleView;

    /**
     * -1 means no background; onCreateView applies the resource only when the value is zero or
     * more.
     */
    int backgroundRes = -1;
    RelativeLayout backgroundView;

    public BrandFragment() {

    }

    public void setTitle(String title) {
        if (rootView != null) {
            titleView = rootView.findViewById(R.id.txt_root);
            titleView.setText(title);
        }
        pendingTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.layout_brand_bar, container, false);
        if (pendingLogo != null) {
            logoView = v.findViewById(R.id.imgLogo);
            logoView.setImageBitmap(pendingLogo);
        }
        if (pendingTitle != null) {
            titleView = v.findViewById(R.id.txt_root);
            // Gets the display object from the window service
            Display disp = ((WindowManager) MainActivity.getAppContext()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics ();
            disp.getMetrics(outMetrics);
            float density  = getResources().getDisplayMetrics().density;
            // Converts the screen height from pixels to dp. For example, 1920 px at density 3.0
            // gives 640 dp, so neither branch runs and the layout's text size stays; 800 px at
            // density 2.0 gives 400 dp, so the text is set to 14.
            float dpHeight = outMetrics.heightPixels / density;
            // Adjusts the font size to the screen height in dp
            if(dpHeight <= 480){
                titleView.setTextSize(14);
            }
            if(dpHeight >= 960){
                titleView.setTextSize(20);
            }
            titleView.setText(pendingTitle);
        }
        if(backgroundRes >= 0) {
            backgroundView = v.findViewById(R.id.brand_container);
            backgroundView.setBackgroundResource(backgroundRes);
        }
        // Kept only after the optional views are set up; until then the setters only store pending
        // values.
        rootView = v;
        return v;
    }
}
