/*
 * Records a region of the app's WebView, frame by frame, into an H.264 MP4 file, then lets the
 * user share or save that file. begin sets up the encoder and muxer. Each frame call captures the
 * region on the main thread, converts it to YUV 4:2:0, queues it into the encoder and drains the
 * encoded output into the muxer. finish sends end-of-stream and keeps the result as the completed
 * file, which share and save then hand to other apps. Encoder and muxer state is used on one
 * worker thread, while the volatile interrupted flag can be set from any thread. Calls must run
 * begin, then frames indexed 0 to expected-1 in order, then finish; any failure, cancel or pause
 * discards the partial file.
 */
package com.galbezo.lightfast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "VideoExport")
public class VideoExportPlugin extends Plugin {
    /**
     * A single thread runs begin, frame, finish, cleanup and save copies one at a time, in the
     * order they were submitted, so they never touch the codec at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Views and window flags must be touched on the UI thread, so this handler posts that work
     * there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A non-null codec means an export is running; muxerStarted becomes true only once the encoder
     * reports its output format in drain.
     */
    private MediaCodec codec; private MediaMuxer muxer; private int track; private boolean muxerStarted;
    /**
     * pending is the temp file being written and completed is the last finished file; frames
     * counts queued frames against expected; pixels is a reused ARGB buffer of width*height.
     */
    private File pending, completed; private int width, height, expected, frames; private int[] pixels; private volatile boolean interrupted;

    @PluginMethod public void begin(PluginCall call) {
        int seconds = call.getInt("seconds", 0), frameCount = call.getInt("frameCount", 0);
        // A positive frameCount overrides seconds; otherwise 30 fps is assumed, e.g. seconds 5
        // gives 150 frames.
        int total = frameCount > 0 ? frameCount : seconds * 30;
        String ratio = call.getString("ratio", "");
        // Accepts 30 to 3600 frames, which is 1 to 120 seconds at 30 fps; a duration given only in
        // seconds must be exactly 5 or 10.
        if (frameCount < 0 || total < 30 || total > 30 * 120 || (frameCount == 0 && seconds != 5 && seconds != 10)
                || (!ratio.equals("9:16") && !ratio.equals("16:9"))) {
            call.reject("Invalid video duration or ratio"); return;
        }
        worker.execute(() -> {
            // The busy check runs on the worker so it is ordered against cleanup and finish.
            if (codec != null) { call.reject("Export already running"); return; }
            try {
                interrupted = false; frames = 0; expected = total;
                // Portrait gives 1080x1920 and landscape 1920x1080; both are even, which writeYuv
                // relies on for its 2x2 chroma blocks.
                width = ratio.equals("9:16") ? 1080 : 1920; height = ratio.equals("9:16") ? 1920 : 1080;
                pixels = new int[width * height];
                File dir = new File(getContext().getCacheDir(), "lf-videos");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create export folder");
                pending = File.createTempFile("Lighting-Friendly-", ".mp4", dir);
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // The flexible YUV format lets frame() fill input through getInputImage with
                // per-plane strides.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 6_000_000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                // Requests a key frame every second.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                // The muxer cannot start yet; drain adds the track once the encoder reports its
                // real output format. Any failure below releases whatever was created and deletes
                // the temp file.
                muxer = new MediaMuxer(pending.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxerStarted = false; keepAwake(true); call.resolve();
            } catch (Exception error) { cleanup(true); call.reject("Cannot start MP4 export", error); }
        });
    }

    @PluginMethod public void frame(PluginCall call) {
        worker.execute(() -> {
            Bitmap capture = null;
            // Any error here, including an out-of-order index, tears down the whole export rather
            // than just rejecting this frame.
            try {
                // The index must equal frames, so each frame arrives exactly once and in order;
                // frames >= expected rejects extras.
                if (codec == null || interrupted || call.getInt("index", -1) != frames || frames >= expected)
                    throw new IOException("Export interrupted or invalid frame");
                // Coordinates arrive in CSS pixels relative to the WebView.
                double x = call.getDouble("x", -1d), y = call.getDouble("y", -1d);
                double panelWidth = call.getDouble("width", 0d), panelHeight = call.getDouble("height", 0d);
                double cssWidth = call.getDouble("cssWidth", 0d);
                if (x < 0 || y < 0 || panelWidth <= 0 || panelHeight <= 0 || cssWidth <= 0)
                    throw new IOException("Invalid preview bounds");
                // The target bitmap has the output size, so the captured region is scaled into it.
                capture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                CompletableFuture<Boolean> result = new CompletableFuture<>();
                // The worker blocks on the future while the main thread does the capture.
                Bitmap target = capture; main.post(() -> {
                    try {
                        WebView view = getBridge().getWebView();
                        // CSS pixels to device pixels
                        float ratio = (float) (view.getWidth() / cssWidth);
                        int[] origin = new int[2]; view.getLocationInWindow(origin);
                        // With x=10, y=20, a 100x200 panel and ratio 3, bounds run from origin+30,
                        // origin+60 to origin+330, origin+660.
                        Rect bounds = new Rect(origin[0] + (int) Math.round(x * ratio), origin[1] + (int) Math.round(y * ratio),
                                origin[0] + (int) Math.round((x + panelWidth) * ratio), origin[1] + (int) Math.round((y + panelHeight) * ratio));
                        // Allows one pixel of rounding past the right or bottom edge.
                        if (bounds.left < origin[0] || bounds.top < origin[1] || bounds.right > origin[0] + view.getWidth() + 1
                                || bounds.bottom > origin[1] + view.getHeight() + 1)
                            throw new IOException("Preview must remain fully visible");
                        // On API 26+ PixelCopy reads the window's rendered surface and reports
                        // success asynchronously on the main handler.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            PixelCopy.request(getActivity().getWindow(), bounds, target,
                                    copied -> result.complete(copied == PixelCopy.SUCCESS), main);
                        else {
                            Canvas canvas = new Canvas(target);
                            // Maps the panel's device-pixel size onto the output, e.g.
                            // 1080/(100*3) = 3.6 horizontally; the translate is applied in those
                            // scaled coordinates.
                            canvas.scale((float) (width / (panelWidth * ratio)), (float) (height / (panelHeight * ratio)));
                            canvas.translate((float) (-x * ratio), (float) (-y * ratio));
                            view.draw(canvas); result.complete(true);
                        }
                    } catch (Exception error) { result.completeExceptionally(error); }
                });
                // A capture that takes longer than 10 seconds throws a timeout, and a cancel
                // during the capture also aborts.
                if (!result.get(10, TimeUnit.SECONDS) || interrupted) throw new IOException("Capture interrupted");
                int input = inputBuffer();
                Image image = codec.getInputImage(input);
                if (image == null) throw new IOException("YUV input unavailable on this device");
                writeYuv(capture, image);
                // Presentation time is in microseconds, e.g. frame 45 gives 1,500,000.
                codec.queueInputBuffer(input, 0, width * height * 3 / 2, frames * 1_000_000L / 30L, 0);
                // A non-blocking drain after each frame keeps output buffers moving so input
                // buffers free up.
                frames++; drain(false); call.resolve();
            } catch (Exception error) { cleanup(true); call.reject("Could not encode video frame", error); }
            finally { if (capture != null) capture.recycle(); }
        });
    }

