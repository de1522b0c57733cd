/*
 * Keeps decoded images keyed by resource id, loading each on demand and dropping the least
 * recently used ones to stay within a pixel budget. find returns the single entry for an id and
 * registers new ids in a shared static table. getImage decodes when needed, first evicting until
 * the new image's width times height fits under memoryBudget. usedBytes and useCounter are shared
 * by all entries and set the eviction order.
 */
import javax.microedition.lcdui.Image;

final class CachedImage
{
    int resourceId;
    Image image;
    /**
     * Stamp taken from useCounter at the last access; the loaded entry with the smallest stamp is
     * evicted first.
     */
    int lastUse;

    /**
     * Sum of width times height of the images currently held.
     */
    static int usedBytes;
    static int memoryBudget = 200000;
    static int failures;
    static int useCounter;
    static Image placeholder;
    static CachedImage[] entries = new CachedImage[400];
    static int entryCount;

    final int getWidth()
    {
        if (image == null) return getImage().getWidth();
        return image.getWidth();
    }

    final int getHeight()
    {
        if (image == null) return getImage().getHeight();
        return image.getHeight();
    }

    final Image getImage()
    {
        if (image != null) { lastUse = useCounter++; return image; }

        if (image == null)
        {
            int[] dims = new int[2];
            ResourceArchive.readDimensions(resourceId, dims);
            // Example: a budget of 200000 and a 100 by 100 image leave 190000 as the ceiling for
            // images already held.
            int needed = memoryBudget - dims[0] * dims[1];
            while (usedBytes > needed && usedBytes > 0) evictOne();

            image = ResourceArchive.createImage(resourceId);
            if (image == null)
            {
                // On a decode failure, frees down to 90% of current usage, counts the failure and
                // returns the 1 by 1 placeholder; the entry stays unloaded, so a later call tries
                // again.
                trimTo(90);
                lastUse = useCounter++;
                failures++;
                return placeholder;
            }
        }
        usedBytes += image.getWidth() * image.getHeight();
        lastUse  = useCounter++;
        return image;
    }

    static void trimTo(int percent)
    {
        int target = usedBytes * percent / 100;
        while (usedBytes > target && entryCount > 0) evictOne();
    }

    private static void evictOne()
    {
        CachedImage lru = null;
        int bestIdx = -1;
        int bestAge = Integer.MAX_VALUE;

        for (int i = 0; i < entryCount; i++)
        {
            CachedImage e = entries[i];
            if (e.image != null && e.lastUse < bestAge)
            {
                bestAge = e.lastUse;
                bestIdx = i;
            }
        }
        if (bestIdx < 0) return;
        lru = entries[bestIdx];
        usedBytes -= lru.image.getWidth() * lru.image.getHeight();
        lru.image = null;
        System.gc();
    }

    static CachedImage find(int resId)
    {
        if (memoryBudget < 0) Runtime.getRuntime().totalMemory();
        // The placeholder is created by the first find call, and getImage returns it for failed
        // loads.
        if (placeholder == null) placeholder = Image.createImage(1, 1);

        for (int i = 0; i < entryCount; i++)
        {
            CachedImage e = entries[i];
            if (e != null && e.resourceId == resId) return e;
        }
        CachedImage img = new CachedImage();
        img.resourceId  = resId;
        // The table holds 400 entries and ids are never removed, so each distinct id keeps its
        // slot for good.
        entries[entryCount++] = img;
        return img;
    }
}
