/*
 * Holds app-wide state: the chord repository, the settings handler, the memo store, a pool of UI
 * sound effects, the chord player and the chord name and degree arrays. onCreate takes the
 * repository and settings from AppComponents before anything else uses them. Chord lookups first
 * call ensureDataLoaded. If the repository is not ready, it shows MainActivity's progress, waits
 * on isReady in a background thread and hides the progress through a main-thread Handler.
 * runAfterLoad follows the same pattern unconditionally and then runs a callback on the UI thread.
 * It also has note stepping, screen size and memo title loading helpers.
 */
package jp.ne.norverio.android.gchorda;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import jp.ne.norverio.android.gchord4.R;

public class ChordApp extends Application {
    private ChordRepository chordData;
    /**
     * Created while the Application is constructed, so it posts to that thread's looper. That is
     * how background work gets back to the UI.
     */
    private Handler uiHandler = new Handler();

    private void ensureDataLoaded() {
        // Reads the ready flag directly, so a background thread is started only while the data is
        // not ready.
        if (!chordData.ready) {
            MainActivity.showProgress();
            new Thread() {
                public void run() {
                    chordData.isReady();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.hideProgress();
                        }
                    });
                }
            }.start();
        }
    }

    public final MemoStore memo = new MemoStore(this);

    public boolean needsReload;
    public boolean soundEnabled = true;

    ChordPlayer chordPlayer = null;
    String[] chordNames;
    String[] chordDegrees;

    public static float displayDensity;

    private AudioManager audioManager;
    SoundPool soundPool;
    /**
     * Holds 15 ids: five copies of three sounds, indexed as action + 3 * copy.
     */
    int[] soundIds;
    private int soundIndex = 0;

    protected BillingUiHandler settings;

    protected void applyTheme() {
        settings.init(getApplicationContext(), getResources());
    }

    public String nextViewModeName() {
        // The name is read after saveViewMode has written the preferences, so it reflects what
        // that call stored.
        FingerboardViewState.saveViewMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        return FingerboardViewState.getDisplayName(getResources(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    }

    public void runAfterLoad(final Runnable action) {
        MainActivity.showProgress();
        new Thread() {
            public void run() {
                chordData.isReady();
                // Runs the optional action before hiding progress, both on the UI thread; a null
                // action only hides progress.
                uiHandler.post(() -> {
                    if (action != null) action.run();
                    MainActivity.hideProgress();
                });
            }
        }.start();
    }

    public int dpToPx(float dp) {
        int px=0;
        try {
            DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
            // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at
            // density 2.625 is 26.25 + 0.5, which truncates to 26. If anything throws, px stays 0.
            px = (int) (dp * displayMetrics.density + 0.5f);
        } catch (Exception e) {

        }
        return px;

    }

    public ChordSpec[] getChords(String rootName, String chordId) {
        ensureDataLoaded();
        return chordData.findChords(rootName, chordId);
    }

    public ChordRepository getChordData() {
        return chordData;
    }

    public int getChordCount() {
        ensureDataLoaded();
        return chordData.countChords();
    }
    public ChordItem[] getChordsByRootAndNotes(int root, int[] notes) {
        ensureDataLoaded();
        return chordData.findChordsByRootAndNotes(root, notes);
    }

    public String getViewModeName() {
        return FingerboardViewState.getDisplayName(getResources(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    }

    public float getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public float getScreenScale(Context context) {
        float my = Math.max(getScreenWidth(context), getScreenHeight(context));
        float sl = 1280f;

        // The longer screen side is compared with 1280, so a 1920x1080 display gives a scale of
        // 1.5.
        return (my / sl);
    }

    public float getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * chordNames and chordDegrees are parallel arrays matched by index. An unknown chord id
     * returns "".
     */
    public String getChordDegrees(String chordId) {
        int i;
        for (i = 0; i < chordNames.length; i++) {
            if (chordNames[i].equals(chordId)) {
                return chordDegrees[i];
            }
        }
        return "";
    }

    public String getPreviousNote(String a) {
        // At most one comparison matches, so the order does not matter. Flats and sharps step down
        // to the natural (Db to C), naturals step to a flat (D to Db), C wraps to B, and unknown
        // names come back unchanged.
        String result = a;
        result = a.equals("C") ? "B" : result;
        result = a.equals("C#") ? "C" : result;
        result = a.equals("Db") ? "C" : result;
        result = a.equals("D") ? "Db" : result;
        result = a.equals("D#") ? "D" : result;
        result = a.equals("Eb") ? "D" : result;
        result = a.equals("E") ? "Eb" : result;
        result = a.equals("F") ? "E" : result;
        result = a.equals("F#") ? "F" : result;
        result = a.equals("Gb") ? "F" : result;
        result = a.equals("G") ? "Gb" : result;
        result = a.equals("G#") ? "G" : result;
        result = a.equals("Ab") ? "G" : result;
        result = a.equals("A") ? "Ab" : result;
        result = a.equals("A#") ? "A" : result;
        result = a.equals("Bb") ? "A" : result;
        result = a.equals("B") ? "Bb" : result;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the two getters below, which read what init set up.
        AppComponents.instance.init(this);

        chordData = AppComponents.instance.getChordRepository();
        settings = AppComponents.instance.getSettings();

        loadMemos();
        applyTheme();
        // Passes true when the stored "list_Tuning" value is "0", including when nothing is
        // stored. This needs settings, assigned above.
        applyTuning(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("list_Tuning", "0").equals("0"));

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(3 * 5)
                .build();
        soundIds = new int[3 * 5];
        for (int i = 0; i < 5; i++) {
            // Each effect is loaded five times so that playSound can rotate through copies.
            soundIds[3 * i + 0] = soundPool.load(this, R.raw.menu, 1);
            soundIds[3 * i + 1] = soundPool.load(this, R.raw.memo, 1);
            soundIds[3 * i + 2] = soundPool.load(this, R.raw.memodel, 1);
        }
        // Stored statically so it can be read without an instance.
        displayDensity = getResources().getDisplayMetrics().density;
        chordPlayer = new ChordPlayer(this);
        chordNames = getResources().getStringArray(R.array.str_chord_name);
        chordDegrees = getResources().getStringArray(R.array.str_dosu);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        chordData.close();
        soundPool.release();
        chordPlayer.stopAll();
    }

    public ChordSpec getChord(String rootName, String chordId, int position) {
        ensureDataLoaded();
        return chordData.getChord(rootName, chordId, position);
    }

    /**
     * Returns the first of choices 0..5 that is the standard voicing, or 0 if none is.
     */
    public int findStandardIndex(String rootName, String chordId) {
        int index = 0;
        for (int i = 0; i < 6; i++) {
            // Each getChord call repeats the ensureDataLoaded check.
            ChordSpec chord = getChord(rootName, chordId, i);
            if (chord.isStandard()) {
                index = i;
                break;
            }
        }
        return index;
    }

    public String getNextNote(String b) {
        // Naturals step up to the sharp spelling (C to C#), sharps and flats step to the next
        // natural (Db to D), B wraps to C, and unknown names come back unchanged.
        String note = b;
        note = b.equals("C") ? "C#" : note;
        note = b.equals("C#") ? "D" : note;
        note = b.equals("Db") ? "D" : note;
        note = b.equals("D") ? "D#" : note;
        note = b.equals("D#") ? "E" : note;
        note = b.equals("Eb") ? "E" : note;
        note = b.equals("E") ? "F" : note;
        note = b.equals("F") ? "F#" : note;
        note = b.equals("F#") ? "G" : note;
        note = b.equals("Gb") ? "G" : note;
        note = b.equals("G") ? "G#" : note;
        note = b.equals("G#") ? "A" : note;
        note = b.equals("Ab") ? "A" : note;
        note = b.equals("A") ? "A#" : note;
        note = b.equals("A#") ? "B" : note;
        note = b.equals("Bb") ? "B" : note;
        note = b.equals("B") ? "C" : note;
        return note;
    }

    public boolean resetPlayback() {
        needsReload = false;
        // Restores the page title limit to 20. The method always returns true.
        memo.pageTitleLimit = 20;
        return true;
    }

    public void openPlayStore() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.ne.norverio.android.gchorda3");
        Intent pa = new Intent(Intent.ACTION_VIEW, uri);
        // Requires that setCurrentActivity was called with an activity that is still referenced.
        currentActivity.get().startActivity(pa);
    }

    public void loadMemos() {
        // Always allocates 30 slots. Stored titles fill them in order and the rest become "". For
        // example, "A" and "B" on two lines fill slots 0 and 1.
        memo.pageTitles = new String[30];
        try {

            SharedPreferences pref = getSharedPreferences("gchordaPref", Context.MODE_PRIVATE);
            String[] lines = pref.getString("memo_titles", "").split(System.getProperty("line.separator"));
            for (int i = 0; i < 30; i++) {
                if (i < lines.length) {
                    memo.pageTitles[i] = lines[i];
                } else {
                    memo.pageTitles[i] = "";
                }
            }
            // Falls back to page 0 when no page was saved.
            memo.currentPage = pref.getInt("memopage", 0);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "btn_Mset load error!", Toast.LENGTH_LONG).show();
        }
        // Outside the try, so the limit is set even when loading fails.
        memo.memoLimit = 30;
    }

    public void playSound(int soundAction) {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (soundEnabled) {
            // soundAction selects menu (0), memo (1) or memodel (2), and soundIndex selects the
            // copy. For example, action 1 on copy 2 plays id 7. The copy rotates 0 to 4 after each
            // play.
            soundPool.play(soundIds[soundAction + 3 * soundIndex], volume, volume, 0, 0, 1.0f);
            soundIndex = (soundIndex + 1) % 5;
        }
    }

    public void playNote(int str, int fret) {
        // The column is fret + 5, so a fret of -5 maps to column 0.
        chordPlayer.playNote(FingerboardNotes.fretTable[str][fret + 5]);
    }

    public void showComposition(TextView view, String notes, String degrees) {
        FingerboardViewState.applyTo(view, notes, degrees, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    }

    public void applyTuning(boolean value) {
        settings.setEnabled(value);
    }

    /**
     * Weak, so the Application does not keep an activity alive.
     */
    private WeakReference<Activity> currentActivity = null;

    public void setCurrentActivity(WeakReference<Activity> activity) {
        currentActivity = activity;
    }

}
