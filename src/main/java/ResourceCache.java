import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Shares decoded images between sheet loads, keyed by image id.
 */
public final class ResourceCache {

    private Hashtable images = new Hashtable();

    Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            image = DeviceUtil.loadImage(id);
            // A failed load caches the shared blank, so that id is never loaded again.
            images.put(key, image);
        }
        return image;
    }
}
