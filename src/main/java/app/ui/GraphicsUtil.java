/*
 * Wraps MIDP Graphics calls, computes anchor-based offsets, and keeps one static pixel buffer made
 * up of bufferPixels, bufferWidth, bufferHeight, alpha and color. initBuffer fills that buffer
 * with one translucent colour, which drawBuffer tiles over a rectangle. captureImage copies an
 * image region into the buffer, flipped or transposed and alpha-scaled by transformPixels.
 * drawBufferAt then draws that copy, or createBufferImage turns it into an Image. Since there is
 * only one buffer, each call to initBuffer, captureImage or resetBuffer replaces what the last one
 * left.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Thin wrappers over {@code Graphics} and a shared translucent pixel buffer. */
public class GraphicsUtil {
   /**
    * The values equal the MIDP Graphics anchor constants (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8,
    * TOP 16, BOTTOM 32), so one int serves both alignOffset and g.drawString.
    */
   public static final int anchorHCenter = 1;
   public static final int anchorVCenter = 2;
   public static final int anchorLeft = 4;
   public static final int anchorRight = 8;
   public static final int anchorTop = 16;
   public static final int anchorBottom = 32;
   public static final int anchorHCenterAlt = anchorHCenter;
   public static final int anchorVCenterAlt = anchorVCenter;
   public static final int anchorLeftAlt = anchorLeft;
   public static final int anchorNone = 0;
   public static final int anchorCenter = anchorHCenterAlt | anchorVCenterAlt;
   public static final int anchorHCenterLeft = anchorHCenterAlt | anchorLeftAlt;
   public static final int anchorVCenterLeft = anchorVCenterAlt | anchorLeftAlt;
   public static final int anchorCenterLeftTop = anchorCenter | anchorLeftAlt;
   public static final byte opaqueAlpha = (byte) 0xFF;
   /**
    * drawStringAligned uses this for vertical centring, so it has to match the height of the font
    * in use.
    */
   public static int fontHeight = 16;

   public static void setFontHeight(int height) {
      fontHeight = height;
   }

   public static void applyColor(Graphics g, int rgb) {
      g.setColor(rgb);
   }

   public static void setColorRgb(Graphics g, byte red, byte green, byte blue) {
      applyColor(g, argb(opaqueAlpha, red, green, blue));
   }

   public static int argb(byte alphaPart, byte red, byte green, byte blue) {
      // Each masked shift drops the sign extension of a negative byte: red (byte)0xFF is -1, -1 <<
      // 16 is 0xFFFF0000, and the mask leaves 0xFF0000; -0x1000000 is the mask 0xFF000000.
      return (alphaPart << 24 & -0x1000000) | (red << 16 & 0xFF0000) | (green << 8 & 0xFF00) | (blue & 0xFF);
   }

   /**
    * Right and bottom bits take priority over centre bits, and left, top or no bits leave pos
    * unchanged; for example pos 100, size 30, anchor 1 gives 85, and anchor 9 gives 70.
    */
   protected static int alignOffset(int pos, int size, int anchor, boolean horizontal) {
      int result = pos;
      if(horizontal) {
         if((anchor & 8) == 8) {
            result = pos - size;
         } else if((anchor & 1) == 1) {
            result = pos - (size / 2);
         }
      } else if((anchor & 32) == 32) {
         result = pos - size;
      } else if((anchor & 2) == 2) {
         result = pos - (size / 2);
      }

      return result;
   }

