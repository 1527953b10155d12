/*
 * Drives SetRingtoneService under Robolectric with an intent that names an asset track and the
 * ringtone type, then checks the result through the platform. The default ringtone URI must lead
 * to a media row under Ringtones that is flagged as a ringtone, carries the track's title and
 * holds the asset's exact bytes, and a RINGTONE_SET broadcast must have gone out. A second run
 * with an asset that does not exist must broadcast ERROR and leave the default ringtone where the
 * first run put it.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and broadcast actions are the service's full class name, a dot, then a suffix, so
     * renaming the service or its keys means changing this prefix too.
     */
    static final String PREFIX = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.";

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anAssetTrackBecomesTheDefaultRingtoneAndAMissingOneIsAnError() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Tone", "", "tone.wav", AudioItem.Type.ASSET))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work synchronously on the test thread, so everything
        // checked below is already done.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            row.moveToFirst();
            // The three columns are joined into one string and checked together. Slashes are
            // stripped from RELATIVE_PATH so "Ringtones/" and "Ringtones" both pass, and
            // IS_RINGTONE must read 1.
            assertEquals("Ringtones 1 Tone", row.getString(0).replace("/", "") + " " + row.getInt(1) + " " + row.getString(2));
        }
        try (InputStream asset = app.getAssets().open("tone.wav");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // A whole-content compare proves the asset was copied in full into the media store
            // entry, not just registered.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The shadow application keeps broadcasts in send order, so index 0 belongs to the first
        // run and index 1 to the second.
        assertEquals(PREFIX + "RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The same intent is reused, so the RINGTONE_TYPE extra carries over and only the audio
        // item changes.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Gone", "", "missing.wav", AudioItem.Type.ASSET));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        assertEquals(PREFIX + "ERROR", shadowOf(app).getBroadcastIntents().get(1).getAction());
        // The failed run must not touch the default: it still equals the URI the first run set.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
