package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.ixtavik.cutpasteerasebgchanger.R;

/**
 * Both attribute arrays are read by index, so each getResourceId index below must match the
 * attribute's position in its array.
 */
public abstract class ThemeOverlayHelper {
  private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
  private static final int[] styleAttrs = {R.attr.materialThemeOverlay};

  /**
   * Returns the theme overlay resource ID from android:theme, or from the second attribute in
   * themeAttrs if android:theme is not set.
   */
  private static int resolveThemeOverlayId(
      Context context, AttributeSet attrs) {
    TypedArray a =
        context.obtainStyledAttributes(attrs, themeAttrs);
    int platformId = a.getResourceId(0, 0);
    int appThemeId = a.getResourceId(1, 0);
    // TypedArray instances are pooled, so it is recycled as soon as both IDs are read.
    a.recycle();
    // android:theme wins when both are set; 0 means the attribute is absent.
    return platformId == 0 ? appThemeId : platformId;
  }

  /**
   * Resolves the overlay style resource ID from the attributes, the default style attribute and
   * the default style resource, or 0 if none is set.
   */
  private static int resolveStyleResourceId(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a =
        context.obtainStyledAttributes(
          attrs, styleAttrs, defStyleAttr, defStyleRes);

    int styleId = a.getResourceId(0, 0);
    a.recycle();

    return styleId;
  }

  /**
   * Wraps the given context in a themed context using the resolved overlay style and applies the
   * theme overlay from the attributes on top of it.
   *
   * <p>Returns the given context unchanged if no overlay style resolves or if the context is
   * already themed with that style.
   */
  public static Context createThemedContext(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    int styleResId = resolveStyleResourceId(context, attrs, defStyleAttr, defStyleRes);

    // A context already wrapped with this exact style is returned as is, so nesting the same style
    // twice is avoided.
    boolean wrapped =
        (context instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) context).getThemeResId() == styleResId;

    if (styleResId == 0 || wrapped) {
      return context;
    }

    // The overlay is applied after the style; force=true lets it override values the style already
    // set.
    Context themedContext = new ContextThemeWrapper(context, styleResId);

    int themeOverlayId =
        resolveThemeOverlayId(context, attrs);

    if (themeOverlayId != 0) {
      themedContext.getTheme().applyStyle(themeOverlayId, /* force= */ true);
    }
    return themedContext;
  }
}
