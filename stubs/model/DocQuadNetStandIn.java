/*
 * Stand-in for the trained DocQuadNet model, which cannot be had: writes an ONNX model (opset 17,
 * protobuf written out by hand) with DocQuadNet's input, float32 NCHW [1, 3, 256, 256] in [0, 1],
 * and output, four corner heatmaps [1, 4, 64, 64] in the order TL, TR, BR, BL, computed from the
 * image by plain operators and no training:
 *
 *   sheet    = Sigmoid(40 * (mean of R, G, B - 0.6))   light pixels are the sheet, the black
 *                                                      letterbox pad and a dark background are not
 *   reach_c  = sheet * ramp_c                          ramp_c grows towards corner c, e.g.
 *                                                      TL: 1 - (u + v) / 2, u and v in (0, 1)
 *   peak_c   = max of reach_c                          the sheet's extreme point in c's diagonal
 *                                                      direction is its corner c
 *   spike_c  = Exp(4096 * (reach_c - peak_c))          1 at that point, ~0 a pixel away
 *   blob_c   = Conv(spike_c, Gaussian, stride 4)       a round peak on the 64x64 grid that the
 *                                                      postprocessor's quadratic fit refines;
 *                                                      each Gaussian sits half a pixel towards its
 *                                                      corner, as the extreme pixel's centre lies
 *                                                      about that far inside the drawn corner
 *   heatmap_c = blob_c / max(blob_c) * peak_c          the peak's height is peak_c, so a dark or
 *                                                      empty photo stays below CONFIDENT
 *
 * Run once: java stubs/model/DocQuadNetStandIn.java
 * writes stubs/model/assets/docquad/docquadnet256_trained_opset17.ort (ONNX format, which ONNX
 * Runtime tells from its content). pom.xml's aapt step packs stubs/model/assets into the
 * resources that Robolectric loads, for the tests and the start only.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public final class DocQuadNetStandIn {

  static final int SIDE = 256;
  static final int S = 64;
  static final int STRIDE = SIDE / S;
  static final int KERNEL = 24;
  static final double SIGMA = 6.0;
  static final double SHIFT = 0.5;

  public static void main(String[] args) throws IOException {
    Path out = Path.of(args.length > 0 ? args[0]
        : "stubs/model/assets/docquad/docquadnet256_trained_opset17.ort");
    Files.createDirectories(out.getParent());
    Files.write(out, model());
  }

  static byte[] model() {
    byte[] graph = msg(g -> {
      node(g, "ReduceMean", new String[] {"image"}, "bright", ints("axes", 1));
      node(g, "Sub", new String[] {"bright", "threshold"}, "above");
      node(g, "Mul", new String[] {"above", "steepness"}, "logit");
      node(g, "Sigmoid", new String[] {"logit"}, "sheet");
      node(g, "Add", new String[] {"ramp_x", "ramp_y"}, "ramps");
      node(g, "Mul", new String[] {"sheet", "ramps"}, "reach");
      node(g, "ReduceMax", new String[] {"reach"}, "peak", ints("axes", 2, 3));
      node(g, "Sub", new String[] {"reach", "peak"}, "behind");
      node(g, "Mul", new String[] {"behind", "sharpness"}, "spike_logit");
      node(g, "Exp", new String[] {"spike_logit"}, "spike");
      int pad = (KERNEL - STRIDE) / 2;
      node(g, "Conv", new String[] {"spike", "gaussians"}, "blob", integer("group", 4),
          ints("strides", STRIDE, STRIDE), ints("pads", pad, pad, pad, pad));
      node(g, "ReduceMax", new String[] {"blob"}, "top", ints("axes", 2, 3));
      node(g, "Div", new String[] {"blob", "top"}, "unit");
      node(g, "Mul", new String[] {"unit", "peak"}, "heatmaps");
      field(g, 2, "docquadnet_stand_in");
      tensor(g, "threshold", new long[0], new float[] {0.6f});
      tensor(g, "steepness", new long[0], new float[] {40f});
      tensor(g, "sharpness", new long[0], new float[] {4096f});
      tensor(g, "ramp_x", new long[] {1, 4, 1, SIDE}, ramps(true));
      tensor(g, "ramp_y", new long[] {1, 4, SIDE, 1}, ramps(false));
      tensor(g, "gaussians", new long[] {4, 1, KERNEL, KERNEL}, gaussians());
      field(g, 11, valueInfo("image", 1, 3, SIDE, SIDE));
      field(g, 12, valueInfo("heatmaps", 1, 4, S, S));
    });
    return msg(m -> {
      // The doc string goes first, so the file's first bytes say what it is.
      field(m, 6, "Stand-in for the trained DocQuadNet model, written by stubs/model/"
          + "DocQuadNetStandIn.java: corner heatmaps from a light sheet's extreme points, no "
          + "training.");
      field(m, 1, 8L);
      field(m, 2, "bridebex stand-in");
      field(m, 7, graph);
      field(m, 8, msg(o -> field(o, 2, 17L)));
    });
  }

  /** Per corner TL, TR, BR, BL, half of the ramp along x (or y): (1 - u) / 2 or u / 2. */
  static float[] ramps(boolean alongX) {
    float[] out = new float[4 * SIDE];
    for (int c = 0; c < 4; c++) {
      boolean grows = alongX ? (c == 1 || c == 2) : (c == 2 || c == 3);
      for (int i = 0; i < SIDE; i++) {
        double u = (i + 0.5) / SIDE;
        out[c * SIDE + i] = (float) ((grows ? u : 1 - u) / 2);
      }
    }
    return out;
  }

  /** One Gaussian a corner, its centre SHIFT pixels off the cell centre towards that corner. */
  static float[] gaussians() {
    float[] out = new float[4 * KERNEL * KERNEL];
    int[][] towards = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
    for (int c = 0; c < 4; c++) {
      for (int y = 0; y < KERNEL; y++) {
        for (int x = 0; x < KERNEL; x++) {
          // Offset of the pixel's centre from the cell's centre, less the shift.
          double dx = x - (KERNEL - 1) / 2.0 + towards[c][0] * SHIFT;
          double dy = y - (KERNEL - 1) / 2.0 + towards[c][1] * SHIFT;
          out[(c * KERNEL + y) * KERNEL + x] =
              (float) Math.exp(-(dx * dx + dy * dy) / (2 * SIGMA * SIGMA));
        }
      }
    }
    return out;
  }

  // ---- Protobuf, as far as ONNX's ModelProto needs it ----

  static byte[] msg(Consumer<ByteArrayOutputStream> build) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    build.accept(out);
    return out.toByteArray();
  }

  static void varint(ByteArrayOutputStream out, long value) {
    while ((value & ~0x7FL) != 0) {
      out.write((int) ((value & 0x7F) | 0x80));
      value >>>= 7;
    }
    out.write((int) value);
  }

  static void field(ByteArrayOutputStream out, int number, long value) {
    varint(out, (long) number << 3);
    varint(out, value);
  }

  static void field(ByteArrayOutputStream out, int number, byte[] bytes) {
    varint(out, (long) number << 3 | 2);
    varint(out, bytes.length);
    out.writeBytes(bytes);
  }

  static void field(ByteArrayOutputStream out, int number, String text) {
    field(out, number, text.getBytes(StandardCharsets.UTF_8));
  }

  /** An INT attribute (AttributeProto type 2). */
  static byte[] integer(String name, long value) {
    return msg(a -> {
      field(a, 1, name);
      field(a, 3, value);
      field(a, 20, 2L);
    });
  }

  /** An INTS attribute (AttributeProto type 7); reductions keep their dims by default. */
  static byte[] ints(String name, long... values) {
    return msg(a -> {
      field(a, 1, name);
      for (long v : values) field(a, 8, v);
      field(a, 20, 7L);
    });
  }

  static void node(ByteArrayOutputStream graph, String op, String[] inputs, String output,
      byte[]... attributes) {
    field(graph, 1, msg(n -> {
      for (String in : inputs) field(n, 1, in);
      field(n, 2, output);
      field(n, 3, output);
      field(n, 4, op);
      for (byte[] a : attributes) field(n, 5, a);
    }));
  }

  /** A float initializer (TensorProto: dims, data_type FLOAT, name, raw_data little-endian). */
  static void tensor(ByteArrayOutputStream graph, String name, long[] dims, float[] values) {
    ByteBuffer raw = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (float v : values) raw.putFloat(v);
    field(graph, 5, msg(t -> {
      for (long d : dims) field(t, 1, d);
      field(t, 2, 1L);
      field(t, 8, name);
      field(t, 9, raw.array());
    }));
  }

  /** A float tensor's ValueInfoProto with a fixed shape. */
  static byte[] valueInfo(String name, long... dims) {
    return msg(v -> {
      field(v, 1, name);
      field(v, 2, msg(type -> field(type, 1, msg(tensor -> {
        field(tensor, 1, 1L);
        field(tensor, 2, msg(shape -> {
          for (long d : dims) field(shape, 1, msg(dim -> field(dim, 1, d)));
        }));
      }))));
    });
  }
}
