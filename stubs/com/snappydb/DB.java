// Stand-in for com.snappydb.DB (the SnappyDB store): a LevelDB store (pure-Java iq80 LevelDB) with
// Java-serialized values. Every failure, a missing key too, is a SnappydbException.
package com.snappydb;

import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DB {

	private org.iq80.leveldb.DB _db;
	private boolean _open;

	DB(File path) throws SnappydbException {
		try {
			path.mkdirs();
			_db = Iq80DBFactory.factory.open(path, new Options().createIfMissing(true));
			_open = true;
		} catch (Exception e) {
			throw new SnappydbException(e);
		}
	}

	public void put(String key, String value) throws SnappydbException {
		put(key, (Serializable) value);
	}

	public void put(String key, String[] values) throws SnappydbException {
		put(key, (Serializable) values);
	}

	public void put(String key, Serializable value) throws SnappydbException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Values are stored with Java serialization, so a value whose object graph holds
			// anything that isn't Serializable fails here and is thrown as a SnappydbException;
			// SnappyDB itself serializes values with Kryo.
			out.writeObject(value);
			out.close();
			_db.put(key(key), bytes.toByteArray());
		} catch (Exception e) {
			throw new SnappydbException(e);
		}
	}

	public String get(String key) throws SnappydbException {
		return get(key, String.class);
	}

	public <T extends Serializable> T get(String key, Class<T> className) throws SnappydbException {
		try {
			return className.cast(read(key));
		} catch (ClassCastException e) {
			throw new SnappydbException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T[] getObjectArray(String key, Class<T> className) throws SnappydbException {
		try {
			Object[] values = (Object[]) read(key);
			T[] array = (T[]) Array.newInstance(className, values.length);
			System.arraycopy(values, 0, array, 0, values.length);
			return array;
		} catch (RuntimeException e) {
			throw new SnappydbException(e);
		}
	}

	public void del(String key) throws SnappydbException {
		try {
			_db.delete(key(key));
		} catch (Exception e) {
			throw new SnappydbException(e);
		}
	}

	public String[] findKeys(String prefix) throws SnappydbException {
		try (DBIterator it = _db.iterator()) {
			List<String> keys = new ArrayList<String>();
			for (it.seek(key(prefix)); it.hasNext();) {
				String key = new String(it.next().getKey(), StandardCharsets.UTF_8);
				if (!key.startsWith(prefix)) {
					break;
				}
				keys.add(key);
			}
			return keys.toArray(new String[0]);
		} catch (Exception e) {
			throw new SnappydbException(e);
		}
	}

	public boolean isOpen() {
		return _open;
	}

	public void close() throws SnappydbException {
		try {
			_open = false;
			_db.close();
		} catch (Exception e) {
			throw new SnappydbException(e);
		}
	}

	private Object read(String key) throws SnappydbException {
		byte[] data;
		try {
			data = _db.get(key(key));
		} catch (Exception e) {
			throw new SnappydbException(e);
		}
		if (data == null) {
			throw new SnappydbException("Key not found: " + key);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (Exception e) {
			throw new SnappydbException(e);
		}
	}

	private static byte[] key(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}
}
