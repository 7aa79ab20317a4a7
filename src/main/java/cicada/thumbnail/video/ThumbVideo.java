/*
 * Grabs one frame from a video stream with FFmpeg and turns it into an image, either returned as
 * pixel bytes or written to a file. Both public methods open a grabber on the stream and let
 * getFrame start it and pick a frame. They then convert that frame at full size, or pass it
 * through scale, which resizes it and redraws it onto a 3-byte BGR image. Try-with-resources
 * closes the grabber when each call ends.
 */
package cicada.thumbnail.video;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class ThumbVideo {

    /**
     * Returns the raster's backing byte array, not an encoded image file, or null when there is no
     * frame or scale could not finish drawing.
     */
    public static byte[] frame2Img(InputStream video
                                 , String format
                                 , double scale) throws IOException {

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            Frame frame = getFrame(grabber);
            BufferedImage bufferedImage = null;
            // Only a scale of exactly 1 skips the resize; 0.5 on a 640x480 frame goes through
            // scale and gives 320x240.
            if (scale == 1) {
                Java2DFrameConverter frame2buff = new Java2DFrameConverter();
                bufferedImage = frame2buff.convert(frame);
            } else {
                bufferedImage = scale(frame, scale);
            }
            if (bufferedImage == null) {
                return null;
            }
            return ((DataBufferByte) bufferedImage.getData().getDataBuffer()).getData();
        }
    }

    public static void frame2Img(InputStream video
                               , String outImgName
                               , String format
                               , double scale) throws IOException {

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            Frame frame = getFrame(grabber);
            BufferedImage bufferedImage = null;
            if (scale == 1) {
                Java2DFrameConverter frame2buff = new Java2DFrameConverter();
                bufferedImage = frame2buff.convert(frame);
            } else {
                bufferedImage = scale(frame, scale);
            }

            // A null here means no frame, or scale() could not finish drawing, and no file is written.
            if (bufferedImage == null) {
                return;
            }

            File out = new File(outImgName);
            ImageIO.write(bufferedImage, format, out);
        }
    }

    // Returns the first frame with an image after the sixth one, or the last grabbed frame.
    private static Frame getFrame(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception {
        Frame frame = null;
        grabber.start();
        int len = grabber.getLengthInFrames();
        // When the reported length is 0, nothing is grabbed and null is returned.
        for (int frameNum = 0; frameNum < len; frameNum++) {
            Frame grabbed = grabber.grabImage();
            // At the end of the stream grabImage() empties the frame that it reuses, and returns null.
            if (grabbed == null) {
                break;
            }
            // The grabber reuses its frame, so the clone keeps this frame from being overwritten
            // by the next grab.
            frame = grabbed.clone();
            // Frames 0 to 5 are passed over, so a 100-frame video gives frame 6 if that frame has
            // an image.
            if (frameNum > 5 && frame.image != null) {
                break;
            }
        }
        return frame;
    }

    private static BufferedImage scale(Frame frame, double scale) {
        if (frame == null) {
            return null;
        }
        // The cast truncates, so 0.3 times 641 gives a width of 192. A width or height of 0 makes
        // the BufferedImage constructor throw.
        int width = (int) (frame.imageWidth * scale);
        int height = (int) (frame.imageHeight * scale);
        Java2DFrameConverter frame2buff = new Java2DFrameConverter();
        BufferedImage src = frame2buff.convert(frame);

        Image scaledImage = src.getScaledInstance(width, height, Image.SCALE_FAST);
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics graphics = bufferedImage.getGraphics();
        try {
            // drawImage returns false if the scaled image is not fully loaded yet; with no
            // observer, the method then gives up and returns null.
            if (!graphics.drawImage(scaledImage, 0, 0, null)) {
                return null;
            }
            return bufferedImage;
        } finally {
            if (graphics != null) {
                graphics.dispose();
            }
        }
    }
}
