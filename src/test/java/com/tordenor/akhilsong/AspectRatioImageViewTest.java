/*
 * Checks how AspectRatioImageView sizes itself with a 40 by 20 picture: once against the width of
 * a target view it finds by id, and once from the picture's own size when its height is unbounded.
 */
package com.tordenor.akhilsong;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void heightFollowsTheWidthItMayTakeOfItsTarget() {
        // This target is 200 by 300 px and has the id that the view's targetViewId names, and the
        // view is put inside it before it is measured.
        FrameLayout target = new FrameLayout(Host.app());
        target.setId(android.R.id.content);
        target.setLayoutParams(new ViewGroup.LayoutParams(200, 300));
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "2")
                .addAttribute(R.attr.targetViewId, "@android:id/content")
                .build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(40);
        picture.setIntrinsicHeight(20);
        view.setImageDrawable(picture);
        target.addView(view);

        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // Half the target's 200 px wide, a 2:1 picture is 50 px high.
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsThePicturesOwnHeightInAScrollingList() {
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(40);
        picture.setIntrinsicHeight(20);
        view.setImageDrawable(picture);

        // With no height bound and a 200 px width cap, the picture's own 20 px height and its 2:1
        // shape give a width of 40 px, which is under the cap.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(40, view.getMeasuredWidth());
    }
}