   public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor) {
      // When the colours are equal the outline is skipped, since it would only thicken the text;
      // otherwise the text is stamped at four one-pixel offsets and then drawn on top.
      if(outlineColor != textColor) {
         applyColor(g, outlineColor);
         drawStringAligned(g, text, x - 1, y, anchor);
         drawStringAligned(g, text, x + 1, y, anchor);
         drawStringAligned(g, text, x, y - 1, anchor);
         drawStringAligned(g, text, x, y + 1, anchor);
      }

      applyColor(g, textColor);
      drawStringAligned(g, text, x, y, anchor);
   }

   public static void drawStringAligned(Graphics g, String text, int x, int y, int anchor) {
      int drawY = y;
      int drawAnchor = anchor;
      boolean vCenter = (anchor & 2) == 2;
      // Graphics.drawString has no vertical centre, so shift by the font height and anchor at the top.
      if(vCenter) {
         // With fontHeight 16 and y 50, the text's top edge lands at 42.
         drawY = alignOffset(y, fontHeight, anchorVCenterAlt, false);
         drawAnchor = (anchor & ~anchorVCenterAlt) | anchorTop;
      }

      g.drawString(text, x, drawY, drawAnchor);
   }

   public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   public static void fillCircle(Graphics g, int centerX, int centerY, int radius) {
      int diameter = radius + radius;
      fillArc(g, centerX - radius, centerY - radius, diameter, diameter, 0, 360);
   }

   public static void drawCircle(Graphics g, int centerX, int centerY, int radius) {
      int diameter = radius + radius;
      drawArc(g, centerX - radius, centerY - radius, diameter, diameter, 0, 360);
   }

   public static void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
      g.fillArc(x, y, width, height, startAngle, arcAngle);
   }

   public static void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
      g.drawArc(x, y, width, height, startAngle, arcAngle);
   }

   public static void drawRect(Graphics g, int x, int y, int width, int height) {
      g.drawRect(x, y, width, height);
   }

   public static void fillRect(Graphics g, int x, int y, int width, int height) {
      g.fillRect(x, y, width, height);
   }

   public static void fillRectWithBorder(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
      applyColor(g, fillColor);
      fillRect(g, x, y, width, height);
      // Skips the border when it would be the same colour as the fill.
      if(borderColor != fillColor) {
         applyColor(g, borderColor);
         drawRect(g, x, y, width, height);
      }
   }

   /**
    * pixels holds one tileWidth by tileHeight block that is repeated across the area, with the
    * last column and row cut short; for width 50 and tileWidth 16, columns start at 0, 16, 32 and
    * 48, and the last is drawn 2 pixels wide.
    */
   public static void drawTiled(Graphics g, int x, int y, int width, int height, int[] pixels, int tileWidth, int tileHeight) {
      for(int row = 0; row < height; row += tileHeight) {
         for(int col = 0; col < width; col += tileWidth) {
            int drawWidth = tileWidth;
            if(col + tileWidth >= width) {
               drawWidth = width - col;
            }

            int drawHeight = tileHeight;
            if(row + tileHeight >= height) {
               drawHeight = height - row;
            }

            // tileWidth is passed as the scan length, so a clipped tile still reads its rows from
            // the correct offsets in pixels.
            drawRgbBlock(g, pixels, tileWidth, x + col, y + row, drawWidth, drawHeight);
         }
      }

   }

   public static void drawRgbBlock(Graphics g, int[] pixels, int scanLength, int x, int y, int width, int height) {
      // The true argument makes drawRGB honour each pixel's alpha byte.
      g.drawRGB(pixels, 0, scanLength, x, y, width, height, true);
   }

   public static void drawImageRegionTransform(Graphics g, Image image, int x, int y, int anchor, int transform, int srcX, int srcY, int srcWidth, int srcHeight) {
      g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
   }

   public static void drawImageRegion(Graphics g, Image image, int x, int y, int anchor, int srcX, int srcY, int srcWidth, int srcHeight) {
      drawImageRegionTransform(g, image, x, y, anchor, 0, srcX, srcY, srcWidth, srcHeight);
   }

   public static void drawWholeImage(Graphics g, Image image, int x, int y, int anchor, int transform) {
      drawImageRegionTransform(g, image, x, y, anchor, transform, 0, 0, image.getWidth(), image.getHeight());
   }

   public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
      g.drawImage(image, x, y, anchor);
   }

   public static int applyAlpha(int pixel, int newAlpha) {
      // A fully transparent pixel stays transparent and an opaque one takes newAlpha directly; a
      // partial one is scaled, so alpha 128 with newAlpha 128 gives 128 * 128 / 255 = 64. The RGB
      // bits are kept as they are.
      int pixelAlpha = pixel >> 24 & 255;
      if(pixelAlpha != 0) {
         if(pixelAlpha == 255) {
            pixelAlpha = newAlpha;
         } else {
            pixelAlpha = pixelAlpha * newAlpha / 255 & 255;
         }
      }

      return pixel & 16777215 | pixelAlpha << 24;
   }

   /** Applies one of the eight sprite transforms (0-7) and the given alpha to a pixel block. */
   public static int[] transformPixels(int[] pixels, int width, int height, int transform, int alphaValue) {
      int size = width * height;
      // When alpha is 0, or when transform is 0 and alpha is 255, the input array itself is
      // returned with no copy.
      if(alphaValue != 0 && (transform != 0 || alphaValue != 255)) {
         int[] result = new int[size];
         int index;
         switch(transform) {
         case 0:
            if(alphaValue == 255) {
               System.arraycopy(pixels, 0, result, 0, size);
            } else {
               for(index = 0; index < size; ++index) {
                  result[index] = applyAlpha(pixels[index], alphaValue);
               }
            }
            break;
         case 1:
            index = 0;

            for(int row = 0; row < height; ++row) {
               // Row index of the source goes to the mirrored row, so rows come out in reverse
               // order; with width 4 and height 3, row 0 (index 0) maps to index 8.
               int mirrored = size - index - width;
               if(alphaValue == 255) {
                  System.arraycopy(pixels, index, result, mirrored, width);
               } else {
                  for(int col = 0; col < width; ++col) {
                     result[index + col] = applyAlpha(pixels[mirrored + col], alphaValue);
                  }
               }

               index += width;
            }
            break;
         case 2:
            index = 0;

            for(int row = 0; row < height; ++row) {
               for(int col = 0; col < width; ++col) {
                  // Reverses the pixels within each row and keeps the row order.
                  result[index + col] = applyAlpha(pixels[index + width - col - 1], alphaValue);
               }

               index += width;
            }
            break;
         case 3:
            for(index = 0; index < size; ++index) {
               // Reverses the whole array, which reverses both row order and the pixel order
               // within each row.
               result[index] = applyAlpha(pixels[size - index - 1], alphaValue);
            }

            return result;
         case 4:
            for(index = 0; index < height; ++index) {
               for(int col = 0; col < width; ++col) {
                  // From case 4 on, the output has rows of length height and there are width of
                  // them, so callers must swap the dimensions, as captureImage does.
                  result[col * height + index] = applyAlpha(pixels[index * width + col], alphaValue);
               }
            }
            break;
         case 5:
            for(index = 0; index < height; ++index) {
               for(int col = 0; col < width; ++col) {
                  result[col * height + height - index - 1] = applyAlpha(pixels[index * width + col], alphaValue);
               }
            }
            break;
         case 6:
            for(index = 0; index < height; ++index) {
               for(int col = 0; col < width; ++col) {
                  result[(width - col - 1) * height + index] = applyAlpha(pixels[index * width + col], alphaValue);
               }
            }
            break;
         case 7:
            for(index = 0; index < height; ++index) {
               for(int col = 0; col < width; ++col) {
                  result[(width - col - 1) * height + height - index - 1] = applyAlpha(pixels[index * width + col], alphaValue);
               }
            }
            break;
         default:
            break;
         }

         return result;
      } else {
         return pixels;
      }
   }

   public static Image createBufferImage() {
      // Returns null while the buffer is empty, for example after resetBuffer.
      return bufferWidth > 0 && bufferHeight > 0 && bufferPixels != null?Image.createRGBImage(bufferPixels, bufferWidth, bufferHeight, true):null;
   }

   public static void initBuffer(int newColor, int width, int height, int newAlpha) {
      bufferPixels = null;
      bufferWidth = width;
      bufferHeight = height;
      alpha = newAlpha;
      color = newColor;
      // A size of zero or less leaves bufferPixels null.
      int size = bufferWidth * bufferHeight;
      if(size > 0) {
         bufferPixels = new int[size];
         // The colour is forced opaque first, so applyAlpha replaces its alpha with newAlpha
         // outright; for example alpha 128 yields pixels with top byte 0x80.
         bufferPixels = fillPixels(bufferPixels, size, applyAlpha(newColor | -16777216, alpha));
      }
   }

   static int[] fillPixels(int[] px, int size, int value) {
      for(int i = 0; i < size; i++) {
         px[i] = value;
      }
      return px;
   }

   public static void drawBuffer(Graphics g, int x, int y, int width, int height) {
      // Alpha 0 draws nothing. Alpha 255 skips the pixel buffer and fills with color, which is
      // also what happens after resetBuffer.
      if(alpha != 0) {
         if(alpha == 255) {
            applyColor(g, color);
            fillRect(g, x, y, width, height);
         } else {
            int drawX = x;
            int drawY = y;
            int drawWidth = width;
            int drawHeight = height;
            // A negative origin is clamped to 0 and the size shrinks to match: x -10 with width 50
            // becomes x 0 with width 40. The right and bottom edges are not clipped here.
            if(x < 0) {
               drawWidth = width + x;
               drawX = 0;
            }

            if(y < 0) {
               drawHeight = height + y;
               drawY = 0;
            }

            // A negative size means the rectangle lies wholly above or left of the origin, so
            // nothing is drawn.
            if(drawWidth >= 0 && drawHeight >= 0) {
               drawTiled(g, drawX, drawY, drawWidth, drawHeight, bufferPixels, bufferWidth, bufferHeight);
            }
         }
      }

   }

   public static void resetBuffer() {
      bufferPixels = null;
      alpha = 255;
      bufferWidth = 0;
      bufferHeight = 0;
   }

   public static void captureImage(Image image, int srcX, int srcY, int width, int height, int newAlpha, int transform) {
      bufferPixels = null;
      alpha = newAlpha;
      bufferWidth = width;
      bufferHeight = height;
      // The copy uses width as the scan length, so bufferPixels holds exactly width times height
      // pixels.
      bufferPixels = new int[bufferWidth * bufferHeight];
      image.getRGB(bufferPixels, 0, width, srcX, srcY, width, height);
      bufferPixels = transformPixels(bufferPixels, bufferWidth, bufferHeight, transform, newAlpha);
      // Transforms 4-7 transpose the block, so the stored dimensions are swapped to match. With
      // alpha 0 transformPixels returns the copy unchanged, so the dimensions stay as they are.
      if(newAlpha != 0 && transform >= 4) {
         bufferWidth = height;
         bufferHeight = width;
      }
   }

   public static void drawBufferAt(Graphics g, int x, int y, int anchor) {
      // Alignment uses the buffer's current dimensions, which are already swapped after a
      // transposing capture.
      int drawX = alignOffset(x, bufferWidth, anchor, true);
      int drawY = alignOffset(y, bufferHeight, anchor, false);
      drawRgbBlock(g, bufferPixels, bufferWidth, drawX, drawY, bufferWidth, bufferHeight);
   }

   /**
    * Shared by all buffer methods; color is set only by initBuffer, and drawBuffer reads it when
    * alpha is 255.
    */
   static int color;
   static int alpha;
   static int bufferWidth;
   static int bufferHeight;
   static int[] bufferPixels;
}
