/*
 * Runs a camera screen that shows a live preview with identity and location text on top, takes a
 * photo, watermarks it, and then saves and uploads the result. onCreate fills the overlay from
 * intent extras, asks LocationHelper to check GPS before starting the camera, and starts a refresh
 * of time and position once a second. A capture runs takePhoto, either at once or after the
 * countdown; processCapturedImage then decodes, rotates, optionally flips and watermarks the frame
 * on a background coroutine, and stores finalBitmap and fullData before showPreviewResult displays
 * them. Save reads those two fields and Retake clears them through resetUI, while lensFacing and
 * isMirroringEnabled are shared by the buttons, the preview and image processing.
 */
package id.my.imocam.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import id.my.imocam.R
import id.my.imocam.data.PrefManager
import id.my.imocam.databinding.ActivityCameraBinding
import id.my.imocam.utils.CloudManager
import id.my.imocam.utils.FileHelper
import id.my.imocam.utils.LocationHelper
import id.my.imocam.utils.WatermarkManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCameraBinding
    private lateinit var locationHelper: LocationHelper
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Stays null until the provider listener in startCamera runs, and each startCamera call
     * replaces it with a fresh instance; takePhoto returns early while it is null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Written from a background coroutine in processCapturedImage, read by showPreviewResult and
     * saveAndUploadPhoto, and cleared by resetUI.
     */
    private var finalBitmap: Bitmap? = null
    /**
     * The texts handed to the watermark; the same map goes to the gallery save and the upload, and
     * its NIPP entry keys setSelfieDone.
     */
    private var fullData: Map<String, String>? = null
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    /**
     * Only has an effect on the front lens: it sets the viewfinder scale and decides whether
     * processCapturedImage flips the photo.
     */
    private var isMirroringEnabled = true

    /**
     * Counted in seconds; the timer button cycles it through 0, 3, 5, 10 and back to 0.
     */
    private var timerDuration = 0 // 0: Off, 3, 5, 10
    private var countDownTimer: CountDownTimer? = null

    /**
     * Bound to the main looper, so the runnable may touch views directly.
     */
    private val liveUpdateHandler = Handler(Looper.getMainLooper())

    /**
     * Each takePhoto call creates a new trace that replaces the previous one, and
     * showPreviewResult stops it once the preview appears.
     */
    private var captureTrace: Trace? = null

    /**
     * Re-posts itself after every update, so the refresh repeats every second until onDestroy
     * removes the callback.
     */
    private val liveUpdateRunnable = object : Runnable {
        override fun run() {
            updateLiveData()
            liveUpdateHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. If the user turns GPS on, the camera starts; otherwise the screen
     * closes.
     */
    private val gpsResolutionLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            Toast.makeText(this, getString(R.string.msg_gps_success), Toast.LENGTH_SHORT).show()
            startCamera()
        } else {
            Toast.makeText(this, getString(R.string.msg_gps_denied), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        cameraExecutor = Executors.newSingleThreadExecutor()
        locationHelper = LocationHelper(this)
        setupLiveOverlayInfo()
        // The camera only starts after the GPS check passes, directly or through
        // gpsResolutionLauncher.
        checkGpsAndStart()
        // The live overlay starts refreshing at once, even before GPS or the camera is ready.
        liveUpdateHandler.post(liveUpdateRunnable)
        setupButtons()
    }

    private fun setupButtons() {
        // Camera Switch Logic
        binding.btnSwitchCamera.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            // Reset mirroring when switching to the front camera
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                isMirroringEnabled = true
            }
            updateMirrorUI()
            // startCamera unbinds all use cases first, so the new lens replaces the old one rather
            // than adding to it.
            startCamera()
        }

        // Mirror Logic
        updateMirrorUI()
        binding.btnMirror.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            isMirroringEnabled = !isMirroringEnabled
            updateMirrorUI()
        }

        // Timer Logic
        updateTimerUI()
        binding.btnTimer.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            timerDuration = when (timerDuration) {
                0 -> 3
                3 -> 5
                5 -> 10
                else -> 0
            }
            updateTimerUI()
        }

        // Capture Button
        binding.btnCapture.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // With a timer set, the capture happens in the countdown's onFinish instead of here.
            if (timerDuration > 0) {
                startCountdownAndCapture()
            } else {
                performCaptureEffect()
                takePhoto()
            }
        }
        binding.btnRetake.setOnClickListener { resetUI() }
        binding.btnSave.setOnClickListener { saveAndUploadPhoto() }
    }

    private fun setupLiveOverlayInfo() {
        // Missing extras show as "-" on the overlay, while processCapturedImage puts empty strings
        // into the watermark data for the same extras.
        val nama = intent.getStringExtra("EXTRA_NAMA") ?: "-"
        val nipp = intent.getStringExtra("EXTRA_NIPP") ?: "-"
        val jabatan = intent.getStringExtra("EXTRA_JABATAN") ?: "-"
        val upt = intent.getStringExtra("EXTRA_UPT") ?: "-"
        var dis = intent.getStringExtra("EXTRA_DINAS") ?: "PAGI"
        val wakilanInfo = intent.getStringExtra("EXTRA_INFO_WAKILAN") ?: ""
        // The extra info is appended only when it is non-empty; for example "WAKILAN" with info
        // "X" becomes "WAKILAN X", while "WAKILAN" with no info stays as it is.
        if (dis == "WAKILAN" && wakilanInfo.isNotEmpty()) dis = "WAKILAN $wakilanInfo"

        binding.tvLiveNamaNipp.text = "NAMA: $nama | NIPP: $nipp"
        binding.tvLiveJabatan.text = "JABATAN: $jabatan | DINAS: $dis"
        binding.tvLiveUpt.text = "UPT: $upt"
    }

    private fun updateLiveData() {
        // Built on every tick with the id-ID locale, so day and month names come out in that
        // locale and are then upper-cased.
        val sdf = SimpleDateFormat("EEEE, d MMM yyyy HH:mm:ss", Locale("id", "ID"))
        binding.tvLiveDate.text = "WAKTU: ${sdf.format(Date()).uppercase()}"
        // The result is posted to the UI thread before any view is changed.
        locationHelper.getLastLocation { lat, lon ->
            runOnUiThread {
                // A position of exactly 0.0, 0.0 counts as no fix yet, and the yellow placeholder
                // texts are shown instead of coordinates.
                if (lat == 0.0 && lon == 0.0) {
                    binding.tvLiveLocation.text = "🔍 MENCARI SINYAL GPS..."
                    binding.tvLiveLocation.setTextColor(Color.YELLOW)
                    binding.tvLiveAddress.text = "ALAMAT: MENCARI LOKASI..."
                } else {
                    binding.tvLiveLocation.text = "LOKASI: $lat, $lon"
                    binding.tvLiveLocation.setTextColor(Color.WHITE)

                    // Each tick that has a fix starts its own address lookup on the IO dispatcher,
                    // so the address label shows whichever lookup finishes last.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val address = locationHelper.getAddress(lat, lon)
                        withContext(Dispatchers.Main) {
                            binding.tvLiveAddress.text = "ALAMAT: ${address.uppercase()}"
                        }
                    }
                }
            }
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so it can read binding.viewFinder and show
        // toasts.
        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(binding.viewFinder.surfaceProvider) }
            imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
            val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
            try {
                // Unbinding first means only the use cases for the current lens stay bound to the
                // lifecycle.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } catch (exc: Exception) {
                // When binding fails, only a toast is shown; the screen stays open.
                Toast.makeText(this, getString(R.string.error_camera_open, exc.message), Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        captureTrace = FirebasePerformance.getInstance().newTrace("capture_to_preview_latency")
        captureTrace?.start()

        // If the camera is not ready yet, the method returns here before any button is disabled.
        val imageCapture = imageCapture ?: return

        // Disable UI elements during capture/loading
        setControlButtonsEnabled(false)
        binding.loadingBar.visibility = View.VISIBLE
        binding.clLiveOverlay.visibility = View.GONE

        // The position is read before the shutter fires, so the watermark carries the coordinates
        // from the moment of capture.
        locationHelper.getLastLocation { lat, lon ->
            imageCapture.takePicture(
                ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        processCapturedImage(image, lat, lon)
                    }
                    override fun onError(exc: ImageCaptureException) {
                        runOnUiThread {
                            // resetUI brings back the viewfinder and overlay and re-enables the
                            // controls after a failed capture.
                            resetUI()
                            Toast.makeText(baseContext, getString(R.string.error_capture, exc.message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
        }
    }

    private fun processCapturedImage(image: ImageProxy, lat: Double, lon: Double) {
        val rotation = image.imageInfo.rotationDegrees
        // The bytes of the first plane are decoded as a compressed image. The proxy is closed once
        // they are copied, which releases it for the next capture.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        image.close()

        lifecycleScope.launch(Dispatchers.Default) {
            // Lens and mirror state are read when processing runs, so only a front-lens shot with
            // mirroring on is flipped.
            val shouldFlip = (lensFacing == CameraSelector.LENS_FACING_FRONT) && isMirroringEnabled
            val rotatedBitmap = rotateAndFlipBitmap(original, rotation, shouldFlip)
            // createBitmap can hand back its source unchanged, for example when the rotation is 0
            // and there is no flip, so the original is recycled only when a new bitmap was made.
            if (original != rotatedBitmap) original.recycle()
            var dis = intent.getStringExtra("EXTRA_DINAS") ?: "PAGI"
            val wakilanInfo = intent.getStringExtra("EXTRA_INFO_WAKILAN") ?: ""
            if (dis == "WAKILAN" && wakilanInfo.isNotEmpty()) dis = "WAKILAN $wakilanInfo"

            val address = locationHelper.getAddress(lat, lon)
            // Keys here are the ones handed to the watermark, file save and upload; missing extras
            // become empty strings.
            val data = mapOf(
                "NAMA" to (intent.getStringExtra("EXTRA_NAMA") ?: ""),
                "NIPP" to (intent.getStringExtra("EXTRA_NIPP") ?: ""),
                "JABATAN" to (intent.getStringExtra("EXTRA_JABATAN") ?: ""),
                "UPT" to (intent.getStringExtra("EXTRA_UPT") ?: ""),
                "DINAS" to dis,
                "LAT" to lat.toString(),
                "LON" to lon.toString(),
                "ALAMAT" to address
            )

            try {
                finalBitmap = WatermarkManager.addWatermark(this@CameraActivity, rotatedBitmap, data)
            } catch (e: Exception) {
                e.printStackTrace()
                // If the watermark throws, the preview and the save use the rotated image without
                // a watermark.
                finalBitmap = rotatedBitmap
            }

            // Frees the rotated intermediate only when the watermark produced a separate bitmap,
            // so it is skipped when the fallback kept the rotated image.
            if (rotatedBitmap != finalBitmap && rotatedBitmap != original) {
                rotatedBitmap.recycle()
            }

            fullData = data

            // View updates must run on Main, so the coroutine switches back before showing the
            // preview.
            withContext(Dispatchers.Main) {
                showPreviewResult()
            }
        }
    }

    private fun saveAndUploadPhoto() {
        // Both values are set only after processing finishes, and resetUI clears them. Before a
        // preview exists, or after a retake, Save does nothing. A save in progress keeps its own
        // copies, so a retake meanwhile does not take them away.
        val bitmap = finalBitmap ?: return
        val data = fullData ?: return
        binding.loadingBar.visibility = View.VISIBLE
        binding.btnSave.isEnabled = false
        // lifecycleScope runs this on the main dispatcher and cancels it when the activity is
        // destroyed.
        lifecycleScope.launch {
            // The gallery copy is written before the upload starts, and outside the try block.
            FileHelper.saveBitmapToGallery(this@CameraActivity, bitmap, data, "KEGIATAN")
            try {
                // The lambda runs when the upload completes: it marks the selfie done for this
                // NIPP and closes the screen.
                CloudManager.uploadPhoto(this@CameraActivity, bitmap, data, "KEGIATAN") {
                    binding.loadingBar.visibility = View.GONE
                    val pref = PrefManager(this@CameraActivity)
                    val nipp = data["NIPP"] ?: ""
                    pref.setSelfieDone(nipp)
                    Toast.makeText(this@CameraActivity, getString(R.string.msg_upload_success), Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                binding.loadingBar.visibility = View.GONE
                // Only exceptions thrown by the upload call reach this block, and re-enabling Save
                // lets the user try again with the same bitmap and data.
                binding.btnSave.isEnabled = true
                Toast.makeText(this@CameraActivity, getString(R.string.msg_upload_failed, e.message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showPreviewResult() {
        binding.loadingBar.visibility = View.GONE
        binding.imgPreview.setImageBitmap(finalBitmap)
        binding.previewContainer.visibility = View.VISIBLE
        binding.viewFinder.visibility = View.GONE
        binding.btnRetake.visibility = View.VISIBLE
        binding.btnSave.visibility = View.VISIBLE
        binding.btnSave.isEnabled = true
        // This ends the capture-to-preview measurement started in takePhoto.
        captureTrace?.stop()
    }

    private fun resetUI() {
        finalBitmap = null
        fullData = null
        binding.previewContainer.visibility = View.GONE
        binding.viewFinder.visibility = View.VISIBLE
        binding.clLiveOverlay.visibility = View.VISIBLE
        binding.loadingBar.visibility = View.GONE
        binding.btnCapture.visibility = View.VISIBLE
        binding.btnSwitchCamera.visibility = View.VISIBLE
        binding.btnTimer.visibility = View.VISIBLE
        setControlButtonsEnabled(true)
        // setControlButtonsEnabled does not change the mirror button's visibility, so the mirror
        // UI is refreshed here for the current lens.
        updateMirrorUI()
    }

    private fun updateMirrorUI() {
        // On the back lens the mirror button is hidden and the viewfinder is never flipped, but
        // isMirroringEnabled keeps its value for the next switch to the front lens.
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            binding.btnMirror.visibility = View.GONE
            binding.viewFinder.scaleX = 1f
            return
        }
        binding.btnMirror.visibility = View.VISIBLE
        // With mirroring ON the viewfinder keeps scaleX 1, and with OFF it is set to -1.
        if (isMirroringEnabled) {
            binding.btnMirror.text = "MIRROR\nON"
            binding.btnMirror.alpha = 1.0f
            binding.viewFinder.scaleX = 1f
        } else {
            binding.btnMirror.text = "MIRROR\nOFF"
            binding.btnMirror.alpha = 0.5f
            binding.viewFinder.scaleX = -1f
        }
    }

    private fun updateTimerUI() {
        if (timerDuration > 0) {
            // For example a 5 s timer shows "TIMER" and "5s" on two lines in orange.
            binding.btnTimer.text = "TIMER\n${timerDuration}s"
            binding.btnTimer.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_light))
        } else {
            binding.btnTimer.text = "TIMER\nOFF"
            binding.btnTimer.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        }
    }

    private fun startCountdownAndCapture() {
        setControlButtonsEnabled(false)
        binding.tvCountdown.visibility = View.VISIBLE
        binding.tvCountdown.text = timerDuration.toString()

        // The total time is the timer duration in milliseconds with one tick per second, so a 5 s
        // timer runs 5000 ms.
        countDownTimer = object : CountDownTimer((timerDuration * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounding up shows the second in progress. With a 3 s timer, 3000 ms or about
                // 2990 ms left both give 3.
                val secondsLeft = (millisUntilFinished + 999) / 1000
                binding.tvCountdown.text = "$secondsLeft"
                // Haptic feedback on tick
                binding.root.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }

            override fun onFinish() {
                binding.tvCountdown.visibility = View.GONE
                // When the countdown ends, the capture runs the same way as an immediate capture.
                performCaptureEffect()
                takePhoto()
            }
        }.start()
    }

    private fun performCaptureEffect() {
        // Simple flash effect using alpha animation
        binding.root.animate().alpha(0f).setDuration(50).withEndAction {
            binding.root.animate().alpha(1f).setDuration(50).start()
        }.start()
    }

    private fun setControlButtonsEnabled(enabled: Boolean) {
        // Only the capture and switch buttons are dimmed; the mirror and timer buttons are
        // disabled without a change of alpha.
        val alpha = if (enabled) 1.0f else 0.5f
        binding.btnCapture.isEnabled = enabled
        binding.btnCapture.alpha = alpha
        binding.btnSwitchCamera.isEnabled = enabled
        binding.btnSwitchCamera.alpha = alpha
        binding.btnMirror.isEnabled = enabled
        binding.btnTimer.isEnabled = enabled
    }

    private fun rotateAndFlipBitmap(bitmap: Bitmap, degrees: Int, flip: Boolean): Bitmap {
        val matrix = Matrix().apply {
            // The flip is added after the rotation, so it mirrors the image horizontally in its
            // upright orientation; createBitmap then applies the matrix with filtering.
            postRotate(degrees.toFloat())
            if (flip) postScale(-1f, 1f)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun checkGpsAndStart() {
        // When GPS is already on, startCamera runs as the callback; otherwise the resolution
        // dialog goes through gpsResolutionLauncher.
        locationHelper.checkAndRequestGps(gpsResolutionLauncher) { startCamera() }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        // Removing the callback stops the once-a-second loop, and cancelling the timer stops
        // onFinish from taking a photo after the activity is destroyed.
        liveUpdateHandler.removeCallbacks(liveUpdateRunnable)
        countDownTimer?.cancel()
    }
}
