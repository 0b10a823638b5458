/*
 * Runs ThemeOverlayHelper.createThemedContext under Robolectric with attribute sets built in code.
 * Each resulting theme is judged by the colorBackground it resolves, which differs between the
 * dark and light AppCompat overlays.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.ixtavik.cutpasteerasebgchanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** createThemedContext wraps a context in its materialThemeOverlay and applies android:theme / app:theme over it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayHelperTest {
    private static final String DARK = "@style/ThemeOverlay.AppCompat.Dark";
    private static final String LIGHT = "@style/ThemeOverlay.AppCompat.Light";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Adds only the attributes that are given, so null stands for an attribute left out of the
     * XML.
     */
    private static AttributeSet attrs(String overlay, String androidTheme, String appTheme) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (overlay != null) {
            b.addAttribute(R.attr.materialThemeOverlay, overlay);
        }
        if (androidTheme != null) {
            b.addAttribute(android.R.attr.theme, androidTheme);
        }
        if (appTheme != null) {
            b.addAttribute(R.attr.theme, appTheme);
        }
        return b.build();
    }

    private static int background(Context c) {
        TypedValue v = new TypedValue();
        c.getTheme().resolveAttribute(android.R.attr.colorBackground, v, true);
        // data holds the resolved colour, because the attribute is resolved with references
        // followed.
        return v.data;
    }

    /** No overlay: unchanged; overlay: wrapped in that style, android:theme (else app:theme) applied over it; same style again: as is. */
    @Test
    public void overlayWrapsContextAndThemeAttrsApplyOnTop() {
        // The expected colours of the two overlays, read from the AppCompat colour resources.
        int dark = context.getColor(androidx.appcompat.R.color.background_material_dark);
        int light = context.getColor(androidx.appcompat.R.color.background_material_light);
        // A theme attribute with no overlay must return the very same context.
        assertSame(context, ThemeOverlayHelper.createThemedContext(context, attrs(null, LIGHT, null), 0, 0));

        Context themed = ThemeOverlayHelper.createThemedContext(context, attrs(DARK, null, null), 0, 0);
        assertEquals(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark, ((ContextThemeWrapper) themed).getThemeResId());
        assertEquals(dark, background(themed));
        // app:theme is applied on top of the overlay when android:theme is absent.
        assertEquals(light, background(ThemeOverlayHelper.createThemedContext(context, attrs(DARK, null, LIGHT), 0, 0)));
        // android:theme wins when both are present.
        assertEquals(light, background(ThemeOverlayHelper.createThemedContext(context, attrs(DARK, LIGHT, DARK), 0, 0)));

        // A context already wrapped in the same overlay comes back unchanged, even when a theme
        // attribute is given.
        assertSame(themed, ThemeOverlayHelper.createThemedContext(themed, attrs(DARK, LIGHT, null), 0, 0));
    }
}
