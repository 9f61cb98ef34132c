/*
 * Checks the tab view under Robolectric, building it directly with the application context instead
 * of inside an activity. One test covers the text-only constructor: the label, the description
 * taken from the text, the hidden badge, and the tab being the direct parent of its text and image
 * views. The other covers the badge constructor, whose fourth argument becomes the description,
 * and checks that the badge can be hidden and shown again and the description replaced later.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import com.melvovio.shellapptoberenamed5982.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconTextTabViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void textTabShowsItsTextAsDescriptionWithoutBadge() {
        IconTextTabView tab = new IconTextTabView(context, "Photos");

        assertEquals("Photos", tab.getTextView().getText().toString());
        assertEquals(View.VISIBLE, tab.getTextView().getVisibility());
        assertEquals("Photos", tab.getContentDescription());
        // A tab built without the badge flag still has a badge view, but it is gone, not absent.
        assertEquals(View.GONE, tab.findViewById(R.id.badge).getVisibility());
        assertSame(tab, tab.getTextView().getParent());
        assertSame(tab, tab.getImageView().getParent());
    }

    @Test
    public void badgeTabTakesTheGivenDescriptionAndShowsAndHidesItsBadge() {
        IconTextTabView tab = new IconTextTabView(context, "Messages", true, "Messages, new");
        View badge = tab.findViewById(R.id.badge);

        assertEquals("Messages, new", tab.getContentDescription());
        assertEquals(View.VISIBLE, badge.getVisibility());
        tab.hideBadge();
        assertEquals(View.GONE, badge.getVisibility());
        tab.showBadge();
        assertEquals(View.VISIBLE, badge.getVisibility());
        tab.setContentDescription("Messages");
        assertEquals("Messages", tab.getContentDescription());
    }
}
