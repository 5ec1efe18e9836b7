import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The device services the game uses: screen size, resources by id ((file << 16) | entry), the
 * record store, sounds, key mapping and soft-key commands.
 */
public final class DeviceUtil {

    private static Canvas canvas;
    private static int width;
    private static int height;

    // Text file number -> (entry -> text), each file read once.
    private static final Hashtable texts = new Hashtable();

    // Command id -> its Command, and id -> the group given to setSoftKey.
    private static final Hashtable commands = new Hashtable();
    private static final Hashtable groups = new Hashtable();

    // The commands the screens last asked for, and those on the canvas. The screens may ask
    // every frame; the canvas changes only on the event thread, and only where the two differ.
    private static final Hashtable wanted = new Hashtable();
    private static final Hashtable shown = new Hashtable();
    /**
     * Runs on the event thread through callSerially. It removes before it adds, and it touches the
     * canvas only for keys whose wanted and shown state differ.
     */
    private static final Runnable syncSoftKeys = new Runnable() {
        public void run() {
            for (Enumeration e = shown.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                if (!wanted.containsKey(key)) {
                    canvas.removeCommand((Command) shown.remove(key));
                }
            }
            for (Enumeration e = wanted.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Command command = (Command) wanted.get(key);
                if (command != null && !shown.containsKey(key)) {
                    canvas.addCommand(command);
                    shown.put(key, command);
                }
            }
        }
    };

    // Sound id -> its Player. stopEffects only marks the players as stale; a stale player that is
    // played again before the next stopEffects keeps playing, any other is closed.
    private static final Hashtable players = new Hashtable();
    private static final Hashtable stale = new Hashtable();

    private static Image blank;

