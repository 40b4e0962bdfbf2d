package feedback.kit

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Accelerometer shake detector: if the device is shaken hard enough, briefly and
 * repeatedly, [onShake] is invoked.
 */
class ShakeDetector(private val onShake: () -> Unit) : SensorEventListener {

    companion object {
        /** Raw acceleration magnitude (m/s^2, gravity included) treated as a shake peak. */
        private const val SHAKE_THRESHOLD = 15f

        /** Peaks seen within this window still count as one continuous shake. */
        private const val PEAK_RESET_MS = 400L

        /** How many distinct peaks (not just one jolt) are required. */
        private const val REQUIRED_PEAKS = 2

        /** Minimum gap between two distinct shake events, so a single long shake can't fire repeatedly. */
        private const val COOLDOWN_MS = 1500L
    }

    private var sensorManager: SensorManager? = null
    /**
     * Starting at 0 means the first shake is never held back by the cooldown.
     */
    private var lastShakeAt = 0L
    private var lastPeakAt = 0L
    private var peaks = 0

    /** Starts listening for shakes. Safe to call more than once (re-registers cleanly). */
    fun start(context: Context) {
        // Unregisters any earlier registration first, so calling start twice never delivers events
        // twice.
        stop()
        // With no sensor service or no accelerometer, this returns and the detector stays stopped.
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sensorManager = sm
        sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
    }

    /** Stops listening and releases the sensor. */
    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        peaks = 0
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        // Gravity is included, so a device at rest reads about 9.8. Exceeding 15 needs roughly 5
        // m/s^2 of extra motion.
        val magnitude = sqrt(x * x + y * y + z * z)
        if (magnitude < SHAKE_THRESHOLD) return

        val now = System.currentTimeMillis()
        // Peaks more than 400 ms apart restart the count. Peaks at 0 and 300 ms fire; peaks at 0
        // and 500 ms do not.
        if (now - lastPeakAt > PEAK_RESET_MS) peaks = 0
        lastPeakAt = now
        peaks++

        if (peaks >= REQUIRED_PEAKS && now - lastShakeAt >= COOLDOWN_MS) {
            lastShakeAt = now
            peaks = 0
            onShake.invoke()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
