/*
 * Tests both forms of ThumbVideo.frame2Img against a 12-frame clip built once before any test. The
 * file-writing form is checked by reading the written image back, and the byte-returning form by
 * decoding BGR triples. Both are checked by comparing the top-left and bottom-right pixels with
 * the seventh frame's colours. Truncated copies of the clip cover the ending cases, and a stream
 * that is not a video must throw and leave no output file.
 */
package cicada.thumbnail.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThumbVideoTest {

    /**
     * A class rule, so the folder outlives each test and still holds the clip made once in
     * makeVideo.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File video;

    // 12 mpeg4 frames of 320x240: frame i is (20 * i, 100, 200) with a white top-left quadrant.
    @BeforeClass
    public static void makeVideo() throws IOException {
        video = tmp.newFile("colours.avi");
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 320, 240)) {
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setVideoQuality(1);
            recorder.start();
            for (int i = 0; i < 12; i++) {
                BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
                Graphics graphics = image.getGraphics();
                // Red grows by 20 per frame, so the last frame, i = 11, reaches 220 and stays
                // within a byte.
                graphics.setColor(new Color(20 * i, 100, 200));
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, 160, 120);
                recorder.record(new Java2DFrameConverter().convert(image));
            }
        }
    }

    // Frame i, each channel within 8.
    private static void assertFrame(int i, int topLeft, int bottomRight) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(0xff, topLeft >> shift & 0xff, 8);
            // Expected colour packed as 0xRRGGBB: 0x64c8 is green 100 and blue 200, and red sits
            // in bits 16 to 23. For i = 6 that gives 0x7864c8. The shift loop compares blue,
            // green, then red.
            assertEquals((20 * i << 16 | 0x64c8) >> shift & 0xff, bottomRight >> shift & 0xff, 8);
        }
    }

    @Test
    public void writesTheSeventhFrameScaled() throws IOException {
        for (double scale : new double[] {1, 0.5}) {
            // Full scale is written lossless and half scale as lossy JPEG; the tolerance of 8
            // covers both.
            String format = scale == 1 ? "png" : "jpg";
            File out = new File(tmp.getRoot(), scale + "." + format);
            ThumbVideo.frame2Img(new FileInputStream(video), out.getPath(), format, scale);
            BufferedImage image = ImageIO.read(out);
            assertEquals((int) (320 * scale), image.getWidth());
            assertEquals((int) (240 * scale), image.getHeight());
            // The last pixel lies in the bottom-right quadrant, which the white fill never covers.
            assertFrame(6, image.getRGB(0, 0), image.getRGB(image.getWidth() - 1, image.getHeight() - 1));
        }
    }

    @Test
    public void returnsTheSeventhFramePixelsAsBgr() throws IOException {
        for (double scale : new double[] {1, 0.5}) {
            byte[] data = ThumbVideo.frame2Img(new FileInputStream(video), "png", scale);
            // Three bytes per pixel: 320 * 240 * 3 = 230400 at scale 1, and 160 * 120 * 3 = 57600
            // at 0.5.
            assertEquals((int) (320 * scale) * (int) (240 * scale) * 3, data.length);
            assertFrame(6, bgr(data, 0), bgr(data, data.length - 3));
        }
    }

    // Cut short, a video ends before its estimated length: it gives its last whole frame, the 3rd,
    // or null if it holds none.
    @Test
    public void aVideoCutShortGivesItsLastFrameOrNull() throws IOException {
        byte[] whole = Files.readAllBytes(video.toPath());
        byte[] data = ThumbVideo.frame2Img(new ByteArrayInputStream(whole, 0, 9000), "png", 1);
        assertFrame(2, bgr(data, 0), bgr(data, data.length - 3));
        assertNull(ThumbVideo.frame2Img(new ByteArrayInputStream(whole, 0, 5720), "png", 0.5));
    }

    /**
     * Each pixel is stored blue, green, red. This repacks it as 0xRRGGBB so assertFrame can check
     * it like a getRGB value.
     */
    private static int bgr(byte[] data, int at) {
        return (data[at + 2] & 0xff) << 16 | (data[at + 1] & 0xff) << 8 | data[at] & 0xff;
    }

    @Test
    public void aStreamThatIsNoVideoThrowsAndWritesNothing() {
        File out = new File(tmp.getRoot(), "none.png");
        assertThrows(IOException.class, () -> ThumbVideo.frame2Img(
                new ByteArrayInputStream("no video".getBytes()), out.getPath(), "png", 1));
        assertFalse(out.exists());
    }
}