    public static void init(Canvas c) {
        canvas = c;
        width = c.getWidth();
        height = c.getHeight();
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /**
     * id splits into file and entry: 0x0003000A reads entry 10 of /text/3.txt. Lines are
     * "entry=text", and a missing entry gives "".
     */
    public static String getText(int id) {
        // The unsigned shift keeps the file number in 0..65535 even for a negative id.
        Integer file = new Integer(id >>> 16);
        Hashtable table = (Hashtable) texts.get(file);
        if (table == null) {
            table = new Hashtable();
            // Cached before reading, so a missing or unreadable file leaves an empty table and is
            // never read again.
            texts.put(file, table);
            try {
                byte[] bytes = read("/text/" + file + ".txt");
                String all = bytes == null ? "" : new String(bytes, "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    // Handles CRLF files. The text after '=' is otherwise kept as it is, spaces
                    // included.
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    int eq = line.indexOf('=');
                    // Lines without '=', or starting with it, are skipped, and so are keys that
                    // are not numbers.
                    if (eq > 0) {
                        try {
                            // A repeated entry number keeps the later line.
                            table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                        } catch (NumberFormatException e) {
                        }
                    }
                    start = end + 1;
                }
            } catch (IOException e) {
            }
        }
        String text = (String) table.get(new Integer(id & 0xFFFF));
        return text == null ? "" : text;
    }

    /**
     * Replaces each {n} in the pattern with args[n].
     */
    public static String format(String pattern, String[] args) {
        // "{0} of {1}" with {"3", "5"} gives "3 of 5". "{}", "{x}" and out-of-range indexes such
        // as "{2}" here stay as written.
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            // Needs at least one character between the braces.
            if (close > i + 1) {
                try {
                    int n = Integer.parseInt(pattern.substring(i + 1, close));
                    if (n >= 0 && n < args.length) {
                        out.append(args[n]);
                        i = close + 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * A missing image, or id -1, gives a blank (transparent) 1 x 1 image.
     */
    public static Image loadImage(int id) {
        // Image.createImage throws IOException for a missing resource, which falls through to the
        // blank.
        if (id >= 0) {
            try {
                return Image.createImage("/img/" + name(id) + ".png");
            } catch (IOException e) {
            }
        }
        // The blank is one shared instance for every failed or -1 load.
        if (blank == null) {
            blank = Image.createRGBImage(new int[1], 1, 1, true);
        }
        return blank;
    }

    public static byte[] loadImageData(int id) throws IOException {
        String path = "/data/" + name(id) + ".bin";
        byte[] data = read(path);
        if (data == null) {
            throw new IOException(path);
        }
        return data;
    }

    /**
     * A missing stream gives an empty one.
     */
    public static DataInputStream openStream(int id) {
        InputStream in = DeviceUtil.class.getResourceAsStream("/lvl/" + name(id) + ".bin");
        // A reader of the empty stream gets EOFException on its first read instead of a null
        // stream.
        if (in == null) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        return new DataInputStream(in);
    }

    public static void playEffect(int id, int arg) {
        Integer key = new Integer(id);
        // A stale player played again is taken off the stale list and left running, not restarted.
        if (stale.remove(key) != null) {
            return;
        }
        closeStale();
        // This holds for finished sounds too: a sound starts again only after stopEffects and a
        // later closeStale remove its entry.
        if (players.containsKey(key)) {
            return;
        }
        InputStream in = DeviceUtil.class.getResourceAsStream("/snd/" + id + ".wav");
        if (in == null) {
            return;
        }
        // A sound the device cannot play is kept as its id, so it is not retried every frame.
        players.put(key, key);
        try {
            // A failure here leaves the Integer placeholder in players.
            Player player = Manager.createPlayer(in, "audio/x-wav");
            players.put(key, player);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stopEffects() {
        // Closes players still stale from the previous call before marking the current ones.
        closeStale();
        for (Enumeration e = players.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            stale.put(key, key);
        }
    }

    private static void closeStale() {
        for (Enumeration e = stale.keys(); e.hasMoreElements();) {
            Object player = players.remove(e.nextElement());
            // Skips the Integer placeholders of sounds that never got a player.
            if (player instanceof Player) {
                ((Player) player).close();
            }
        }
        stale.clear();
    }

    /**
     * Writes data from the given offset on as record 1 of the store.
     */
    public static void saveRecord(String name, byte[] data, int offset) {
        // offset must lie in 0..data.length. Every failure is swallowed, so a save can silently do
        // nothing.
        if (data == null) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // In a new store addRecord gives the first record id 1, which later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, offset, data.length - offset);
            } else {
                store.setRecord(1, data, offset, data.length - offset);
            }
        } catch (Exception e) {
        }
        close(store);
    }

    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Opening without create throws for a missing store, so the result is null rather than
            // an empty record.
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }
        close(store);
        return data;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keypad keys give their own code; the navigation keys give the keypad code of the same
     * direction (UP 50, LEFT 52, FIRE 53, RIGHT 54, DOWN 56); any other key gives -1.
     */
    public static int mapKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }
        int action = 0;
        // getGameAction throws for a code that is no key; action 0 then gives -1.
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
        }
        return -1;
    }

    public static int getKeyGroup(int id) {
        Integer group = (Integer) groups.get(new Integer(id));
        return group == null ? -1 : group.intValue();
    }

    /**
     * Asks for the command for id on the canvas; its priority is the id the listener gets back.
     */
    public static void setSoftKey(int id, int group) {
        Integer key = new Integer(id);
        // The group is replaced on every call, the command is not.
        groups.put(key, new Integer(group));
        Command command = (Command) commands.get(key);
        if (command == null) {
            // The label is read once, as entry id of text file 0, and later calls reuse this
            // command.
            command = new Command(getText(id), Command.SCREEN, id);
            commands.put(key, command);
        }
        wanted.put(key, command);
        // Calls in one frame may queue several syncs. Each compares wanted with shown, so extra
        // runs change nothing.
        Display.getDisplay(Game.midlet).callSerially(syncSoftKeys);
    }

    public static void clearSoftKeys() {
        wanted.clear();
        Display.getDisplay(Game.midlet).callSerially(syncSoftKeys);
    }

    public static void clearScreen() {
        // serviceRepaints blocks until the pending paint has finished.
        Game.canvas.refresh();
    }

    public static void refresh() {
        Game.canvas.refresh();
    }

    static String name(int id) {
        // Gives six lowercase hex digits, zero-padded: 0x1A2 gives "0001a2". id must be in
        // 0..0xFFFFFF, since a longer hex string makes substring throw.
        String hex = Integer.toHexString(id);
        return "000000".substring(hex.length()) + hex;
    }

    static byte[] read(String path) throws IOException {
        InputStream in = DeviceUtil.class.getResourceAsStream(path);
        // Gives null for a missing resource and an empty array for an empty one.
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closed even when a read throws.
            in.close();
        }
        return out.toByteArray();
    }
}
