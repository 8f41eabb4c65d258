/*
 * Stand-in for the device's back camera, at the CameraX surface that the scan screen calls, as
 * Robolectric shadows (registered in robolectric.properties); CameraX's own Camera2 back end finds
 * no camera here. ProcessCameraProvider.getInstance hands out one provider; its bindToLifecycle
 * gives a back camera with a flash unit whose torch keeps the state it is set to, until
 * unbindAll or the owner's end. The lens sees a plain dark frame, or the picture that the start's
 * `!lens <jpeg>` puts before it. While bound and its owner started, the bound ImageAnalysis's
 * analyzer gets what the lens sees as 640-pixel-wide frames (rotation 0) at 30 a second of the
 * main looper's time, one at a time: a frame comes only once the analyzer closed the last one.
 * ImageCapture.takePicture writes what the lens sees as a JPEG into the given file and tells the
 * callback on the given executor. The preview stays blank: no renderer stands in.
 */
package dev.bridebex.evo.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.LifecycleCameraProviderImpl
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object StandInCamera {
  private val dark: Bitmap by lazy { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF202020.toInt()) } }

  @Volatile
  private var picture: Bitmap? = null

  /** Whether the torch is on. */
  @Volatile
  var torch = false
    internal set

  internal val provider: ProcessCameraProvider by lazy {
    ReflectionHelpers.callConstructor(
      ProcessCameraProvider::class.java,
      ClassParameter.from(LifecycleCameraProviderImpl::class.java, LifecycleCameraProviderImpl()),
    )
  }

  /** `!lens <jpeg>`: from now on the camera sees that picture; false when it is not one. */
  fun lens(file: File): Boolean {
    picture = BitmapFactory.decodeFile(file.path) ?: return false
    return true
  }

  /** What the lens sees now. */
  internal fun view(): Bitmap = picture ?: dark

  internal fun reset() {
    picture = null
    torch = false
  }

  /** An instance of T whose methods [answer] by name (a stand-in answers only what is called). */
  internal inline fun <reified T> answering(crossinline answer: (String, Array<out Any?>?) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args -> answer(method.name, args) } as T
}

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
class StandInCameraProviderInstance {
  @Implementation
  fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
    Futures.immediateFuture(StandInCamera.provider)
}

@Implements(ProcessCameraProvider::class)
class StandInCameraProvider {
  @Implementation
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
    unbindAll()
    val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()?.let { Shadow.extract<StandInImageAnalysis>(it) }
    bound = Binding(owner, analysis).also { it.handler.post(it) }
    return camera
  }

  @Implementation
  fun unbindAll() = unbind()

  /** The frames of one binding, paced on the main looper. */
  private class Binding(val owner: LifecycleOwner, val analysis: StandInImageAnalysis?) : Runnable {
    val handler = Handler(Looper.getMainLooper())

    @Volatile
    var open = false

    override fun run() {
      val state = owner.lifecycle.currentState
      if (state == Lifecycle.State.DESTROYED) return unbind()
      val analyzer = analysis?.analyzer
      val executor = analysis?.executor
      if (analyzer != null && executor != null && state.isAtLeast(Lifecycle.State.STARTED) && !open) {
        open = true
        executor.execute { analyzer.analyze(frame { open = false }) }
      }
      handler.postDelayed(this, 33)
    }

    private fun frame(closed: () -> Unit): ImageProxy {
      val view = StandInCamera.view()
      val height = 640 * view.height / view.width
      val info = StandInCamera.answering<ImageInfo> { name, _ -> if (name == "getRotationDegrees") 0 else null }
      return StandInCamera.answering { name, _ ->
        when (name) {
          "toBitmap" -> Bitmap.createScaledBitmap(view, 640, height, true).let { if (it === view) it.copy(it.config!!, false) else it }
          "getImageInfo" -> info
          "getWidth" -> 640
          "getHeight" -> height
          "close" -> closed()
          else -> null
        }
      }
    }
  }

  companion object {
    private var bound: Binding? = null

    private val camera: Camera by lazy {
      val info = StandInCamera.answering<CameraInfo> { name, _ -> if (name == "hasFlashUnit") true else null }
      val control = StandInCamera.answering<CameraControl> { name, args ->
        if (name == "enableTorch") StandInCamera.torch = args!![0] as Boolean
        Futures.immediateFuture<Void?>(null)
      }
      StandInCamera.answering<Camera> { name, _ ->
        when (name) {
          "getCameraInfo" -> info
          "getCameraControl" -> control
          else -> null
        }
      }
    }

    private fun unbind() {
      bound?.let { it.handler.removeCallbacks(it) }
      bound = null
    }

    @Resetter
    @JvmStatic
    fun reset() {
      bound = null
      StandInCamera.reset()
    }
  }
}

@Implements(ImageAnalysis::class)
class StandInImageAnalysis {
  @Volatile
  var executor: Executor? = null

  @Volatile
  var analyzer: ImageAnalysis.Analyzer? = null

  @Implementation
  fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }
}

@Implements(ImageCapture::class)
class StandInImageCapture {
  @Implementation
  fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
    val view = StandInCamera.view()
    executor.execute {
      options.file!!.outputStream().use { view.compress(Bitmap.CompressFormat.JPEG, 95, it) }
      callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(options.file)))
    }
  }
}
