/*
 * Stand-in for android.graphics.pdf.PdfRenderer, which on a device runs Android's native PDFium and
 * which Robolectric does not carry. A Robolectric shadow, registered for every run in
 * src/test/resources/robolectric.properties; it hands the document, its pages, their rendering and
 * their text positions on to Apache PDFBox (Maven Central). The page side is PdfPageStandIn.
 */
package dev.bridebex.evo.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
  @RealObject private PdfRenderer real;
  private ParcelFileDescriptor input;
  PDDocument document;
  boolean pageOpen;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    if (input == null) throw new NullPointerException("input cannot be null");
    // The descriptor is read from its start and stays owned by the renderer until close().
    FileInputStream stream = new FileInputStream(input.getFileDescriptor());
    stream.getChannel().position(0);
    byte[] bytes = stream.readAllBytes();
    try {
      document = Loader.loadPDF(bytes);
    } catch (InvalidPasswordException e) {
      throw new SecurityException("password required or incorrect password");
    } catch (IOException e) {
      throw new IOException("file not in PDF format or corrupted", e);
    }
    this.input = input;
  }

  @Implementation
  protected int getPageCount() {
    open();
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    open();
    if (pageOpen) throw new IllegalStateException("Current page not closed");
    if (index < 0 || index >= document.getNumberOfPages()) {
      throw new IllegalArgumentException("Invalid page index");
    }
    PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    pageOpen = true;
    return page;
  }

  @Implementation
  protected void close() {
    open();
    try {
      document.close();
      input.close();
    } catch (IOException ignored) {
      // As on a device, closing never reports a failure.
    }
    document = null;
  }

  void open() {
    if (document == null) throw new IllegalStateException("Already closed");
  }
}
