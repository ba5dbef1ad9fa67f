/*
 * Keeps string settings in a Hashtable, loaded once from record 1 of the RecordStore named Store
 * and written back by save. getInstance builds the single instance on the first call, and its
 * constructor loads the record; later calls return the same instance and ignore their MIDlet
 * argument. The getters read through lookup, which falls back to the MIDlet's application
 * properties and caches any it finds. The typed put methods store text through putString, which
 * marks the data dirty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore
{
    private static SettingsStore instance;
    private MIDlet midlet;
    private boolean dirty = false;
    public Hashtable values = new Hashtable();

    public static synchronized SettingsStore getInstance(MIDlet m)
        throws IOException, RecordStoreException
    {
        if (instance == null)
        	instance = new SettingsStore(m);
        return instance;
    }

    private SettingsStore(MIDlet m)
        throws IOException, RecordStoreException
    {
        midlet = m;
        load();
    }

    /**
     * Application properties found here are cached in values, so a later save also writes them to
     * the store.
     */
    private synchronized String lookup(String key)
    {
        String s = (String) values.get(key);
        if (s != null)
            return s;

        if (midlet != null) {
            s = midlet.getAppProperty(key);
            if (s != null)
                values.put(key, s);
        }
        return s;
    }

    public final boolean getBoolean(String key, boolean defaultValue)
    {
        String s = lookup(key);
        if (s != null)
            return s.equals("true") || s.equals("1");

        return defaultValue;
    }

    public final int getInt(String key, int defaultValue)
    {
        String s = lookup(key);
        if (s != null) {
            try {
                // Text that is not a decimal int falls back to defaultValue.
                return Integer.parseInt(s);
            } catch (NumberFormatException ex) {
            }
        }

        return defaultValue;
    }

    public final String getString(String key, String defaultValue)
    {
        String s = lookup(key);
        if (s != null)
            return s;

        return defaultValue;
    }

    private synchronized void load()
        throws IOException, RecordStoreException
    {
    	RecordStore rs = null;
    	DataInputStream in = null;

        // values is emptied first, so it holds only what the record contains.
        dirty = false;
        values.clear();

        try {
            rs = RecordStore.openRecordStore("Store", true);
            if (rs.getNumRecords() == 0) {
                // An empty store gets a placeholder record, so record 1 exists for the setRecord
                // call in save.
                rs.addRecord(null, 0, 0);
            } else {
                byte[] data = rs.getRecord(1);
                // A zero-length record reads back as null, and values then stays empty.
                if (data != null) {
                    ByteArrayInputStream bais = new
                        ByteArrayInputStream(data);
                    in = new DataInputStream(bais);
                    // Record layout, as written by save: an int count, then that many UTF key and
                    // value pairs.
                    int n = in.readInt();
                    while (n-- > 0) {
                        String key = in.readUTF();
                        String s = in.readUTF();
                        values.put(key, s);
                        System.out.println("Reading "+key+" Value:"+s);
                    }
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {	
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    public final synchronized void save(boolean force)
    {
        // Nothing is written unless a put has happened since loading or force is set.
        if (!dirty && !force)
            return;

        DataOutputStream out = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RecordStore rs = null;

        try {
            out = new DataOutputStream(baos);

            out.writeInt(values.size());

            // Pairs are written in the Hashtable's enumeration order, which load does not depend
            // on.
            for (Enumeration e = values.keys();
                 e.hasMoreElements();) {
                String k = (String) e.nextElement();
                String s = values.get(k).toString();
                out.writeUTF(k);
                out.writeUTF(s);
            	System.out.println("SETTING Writing "+k+" Value:"+s);

            }

            byte[] data = baos.toByteArray();
            int recId = 1;

            // The store is opened without create, relying on load having made it and record 1.
            rs = RecordStore.openRecordStore("Store", false);
            rs.setRecord(recId, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void putBoolean(String k, boolean v)
    {
        putString(k, v ? "true" : "false");
    }

    public final void putInt(String k, int v)
    {
        putString(k, Integer.toString(v));
    }

    public final synchronized boolean putString(String k, String s)
    {
        // Returns false only when both key and value are null; otherwise the pair is stored and
        // dirty is set.
        if (k == null && s == null)
            return false;

        values.put(k, s);
        dirty = true;

        return true;
    }
}
