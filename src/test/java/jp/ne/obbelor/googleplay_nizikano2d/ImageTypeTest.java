/*
 * Checks ImageType.getFormat, which tells formats apart by leading signature bytes and, for MTN,
 * by a length-prefixed text header checked against its JSON body.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The formats that the avatar's parts are checked against before they are cached. */
public class ImageTypeTest {

    /**
     * Takes ints so bytes above 0x7f can be written plainly; the cast keeps the low eight bits.
     */
    private static ImageType.Format format(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return ImageType.getFormat(data);
    }

    private static ImageType.Format format(String text) {
        return ImageType.getFormat(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void signaturesGiveTheirFormats() {
        assertEquals(ImageType.Format.PNG, format(0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a));
        assertEquals(ImageType.Format.JPEG, format(0xff, 0xd8, 0xff, 0xe0, 0, 0x10, 'J', 'F'));
        assertEquals(ImageType.Format.GIF, format('G', 'I', 'F', '8', '9', 'a', 1, 0));
        assertEquals(ImageType.Format.MOC, format('m', 'o', 'c', '\n', 0x81, 0x08, 0x81, 0x09));
        // Only the first four bytes of the PNG signature are not enough: a short signature gives
        // UNKNOWN.
        assertEquals(ImageType.Format.UNKNOWN, format(0x89, 'P', 'N', 'G'));
        assertEquals("png", ImageType.Format.PNG.toString());
    }

    @Test
    public void aFileIsCheckedByItsFirstBytes() throws Exception {
        assertEquals(ImageType.Format.PNG, ImageType.getFormat(new File("src/main/assets/transparent_dot.png")));
    }

    @Test
    public void anMtnContainerNeedsItsHeaderAndEmotionAndMotion() throws Exception {
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/www/img/php/live2d/app_get_resouce2.php/3000"));
        assertEquals(ImageType.Format.MTN, ImageType.getFormat(served));

        // Worked example: base is 41 characters, so rest is "1#base,41#", which is 10 characters.
        // The whole text is "10#1#base,41#" followed by base, each length counting what follows
        // it.
        String base = "{\"emotion\":{\"1\":[\"1:0:1:0\"]},\"motion\":{}}";
        String rest = "1#base," + base.length() + "#";
        assertEquals(ImageType.Format.MTN, format(rest.length() + "#" + rest + base));
        String noMotion = "{\"emotion\":{\"1\":[\"1:0:1:0\"]}}";
        rest = "1#base," + noMotion.length() + "#";
        // The lengths are consistent here, but the JSON lacks "motion", so it is rejected.
        assertEquals(ImageType.Format.UNKNOWN, format(rest.length() + "#" + rest + noMotion));
        // Even a header whose first count matches its rest is UNKNOWN here, and plain digits
        // without any "#" are UNKNOWN.
        assertEquals(ImageType.Format.UNKNOWN, format("9#0#base,2#{}"));
        assertEquals(ImageType.Format.UNKNOWN, format("1234567890"));
    }
}
