package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Number helpers (random numbers, angles in degrees with y pointing down, boxes) and the shared
// drawing helpers (images, outlined and wrapped text, message boxes, panels, digit strips). The
// drawing helpers draw on the whole screen: they reset the clip that sprites and the map leave.
public final class MathUtil {
   private static final Random random = new Random();
   // sin of 0..90 degrees, scaled by 1024
   private static final short[] SIN = new short[91];
   // fillTranslucent's images, by size and colour
   private static final Hashtable veils = new Hashtable();
   // the last image scaleImage made, and its source
   private static Image scaledSource;
   private static Image scaled;

   static {
      for (int i = 0; i <= 90; ++i) {
         // Rounded to the nearest integer: SIN[30] is 512 and SIN[90] is 1024.
         SIN[i] = (short)(Math.sin(Math.PI * i / 180) * 1024 + 0.5);
      }
   }

   // A random number from min to max, both included
   public static final int randRange(int min, int max) {
      // min must not exceed max, or nextInt gets a bound of 0 or less and throws.
      return min + random.nextInt(max - min + 1);
   }

   // True with the given chance in percent
   public static final boolean chance(int percent) {
      // A chance of 0 is never true, and 100 or more is always true.
      return randRange(1, 100) <= percent;
   }

   // sin of any angle in degrees, scaled by 1024
   private static int sinTable(int angle) {
      // Java's % keeps the sign: -30 becomes 330.
      angle %= 360;
      if (angle < 0) {
         angle += 360;
      }
      // The four quadrants mirror the 0..90 table. For example, 200 gives -SIN[20].
      if (angle <= 90) {
         return SIN[angle];
      } else if (angle <= 180) {
         return SIN[180 - angle];
      } else if (angle <= 270) {
         return -SIN[angle - 180];
      }
      return -SIN[360 - angle];
   }

   // The direction of (dx, dy) in degrees 0..359: 0 is right, 90 is down
   public static final int angleTo(int dx, int dy) {
      long ax = Math.abs(dx);
      long ay = Math.abs(dy);
      // the first angle whose tangent reaches ay/ax
      int a = 0;
      // Tests sin(a) * ax < cos(a) * ay, that is tan(a) < ay / ax, without dividing. (10, 10)
      // gives 45, (0, 5) gives 90 and (0, 0) gives 0.
      while (a < 90 && SIN[a] * ax < SIN[90 - a] * ay) {
         ++a;
      }
      if (dx >= 0) {
         // With y pointing down, negative dy is upward. The % 360 turns a = 0 into 0, not 360.
         return dy >= 0 ? a : (360 - a) % 360;
      }
      return dy >= 0 ? 180 - a : 180 + a;
   }

   public static final int cos(int r, int angle) {
      // cos(x) = sin(x + 90). r 100 at 60 degrees gives 100 * 512 / 1024 = 50.
      return (int)((long)r * sinTable(angle + 90) / 1024);
   }

   public static final int sin(int r, int angle) {
      return (int)((long)r * sinTable(angle) / 1024);
   }

   public static final int distance(int dx, int dy) {
      // Truncated toward zero.
      return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
   }

   public static final int digitCount(int n) {
      int count = 1;
      // The minus sign is not counted: -5 and 0 both give 1.
      while (n >= 10 || n <= -10) {
         n /= 10;
         ++count;
      }
      return count;
   }

