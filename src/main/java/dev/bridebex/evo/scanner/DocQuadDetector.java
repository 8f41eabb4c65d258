package dev.bridebex.evo.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Document quadrilateral detector backed by the DocQuadNet model.
 *
 * <p>Pipeline per {@link #detect(Bitmap)}:
 * <ol>
 *   <li>{@link DocQuadLetterbox#create} — 256x256 letterbox geometry.</li>
 *   <li>Render the source into a 256x256 black board, preserving aspect ratio.</li>
 *   <li>Pack the pixels into a {@code float32 [0,1]} NCHW tensor
 *       (channel-separated, {@code c * 256*256 + y*256 + x}; RGB).</li>
 *   <li>{@link DocQuadOrtRunner#run} — model forward pass.</li>
 *   <li>{@link DocQuadPostprocessor#postprocess} → {@code chosenQuadOriginal} / {@code cornerConfidence}.</li>
 *   <li>Validate finite + bounded + convex quad, then wrap in {@link Detection}.</li>
 * </ol>
 *
 * <p>Returns {@code null} when no usable quad was detected (postprocessor returned null,
 * non-finite, out-of-bounds or non-convex corners) and never throws to the caller; internal
 * failures are caught and yield {@code null}.
 */
public final class DocQuadDetector {

  /** Bundled DocQuadNet model asset path. */
  public static final String MODEL_ASSET_PATH = "docquad/docquadnet256_trained_opset17.ort";

  /** Peak refinement mode passed to the postprocessor. */
  private static final DocQuadPostprocessor.PeakMode PEAK_MODE =
      DocQuadPostprocessor.PeakMode.REFINE_5X5_QUADRATIC;

  /** Minimum corner confidence for a detection to count as confident. */
  public static final double CONFIDENT = 0.1;

  /** Pad color of the letterbox board (opaque black). */
  static final int LETTERBOX_PAD_COLOR = 0xFF000000;

  private final DocQuadOrtRunner runner;

  public DocQuadDetector(DocQuadOrtRunner runner) {
    this.runner = runner;
  }

  /** Result of a detection. */
  public static final class Detection {
    /** 4x2 corners in original-pixel space, order {@code [TL, TR, BR, BL]}. */
    public final double[][] corners;
    /** Corner confidence reported by the postprocessor. */
    public final double confidence;

    Detection(double[][] corners, double confidence) {
      // The array is kept as given, so later changes to it show through corners.
      this.corners = corners;
      this.confidence = confidence;
    }

    /** Whether the confidence reaches {@link DocQuadDetector#CONFIDENT}. */
    public boolean isConfident() {
      // The threshold is inclusive: exactly 0.1 counts as confident.
      return confidence >= CONFIDENT;
    }
  }

  /**
   * Run the DocQuadNet detector on {@code rgb} and return a corner-quad + confidence, or
   * {@code null} when nothing usable was found (malformed quad, model error).
   * Never throws — all internal failures are caught.
   */
  public Detection detect(Bitmap rgb) {
    Bitmap board = null;
    try {
      int srcW = rgb.getWidth();
      int srcH = rgb.getHeight();
      // Zero or negative sizes return null before any board is allocated.
      if (srcW <= 0 || srcH <= 0) {
        return null;
      }

      // 1) Letterbox geometry for the 256x256 model input.
      DocQuadLetterbox lb = DocQuadLetterbox.create(srcW, srcH, 256, 256);

      // 2) Render letterbox/pad into a 256x256 board.
      board = renderLetterbox256(rgb, lb);

      // 3) Pack the board into a channel-separated float32[0,1] NCHW tensor.
      float[] input = bitmapToNchwFloat01(board);

      // 4) Forward pass.
      float[] output = runner.run(input);

      // 5) Post-processing -> original-pixel quad + confidence.
      DocQuadPostprocessor.Result result =
          DocQuadPostprocessor.postprocess(output, lb, PEAK_MODE);
      if (result == null) {
        return null;
      }

      double[][] quad = result.chosenQuadOriginal();
      // Reject non-finite, out-of-bounds or non-convex quads.
      if (!isValidQuad(quad, srcW, srcH)) {
        return null;
      }

      return new Detection(quad, result.cornerConfidence());
    } catch (Throwable t) {
      return null;
    } finally {
      // Only the board is recycled, on every exit path including early returns; the caller's rgb
      // bitmap is left untouched.
      if (board != null && !board.isRecycled()) {
        board.recycle();
      }
    }
  }

  /**
   * Copy {@code rgb} into a black-filled 256x256 ARGB_8888 board, scaling the full source into the
   * letterbox region with filtered sampling.
   */
  private static Bitmap renderLetterbox256(Bitmap rgb, DocQuadLetterbox lb) {
    Bitmap board = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(board);
    canvas.drawColor(LETTERBOX_PAD_COLOR);

    float dstL = (float) lb.offsetX;
    float dstT = (float) lb.offsetY;
    // Right and bottom come from the scaled source size, so the whole source fills this rect and
    // everything outside it keeps the pad color.
    float dstR = (float) (lb.offsetX + lb.srcW * lb.scale);
    float dstB = (float) (lb.offsetY + lb.srcH * lb.scale);
    RectF dst = new RectF(dstL, dstT, dstR, dstB);

    Paint paint = new Paint();
    paint.setFilterBitmap(true);
    paint.setDither(true);
    paint.setAntiAlias(true);

    // src = null draws the whole bitmap into dst.
    canvas.drawBitmap(rgb, null, dst, paint);
    return board;
  }

  /**
   * Pack a {@code 256x256} ARGB_8888 {@code board} into a channel-separated {@code float32[0,1]}
   * tensor:
   *
   * <pre>
   * NCHW flat: [c * (256*256) + y * 256 + x]
   * R at c=0, G at c=1, B at c=2
   * v = channel / 255
   * </pre>
   */
  private static float[] bitmapToNchwFloat01(Bitmap board) {
    int w = board.getWidth();
    int h = board.getHeight();
    // The tensor layout assumes exactly 256x256, so other sizes must not reach the packer.
    if (w != 256 || h != 256) {
      throw new IllegalArgumentException("bitmap must be 256x256");
    }
    int[] pixels = new int[w * h];
    board.getPixels(pixels, 0, w, 0, 0, w, h);
    return argbToNchwFloat01(pixels, w, h);
  }

  /**
   * Channel-separated pack: interleaved ARGB pixels → {@code C=3 * H * W} float32
   * in {@code [0,1]}, R @ c=0, G @ c=1, B @ c=2 (A dropped), {@code flat = c*(H*W) + y*W + x}.
   */
  static float[] argbToNchwFloat01(int[] pixels, int w, int h) {
    int hw = w * h;
    float[] out = new float[3 * hw];
    // pixels must hold at least w*h entries.
    for (int i = 0; i < hw; i++) {
      int px = pixels[i];
      // ARGB_8888 keeps red in bits 16-23, e.g. 0xFF336699 gives r=0x33=51, stored as 0.2.
      int r = (px >> 16) & 0xFF;
      int g = (px >> 8) & 0xFF;
      int b = px & 0xFF;
      out[i] = r / 255f;             // c=0 plane, flat = 0*hw + i
      out[hw + i] = g / 255f;        // c=1 plane, flat = 1*hw + i
      out[2 * hw + i] = b / 255f;    // c=2 plane, flat = 2*hw + i
    }
    return out;
  }

  private static boolean isFinite(double v) {
    return !Double.isNaN(v) && !Double.isInfinite(v);
  }

  /**
   * 4 finite corners within a quarter-size margin around the original image, in a convex
   * TL,TR,BR,BL order.
   */
  static boolean isValidQuad(double[][] corners, int srcW, int srcH) {
    if (corners == null || corners.length != 4) return false;
    for (double[] c : corners) {
      if (c == null || c.length != 2) return false;
      double x = c[0];
      double y = c[1];
      if (!isFinite(x) || !isFinite(y)) return false;
      // Corners may sit up to a quarter of the image outside it, e.g. srcW=1000 allows x in [-250,
      // 1250].
      if (x < -srcW * 0.25 || x > srcW * 1.25 || y < -srcH * 0.25 || y > srcH * 1.25) {
        return false;
      }
    }
    return isConvexTLTRBRBL(corners);
  }

  /**
   * Convex TL,TR,BR,BL: all four consecutive cross products (including wrap-around) are positive
   * and no 3 consecutive points are collinear.
   */
  static boolean isConvexTLTRBRBL(double[][] corners) {
    if (corners == null || corners.length != 4) return false;
    double expectedSign = 0;
    for (int i = 0; i < 4; i++) {
      double[] a = corners[i];
      double[] b = corners[(i + 1) % 4];
      double[] c = corners[(i + 2) % 4];
      if (a == null || b == null || c == null) return false;
      // Edge a→b crossed with edge b→c; in image coordinates (y grows downward) TL,TR,BR,BL turns
      // clockwise on screen and gives positive z, e.g. (0,0),(10,0),(10,10) gives 10*10 - 0*0 =
      // 100.
      double z = (b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0]);
      // Zero means collinear or duplicate corners; a non-finite z can come from overflow on huge
      // coordinates.
      if (!isFinite(z) || z == 0) return false;
      double s = Math.signum(z);
      if (i == 0) {
        expectedSign = s;
        // A negative first turn means counter-clockwise order such as TL,BL,BR,TR, which is
        // rejected even when the shape is convex.
        if (expectedSign < 0) return false;
      } else if (s != expectedSign) {
        return false;
      }
    }
    return true;
  }
}
