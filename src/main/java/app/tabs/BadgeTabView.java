/*
 * A centered tab view built from the component_tab layout, with a badge child that callers toggle
 * and a content description applied to the tab itself.
 */
package app.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.shellapptoberenamed5982.R;

public class BadgeTabView extends LinearLayout {
    View contentView;

    public BadgeTabView(Context context) {
        super(context);
        // Inflating with this as parent attaches the layout's views and returns this view, so
        // contentView is the tab itself.
        contentView = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
        setGravity(Gravity.CENTER);
    }

    public void hideBadge() {
        findViewById(R.id.badge).setVisibility(View.GONE);
    }

    public void showBadge() {
        findViewById(R.id.badge).setVisibility(View.VISIBLE);
    }

    /**
     * This overloads View's CharSequence version; the View-typed field resolves to the framework
     * method.
     */
    public void setContentDescription(String contentDescription) {
        contentView.setContentDescription(contentDescription);
    }
}
