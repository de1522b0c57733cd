/*
 * Reads packed resources from numbered class-path files. The file prefix+"0" starts with an index
 * that gives, for each resource id, its offset, its length and the chunk file that holds it.
 * loadIndex must run first. Later reads load a whole chunk into one shared buffer, which stays
 * cached until a resource in another chunk is requested. Images are stored as a 4-byte width and
 * height header followed by data for Image.createImage. A separate pair of helpers stores a single
 * byte array in each named RMS record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class ResourceArchive
{
    private static String prefix;
    /**
     * Three ints per resource id: offset within its chunk, length, chunk number.
     */
    private static int[] offsets;
    private static int count;
    private static byte[] buffer;
    /**
     * Chunk number currently held in buffer, or -1 before any load.
     */
    private static int cachedId = -1;
    /**
     * Total bytes of each chunk file, indexed by chunk number.
     */
    private static int[]  sizes;
    private static int maxSize;

    static void loadIndex(String prefix)
    {
        ResourceArchive.prefix = prefix;
        try
        {
            InputStream raw = prefix.getClass().getResourceAsStream(ResourceArchive.prefix + "0");
            DataInputStream dis = new DataInputStream(raw);

            count = dis.readInt();
            int maxSlot = 0;
            offsets = new int[count * 3];

            for (int i = 0; i < count; i++)
            {
                int offset = dis.readInt();
                int size = dis.readInt();
                int slot = dis.readInt();
                // Takes the last entry's chunk as the highest, so the index is expected to list
                // chunks in nondecreasing order.
                maxSlot = slot;
                offsets[i * 3] = offset;
                offsets[i * 3 + 1] = size;
                offsets[i * 3 + 2] = slot;
            }
            dis.close();

            sizes = new int[maxSlot + 1];
            // Chunk 0 is the index file itself, so its size starts with the 4-byte count plus 12
            // bytes per entry, and resources in chunk 0 sit past that header. Example: 10 entries
            // give 124.
            sizes[0] = 4 + 12 * count;

            for (int i = 0; i < count; i++)
            {
                sizes[offsets[i * 3 + 2]] += offsets[i * 3 + 1];
                if (sizes[offsets[i * 3 + 2]] > maxSize) maxSize = sizes[offsets[i * 3 + 2]];
            }
        }
        catch (Exception e) { }
    }

    static synchronized InputStream openStream(int id)
    {
        loadChunk(id);
        // The stream reads the shared buffer directly, so it must be read fully before another
        // chunk is loaded.
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offsets[id * 3], lengthOf(id));
        return bais;
    }

    private static synchronized boolean loadChunk(int id)
    {
        int chunk = offsets[id * 3 + 2];
        if (cachedId == chunk) return true;

        try
        {
            int size = chunkSize(chunk);
            // Reuses the buffer when it is big enough; releasing the old array and collecting
            // before the new allocation lets its memory be reclaimed first.
            if (buffer == null || buffer.length < size)
            {
                buffer = null;
                System.gc();
                buffer = new byte[size];
            }

            InputStream raw = prefix.getClass().getResourceAsStream(prefix + chunk);
            int total = 0;
            int got = 0;
            // read may return fewer bytes than asked for, so the loop goes on until the chunk is
            // full or the stream ends.
            while (total < size && got >= 0)
            {
                got = raw.read(buffer, total, size - total);
                total = total + got;
            }
            raw.close();
            cachedId = chunk;
            return true;
        }
        catch (Exception e) { return false; }
    }


    private static int chunkSize(int chunk) 
    { 
        return sizes[chunk]; 
    }

    static int lengthOf(int id) { return offsets[id * 3 + 1]; }

    static synchronized byte[] readInto(int id, byte[] dest, int destOff)
    {
        try
        {
            loadChunk(id);
            // With no destination, allocates one of the resource's length; otherwise the copy is
            // cut to what fits after destOff.
            if (dest == null) dest = new byte[lengthOf(id)];
            if (dest == null) return null;
            int len = lengthOf(id);
            if (len > dest.length - destOff) len = dest.length - destOff;
            System.arraycopy(buffer, offsets[id * 3], dest, destOff, len);
            return dest;
        }
        catch (Exception e) { return null; }
    }

    static synchronized void readDimensions(int id, int[] out)
    {
        if (loadChunk(id))
        {
            int start = offsets[id * 3];
            // Width and height are big-endian unsigned 16-bit values; bytes 0x01 0x2C give 300.
            out[0] = ((buffer[start] & 255) << 8) + (buffer[start + 1] & 255);
            out[1]= ((buffer[start + 2] & 255) << 8) + (buffer[start + 3] & 255);
        }
    }

    static synchronized Image createImage(int id)
    {
        if (loadChunk(id))
        {
            try
            {
                // Skips the 4-byte dimension header; returns null if the chunk fails to load or
                // the decode fails.
                Image img = Image.createImage(buffer, offsets[id * 3] + 4, lengthOf(id) - 4);
                return img;
            }
            catch (Exception e) { return null; }
        }
        return null;
    }

    static final byte[] readRecord(String recordName)
    {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        byte[] data = null;
        try
        {
            store = RecordStore.openRecordStore(recordName, false);
            enumeration = store.enumerateRecords(null, null, false);
            // Returns the first record the enumeration yields, or null if the store does not exist
            // or holds nothing.
            data = enumeration.nextRecord();
        }
        catch (Exception e) { data = null; }
        finally
        {
            // If opening failed, these handles are null and the resulting exceptions are ignored.
            try { enumeration.destroy(); } catch (Exception ignore)  { }
            try { store.closeRecordStore(); } catch (Exception ignore)  { }
        }
        return data;
    }

    static final int writeRecord(String recordName, byte[] data)
    {
        // Deleting the store first leaves exactly one record after the add; returns its id, or 0
        // on failure.
        deleteRecord(recordName);
        RecordStore store = null;
        int recordId = 0;
        try
        {
            store = RecordStore.openRecordStore(recordName, true);
            recordId = store.addRecord(data, 0, data.length);
        }
        catch (Exception e) { recordId = 0; }
        finally
        {
            try { store.closeRecordStore(); } catch (Exception ignore)  { }
        }
        return recordId;
    }

    private static void deleteRecord(String recordName)
    {
        try { RecordStore.deleteRecordStore(recordName); } catch (Exception ignore) { }
    }
}