   // Boxes are {left, top, right, bottom}
   public static final boolean intersects(short[] a, short[] b) {
      // Strict tests, so boxes that only share an edge do not intersect.
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   // The PNG /img/<name>.png, or null when it cannot be read
   public static final Image loadImage(String name) {
      try {
         return Image.createImage("/img/" + name + ".png");
      } catch (Exception e) {
         System.out.println("no image " + name);
         return null;
      }
   }

   // A copy of src resized to w x h (nearest pixel); the last result is kept for the next call
   public static final Image scaleImage(Image src, int w, int h) {
      // The source itself is returned, not a copy.
      if (src.getWidth() == w && src.getHeight() == h) {
         return src;
      }
      // A one-entry cache: alternating sources or sizes rebuilds the image each time.
      if (src == scaledSource && scaled.getWidth() == w && scaled.getHeight() == h) {
         return scaled;
      }
      int sw = src.getWidth();
      int sh = src.getHeight();
      int[] in = new int[sw * sh];
      src.getRGB(in, 0, sw, 0, 0, sw, sh);
      int[] out = new int[w * h];
      for (int y = 0; y < h; ++y) {
         for (int x = 0; x < w; ++x) {
            // Nearest pixel by integer scaling. Halving a width of 100 maps x 10 to source column
            // 20.
            out[y * w + x] = in[y * sh / h * sw + x * sw / w];
         }
      }
      scaledSource = src;
      scaled = Image.createRGBImage(out, w, h, true);
      return scaled;
   }

   // Breaks text into lines no wider than maxWidth; '&' starts a new line
   public static final String[] splitLines(String text, Font font, int maxWidth) {
      Vector lines = new Vector();
      int start = 0;
      int width = 0;
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         // Each '&' ends a line, so "&&" gives an empty line. A trailing '&' adds no empty line.
         if (c == '&') {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            width = 0;
         } else {
            int cw = font.charWidth(c);
            // i > start keeps at least one character per line, even when it is wider than
            // maxWidth.
            if (width + cw > maxWidth && i > start) {
               lines.addElement(text.substring(start, i));
               start = i;
               width = 0;
            }
            width += cw;
         }
      }
      if (start < text.length()) {
         lines.addElement(text.substring(start));
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // Text with a one-pixel outline around it; outline -1 draws none
   public static final void drawString(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
      g.setClip(0, 0, 240, 320);
      outlined(g, text, x, y, anchor, color, outline);
   }

   // Outline -1 is none
   private static void outlined(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
      if (outline != -1) {
         GameWorld.drawOutlined(g, text, x, y, outline, color, anchor);
         return;
      }
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   // Outlined text in the cell x, y, w, h, cut at its edges
   public static final void drawOutlinedText(Graphics g, String text, int x, int y, int w, int h, int color, int outline) {
      g.setClip(x, y, w, h);
      // One pixel in from the cell's left edge, anchored top-left.
      outlined(g, text, x + 1, y, 20, color, outline);
      g.setClip(0, 0, 240, 320);
   }

   // Wrapped outlined text in the rect {x, y, w, h}; lineGap is the extra space between lines
   public static final void drawTextInRect(Graphics g, String text, int lineGap, short[] rect, int anchor, int color, int outline) {
      TextRenderer.drawBox(g, text, lineGap, rect[0], rect[1], rect[2], rect[3], anchor, color, outline);
   }

   // Text in the current colour, centred on (cx, cy)
   public static final void drawCenteredText(Graphics g, Font font, String text, int cx, int cy) {
      g.setClip(0, 0, 240, 320);
      g.setFont(font);
      // Anchor 17 is HCENTER | TOP. Moving up half the font height centres the text on cy.
      g.drawString(text, cx, cy - font.getHeight() / 2, 17);
   }

   // A message box in the middle of the screen: the wrapped message, and the soft-key labels at
   // its bottom corners (null for none)
   public static final void showMessage(Graphics g, String text, String left, String right, int color, int outline) {
      // Black with alpha 0xC0.
      fillTranslucent(g, 10, 106, 220, 106, 0xC0000000);
      g.setColor(0xFAD61A);
      g.drawRect(10, 106, 220, 106);
      g.drawRect(11, 107, 218, 104);
      g.setFont(Fonts.defaultFont);
      TextRenderer.drawBox(g, text, 0, 20, 118, 200, 64, 17, color, outline);
      if (left != null) {
         // Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) put the labels in the box's bottom
         // corners.
         drawString(g, left, 16, 208, 36, 0xFFFFFF, 0);
      }
      if (right != null) {
         drawString(g, right, 224, 208, 40, 0xFFFFFF, 0);
      }
   }

   // Fills the rect with an ARGB colour blended over what is drawn (through an image with alpha,
   // made once per size and colour)
   public static final void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
      g.setClip(0, 0, 240, 320);
      // Entries are never removed, so each distinct size and colour keeps its own image.
      String key = w + "x" + h + ":" + argb;
      Image veil = (Image)veils.get(key);
      if (veil == null) {
         int[] pixels = new int[w * h];
         for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb;
         }
         veil = Image.createRGBImage(pixels, w, h, true);
         veils.put(key, veil);
      }
      g.drawImage(veil, x, y, 20);
   }

   // A filled panel with a light edge and the "border" corner images
   public static final void fillFrame(Graphics g, int x, int y, int w, int h, int rgb) {
      g.setClip(0, 0, 240, 320);
      g.setColor(rgb);
      g.fillRect(x, y, w, h);
      g.setColor(0xFAD61A);
      // drawRect covers w + 1 pixels, so w - 1 keeps the edge inside the fill.
      g.drawRect(x, y, w - 1, h - 1);
      Image[] corners = GameWorld.borderImages;
      if (corners != null && corners[0] != null) {
         g.drawImage(corners[0], x, y, 20);
         // Each corner image is anchored on its own corner so that it sits inside the panel: [0]
         // top-left, [2] top-right, [1] bottom-left, [3] bottom-right.
         g.drawImage(corners[2], x + w, y, 24);
         g.drawImage(corners[1], x, y + h, 36);
         g.drawImage(corners[3], x + w, y + h, 40);
      }
   }

   // Draws text with the glyphs of a digit strip of cells equal cells: '0'..'9' are cells 0..9,
   // ':' is cell 10; anchor 20 (left) or 17 (centred), top edge at y
   public static final void drawNumber(Graphics g, Image strip, String text, int x, int y, int anchor, int cells) {
      g.setClip(0, 0, 240, 320);
      int cw = strip.getWidth() / cells;
      // Five characters with cells 8 wide move a centred number 20 pixels left.
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= text.length() * cw / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= text.length() * cw;
      }
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         // Characters with no cell still take up a cell's width, so a space leaves a gap.
         int cell = c == ':' ? 10 : c - '0';
         if (cell >= 0 && cell < cells) {
            g.drawRegion(strip, cell * cw, 0, cw, strip.getHeight(), 0, x + i * cw, y, 20);
         }
      }
   }
}
