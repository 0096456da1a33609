package com.selvivia.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.pairing.FileSaver;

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

    private static android.widget.Switch captureAudioSwitch(View view, String text) {
        if (view instanceof android.widget.Switch && ((TextView) view).getText().toString().equals(text)) return (android.widget.Switch) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.Switch found = captureAudioSwitch(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aChosenLanguageIsSavedAndTheScreenRecreatedInItsWords() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        Spinner language = spinner(activity.getWindow().getDecorView(), activity.getString(R.string.language_setting));
        int french = app.locale.AppPreferences.languages.indexOf("fr");
        pick(language, french);
        assertEquals("fr", activity.getSharedPreferences("general", Context.MODE_PRIVATE).getString("language", null));
        MainActivity recreated = (MainActivity) MainActivity.instanceRef.get();
        assertNotSame(activity, recreated);
        assertEquals("fr", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shows(recreated.getWindow().getDecorView(), "Paramètres"));

        pick(spinner(recreated.getWindow().getDecorView(), "Langue"), app.locale.AppPreferences.languages.indexOf("ar"));
        MainActivity arabic = (MainActivity) MainActivity.instanceRef.get();
        assertTrue(shows(arabic.getWindow().getDecorView(), "الإعدادات"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());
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
        String[] titles = {activity.getString(R.string.rpp_cast_mode), activity.getString(R.string.cast_resolution),
                activity.getString(R.string.cast_frame_rate), activity.getString(R.string.cast_codec),
                activity.getString(R.string.cast_bitrate)};
        int[] picked = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            Spinner choice = spinner(activity.getWindow().getDecorView(), titles[i]);
            picked[i] = (choice.getSelectedItemPosition() + 1) % choice.getCount();
            pick(choice, picked[i]);
        }
        android.widget.Switch captureAudio = captureAudioSwitch(activity.getWindow().getDecorView(), activity.getString(R.string.cast_capture_audio));
        boolean audio = !captureAudio.isChecked();
        captureAudio.setChecked(audio);
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(audio, captureAudioSwitch(reopened.getWindow().getDecorView(), reopened.getString(R.string.cast_capture_audio)).isChecked());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], picked[i], spinner(reopened.getWindow().getDecorView(), titles[i]).getSelectedItemPosition());
        }
    }

    private static View rowWith(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) return view;
                View found = rowWith(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static android.widget.EditText hexField(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = hexField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theCaptureColourTakesAHexValueAndRefusesAMalformedOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        rowWith(activity.getWindow().getDecorView(), activity.getString(R.string.rpp_capture_indicator_color)).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        android.widget.EditText hex = hexField(dialog.getWindow().getDecorView());

        hex.setText("#12345G");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.color_hex_invalid), String.valueOf(hex.getError()));
        assertTrue(dialog.isShowing());

        hex.setText("#336699");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF336699, activity.getSharedPreferences("playback", Context.MODE_PRIVATE).getInt("captureIndicatorColor", 0));
    }

    @Test
    public void theAboutCardShowsTheVersion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertTrue(shows(activity.getWindow().getDecorView(), version));
    }

    @Test
    public void theSaveDirectoryIsPickedKeptAndResetToDownload() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String label = activity.getString(R.string.save_directory) + " · ";
        assertTrue(shows(activity.getWindow().getDecorView(), label + "Download"));
        activity.saveDirectoryButton.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), FileSaver.getDirectory(activity));
        assertEquals(label + "Movies", activity.saveDirectoryButton.getText().toString());

        activity.saveDirectoryButton.performLongClick();
        assertEquals("", FileSaver.getDirectory(activity));
        assertEquals(label + "Download", activity.saveDirectoryButton.getText().toString());
    }
}
