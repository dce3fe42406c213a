/*
 * Checks under Robolectric how AspectRatioImageView sizes itself around a 200 by 100 drawable, a
 * 2:1 ratio. It covers different adjust flags, and an optional width ratio that ties the view's
 * width to an ancestor found by id.
 */
package com.garvevik.punching;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * adjust says which sides may change; a widthRatio also sets parentId to the recycler id,
     * naming the ancestor whose width the ratio applies to.
     */
    private static AspectRatioImageView view(String adjust, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@+id/recycler");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The width is fixed exactly while the height is only an upper bound, so the view chooses its
     * height within that bound.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void itTakesItsDrawablesAspectRatioWithinItsLimits() {
        // Only the height adjusts: 300 wide at 2:1 gives 150, within the 1000 limit.
        AspectRatioImageView height = view("height", null);
        measure(height, 300, 1000);
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        // With both sides adjustable, 300 wide would need 150, over the 100 limit, so the height
        // stays at 100 and the width shrinks to 200 to keep 2:1.
        AspectRatioImageView both = view("height|width", null);
        measure(both, 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // Half of a 400 wide parent bounds the width.
        AspectRatioImageView half = view("height|width", "0.5");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        parent.addView(half);
        // The exact 400 spec is cut to 0.5 × 400 = 200 wide, which gives 100 high.
        measure(half, 400, 1000);
        assertEquals(200, half.getMeasuredWidth());
        assertEquals(100, half.getMeasuredHeight());

        // No ancestor up to the window's root has that id: the specs alone bound it.
        AspectRatioImageView unmatched = view("height|width", "0.5");
        // The activity gives the view a root to stop its search at; it then measures as in the
        // first case, 300 by 150.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        measure(unmatched, 300, 1000);
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
