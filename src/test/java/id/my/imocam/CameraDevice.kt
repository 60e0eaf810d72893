/*
 * Stands in for camera hardware under Robolectric, so CameraX code in tests can open a camera,
 * stream a preview and take stills. install registers the two cameras. A session's repeating
 * request is stored in preview, and a daemon sensor thread replays it every 30 ms through frame,
 * while burst requests call frame at once. frame stamps each capture with a shared counter and
 * posts an image into every still target before the capture callbacks run. CameraImage then
 * returns scene as that image's single plane with the same timestamp.
 */
package id.my.imocam

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * The device's cameras, which Robolectric leaves out: camera "0" faces front and "1" back (their
 * LENS_FACING values), each with a 320x240 sensor that sends a preview frame every 30 ms and gives
 * every still the JPEG [scene]. Tests list the shadows below in @Config.
 */
object CameraDevice {
    /**
     * Stays empty until shoot runs, so a still taken before that has a plane with no bytes.
     */
    @Volatile var scene = ByteArray(0)
    /** The lens facing of the camera whose preview frames flow. */
    @Volatile var streaming: Int? = null
    /**
     * Timestamp of the latest still, written by frame before it posts into a reader and read back
     * by CameraImage, so an image's timestamp equals the SENSOR_TIMESTAMP in its capture result.
     */
    @Volatile internal var stillTime = 0L
    /**
     * Shared by preview and still frames, so timestamps rise by one per frame across the whole
     * process: the first frame gets 1, the next 2.
     */
    private val clock = AtomicLong()
    /** The session whose preview runs, and its next frame. */
    @Volatile internal var preview: Pair<CameraCaptureSession, () -> Unit>? = null

    /**
     * Runs once, on first use of the object. Only one scheduled task ever exists, and it always
     * plays whichever preview is current.
     */
    init {
        // A daemon thread does not keep the test JVM alive. runCatching keeps a throwing frame
        // from cancelling the fixed-delay task, which would otherwise stop all later frames.
        Executors.newSingleThreadScheduledExecutor { Thread(it, "sensor").apply { isDaemon = true } }
            .scheduleWithFixedDelay({ runCatching { preview?.second?.invoke() } }, 30, 30, TimeUnit.MILLISECONDS)
    }

    /**
     * Clearing streaming and preview first stops a session left over from an earlier test from
     * streaming into this one.
     */
    fun install(context: Context) {
        streaming = null
        preview = null
        // Both cameras share one stream map offering the same 320x240 size in three output
        // formats.
        val size = Size(320, 240)
        val map = StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(ImageFormat.PRIVATE, size).build()
        for (facing in listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            }
            // The camera id is the LENS_FACING value as text, so front becomes "0" and back "1".
            // frame parses the id back to an Int, so streaming holds the lens facing.
            shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("$facing", characteristics)
        }
    }

    /** What the sensor sees from now on: [picture] as a JPEG whose EXIF says to turn it 90 degrees. */
    fun shoot(picture: Bitmap) {
        // Quality 95, the same value FileHelperTest and ScannerActivityTest use for their source
        // pictures.
        val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        // An APP1 segment with a single TIFF entry, Orientation = 6 (rotate 90), as cameras write it.
        val exif = "FFE1002245786966000049492A0008000000010012010300010000000600000000000000"
        // The segment is spliced in after the first two bytes, the JPEG start-of-image marker, so
        // it comes before every other segment of the compressed picture.
        scene = jpeg.copyOf(2) + exif.chunked(2).map { it.toInt(16).toByte() } + jpeg.copyOfRange(2, jpeg.size)
    }

    /** CameraX keeps one provider per process: it is shut down as the process would end. */
    fun shutdown(context: Context) {
        // The provider arrives as a future. It must be complete before shutdownAsync can be called
        // on it, and the shutdown has its own future to wait for.
        val provider = ProcessCameraProvider.getInstance(context)
        AppHost.idleUntil { provider.isDone }
        val down = provider.get().shutdownAsync()
        AppHost.idleUntil { down.isDone }
    }

    /** One frame for the request: a still goes into its image readers first, then the result. */
    internal fun frame(session: CameraCaptureSession, request: CaptureRequest, executor: Executor, callback: CaptureCallback) {
        // Each call takes a fresh timestamp, even for stills taken while the preview streams.
        val time = clock.incrementAndGet()
        // Surfaces made by the shadow image reader have a class nested in ShadowImageReader; any
        // other target counts as a preview surface.
        val stills = request.targets.filter { it.javaClass.enclosingClass == ShadowImageReader::class.java }
        // Only a request without still targets marks its camera as streaming, so a still capture
        // leaves streaming unchanged.
        if (stills.isEmpty()) streaming = session.device.id.toInt()
        // stillTime is set before each post, so the image that lands in the reader is stamped with
        // this frame's time.
        stills.forEach { stillTime = time; it.unlockCanvasAndPost(it.lockCanvas(null)) }
        val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, time).build()
        // The built result carries no request, so one is set on it by reflection; without it the
        // callback would see a result with no request.
        ReflectionHelpers.setField(result, "mRequest", request)
        // The callbacks run on the caller's executor, started before completed, with the same
        // timestamp for both.
        executor.execute {
            callback.onCaptureStarted(session, request, time, time)
            callback.onCaptureCompleted(session, request, result)
        }
    }
}

