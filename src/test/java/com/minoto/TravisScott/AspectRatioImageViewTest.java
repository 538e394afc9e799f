/*
 * Checks how AspectRatioImageView measures a drawable of a known intrinsic size. It covers fitting
 * the width only, fitting width and height with padding added back, and capping the size by a
 * fraction of an ancestor found by id. Each view is built from a Robolectric attribute set and
 * measured directly with the specs a parent would pass.
 */
package com.minoto.TravisScott;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Sets the fit flags. When a ratio is given, it also names android.R.id.content as the ratio's
     * view, so the cap is taken from the nearest ancestor with that id. The ShapeDrawable sets
     * only the intrinsic size, which is all the measuring reads.
     */
    private AspectRatioImageView view(String fit, String widthRatio, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.ratioViewId, "@android:id/content");
        }
        AttributeSet set = attrs.build();
        Application app = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(app, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * An AT_MOST spec lets the view choose any size up to the bound, so the drawable's ratio
     * decides the other side.
     */
    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void fitWidthGivesTheHeightOfTheDrawablesRatio() {
        AspectRatioImageView view = view("width", null, 600, 400);
        // 600x400 is 3:2, so an exact width of 300 gives a height of 300 * 400 / 600 = 200, inside
        // the 1000 bound.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost(1000));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitBothScalesIntoTheBoxAndAddsPadding() {
        AspectRatioImageView view = view("width|height", null, 600, 200);
        view.setPadding(5, 10, 5, 10);
        // Padding takes 10 off the width and 20 off the height, leaving a 300x300 box. The 600x200
        // drawable is scaled by 300/600 to 300x100, and the padding is added back to give 310x120.
        view.measure(atMost(310), atMost(320));
        assertEquals(310, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void ancestorWithTheIdCapsTheSize() {
        // The ratio 0.5 of the content ancestor's 400 width caps the view at 200. At that width,
        // 600x200 gives a height of 200 / 3 = 66.67, measured as 67. The ancestor is not the
        // direct parent, so the view must search up the tree for it.
        AspectRatioImageView view = view("width|height", "0.5", 600, 200);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(atMost(300), atMost(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(67, view.getMeasuredHeight());
    }

    @Test
    public void withNoAncestorWithTheIdTheWalkEndsAtTheWindowAndNoCapApplies() {
        // The parent goes straight into a window, not into an activity's content view, so no
        // ancestor carries the id.
        AspectRatioImageView view = view("width|height", "0.5", 600, 200);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        WindowManager windows = Robolectric.buildActivity(android.app.Activity.class).setup().get().getWindowManager();
        windows.addView(parent, new WindowManager.LayoutParams());
        // With no cap, the 300x300 box scales 600x200 by one half to 300x100.
        view.measure(atMost(300), atMost(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
