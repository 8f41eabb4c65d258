/*
 * Stand-in for android.media.MediaCodec's AAC encoder: a device encodes in its media codecs, and
 * Robolectric's own shadow only hands input buffers through a function a test supplies. A
 * Robolectric shadow, registered for every run in robolectric.properties, that streams the queued
 * 16-bit PCM to FFmpeg's AAC encoder (the static ffmpeg shipped in ws.schild's
 * jave-nativebin-linux64 / -linux-arm64 jars, Maven Central) and hands back each AAC frame it
 * writes as one output buffer, after the output format (with csd-0) and the codec config buffer,
 * as a device's encoder does. Only "audio/mp4a-latm" encoders are carried; other codecs are
 * refused as missing.
 */
package dev.bridebex.evo.host;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class MediaCodecStandIn {
  private static final int[] RATES =
      {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
  private static final byte[] END = new byte[0];
  private static File ffmpeg;

  private int rate;
  private int channels;
  private int bitRate;
  private ByteBuffer input;
  private Process process;
  private OutputStream pcm;
  private boolean inputEnded;
  private int state; // 0: format to report, 1: config buffer to hand out, 2: frames
  private long frames;
  private final LinkedBlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
  private final Map<Integer, ByteBuffer> outputs = new HashMap<>();
  private int nextOutput;

  @Implementation
  protected static MediaCodec createEncoderByType(String type) throws IOException {
    if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(type)) throw new IOException("no " + type + " encoder here");
    return ReflectionHelpers.callConstructor(MediaCodec.class, ClassParameter.from(String.class, type),
        ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, true));
  }

  @Implementation
  protected static MediaCodec createDecoderByType(String type) throws IOException {
    throw new IOException("no " + type + " decoder here");
  }

  @Implementation
  protected static MediaCodec createByCodecName(String name) throws IOException {
    throw new IOException("no codec " + name + " here");
  }

  @Implementation
  protected void __constructor__(String name, boolean nameIsType, boolean encoder) {}

  @Implementation
  protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
    if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) == 0) throw new IllegalStateException("encoder only");
    rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    if (index(rate) < 0 || channels < 1 || channels > 7) {
      throw new IllegalArgumentException("unsupported AAC format " + format);
    }
    bitRate = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 64000;
    int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 8192 * channels;
    input = ByteBuffer.allocateDirect(size);
  }

  @Implementation
  protected void start() {
    try {
      process = new ProcessBuilder(binary().getPath(), "-hide_banner", "-loglevel", "error",
          "-f", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "s16le" : "s16be",
          "-ar", Integer.toString(rate), "-ac", Integer.toString(channels), "-i", "pipe:0",
          "-c:a", "aac", "-b:a", Integer.toString(bitRate), "-f", "adts", "pipe:1")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    pcm = process.getOutputStream();
    InputStream adts = process.getInputStream();
    Thread reader = new Thread(() -> readFrames(adts), "aac-encoder");
    reader.setDaemon(true);
    reader.start();
  }

  /** Splits FFmpeg's ADTS stream into raw AAC frames, as MediaCodec hands them out. */
  private void readFrames(InputStream adts) {
    DataInputStream in = new DataInputStream(adts);
    byte[] header = new byte[7];
    try {
      while (true) {
        try {
          in.readFully(header);
        } catch (EOFException end) {
          break;
        }
        int length = ((header[3] & 0x03) << 11) | ((header[4] & 0xff) << 3) | ((header[5] & 0xff) >> 5);
        int skip = (header[1] & 0x01) == 0 ? 2 : 0;
        in.skipNBytes(skip);
        byte[] frame = new byte[length - 7 - skip];
        in.readFully(frame);
        encoded.add(frame);
      }
    } catch (IOException ignored) {
      // The encoder was stopped; what it wrote so far stays.
    }
    encoded.add(END);
  }

  @Implementation
  protected int dequeueInputBuffer(long timeoutUs) {
    // Always hands out input buffer 0 at once and ignores timeoutUs, where a device's codec
    // rotates among several input buffers and, when none is free, waits up to timeoutUs.
    return inputEnded ? MediaCodec.INFO_TRY_AGAIN_LATER : 0;
  }

  @Implementation
  protected ByteBuffer getInputBuffer(int index) {
    // The index is not checked here, while MediaCodec returns null for an index that was not
    // dequeued as an input buffer.
    input.clear();
    return input;
  }

  @Implementation
  protected void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
    if (inputEnded) throw new IllegalStateException("input already ended");
    byte[] bytes = new byte[size];
    ByteBuffer view = input.duplicate();
    view.limit(offset + size).position(offset);
    view.get(bytes);
    try {
      pcm.write(bytes);
      if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        inputEnded = true;
        pcm.close();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Implementation
  protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    if (state == 0) {
      state = 1;
      return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
    }
    if (state == 1) {
      state = 2;
      byte[] config = audioSpecificConfig();
      info.set(0, config.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
      return output(config);
    }
    byte[] frame;
    try {
      // A negative timeoutUs becomes no wait at all here, while MediaCodec treats a negative
      // timeout as waiting indefinitely for an output buffer.
      frame = encoded.poll(Math.max(timeoutUs, 0), TimeUnit.MICROSECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return MediaCodec.INFO_TRY_AGAIN_LATER;
    }
    if (frame == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
    // Output times are counted from the frames handed out so far, not from the presentationTimeUs
    // given to queueInputBuffer, which a device's encoder carries over: with frames at 10 and a
    // rate of 44100, the next frame gets 10 * 1024 * 1000000 / 44100 = 232199 us whatever the
    // input said.
    long ptsUs = frames * 1024 * 1_000_000L / rate;
    if (frame == END) {
      info.set(0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    } else {
      frames++;
      info.set(0, frame.length, ptsUs, 0);
    }
    return output(frame);
  }

  private int output(byte[] bytes) {
    int index = nextOutput++;
    outputs.put(index, ByteBuffer.wrap(bytes));
    return index;
  }

  @Implementation
  protected ByteBuffer getOutputBuffer(int index) {
    return outputs.get(index);
  }

  @Implementation
  protected void releaseOutputBuffer(int index, boolean render) {
    if (outputs.remove(index) == null) throw new IllegalStateException("buffer " + index + " is not held");
  }

  @Implementation
  protected MediaFormat getOutputFormat() {
    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
    format.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig()));
    return format;
  }

  /** AAC-LC, the sampling index and the channel configuration. */
  private byte[] audioSpecificConfig() {
    int index = index(rate);
    return new byte[] {(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
  }

  private static int index(int rate) {
    for (int i = 0; i < RATES.length; i++) if (RATES[i] == rate) return i;
    return -1;
  }

  @Implementation
  protected void stop() {
    if (process != null) process.destroy();
  }

  @Implementation
  protected void release() {
    // Release only ends FFmpeg here, so later calls on the codec still run, where MediaCodec
    // throws IllegalStateException once it has been released.
    stop();
  }

  /** The ffmpeg program of this machine's processor, taken out of its jar once. */
  private static synchronized File binary() throws IOException {
    if (ffmpeg != null) return ffmpeg;
    String arch = System.getProperty("os.arch");
    String name = arch.equals("aarch64") || arch.equals("arm64") ? "ffmpeg-aarch64" : "ffmpeg-amd64";
    try (InputStream in = MediaCodecStandIn.class.getResourceAsStream("/ws/schild/jave/nativebin/" + name)) {
      if (in == null) throw new IOException("no " + name + " on the class path");
      File file = File.createTempFile("ffmpeg", "");
      file.deleteOnExit();
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      if (!file.setExecutable(true)) throw new IOException("cannot run " + file);
      ffmpeg = file;
    }
    return ffmpeg;
  }
}
