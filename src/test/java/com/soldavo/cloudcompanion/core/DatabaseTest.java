/*
 * Checks Database through its public calls: plain strings, objects stored as JSON, string arrays,
 * prefix key search and deletion. Values are read back after closing and reopening on the
 * application context. A new Database is opened before each test and closed after it.
 */
package com.soldavo.cloudcompanion.core;

import static org.junit.Assert.*;

import com.soldavo.cloudcompanion.entity.CarEntity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's store: strings, JSON objects, arrays and key search, kept across openings. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Database _db;

	@Before
	public void open() {
		_db = new Database(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		_db.close();
	}

	@Test
	public void storesAndFinds() {
		_db.put("carpwd_A", "secret");
		_db.putJson("car_A", new CarEntity("A-1", "127.0.0.2", "1", false, true));
		_db.putJson("car_B", new CarEntity("B-2", "127.0.0.3", "2", true, false));
		_db.put("list", new String[] { "x", "y" });
		// Reopening shows the values persist beyond one instance.
		_db.close();

		_db = new Database(RuntimeEnvironment.getApplication());
		assertEquals("secret", _db.get("carpwd_A"));
		CarEntity car = _db.getJson("car_B", CarEntity.class);
		assertEquals("B-2", car.id);
		assertEquals("127.0.0.3", car.ip);
		assertTrue(car.remote);
		assertEquals(Arrays.asList("x", "y"), _db.getArray("list"));
		// The order of findKeys results is not relied on, hence the sort.
		String[] keys = _db.findKeys("car_");
		Arrays.sort(keys);
		assertArrayEquals(new String[] { "car_A", "car_B" }, keys);

		_db.del("car_A");
		assertArrayEquals(new String[] { "car_B" }, _db.findKeys("car_"));
	}

	// Missing keys and unparseable JSON give null or an empty list.
	@Test
	public void missingValues() {
		assertNull(_db.get("nothing"));
		assertNull(_db.getJson("nothing", CarEntity.class));
		// A plain string read back as JSON gives null rather than an exception.
		_db.put("car_X", "not json");
		assertNull(_db.getJson("car_X", CarEntity.class));
		assertTrue(_db.getArray("nothing").isEmpty());
		assertEquals(0, _db.findKeys("zzz").length);
		// An object stored with put comes back through get with a class.
		_db.put("car_Y", new CarEntity("Y"));
		assertEquals("Y", _db.get("car_Y", CarEntity.class).name);
		assertNull(_db.get("nothing", CarEntity.class));
	}
}
