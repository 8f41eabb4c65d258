/*
 * Stand-in for android.media.MediaMuxer's native MPEG-4 writer, which Robolectric does not carry
 * (its own shadow only appends the raw samples to the file). A Robolectric shadow, registered for
 * every run in robolectric.properties: MediaMuxer's own Java code runs, and the native calls hand
 * the AAC audio tracks on to mp4parser (Maven Central), which writes a real .mp4/.m4a file.
 * Only MUXER_OUTPUT_MPEG_4 with AAC audio tracks is carried; anything else is refused.
 */
package dev.bridebex.evo.host;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import dalvik.system.CloseGuard;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaMuxer.class)
public class MediaMuxerStandIn {
  private static final AtomicLong NEXT = new AtomicLong(1);
  private static final Map<Long, Output> OUTPUTS = new ConcurrentHashMap<>();
  private static final Map<FileDescriptor, FileChannel> OPENED = new ConcurrentHashMap<>();

  @RealObject private MediaMuxer real;

  /** MediaMuxer(path) closes its own file once set up; here the file stays open until stop. */
  @Implementation
  protected void __constructor__(String path, int format) throws IOException {
    if (path == null) throw new IllegalArgumentException("path must not be null");
    RandomAccessFile file = new RandomAccessFile(path, "rw");
    file.setLength(0);
    OPENED.put(file.getFD(), file.getChannel());
    ReflectionHelpers.setField(MediaMuxer.class, real, "mCloseGuard", CloseGuard.get());
    ReflectionHelpers.setField(MediaMuxer.class, real, "mLastTrackIndex", -1);
    ReflectionHelpers.callInstanceMethod(MediaMuxer.class, real, "setUpMediaMuxer",
        ClassParameter.from(FileDescriptor.class, file.getFD()),
        ClassParameter.from(int.class, format));
  }

  @Implementation
  protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
    if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {
      throw new IllegalArgumentException("only MPEG-4 output is carried here");
    }
    FileChannel channel = OPENED.remove(fd);
    if (channel == null) channel = new FileOutputStream(fd).getChannel();
    long id = NEXT.getAndIncrement();
    OUTPUTS.put(id, new Output(channel));
    return id;
  }

  @Implementation
  protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
    MediaFormat format = new MediaFormat();
    for (int i = 0; i < keys.length; i++) {
      Object value = values[i];
      if (value instanceof Integer) format.setInteger(keys[i], (Integer) value);
      else if (value instanceof Long) format.setLong(keys[i], (Long) value);
      else if (value instanceof Float) format.setFloat(keys[i], (Float) value);
      else if (value instanceof String) format.setString(keys[i], (String) value);
      else if (value instanceof ByteBuffer) format.setByteBuffer(keys[i], (ByteBuffer) value);
    }
    if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME))
        || !format.containsKey("csd-0")) {
      throw new IllegalStateException("only AAC audio tracks with csd-0 are carried here");
    }
    List<AacTrack> tracks = OUTPUTS.get(id).tracks;
    tracks.add(new AacTrack(format));
    return tracks.size() - 1;
  }

  @Implementation
  protected static void nativeWriteSampleData(
      long id, int track, ByteBuffer data, int offset, int size, long ptsUs, int flags) {
    ByteBuffer sample = data.duplicate();
    sample.limit(offset + size).position(offset);
    byte[] bytes = new byte[size];
    sample.get(bytes);
    OUTPUTS.get(id).tracks.get(track).add(bytes, ptsUs);
  }

  @Implementation
  protected static void nativeStop(long id) {
    Output output = OUTPUTS.remove(id);
    Movie movie = new Movie();
    for (AacTrack track : output.tracks) {
      if (!track.samples.isEmpty()) movie.addTrack(track.finish());
    }
    try (FileChannel channel = output.channel) {
      if (movie.getTracks().isEmpty()) throw new IllegalStateException("no samples written");
      channel.position(0);
      new DefaultMp4Builder().build(movie).writeContainer(channel);
      channel.truncate(channel.position());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static final class Output {
    final FileChannel channel;
    final List<AacTrack> tracks = new ArrayList<>();

    Output(FileChannel channel) {
      this.channel = channel;
    }
  }

  /** One AAC track: its samples, their start times, and the esds built from csd-0. */
  private static final class AacTrack extends AbstractTrack {
    private final MediaFormat format;
    private final int sampleRate;
    private final List<Sample> samples = new ArrayList<>();
    private final List<byte[]> data = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private final TrackMetaData meta = new TrackMetaData();
    private AudioSampleEntry entry;
    private long[] durations;

    AacTrack(MediaFormat format) {
      super("aac");
      this.format = format;
      this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    void add(byte[] bytes, long ptsUs) {
      data.add(bytes);
      times.add(ptsUs);
      samples.add(null);
    }

    AacTrack finish() {
      // The AudioSpecificConfig is rebuilt from the first two bytes of csd-0 only, so anything
      // csd-0 carries after them is left out of the esds, where a device's MPEG-4 writer copies
      // csd-0 whole as the decoder-specific info.
      ByteBuffer csd = format.getByteBuffer("csd-0").duplicate();
      int b0 = csd.get(0) & 0xff;
      int b1 = csd.get(1) & 0xff;
      AudioSpecificConfig config = new AudioSpecificConfig();
      config.setOriginalAudioObjectType(b0 >> 3);
      config.setSamplingFrequencyIndex(((b0 & 7) << 1) | (b1 >> 7));
      config.setChannelConfiguration((b1 >> 3) & 0x0f);
      DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
      decoder.setObjectTypeIndication(0x40);
      decoder.setStreamType(5);
      decoder.setBufferSizeDB(1536);
      long bitRate = format.containsKey(MediaFormat.KEY_BIT_RATE)
          ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 96000;
      decoder.setMaxBitRate(bitRate);
      decoder.setAvgBitRate(bitRate);
      decoder.setAudioSpecificInfo(config);
      SLConfigDescriptor sl = new SLConfigDescriptor();
      sl.setPredefined(2);
      ESDescriptor descriptor = new ESDescriptor();
      descriptor.setEsId(0);
      descriptor.setSlConfigDescriptor(sl);
      descriptor.setDecoderConfigDescriptor(decoder);
      ESDescriptorBox esds = new ESDescriptorBox();
      esds.setEsDescriptor(descriptor);
      entry = new AudioSampleEntry(AudioSampleEntry.TYPE3);
      entry.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
      entry.setSampleRate(sampleRate);
      entry.setDataReferenceIndex(1);
      entry.setSampleSize(16);
      entry.addBox(esds);

      // Each sample lasts until the next one starts; the last one is one AAC frame long.
      int n = data.size();
      durations = new long[n];
      for (int i = 0; i < n; i++) {
        durations[i] = i + 1 < n
            ? Math.max(1, Math.round((times.get(i + 1) - times.get(i)) * sampleRate / 1e6))
            : 1024;
        samples.set(i, new SampleImpl(ByteBuffer.wrap(data.get(i)), entry));
      }
      meta.setTimescale(sampleRate);
      meta.setLanguage("eng");
      meta.setVolume(1);
      meta.setCreationTime(new Date());
      meta.setModificationTime(new Date());
      return this;
    }

    @Override
    public List<SampleEntry> getSampleEntries() {
      return Collections.singletonList(entry);
    }

    @Override
    public long[] getSampleDurations() {
      return durations;
    }

    @Override
    public TrackMetaData getTrackMetaData() {
      return meta;
    }

    @Override
    public String getHandler() {
      return "soun";
    }

    @Override
    public List<Sample> getSamples() {
      return samples;
    }

    @Override
    public void close() {}
  }
}
