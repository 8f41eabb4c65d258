/*
 * Stand-in for android.media.MediaMetadataRetriever reading MPEG-4 files, which on a device is
 * native code; Robolectric's own shadow only answers metadata that a test put in beforehand. A
 * Robolectric shadow, registered for every run in robolectric.properties, that hands the file on
 * to mp4parser's isoparser (Maven Central) and answers from its boxes: duration (movie header),
 * MIME type, track count and whether there is audio or video.
 */
package dev.bridebex.evo.host;

import android.media.MediaMetadataRetriever;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class MediaMetadataRetrieverStandIn {
  private final Map<Integer, String> metadata = new HashMap<>();

  @Implementation
  protected void __constructor__() {}

  @Implementation
  protected void setDataSource(String path) {
    if (path == null || !new File(path).isFile()) throw new IllegalArgumentException();
    metadata.clear();
    try (IsoFile file = new IsoFile(path)) {
      MovieBox movie = file.getMovieBox();
      long timescale = movie.getMovieHeaderBox().getTimescale();
      long duration = movie.getMovieHeaderBox().getDuration();
      metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
          Long.toString(duration * 1000 / timescale));
      int tracks = 0;
      boolean audio = false;
      boolean video = false;
      for (TrackBox track : movie.getBoxes(TrackBox.class)) {
        tracks++;
        String handler = track.getMediaBox().getHandlerBox().getHandlerType();
        audio |= "soun".equals(handler);
        video |= "vide".equals(handler);
      }
      metadata.put(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, Integer.toString(tracks));
      metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, video ? "video/mp4" : "audio/mp4");
      if (audio) metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
      if (video) metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
    } catch (Exception e) {
      // A device reports any file it cannot read the same way.
      throw new RuntimeException("setDataSource failed: status = 0x80000000", e);
    }
  }

  @Implementation
  protected String extractMetadata(int keyCode) {
    return metadata.get(keyCode);
  }

  @Implementation
  protected void release() {
    metadata.clear();
  }
}