/**
 * Replaces the platform's session implementation, so requests reach CameraDevice instead of a
 * camera HAL.
 */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CameraSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback): Int {
        // A new repeating request replaces any earlier preview, even one from another session. Its
        // frames then come only from the sensor thread, never on the caller's thread.
        CameraDevice.preview = session to { CameraDevice.frame(session, request, executor, callback) }
        return 1
    }

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback): Int {
        // Burst frames are produced at once on the calling thread, in list order, each with its
        // own timestamp.
        requests.forEach { CameraDevice.frame(session, it, executor, callback) }
        return 1
    }

    @Implementation
    override fun close() {
        // Clears the preview only when it belongs to this session, so closing an older session
        // does not stop a newer one's frames.
        if (CameraDevice.preview?.first == session) CameraDevice.preview = null
        super.close()
    }
}

/** A still: one plane holding the scene's JPEG. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class CameraImage : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * Ignores the timestamp it is given in favour of the latest still's, keeping image and capture
     * result in step.
     */
    override fun setTimeStamp(timestamp: Long) = super.setTimeStamp(CameraDevice.stillTime)

    @Implementation
    fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
        // Wraps scene as it is when getPlanes is called; a later shoot does not change planes
        // already handed out.
        private val bytes = ByteBuffer.wrap(CameraDevice.scene)
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer() = bytes
    })
}

/**
 * The image readers that stills go into, the same in both graphics modes. As with the sandbox's own
 * shadow, the class's static init waits for the native runtime, which then runs it and sets up the
 * class's native half: a reader finalized after the test, under that shadow, then closes cleanly.
 */
@Implements(ImageReader::class)
class CameraImageReader : ShadowImageReader() {
    companion object {
        /**
         * Replaced with nothing; as the class comment says, the native runtime runs the static
         * init instead.
         */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() = Unit

        /**
         * Forwards to ImageReader's own native binding of nativeClassInit, so the native half is
         * set up when the runtime calls it.
         */
        @JvmStatic
        @Implementation
        fun nativeClassInit() =
            ReflectionHelpers.callStaticMethod<Unit>(ImageReader::class.java, "\$\$robo\$\$nativeClassInit\$nativeBinding")
    }
}

/** The viewfinder's SurfaceView: its holder has a surface, resized as the preview asks. */
@Implements(SurfaceView::class)
class CameraSurfaceView : ShadowSurfaceView() {
    /**
     * One surface per shadow that always reports itself valid, so code checking isValid before
     * drawing to the viewfinder goes ahead.
     */
    private val viewSurface = object : Surface() {
        override fun isValid() = true
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
        override fun getSurface(): Surface = viewSurface
        override fun setFixedSize(width: Int, height: Int) = fakeSurfaceHolder.emitSurfaceChanged(0, width, height)
    }
}
