import java.io.FileInputStream;
import java.io.InputStream;

import cicada.thumbnail.video.ThumbVideo;

// Usage: VIDEO OUT FORMAT SCALE. Writes the thumbnail of VIDEO to OUT, then prints how many pixel bytes
// the same frame gives.
public class Thumbnail {

    public static void main(String[] args) throws Exception {
        double scale = Double.parseDouble(args[3]);
        try (InputStream in = new FileInputStream(args[0])) {
            ThumbVideo.frame2Img(in, args[1], args[2], scale);
        }
        try (InputStream in = new FileInputStream(args[0])) {
            byte[] pixels = ThumbVideo.frame2Img(in, args[2], scale);
            System.out.println(pixels == null ? "no frame"
                    : args[1] + " written; " + pixels.length + " bytes of pixels");
        }
    }
}
