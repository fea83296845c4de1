/*
 * Drives VideoExportPlugin through the bridge as the web page would, and each test starts a new
 * MainActivity whose WebView background is one known opaque colour. Every call goes through
 * Example.call, which runs the main looper while it waits, so answers given later on that looper
 * still arrive. Exports are found as files in the cache folder lf-videos. Share and save are
 * checked by reading the chooser intent or by handing the document picker a result.
 */
package com.galbezo.lightfast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class VideoExportPluginTest {
    /**
     * Colour components of the WebView background; the export test derives its expected first byte
     * from them.
     */
    private static final int RED = 0x33, GREEN = 0x66, BLUE = 0xcc;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Bridge bridge;

    @Before public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get(); bridge = activity.getBridge();
        // OR-ing 0xff000000 makes the colour opaque: 0xff3366cc.
        bridge.getWebView().setBackground(new ColorDrawable(0xff000000 | RED << 16 | GREEN << 8 | BLUE));
    }

    private String call(String method, String data) throws Exception { return Example.call(bridge, method, data); }
    /**
     * Only x varies: with width 100 and cssWidth 320, x 10 fits, while x 300 reaches 400, past
     * cssWidth.
     */
    private String frame(int index, int x) throws Exception {
        return call("frame", "{index: " + index + ", x: " + x + ", y: 10, width: 100, height: 100, cssWidth: 320}");
    }
    private boolean screenKeptOn() {
        // Runs queued main-looper work first, so the flag is read after any change posted there.
        shadowOf(Looper.getMainLooper()).idle();
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
    private File video(String name) { return new File(new File(activity.getCacheDir(), "lf-videos"), name); }
    /**
     * video("") names the lf-videos folder itself, so this lists every file in it.
     */
    private File[] videos() { return video("").listFiles(); }

    /** A whole export of 30 frames; finish's answer. */
    private JSONObject export() throws Exception {
        // Uses frameCount instead of seconds; 30 frames come back as one second of video.
        assertEquals("resolved {}", call("begin", "{frameCount: 30, ratio: '9:16'}"));
        for (int index = 0; index < 30; index++) assertEquals("resolved {}", frame(index, 10));
        String finished = call("finish", "{}");
        assertTrue(finished, finished.startsWith("resolved "));
        return new JSONObject(finished.substring("resolved ".length()));
    }

    @Test public void beginChecksItsArgumentsAndRunsOneExportAtATime() throws Exception {
        // Seven seconds and the 4:3 ratio both fail with the same message, while five seconds at
        // 9:16 is accepted.
        assertEquals("rejected: Invalid video duration or ratio", call("begin", "{seconds: 7, ratio: '9:16'}"));
        assertEquals("rejected: Invalid video duration or ratio", call("begin", "{seconds: 5, ratio: '4:3'}"));
        assertEquals("resolved {}", call("begin", "{seconds: 5, ratio: '9:16'}"));
        // Begin already creates the output file, which is why cancel and failures are checked by
        // that file's removal.
        assertEquals(1, videos().length);
        assertTrue(screenKeptOn());
        assertEquals("rejected: Export already running", call("begin", "{seconds: 10, ratio: '16:9'}"));
    }

    @Test public void cancelDeletesThePartialFile() throws Exception {
        assertEquals("resolved {}", call("begin", "{seconds: 5, ratio: '9:16'}"));
        File pending = videos()[0];
        assertEquals("resolved {}", call("cancel", "{}"));
        assertFalse(pending.exists());
        assertFalse(screenKeptOn());
    }

    @Test public void exportEncodesThePanelAndKeepsOnlyTheNewestVideo() throws Exception {
        JSONObject first = export();
        assertEquals(30, first.getInt("frames"));
        assertEquals(1, first.getInt("seconds"));
        byte[] bytes = Files.readAllBytes(video(first.getString("filename")).toPath());
        // Expects the BT.601 luma of the background: (66·51 + 129·102 + 25·204 + 128) >> 8 = 84,
        // plus 16 gives 100.
        assertEquals(((66 * RED + 129 * GREEN + 25 * BLUE + 128) >> 8) + 16, bytes[0] & 255);
        JSONObject second = export();
        // After a second export, its file is the only one left in the folder.
        assertArrayEquals(new File[] {video(second.getString("filename"))}, videos());
    }

    @Test public void aFrameOutOfOrderOrOutsideTheViewOrAnEarlyFinishEndsTheExport() throws Exception {
        call("begin", "{frameCount: 30, ratio: '16:9'}");
        // Frame 1 before frame 0 fails and removes the partial file; each later begin goes
        // unchecked and relies on the rejection having ended the export.
        assertEquals("rejected: Could not encode video frame", frame(1, 10));
        assertEquals(0, videos().length);
        call("begin", "{frameCount: 30, ratio: '16:9'}");
        assertEquals("rejected: Could not encode video frame", frame(0, 300));
        call("begin", "{frameCount: 30, ratio: '16:9'}");
        assertEquals("resolved {}", frame(0, 10));
        // Finishing after one of the 30 announced frames fails and deletes the file.
        assertEquals("rejected: MP4 export failed", call("finish", "{}"));
        assertEquals(0, videos().length);
    }

    @Test public void shareOffersTheVideoThroughTheFileProvider() throws Exception {
        assertEquals("rejected: Export a video first", call("share", "{}"));
        File video = video(export().getString("filename"));
        assertEquals("resolved {}", call("share", "{}"));
        // Reads back, through the content resolver, the stream Uri that the chooser intent
        // carries, and compares it byte for byte with the export.
        try (InputStream shared = activity.getContentResolver().openInputStream(Example.sharedUri(activity))) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), shared.readAllBytes());
        }
    }

    @Test public void saveCopiesTheVideoWhereThePickerPoints() throws Exception {
        assertEquals("rejected: Export a video first", call("save", "{}"));
        File video = video(export().getString("filename")), copy = new File(activity.getFilesDir(), "copy.mp4");
        ShadowActivity shadow = shadowOf(activity);
        CompletableFuture<String> cancelled = Example.start(bridge, "save", "{}");
        // A cancelled picker resolves with cancelled true rather than rejecting.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("resolved {\"cancelled\":true}", Example.await(cancelled));
        CompletableFuture<String> saved = Example.start(bridge, "save", "{}");
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Answers the picker with a file Uri in the app's files folder, where the copy must land.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        assertEquals("resolved {}", Example.await(saved));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test public void pauseAbortsTheExportAndDestroyStopsTheWorker() throws Exception {
        call("begin", "{frameCount: 30, ratio: '9:16'}");
        File pending = videos()[0];
        assertEquals("resolved {}", frame(0, 10));
        controller.pause();
        // Pausing mid-export makes the next frame fail and removes the partial file.
        assertEquals("rejected: Could not encode video frame", frame(1, 10));
        assertFalse(pending.exists());
        controller.stop().destroy();
        // After destroy, begin is refused; only the rejection prefix is checked, not a message.
        assertTrue(call("begin", "{frameCount: 30, ratio: '9:16'}").startsWith("rejected: "));
    }
}
