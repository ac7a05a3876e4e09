package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key/value pairs kept in a record store, one record per pair (UTF key, UTF value). open loads
 * every pair into a static table, which the static getters read.
 */
public class ScoreStore
{
	/**
	 * Static and replaced on every open, so the getters see the pairs of the last opened store.
	 */
	private static Hashtable table = new Hashtable();
	private RecordStore store;
	/**
	 * Record id (in a one-element array) by key, so put can overwrite an existing pair.
	 */
	private Hashtable recordIds = new Hashtable();

	public final void open(String storeName) throws RecordStoreException
	{
		// true creates the store if it does not exist yet.
		this.store = RecordStore.openRecordStore(storeName, true);
		table = new Hashtable();
		this.recordIds = new Hashtable();
		// No filter and no order; if a key appears in two records, the one read last wins.
		RecordEnumeration records = this.store.enumerateRecords(null, null, false);
		try
		{
			while (records.hasNextElement())
			{
				int recordId = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(recordId)));
				String key = in.readUTF();
				table.put(key, in.readUTF());
				// Wrapped in an array because Hashtable holds objects, not ints.
				this.recordIds.put(key, new int[] { recordId });
			}
		}
		catch (IOException e)
		{
			// A record that is not two UTF strings ends the load; pairs read before it stay in the
			// table.
			throw new RecordStoreException(e.toString());
		}
		finally
		{
			// Releases the enumeration whether or not reading failed.
			records.destroy();
		}
	}

	public final void put(String key, String value) throws RecordStoreException
	{
		// open must have been called first. The table changes before the write, so getters show
		// the new value even if storing throws.
		table.put(key, value);
		byte[] bytes;
		try
		{
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytesOut);
			out.writeUTF(key);
			out.writeUTF(value);
			out.close();
			bytes = bytesOut.toByteArray();
		}
		catch (IOException e)
		{
			throw new RecordStoreException(e.toString());
		}
		// Keys found by open or an earlier put overwrite their record; new keys add one.
		int[] recordId = (int[]) this.recordIds.get(key);
		if (recordId != null)
		{
			this.store.setRecord(recordId[0], bytes, 0, bytes.length);
		}
		else
		{
			this.recordIds.put(key, new int[] { this.store.addRecord(bytes, 0, bytes.length) });
		}
	}

	/**
	 * Returns the value, or null if the key is absent.
	 */
	public static String getString(String key)
	{
		return (String) table.get(key);
	}

	/**
	 * Returns the value as an int, or def if it is absent or not a number.
	 */
	public static int getInt(String key, int def)
	{
		String value = getString(key);
		if (value == null)
		{
			return def;
		}
		try
		{
			// trim lets a value with spaces around its digits still parse.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public final void close() throws RecordStoreException
	{
		if (this.store != null)
		{
			this.store.closeRecordStore();
			// Cleared so a second close does nothing.
			this.store = null;
		}
	}
}
