package com.selvivia.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static Spinner spinner(View view, String title) {
        if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 2
                && ((LinearLayout) view).getChildAt(0) instanceof TextView
                && ((TextView) ((LinearLayout) view).getChildAt(0)).getText().toString().equals(title)
                && ((LinearLayout) view).getChildAt(1) instanceof Spinner) {
            return (Spinner) ((LinearLayout) view).getChildAt(1);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinner(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aChosenLanguageIsSavedAndTheScreenRecreatedUnderIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        Spinner language = spinner(activity.getWindow().getDecorView(), activity.getString(R.string.language_setting));
        int french = app.locale.AppPreferences.languages.indexOf("fr");
        pick(language, french);
        assertEquals("fr", activity.getSharedPreferences("general", Context.MODE_PRIVATE).getString("language", null));
        MainActivity recreated = (MainActivity) MainActivity.instanceRef.get();
        assertNotSame(activity, recreated);
        assertEquals("fr", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aFontScaleIsAppliedAndKeptAcrossARestart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Spinner scale = spinner(activity.getWindow().getDecorView(), activity.getString(R.string.font_scale_setting));
        pick(scale, app.locale.AppPreferences.fontScales.indexOf(1.5f));
        assertEquals(1.5f, activity.getSharedPreferences("general", Context.MODE_PRIVATE).getFloat("fontScale", 0f), 0f);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(1.5f, restarted.getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(app.locale.AppPreferences.fontScales.indexOf(1.5f),
                spinner(restarted.getWindow().getDecorView(), restarted.getString(R.string.font_scale_setting)).getSelectedItemPosition());
    }

    @Test
    public void mirroringChoicesAreSavedAndShownAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String[] titles = {activity.getString(R.string.cast_resolution), activity.getString(R.string.cast_frame_rate),
                activity.getString(R.string.cast_bitrate)};
        int[] picked = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            Spinner choice = spinner(activity.getWindow().getDecorView(), titles[i]);
            picked[i] = (choice.getSelectedItemPosition() + 1) % choice.getCount();
            pick(choice, picked[i]);
        }
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], picked[i], spinner(reopened.getWindow().getDecorView(), titles[i]).getSelectedItemPosition());
        }
    }

    @Test
    public void theAboutCardShowsTheVersion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertTrue(shows(activity.getWindow().getDecorView(), version));
    }
}
