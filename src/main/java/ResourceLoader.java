import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a sprite sheet from /sheet/<6 hex digits>.txt. The file is ASCII text, one command a
 * line, words separated by spaces; empty lines and lines starting with # are skipped:
 *
 *   image <hex id>               the sheet image, loaded through the cache
 *   frame <x> <y> <w> <h> <ax> <ay>  appends a frame: a region of the image and its anchor
 *   anims <n> <f> [<f> ...]      appends n animations, each playing the given frames
 *   set <f> <k> [<k> ...]        animations k (already appended) show only frame f
 */
public final class ResourceLoader {

    // flag is false at every call site and changes nothing here.
    public static SpriteSheet load(int id, boolean flag, ResourceCache cache) throws IOException {
        // Malformed numbers throw NumberFormatException, not IOException.
        String path = "/sheet/" + DeviceUtil.name(id) + ".txt";
        byte[] bytes = DeviceUtil.read(path);
        if (bytes == null) {
            throw new IOException(path);
        }
        // Decoded in the platform's default encoding, which is enough for the ASCII format.
        String text = new String(bytes);

        Image image = null;
        Vector frames = new Vector();
        Vector animations = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Any character up to a space separates words, so CRLF line ends and tabs need no
            // special case.
            String[] words = words(text.substring(start, end));
            start = end + 1;
            if (words.length == 0 || words[0].startsWith("#")) {
                continue;
            }
            String command = words[0];
            if (command.equals("image")) {
                // The id is hex, and a later image line replaces an earlier one.
                image = cache.getImage(Integer.parseInt(words[1], 16));
            } else if (command.equals("frame")) {
                // A frame needs at least six numbers. Fewer fail at the copy below, and extra ones
                // are ignored.
                frames.addElement(numbers(words, 1));
            } else if (command.equals("anims")) {
                // "anims 3 0 1 2" appends three animations, each playing frames 0, 1 and 2.
                int[] sequence = numbers(words, 2);
                for (int n = Integer.parseInt(words[1]); n > 0; n--) {
                    animations.addElement(sequence);
                }
            } else if (command.equals("set")) {
                int[] values = numbers(words, 1);
                // One array is shared by every listed animation. Each k must already exist, or
                // setElementAt throws.
                int[] single = {values[0]};
                for (int i = 1; i < values.length; i++) {
                    animations.setElementAt(single, values[i]);
                }
            } else {
                // An unknown command fails the whole sheet.
                throw new IOException(path + ": " + command);
            }
        }

        int[] frameData = new int[frames.size() * 6];
        for (int i = 0; i < frames.size(); i++) {
            System.arraycopy(frames.elementAt(i), 0, frameData, i * 6, 6);
        }
        // The append order gives the animation numbers that Sprite selects by.
        int[][] sequences = new int[animations.size()][];
        animations.copyInto(sequences);
        return new SpriteSheet(image, frameData, sequences);
    }

    private static String[] words(String line) {
        Vector list = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int from = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > from) {
                list.addElement(line.substring(from, i));
            }
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    private static int[] numbers(String[] words, int from) {
        int[] result = new int[words.length - from];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(words[from + i]);
        }
        return result;
    }
}
