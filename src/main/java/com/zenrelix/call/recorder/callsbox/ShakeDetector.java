package com.zenrelix.call.recorder.callsbox;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects shakes from accelerometer samples collected over a short sliding window.
 */
public class ShakeDetector implements SensorEventListener {

	/**
	 * A listener of shake events.
	 */
	public interface ShakeListener {

		/**
		 * Fired when the user begins shaking the phone.
		 */
		void onShake();
		void onShakeStop();
	}

	/**
	 * Threshold in m/s² for the magnitude of the acceleration. Gravity alone is about 9.8, so a
	 * device at rest stays below 13.
	 */
	private int shakeThreshold = 13;
	private final SampleWindow window = new SampleWindow();
	private final ShakeListener callback;
	private Sensor accelerometer;
	private SensorManager sensorManager;

	public ShakeDetector(ShakeListener listener) {
		this.callback = listener;
	}

	/**
	 * Registers a {@link SensorEventListener} with the SensorManager.
	 */
	public boolean register(SensorManager manager) {
		// Safe to call again. Returns false when there is no accelerometer, and in that case
		// unregister does nothing.
		if (accelerometer != null) {
			return true;
		}

		Sensor theAccelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		accelerometer = theAccelerometer;
		if (theAccelerometer != null) {
			sensorManager = manager;
			manager.registerListener(this, theAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
		}
		return accelerometer != null;
	}

	/**
	 * Unregisters the {@link ShakeDetector} with the SensorManager.
	 */
	public void unregister() {
		if (accelerometer != null) {
			sensorManager.unregisterListener(this, accelerometer);
			sensorManager = null;
			accelerometer = null;
		}
	}

	@Override public void onSensorChanged(SensorEvent event) {
		boolean exceedsThreshold = exceedsThreshold(event);
		window.add(event.timestamp, exceedsThreshold, isNegativeZ(event));
		// The burst check runs first. The window is cleared after either event, so one gesture
		// fires only once.
		if (window.hasShakeBurst()) {
			window.clear();
			callback.onShake();
		} else if (window.hasSustainedSpike()) {
			window.clear();
			callback.onShakeStop();
		}
	}

	private boolean isNegativeZ(SensorEvent event) {
		float z = event.values[2];
		// About -9.8 on z means the screen faces down, with gravity along negative z.
		return z < -9.0;
	}

	public void setThreshold(int threshold) {
		shakeThreshold = threshold;
	}

	private boolean exceedsThreshold(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		double magnitude = Math.sqrt(x * x + y * y + z * z);
		return magnitude > shakeThreshold;
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing.
	}

	/**
	 * Sliding window of recent accelerometer samples.
	 */
	static class SampleWindow {
		private final SamplePool pool = new SamplePool();
		private Sample oldest;
		private Sample newest;
		private int sampleCount;
		private int acceleratingCount;
		private int negativeZCount;

		void add(long timestamp, boolean accelerating, boolean negativeZ) {
			// Old samples are dropped relative to this sample's time before it is added.
			purge(timestamp - SHAKE_WINDOW_NS);
			Sample sample = pool.acquire();
			sample.timestamp = timestamp;
			sample.accelerating = accelerating;
			sample.negativeZ = negativeZ;
			sample.next = null;
			if (newest != null) {
				newest.next = sample;
			}
			newest = sample;
			if (oldest == null) {
				oldest = sample;
			}
			sampleCount++;
			if (accelerating) {
				acceleratingCount++;
			}
			if (negativeZ) {
				negativeZCount++;
			}
		}

		void clear() {
			while (oldest != null) {
				Sample removed = oldest;
				oldest = removed.next;
				pool.release(removed);
			}
			newest = null;
			sampleCount = 0;
			acceleratingCount = 0;
			negativeZCount = 0;
		}

		/** Drops samples older than the cutoff while four or more samples remain. */
		void purge(long cutoff) {
			// At least three samples stay even when they are stale. Comparing through the
			// difference keeps this correct if timestamps wrap.
			while (sampleCount >= 4 && oldest != null && cutoff - oldest.timestamp > 0L) {
				Sample removed = oldest;
				if (removed.accelerating) {
					acceleratingCount--;
				}
				if (removed.negativeZ) {
					negativeZCount--;
				}
				sampleCount--;
				oldest = removed.next;
				if (oldest == null) {
					newest = null;
				}
				pool.release(removed);
			}
		}

		/** True if the window spans at least 0.25 s and every sample has a negative Z. */
		boolean hasSustainedSpike() {
			// All samples must be face-down, since the count must reach sampleCount.
			return newest != null && oldest != null
					&& newest.timestamp - oldest.timestamp >= 250000000L
					&& negativeZCount >= sampleCount;
		}

		/** True if the window spans at least 0.25 s and three quarters of the samples exceed the threshold. */
		boolean hasShakeBurst() {
			return newest != null && oldest != null
					&& newest.timestamp - oldest.timestamp >= 250000000L
					&& acceleratingCount >= (sampleCount >> 1) + (sampleCount >> 2);
		}
	}

	/**
	 * Reuses sample objects to avoid allocations per sensor event.
	 */
	static class SamplePool {
		private Sample head;

		/**
		 * A singly linked free list. Released samples are pushed on top and never freed.
		 */
		Sample acquire() {
			Sample sample = head;
			if (sample == null) {
				sample = new Sample();
			} else {
				head = sample.next;
			}
			return sample;
		}

		void release(Sample sample) {
			sample.next = head;
			head = sample;
		}
	}

	static class Sample {
		long timestamp;
		boolean accelerating;
		boolean negativeZ;
		Sample next;
	}

	/**
	 * 0.5 s in nanoseconds, the unit of SensorEvent.timestamp.
	 */
	private static final long SHAKE_WINDOW_NS = 500_000_000L;

}
