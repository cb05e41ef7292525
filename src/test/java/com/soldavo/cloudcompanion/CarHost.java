package com.soldavo.cloudcompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInCar;

/**
 * The host's part for the start and the tests: the stand-in car on car.host (127.0.0.2 unless set) with three date
 * folders of videos, car.host pointed at it, and MediaPlayer answering for every data source.
 */
public final class CarHost {

	public static StandInCar start() throws IOException {
		if (System.getProperty("car.host") == null) {
			System.setProperty("car.host", "127.0.0.2");
		}
		if (System.getProperty("car.media") == null) {
			File media = new File("target/car-media");
			for (String folder : new String[] { "20260101", "20260102", "20260103" }) {
				new File(media, folder).mkdirs();
				for (String name : new String[] { "a" + folder + ".mp4", "b" + folder + ".mp4" }) {
					try (FileOutputStream out = new FileOutputStream(new File(media, folder + "/" + name))) {
						out.write(new byte[2048]);
					}
				}
			}
			System.setProperty("car.media", media.getAbsolutePath());
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return StandInCar.start();
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}
}
