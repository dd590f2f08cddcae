/*
 * Checks that every layout file of the app inflates under the app theme, and that the splash
 * screen shows its logo image. The layout test collects each failure with its innermost cause and
 * fails once at the end listing all of them, so one bad layout does not hide the others.
 */
package com.belvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belvaren.demo.R;
import com.belvaren.ui.SplashscreenActivity;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // A cloned inflater can take its own factory without touching the one shared through the
        // context.
        LayoutInflater inflater = LayoutInflater.from(themed).cloneInContext(themed);
        // A <fragment> stands for a screen of its own, made by its host activity: its own layout is walked here too.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Returning null lets the inflater create every other tag as usual.
                return "fragment".equals(name) ? new FrameLayout(context) : null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        StringBuilder failures = new StringBuilder();
        for (Field field : R.layout.class.getFields()) {
            // R.layout also holds the libraries' layouts: walk the app's own.
            if (!new File("src/main/res/layout", field.getName() + ".xml").exists()) {
                continue;
            }
            try {
                // With a parent and attachToRoot false, the parent's layout params are applied but
                // the view is not added.
                assertNotNull(inflater.inflate(field.getInt(null), new FrameLayout(themed), false));
            } catch (Exception e) {
                Throwable cause = e;
                // Follows the chain to the innermost cause, which names the real error rather than
                // the inflate wrapper.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.append(field.getName()).append(": ").append(cause).append('\n');
            }
        }
        if (failures.length() > 0) {
            fail(failures.toString());
        }
    }

    @Test
    public void splashScreenShowsItsLogo() {
        // Only onCreate is run, so the logo must already be in place after it.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).create().get();

        View logo = splash.findViewById(R.id.image_splash);
        assertTrue(logo instanceof ImageView);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // An ImageView with no source would pass the checks above, so the drawable is checked too.
        assertNotNull(((ImageView) logo).getDrawable());
    }
}
