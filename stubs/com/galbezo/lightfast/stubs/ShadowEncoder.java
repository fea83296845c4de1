// Stand-in for the phone's H.264 encoder, a device that can't be had here: a Robolectric shadow of MediaCodec whose
// AVC encoder has buffers for a whole 1080x1920 or 1920x1080 frame and hands out its input buffer as a YUV 4:2:0 image.
// It encodes nothing: each output buffer passes through the first 64 KiB of the queued input (the top rows of Y) alone.
package com.galbezo.lightfast.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowEncoder extends ShadowMediaCodec {
    private static final int FRAME_SIZE = 1080 * 1920 * 3 / 2, OUTPUT_SIZE = 65536;

    @Implementation @Override protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name))
            addEncoder(name, new CodecConfig(FRAME_SIZE, OUTPUT_SIZE,
                    (input, output) -> output.put(input.slice(input.position(), Math.min(input.remaining(), OUTPUT_SIZE)))));
        super.__constructor__(name, nameIsType, encoder);
    }

    /** The input buffer as planes Y (row stride = width), then U and V (row stride = width / 2), pixel stride 1. */
    @Implementation protected Image getImage(boolean input, int index) {
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT), luma = width * height;
        ByteBuffer buffer = getBuffer(input, index);
        // Chroma here is always planar with pixel stride 1; real encoders may give U and V
        // interleaved, with pixel stride 2.
        Image.Plane[] planes = {plane(buffer.slice(0, luma), width), plane(buffer.slice(luma, luma / 4), width / 2),
                plane(buffer.slice(luma * 5 / 4, luma / 4), width / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
