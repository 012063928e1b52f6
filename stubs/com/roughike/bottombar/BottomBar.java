// Stand-in for BottomBar (com.roughike:bottom-bar, not served here): a horizontal bar whose child views
// are the tabs; clicking one tells the listener that tab's id.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTabSelectListener(final OnTabSelectListener listener) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View tab) {
                    listener.onTabSelected(tab.getId());
                }
            });
        }
    }
}
