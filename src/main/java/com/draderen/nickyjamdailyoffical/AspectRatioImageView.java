/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads flags
 * that choose whether width, height or both limit the image, plus an optional ancestor id and two
 * fractions. onMeasure takes bounds from the measure spec sizes minus padding and may shrink them
 * to a fraction of that ancestor's size. It then scales the drawable's intrinsic size to fit and
 * hands EXACTLY specs to ImageView.
 */
package com.draderen.nickyjamdailyoffical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean widthBounded;
  private final boolean heightBounded;
  private final int ratioViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray attributes =
      context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of the flags attribute bounds the image by width and bit 2 by height, so a value of 3
    // sets both and 0 sets neither.
    widthBounded = (attributes.getInt(0, 0) & 1) == 1;
    heightBounded = (attributes.getInt(0, 0) & 2) == 2;
    // View.NO_ID means no ancestor is used for the ratio limit.
    ratioViewId = attributes.getResourceId(2, View.NO_ID);
    // Both fractions default to 1.0, and the ancestor limit is applied only when at least one of
    // them differs from 1.0.
    widthRatio = attributes.getFloat(3, 1.0f);
    heightRatio = attributes.getFloat(1, 1.0f);
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    double horizontalBound = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double verticalBound = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Limit the bounds to a fraction of the size of an ancestor view
    if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View ratioView = null;
      // Walks up the parents to the first View whose id matches. Reaching a parent that is not a
      // View leaves ratioView null and the bounds unchanged.
      for (ViewParent rv = getParent(); rv instanceof View; rv = rv.getParent()) {
        if (((View) rv).getId() == ratioViewId) {
          ratioView = (View) rv;
          break;
        }
      }
      if (ratioView != null) {
        ViewGroup.LayoutParams params = ratioView.getLayoutParams();
        if (params != null) {
          // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are negative,
          // so they fall back to the ancestor's last measured width.
          double rvw =
            params.width > 0 ? params.width : ratioView.getMeasuredWidth();
          double rvh = params.height > 0 ? params.height : ratioView.getMeasuredHeight();
          double horizontalTarget = rvw * widthRatio - horizontalPadding;
          double verticalTarget = rvh * heightRatio - verticalPadding;
          // A target only ever lowers a bound and is ignored when it is not positive. For example,
          // ancestor width 1000, widthRatio 0.5 and padding 20 give 480, so a bound of 600 becomes
          // 480.
          if (horizontalTarget > 0 && horizontalBound > horizontalTarget)
            horizontalBound = horizontalTarget;
          if (verticalTarget > 0 && verticalBound > verticalTarget)
            verticalBound = verticalTarget;
        }
      }
    }
    Drawable d = getDrawable();
    if (d != null) {
      if (widthBounded && heightBounded) {
        double f1 = d.getIntrinsicWidth();
        double f2 = d.getIntrinsicHeight();
        if (f1 > 0 && f2 > 0) {
          // The smaller scale makes the drawable fit both bounds. Bounds 300x200 and a 100x50
          // drawable give r = min(3, 4) = 3, so the content is 300x150 before padding is added
          // back; the +0.5 rounds.
          double r = Math.min(Math.abs(horizontalBound / f1), Math.abs(verticalBound / f2));
          height = (int) (r * f2 + 0.5) + verticalPadding;
          width = (int) (r * f1 + 0.5) + horizontalPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          // A drawable that reports no intrinsic size (-1) falls back to plain ImageView
          // measuring.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (widthBounded) {
        double f1 = d.getIntrinsicWidth();
        double f2 = d.getIntrinsicHeight();
        if (f1 > 0) {
          // Width is left to the parent's spec and height follows from the width scale. Bound 300
          // and a 150x100 drawable give r = 2 and height 200 plus padding.
          double r = horizontalBound / f1;
          height = (int) (r * f2 + 0.5) + verticalPadding;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (heightBounded) {
        double f1 = d.getIntrinsicHeight();
        double f2 = d.getIntrinsicWidth();
        if (f1 > 0) {
          // Mirrors the width case: the height scale sets the width, and the height spec passes
          // through.
          double r = verticalBound / f1;
          width = (int) (r * f2 + 0.5) + horizontalPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // With no bound flag set, or with no drawable, ImageView measures as usual.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
