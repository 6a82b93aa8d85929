/*
 * Checks how AspectRatioImageView sizes itself from its drawable's shape, its bounded attribute
 * and a width ratio taken from an ancestor view. Each test builds a view through view(), which
 * always points the ratio view at the content id with a width ratio of 0.5, then measures it with
 * AT_MOST specs through measure() and compares the measured size. When no ancestor carries that
 * id, the AT_MOST sizes are the only bounds.
 */
package com.draderen.nickyjamdailyoffical;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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
   * bounded takes the attribute's flag names, such as width|height; the ShapeDrawable draws
   * nothing and only lends the intrinsic size that sets the ratio.
   */
  private static AspectRatioImageView view(String bounded, int drawableWidth, int drawableHeight) {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.bounded, bounded)
        .addAttribute(R.attr.ratioView, "@android:id/content")
        .addAttribute(R.attr.widthRatio, "0.5")
        .build();
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(drawableWidth);
    drawable.setIntrinsicHeight(drawableHeight);
    view.setImageDrawable(drawable);
    return view;
  }

  private static void measure(AspectRatioImageView view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
  }

  @Test
  public void bothBoundsFitTheDrawableInsideThePadding() {
    // The content box is 400 by 300 inside 10 px padding. A 2:1 drawable fills the 400 width at
    // 200 high, so the height is 200 + 20 = 220 and the width stays 420.
    AspectRatioImageView view = view("width|height", 200, 100);
    view.setPadding(10, 10, 10, 10);
    measure(view, 420, 320);
    assertEquals(420, view.getMeasuredWidth());
    assertEquals(220, view.getMeasuredHeight());
  }

  @Test
  public void oneBoundGivesTheOtherSideFromTheRatio() {
    // With a 2:1 drawable, a width bound of 300 gives a height of 150, and a height bound of 100
    // gives a width of 200.
    AspectRatioImageView widthOnly = view("width", 100, 50);
    measure(widthOnly, 300, 1000);
    assertEquals(150, widthOnly.getMeasuredHeight());

    AspectRatioImageView heightOnly = view("height", 100, 50);
    measure(heightOnly, 1000, 100);
    assertEquals(200, heightOnly.getMeasuredWidth());
  }

  @Test
  public void ancestorRatioShrinksTheWidthBound() {
    FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
    ancestor.setId(android.R.id.content);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
    // A plain parent sits in between, so the id is looked for beyond the direct parent. The
    // ancestor is never measured, so its 1000 can only come from its layout params.
    FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    ancestor.addView(parent);
    AspectRatioImageView view = view("width", 100, 50);
    view.setPadding(10, 0, 10, 0);
    parent.addView(view);
    measure(view, 2000, 2000);
    // Width bound 1000 * 0.5 - 20 = 480, so the height is 240.
    assertEquals(240, view.getMeasuredHeight());
  }

  @Test
  public void noAncestorWithTheRatioViewIdKeepsTheBounds() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AspectRatioImageView view = view("width", 100, 50);
    // The root of a window: its parent is not a view.
    activity.getWindowManager().addView(view, new WindowManager.LayoutParams());
    measure(view, 300, 1000);
    assertEquals(150, view.getMeasuredHeight());
  }
}
