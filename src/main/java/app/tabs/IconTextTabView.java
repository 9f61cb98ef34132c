/*
 * A tab view that shows a text label and uses one flag to choose both its badge visibility and its
 * content description. The two-argument constructor passes the label as the description, with no
 * badge.
 */
package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.shellapptoberenamed5982.R;

public class IconTextTabView extends BadgeTabView {

    public IconTextTabView(Context context, String text) {
        this(context, text, false, text);

    }

    /**
     * The icon and text children come from the layout that the parent constructor inflates.
     */
    public ImageView getImageView() {
        return findViewById(R.id.icon);
    }

    public TextView getTextView() {
        return findViewById(R.id.textView);
    }

    public IconTextTabView(Context context, String text, boolean showBadge, String contentDescription) {
        super(context);
        findViewById(R.id.textView).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textView)).setText(text);
        // With showBadge false, the contentDescription argument is ignored: ("Inbox", false, "3
        // new") gives the description "Inbox".
        if (!showBadge) {
            setContentDescription(text);
        } else {
            setContentDescription(contentDescription);
        }
        if (showBadge) {
            showBadge();
        } else {
            hideBadge();
        }
    }
}
