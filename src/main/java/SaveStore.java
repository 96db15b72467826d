/*
 * Keeps save data in memory as a list of lowercased string keys with parallel byte-array values,
 * and mirrors it in one record store. In the store each pair takes two consecutive records: pair i
 * has its key at record id 2i+1 and its value at 2i+2. loadAll fills the lists from the store, the
 * put methods change only memory, and saveAll or updateRecord write the data back. Integers are
 * stored as five bytes: four big-endian value bytes plus a check byte.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveStore 
{
    private static String storeName = "BDaai";
    
    /**
     * keys and values stay aligned by index; only putBytes adds to them, and it always adds to
     * both.
     */
    private static Vector keys = new Vector();
    private static Vector values = new Vector();
    
    public static final boolean storeExists()
    {
        String[] rmsList = RecordStore.listRecordStores();
        if (rmsList == null) return false;
        
        for (int i=0; i<rmsList.length; i++)
        {
            if (storeName.equals(rmsList[i]))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public static final boolean loadAll()
    {
        if (!storeExists()) return false;
        
        RecordStore store;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            
            int rmsSize = store.getNumRecords();
            // Reads complete pairs only: with 7 records, rmsSize >> 1 gives 3 pairs from ids 1 to
            // 6, and record 7 is ignored. Entries go through putBytes, so a key already in memory
            // takes the stored value. Any failure returns false.
            for (int i=0; i<(rmsSize >> 1); i++)
            {
                putBytes(new String(store.getRecord((i<<1)+0+1)), store.getRecord((i<<1)+1+1));
            }
            
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
        }
        
        return false;
    }
    
    public static final void saveAll()
    {
        RecordStore store;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            
            byte[] keyBytes, valueBytes;
           
            int rmsSize = store.getNumRecords();
            // Existing pairs are overwritten in place, with list index i going to record ids 2i+1
            // and 2i+2. List entries past those are then appended. With 6 records and 5 keys, ids
            // 1 to 6 are rewritten, and keys 3 and 4 become ids 7 to 10. The lists need at least
            // rmsSize/2 entries, or elementAt throws and the exception is only printed.
            for (int i=0; i<(rmsSize/2); i++)
            {
                keyBytes = ((String)keys.elementAt(i)).getBytes();
                valueBytes = (byte[])values.elementAt(i);
                
                store.setRecord((i*2)+0+1, keyBytes, 0, keyBytes.length);
                store.setRecord((i*2)+1+1, valueBytes, 0, valueBytes.length);
            }
            
            // Each stored key takes two records, so new keys start at rmsSize/2
            for (int i=0; i<(keys.size()-(rmsSize/2)); i++)
            {
                keyBytes = ((String)keys.elementAt(i+(rmsSize/2))).getBytes();
                valueBytes = (byte[])values.elementAt(i+(rmsSize/2));
                
                store.addRecord(keyBytes, 0, keyBytes.length);
                store.addRecord(valueBytes, 0, valueBytes.length);
            }
            
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
    }
    
    public static final byte[] getBytes(String key)
    {
        // Lookup is a linear scan on the lowercased key. It returns the stored array itself, or
        // null when the key is absent.
        String keyLC = key.toLowerCase();
        
        String k;
        for (int i=0; i<keys.size(); i++)
        {
            k = (String)keys.elementAt(i);
            if (k.equals(keyLC)) return (byte[])values.elementAt(i);
        }
        
        return null;
    }
    
    public static final String getString(String key)
    {
        byte[] bytes = getBytes(key);
        
        if (bytes != null)
        {
            return new String(bytes);
        }
        
        return null;
    }
    
    public static final int getInt(String key)
    {
        byte[] bytes = getBytes(key);
        if (bytes != null)
        {
            int b1, b2, b3, b4, b5;
            
            b1 = (bytes[0]<0 ? bytes[0]+256 : bytes[0]);
            b2 = (bytes[1]<0 ? bytes[1]+256 : bytes[1]);
            b3 = (bytes[2]<0 ? bytes[2]+256 : bytes[2]);
            b4 = (bytes[3]<0 ? bytes[3]+256 : bytes[3]);
            b5 = (bytes[4]<0 ? bytes[4]+256 : bytes[4]);
            
            // Each of the four value bytes adds a constant minus its low nibble, so the check
            // ranges from 66 to 126 and fits in a positive byte. The value must be at least five
            // bytes long. A missing key and a check mismatch both give 0.
            int crc = (15-(b1&0x0F)) + (64-(b2&0x0F)) + (32-(b3&0x0F)) + (15-(b4&0x0F));
            if (crc != b5)
            {
                System.out.println("CRC-fail in variable '" + key + "'");
                return 0;
            }
            
            // Reassembles the value big-endian; b1 << 24 restores the sign of negative values.
            return (b1<<24) + (b2<<16) + (b3<<8) + (b4<<0);
        }
        
        return 0;
    }
    
    public static final void putString(String key, String value)
    {
        putBytes(key, value.getBytes());
    }
    
    public static final void updateRecord(String key)
    {
        RecordStore store;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            
            byte[] keyBytes, valueBytes;
           
            int rmsSize = store.getNumRecords();
            // Only pairs already in the store are rewritten. A key added since the last load or
            // save is not written here, and saveAll must append it.
            for (int i=0; i<(rmsSize/2); i++)
            {
                if (keys.elementAt(i).equals(key.toLowerCase()))
                {
                    keyBytes = ((String)keys.elementAt(i)).getBytes();
                    valueBytes = (byte[])values.elementAt(i);
                    
                    store.setRecord((i*2)+0+1, keyBytes, 0, keyBytes.length);
                    store.setRecord((i*2)+1+1, valueBytes, 0, valueBytes.length);
                }
            }
            
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
    }
    
    public static final void putInt(String key, int value)
    {
        int b1 = (value >> 24) & 0xFF;
        int b2 = (value >> 16) & 0xFF;
        int b3 = (value >>  8) & 0xFF;
        int b4 = (value >>  0) & 0xFF;
        
        // Example: 258 gives the bytes 0, 0, 1, 2 and the check 15+64+31+13 = 123, stored as {0,
        // 0, 1, 2, 123}.
        int b5 = (15-(b1&0x0F)) + (64-(b2&0x0F)) + (32-(b3&0x0F)) + (15-(b4&0x0F));
        
        putBytes(key, new byte[]{ (byte)b1, (byte)b2, (byte)b3, (byte)b4, (byte)(b5&0xFF) });
    }
    
    public static final void putBytes(String key, byte[] value)
    {
        String keyLC = key.toLowerCase();
        
        String k;
        for (int i=0; i<keys.size(); i++)
        {
            k = (String)keys.elementAt(i);
            // Replacing in place keeps the key's index, and so its record position, stable.
            if (k.equals(keyLC))
            {
                values.setElementAt(value, i);
                return;
            }
        }
        
        keys.addElement(keyLC);
        values.addElement(value);
    }
}