    /**
     * Polls for an input buffer for up to 10 seconds, 10 ms at a time, draining between tries so a
     * full output queue cannot stall the encoder.
     */
    private int inputBuffer() throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            int input = codec.dequeueInputBuffer(10_000);
            if (input >= 0) return input; drain(false);
        }
        throw new IOException("Encoder timeout");
    }

    private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }
    // ARGB to YUV 4:2:0 (BT.601); chroma is the average of each 2x2 block
    private void writeYuv(Bitmap bitmap, Image image) {
        // Copies the bitmap into the reused array, one row every width ints.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Image.Plane[] planes = image.getPlanes();
        // Using each plane's row and pixel stride lets the same loop write planar or interleaved
        // chroma layouts.
        ByteBuffer yBuffer = planes[0].getBuffer(), uBuffer = planes[1].getBuffer(), vBuffer = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPixel = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPixel = planes[2].getPixelStride();
        for (int row = 0; row < height; row++) for (int col = 0; col < width; col++) {
            int pixel = pixels[row * width + col];
            int red = pixel >> 16 & 255, green = pixel >> 8 & 255, blue = pixel & 255;
            // Limited-range luma, e.g. white: (220*255+128)>>8 = 219, plus 16 gives 235.
            yBuffer.put(row * yRow + col * yPixel, (byte) clamp(((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16));
            // Chroma is written once per 2x2 block at its top-left corner; because width and
            // height are even, row+1 and col+1 stay inside the image.
            if ((col & 1) == 0 && (row & 1) == 0) {
                int r = 0, g = 0, b = 0;
                for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) {
                    int p = pixels[(row + y) * width + col + x];
                    r += p >> 16 & 255; g += p >> 8 & 255; b += p & 255;
                }
                r /= 4; g /= 4; b /= 4;
                // Neutral grey or white gives a zero weighted sum, so U and V land at 128.
                uBuffer.put((row / 2) * uRow + (col / 2) * uPixel, (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                vBuffer.put((row / 2) * vRow + (col / 2) * vPixel, (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }

    private void drain(boolean end) throws Exception {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (true) {
            // When end is false the timeout is zero and the loop exits on the first empty poll;
            // when end is true it waits 10 ms per poll until end-of-stream or 15 seconds.
            int index = codec.dequeueOutputBuffer(info, end ? 10_000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) break;
                if (System.nanoTime() > deadline) throw new IOException("Encoder finish timeout");
                continue;
            }
            // The format change must come once, before any data, because the track can only be
            // added and the muxer started once.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) throw new IOException("Unexpected format change");
                track = muxer.addTrack(codec.getOutputFormat()); muxer.start(); muxerStarted = true; continue;
            } else if (index < 0) continue;
            ByteBuffer output = codec.getOutputBuffer(index);
            // Codec config data is already in the output format given to addTrack, so it is not
            // written as a sample.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
            if (info.size > 0) {
                if (!muxerStarted || output == null) throw new IOException("Encoder output unavailable");
                output.position(info.offset); output.limit(info.offset + info.size);
                muxer.writeSampleData(track, output, info);
            }
            // The buffer is released before the loop stops on end-of-stream.
            boolean done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            codec.releaseOutputBuffer(index, false); if (done) break;
        }
    }

    @PluginMethod public void finish(PluginCall call) {
        worker.execute(() -> {
            try {
                // Finishing needs exactly the expected number of frames.
                if (codec == null || interrupted || frames != expected) throw new IOException("Incomplete export");
                // An empty buffer flagged end-of-stream, timed just after the last frame.
                int input = inputBuffer(); codec.queueInputBuffer(input, 0, 0, frames * 1_000_000L / 30L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                // The muxer is stopped before release so the MP4 is finalized, and the codec is
                // released only after the final drain.
                drain(true); muxer.stop(); muxerStarted = false; muxer.release(); muxer = null; codec.stop(); codec.release(); codec = null;
                // Only one finished file is kept; the previous one is deleted when a new export
                // completes.
                if (completed != null) completed.delete(); completed = pending; pending = null; pixels = null; keepAwake(false);
                // Whole seconds by integer division, e.g. 150 frames gives 5.
                JSObject result = new JSObject(); result.put("filename", completed.getName()); result.put("frames", frames); result.put("seconds", frames / 30);
                call.resolve(result);
            } catch (Exception error) { cleanup(true); call.reject("MP4 export failed", error); }
        });
    }

    /**
     * The flag is set at once so a frame already queued fails its checks; cleanup then runs after
     * that frame on the worker.
     */
    @PluginMethod public void cancel(PluginCall call) { interrupted = true; worker.execute(() -> { cleanup(true); call.resolve(); }); }

    @PluginMethod public void share(PluginCall call) {
        if (completed == null || !completed.isFile()) { call.reject("Export a video first"); return; }
        // The authority must match a FileProvider declared under the package name plus
        // ".fileprovider".
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", completed);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().runOnUiThread(() -> {
            try { getActivity().startActivity(Intent.createChooser(intent, null)); call.resolve(); }
            catch (Exception error) { call.reject("No sharing application available", error); }
        });
    }

    @PluginMethod public void save(PluginCall call) {
        if (completed == null || !completed.isFile()) { call.reject("Export a video first"); return; }
        // Opens the system document picker; the result arrives in saveResult.
        startActivityForResult(call, new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("video/mp4").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, "Lighting-Friendly-" + System.currentTimeMillis() + ".mp4"), "saveResult");
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        // The saved call can be missing, in which case there is nobody to answer.
        if (call == null) return;
        // Dismissing the picker resolves with cancelled instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject cancelled = new JSObject(); cancelled.put("cancelled", true); call.resolve(cancelled); return;
        }
        Uri destination = result.getData().getData();
        // The copy runs on the worker in 64 KiB chunks, so it does not block the UI thread.
        worker.execute(() -> {
            try (InputStream input = new FileInputStream(completed); OutputStream output = getContext().getContentResolver().openOutputStream(destination)) {
                if (output == null) throw new IOException("Cannot write destination");
                byte[] buffer = new byte[65536]; for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count); call.resolve();
            } catch (Exception error) { call.reject("Could not save video", error); }
        });
    }

    /**
     * Window flags are changed on the UI thread; the screen stays on only while an export is
     * active.
     */
    private void keepAwake(boolean keep) { main.post(() -> { if (keep) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }); }
    /**
     * Each stop and release is guarded on its own so one failure still lets the rest run; with
     * nothing running it only clears state.
     */
    private void cleanup(boolean deletePending) {
        if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {} codec = null; }
        if (muxer != null) { try { if (muxerStarted) muxer.stop(); } catch (Exception ignored) {} try { muxer.release(); } catch (Exception ignored) {} muxer = null; }
        muxerStarted = false; if (deletePending && pending != null) pending.delete(); pending = null; pixels = null; keepAwake(false);
    }
    /**
     * Leaving the app aborts any running export and discards its partial file.
     */
    @Override protected void handleOnPause() { interrupted = true; worker.execute(() -> cleanup(true)); }
    /**
     * Tasks queued before shutdown still run, so this cleanup completes before the worker stops.
     */
    @Override protected void handleOnDestroy() { interrupted = true; worker.execute(() -> cleanup(true)); worker.shutdown(); }
}
