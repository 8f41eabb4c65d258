/*
 * Stand-in for android.graphics.pdf.PdfRenderer.Page (Android's native PDFium, not carried by
 * Robolectric): a Robolectric shadow registered in robolectric.properties. Page size in points,
 * rendering into an ARGB_8888 bitmap and the page's text with one box per line are handed on to
 * Apache PDFBox (PDFRenderer, PDFTextStripper).
 */
package dev.bridebex.evo.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class PdfPageStandIn {
  private PdfRendererStandIn renderer;
  private int index;
  private boolean closed;

  @Implementation
  protected void __constructor__(PdfRenderer outer, int index) {
    this.renderer = Shadow.extract(outer);
    this.index = index;
  }

  private PDPage page() {
    if (closed) throw new IllegalStateException("Already closed");
    renderer.open();
    return renderer.document.getPage(index);
  }

  /** Width and height in points, the page's rotation applied. */
  private float[] size() {
    PDPage page = page();
    PDRectangle box = page.getCropBox();
    boolean turned = page.getRotation() % 180 != 0;
    return turned
        ? new float[] {box.getHeight(), box.getWidth()}
        : new float[] {box.getWidth(), box.getHeight()};
  }

  @Implementation
  protected int getIndex() {
    return index;
  }

  @Implementation
  protected int getWidth() {
    return (int) size()[0];
  }

  @Implementation
  protected int getHeight() {
    return (int) size()[1];
  }

  @Implementation
  protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
    if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
      throw new IllegalArgumentException("Unsupported pixel format");
    }
    if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
        && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
      throw new IllegalArgumentException("Unsupported render mode");
    }
    float[] size = size();
    int width = destination.getWidth();
    int height = destination.getHeight();
    // The page is painted over what the bitmap holds, as PDFium does.
    int[] pixels = new int[width * height];
    destination.getPixels(pixels, 0, width, 0, 0, width, height);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    // PDFBox clears the area it paints, so the page goes onto a clear layer laid over the bitmap.
    BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = layer.createGraphics();
    try {
      graphics.setBackground(new Color(0, 0, 0, 0));
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The clip is not checked against the bitmap's bounds in this stub, while the platform
      // throws IllegalArgumentException for a clip that reaches outside the destination bitmap.
      if (destClip != null) {
        graphics.clipRect(destClip.left, destClip.top, destClip.width(), destClip.height());
      }
      if (transform == null) {
        // No transform: the page fills the whole bitmap.
        graphics.scale(width / size[0], height / size[1]);
      } else {
        // A non-affine matrix is accepted here and its perspective values are dropped, while the
        // platform throws IllegalArgumentException for a transform that is not affine.
        float[] m = new float[9];
        transform.getValues(m);
        graphics.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y],
            m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
      }
      // The render mode is only checked above: this stub paints display and print alike, while the
      // platform hands the mode on to PDFium.
      new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      graphics.dispose();
    }
    Graphics2D over = image.createGraphics();
    over.drawImage(layer, 0, 0, null);
    over.dispose();
    image.getRGB(0, 0, width, height, pixels, 0, width);
    destination.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  /** The page's text as one content whose bounds hold one box per line, in page points. */
  @Implementation
  protected List<PdfPageTextContent> getTextContents() {
    page();
    List<String> lines = new ArrayList<>();
    List<RectF> bounds = new ArrayList<>();
    PDFTextStripper stripper;
    try {
      stripper = new PDFTextStripper() {
        private final StringBuilder line = new StringBuilder();
        private RectF box;

        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          line.append(text);
          for (TextPosition p : positions) {
            RectF r = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
                p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
            if (box == null) box = r; else box.union(r);
          }
        }

        @Override
        protected void writeWordSeparator() {
          line.append(getWordSeparator());
        }

        @Override
        protected void writeLineSeparator() {
          endLine();
        }

        @Override
        protected void writePageEnd() {
          endLine();
        }

        private void endLine() {
          if (line.length() > 0 && box != null) {
            lines.add(line.toString());
            bounds.add(box);
          }
          line.setLength(0);
          box = null;
        }
      };
      stripper.setSortByPosition(true);
      stripper.setStartPage(index + 1);
      stripper.setEndPage(index + 1);
      stripper.writeText(renderer.document, new StringWriter());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (lines.isEmpty()) return Collections.emptyList();
    return Collections.singletonList(new PdfPageTextContent(String.join("\n", lines), bounds));
  }

  @Implementation
  protected void close() {
    if (closed) throw new IllegalStateException("Already closed");
    closed = true;
    renderer.pageOpen = false;
  }
}
