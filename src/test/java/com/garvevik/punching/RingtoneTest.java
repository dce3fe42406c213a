/*
 * Tests the screen's context entries that make a sound a system default. The first test's checks
 * show that groups 1, 2 and 3 set the ringtone, notification and alarm sound. Each test starts
 * from mounted storage and a launched screen. Helpers set the write-settings app op, pick a
 * context entry by row and group, find the file a default sound points at through the MediaStore,
 * and deliver the answer to the storage permission request. The tests check three things: the copy
 * lands in the type's standard folder with the asset's bytes; the write-settings grant is asked
 * for before the storage permission, and a refusal leaves the default unset; and a live stream,
 * missing telephony and missing storage are refused with a toast.
 */
package com.garvevik.punching;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private AppHost host;
    private Audio93278 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        screen = host.launch(null).get();
    }

    /** The write-settings grant, as the system's settings screen gives or takes it. */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED is the refused state that the screen sees when it checks the write-settings
        // grant.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row and chooses the entry of that group. */
    private void choose(int row, int group) {
        // Builds the real context menu for the row's view, so only entries the screen offers for
        // that row can be picked. A group the row lacks ends in the AssertionError below.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("No entry of group " + group);
    }

    /** The file that the default sound of type points at, as the MediaStore has it. */
    private File defaultSoundFile(int type) {
        // Returns null when no default of that type is set, which the refusal checks rely on.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (uri == null) {
            return null;
        }
        // The DATA column holds the file path of the media entry behind the default's uri.
        Cursor cursor = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    private byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies until read returns -1 at the end of the stream, then closes the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachEntryMakesTheSoundTheDefaultOfItsType() throws IOException {
        // Both grants are given up front, so no dialog or permission request gets in the way.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Rows 0 to 2 with groups 1 to 3 pair jab with ringtone, hook with notification and
        // uppercut with alarm, matching the arrays below.
        choose(0, 1);
        choose(1, 2);
        choose(2, 3);

        String[] files = {"jab.wav", "hook.wav", "uppercut.wav"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            File file = defaultSoundFile(types[i]);
            // Each copy sits in the standard folder named for its type, and its bytes equal the
            // asset's.
            assertEquals(folders[i], file.getParentFile().getName());
            assertArrayEquals(bytes(host.app.getAssets().open(files[i])), bytes(new FileInputStream(file)));
        }
    }

    @Test
    public void theGrantStepsComeFirstAndARefusalDoesNothing() throws IOException {
        // Without the write-settings grant, the choice first shows a confirm dialog. Its positive
        // button opens the system's write-settings screen.
        allowWriteSettings(false);
        choose(1, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user turns the grant on in the system screen and comes back; the storage request follows.
        allowWriteSettings(true);
        // Coming back with the grant on leads to a storage permission request with code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denied storage request leaves no notification default.
        answerStoragePermission(2, false);
        assertNull(defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION));

        // On the second try write settings is already allowed, so the storage request comes at
        // once. Granting it sets hook as the notification sound.
        choose(1, 2);
        answerStoragePermission(2, true);
        assertArrayEquals(bytes(host.app.getAssets().open("hook.wav")),
                bytes(new FileInputStream(defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION))));

        // Coming back from the settings screen without the grant drops the request.
        allowWriteSettings(false);
        choose(2, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Coming back cancelled with the grant still off leads to no storage request, so no alarm
        // default is written.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(defaultSoundFile(RingtoneManager.TYPE_ALARM));
    }

    /** The user's answer to the storage permission request, delivered as the system does. */
    private void answerStoragePermission(int requestCode, boolean granted) {
        if (granted) {
            // The permission is granted in the shadow first, so a permission check agrees with the
            // result delivered below.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The "@android:requestPermissions:" who string sends the result to the activity's
        // permission-result callback rather than to onActivityResult.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
        host.settle();
    }

    @Test
    public void aLiveStreamNoTelephonyAndNoStorageAreRefused() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reads the screen's private playlist field and appends a live-stream item to it.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        playlist.items.add(new AudioItem("http://127.0.0.1:8000/live", "Radio", "", AudioItem.Type.LIVE_STREAM));
        // Index 3 with group 3 is selected directly on the activity. The toast shows it is refused
        // as an alarm sound.
        screen.onContextItemSelected(AppHost.contextItem(3, 3));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, row 0's menu offers no group-1 entry. Selecting group 1 directly
        // still gives the no-telephony toast.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(1, menu.getItem(i).getGroupId());
        }
        screen.onContextItemSelected(AppHost.contextItem(1, 0));
        assertEquals("This device has no telephony, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, group 2 gives the storage toast, and no ringtone default exists
        // afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(AppHost.contextItem(2, 0));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertNull(defaultSoundFile(RingtoneManager.TYPE_RINGTONE));
    }
}
