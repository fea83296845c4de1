package com.galbezo.lightfast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

/**
 * Plays the web page's part: starts MainActivity and calls VideoExport's methods by name through the bridge, printing
 * each answer. The README's start command runs it; it is not a test and asserts nothing. Tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** Makes the web page's call of VideoExport's method; the answer is "resolved DATA" or "rejected: MESSAGE". */
    static CompletableFuture<String> start(Bridge bridge, String method, String data) throws Exception {
        // Only the first answer counts, as complete ignores later ones; a call never answered
        // leaves this pending.
        CompletableFuture<String> answer = new CompletableFuture<>();
        bridge.callPluginMethod("VideoExport", method, new PluginCall(new JSONObject(data),
                (result, message, error) -> answer.complete(message == null ? "resolved " + result : "rejected: " + message)));
        return answer;
    }

    /** Waits up to a minute for the answer, running the main looper's work (the capture) meanwhile. */
    static String await(CompletableFuture<String> answer) throws Exception {
        // The capture runs on the main looper, so it is idled here or no answer comes; past 60 s,
        // getNow gives "no answer".
        for (long end = System.nanoTime() + 60_000_000_000L; !answer.isDone() && System.nanoTime() < end; Thread.sleep(1))
            shadowOf(Looper.getMainLooper()).idle();
        return answer.getNow("no answer");
    }

    static String call(Bridge bridge, String method, String data) throws Exception { return await(start(bridge, method, data)); }

    /** The stream that share offered through the chooser. */
    static Uri sharedUri(Activity activity) {
        // This takes the next started activity, so read it once per share, before anything else is
        // started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    @Test public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        // 7 seconds is rejected, so only the second begin starts an export.
        print(bridge, "begin", "{seconds: 7, ratio: '9:16'}");
        print(bridge, "begin", "{seconds: 5, ratio: '16:9'}");
        int[] colours = {0xffe53935, 0xff43a047, 0xff1e88e5, 0xfffdd835, 0xff8e24aa};
        // 150 frames are 5 seconds at 30 a second (30 frames make 1 second in the tests); index /
        // 30 runs 0 to 4, one colour each.
        for (int index = 0; index < 150; index++) {
            if (index % 30 == 0) bridge.getWebView().setBackground(new ColorDrawable(colours[index / 30]));
            print(bridge, "frame", "{index: " + index + ", x: 20, y: 40, width: 160, height: 90, cssWidth: 320}");
        }
        print(bridge, "finish", "{}");

        print(bridge, "share", "{}");
        Uri shared = sharedUri(activity);
        try (InputStream input = activity.getContentResolver().openInputStream(shared)) {
            System.out.println("shared " + shared + ": " + input.readAllBytes().length + " bytes read back");
        }

        CompletableFuture<String> saved = start(bridge, "save", "{}");
        File destination = new File("target/saved.mp4").getAbsoluteFile();
        destination.delete(); // the picker creates a new document
        // Save answers only once the picker it started gets this result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        System.out.println("save -> " + await(saved) + "; " + destination + ": " + destination.length() + " bytes");
    }

    private static void print(Bridge bridge, String method, String data) throws Exception {
        System.out.println(method + " " + data + " -> " + call(bridge, method, data));
    }
}
