/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track from the app's
 * assets or from its url, writes it under the public folder for the chosen sound type, and inserts
 * a media store row. It then points the system default for that type at the new row. The
 * MediaStore path is used from API 29; older releases use a plain file whose path is stored in the
 * DATA column. Any IOException or RuntimeException inside the try becomes a single ERROR
 * broadcast.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the external storage folder for its sound type, registers it with the media
 * store and makes it the default ringtone (1), notification sound (2) or alarm (4). Broadcasts
 * RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.eldevio.masterkicauburungoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // For example, type 2 picks the notifications folder and type 4 the alarms folder; any
        // other value, including 1, picks ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file keeps the uri's last path segment as its name, so two tracks with the same last
        // segment share one name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of the three flags is true when type is 1, 2 or 4; any other type leaves all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Assets are opened relative to the folder extra unless it is null or empty. Other uris
        // are fetched over the network.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store places the file in the folder and opens it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // mkdirs is only tried when the folder is missing; a folder that exists and cannot
                // be created both count as usable only in the first case.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // The file is opened before its row is inserted, so the row's DATA path already
                // names a file.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try (OutputStream target = out) {
                byte[] buffer = new byte[8192];
                // The loop stops once read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    target.write(buffer, 0, n);
                }
            }
            // The default is only changed after the whole copy has finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            sendBroadcast(new Intent(PREFIX + "ERROR"));
        }
    }
}
