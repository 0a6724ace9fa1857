/*
 * Draws strings from two static bitmap glyph sets: a sheet of glyph images with byte rows that
 * index into it, and per-font frame sets reached by digit or by position in an extra character
 * list. load fills the glyph images and reads the row data, and loadFrames fills the frame sets.
 * drawGlyphs and drawText first align the whole run with GraphicsUtil.alignOffset, then centre
 * each glyph in a fixed-size cell and step right one cell at a time. Because all state is static,
 * load must run before drawGlyphs and loadFrames before drawText, and release and unload drop
 * those references again.
 */
package app.ui;

import app.asset.ImageLoader;
import app.asset.ResourceReader;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The sprite-sheet font: glyph images plus the rows that reference them. */
public class BitmapFont {
   /**
    * Indexed by the bytes stored in rows, so each row byte must name an existing image.
    */
   static Image[] glyphImages = null;
   static int glyphCount;
   /**
    * Defaults only; loadData overwrites both with the cell size read from the data file.
    */
   static int glyphWidth = 12;
   static int glyphHeight = 16;
   static short rowCount;
   static int[] rowLengths;
   /**
    * rows[i] stays null when rowLengths[i] is 0, and drawGlyphs then draws nothing for that row.
    */
   static byte[][] rows;
   /**
    * Indexed as frames[font][glyph]: glyphs 0-9 are the digits and 10 onward follow the order of
    * charset.
    */
   static Image[][] frames;
   static byte frameCount;
   static char[] charset;
   static byte charsetLength;

   public static void load(String imagePath, String dataPath) throws IOException {
      glyphImages = ImageLoader.loadImages(imagePath);
      glyphCount = glyphImages != null ? glyphImages.length : 0;
      loadData(dataPath);
   }

   public static void loadFrames(String extraChars, String framePrefix, int count) throws IOException {
      charset = extraChars.toCharArray();
      charsetLength = (byte)charset.length;
      frameCount = (byte)count;
      if(frameCount > 0) {
         frames = new Image[frameCount][];

         for(int f = 0; f < frameCount; ++f) {
            frames[f] = ImageLoader.loadImages(framePrefix + f + ".dat");
         }
      }

   }

   public static void unload() {
      if(frameCount > 0) {
         for(int f = 0; f < frameCount; ++f) {
            if(frames[f] != null) {
               for(int i = 0; i < frames[f].length; ++i) {
                  frames[f][i] = null;
               }

               frames[f] = null;
            }
         }

         frames = null;
         frameCount = 0;
      }

      charset = null;
      charsetLength = 0;
   }

   public static int drawText(Graphics g, int font, String text, int x, int y, int anchor) {
      char[] chars = text.toCharArray();
      int glyph = 0;
      // Every character advances by the width of the font's frame 0, whatever its own image size;
      // for example 5 characters in 8-pixel cells give totalWidth 40, and with the right anchor
      // bit (8) drawX becomes x - 40.
      int cellWidth = frames[font][0].getWidth();
      int totalWidth = chars.length * cellWidth;
      int cellHeight = frames[font][0].getHeight();
      int drawX = GraphicsUtil.alignOffset(x, totalWidth, anchor, true);
      y = GraphicsUtil.alignOffset(y, cellHeight, anchor, false);

      for(int i = 0; i < chars.length; ++i) {
         // Digits map to frames 0-9, the extra charset follows from frame 10.
         if(chars[i] >= 48 && chars[i] <= 57) {
            glyph = chars[i] - 48;
         } else {
            glyph = -1;
            // The search does not stop at a match, so if a character appears twice in charset the
            // last position wins.
            for(int j = 0; j < charsetLength; ++j) {
               if(charset[j] == chars[i]) {
                  glyph = 10 + j;
               }
            }
         }

         // A character in neither set leaves its cell empty.
         if(glyph >= 0) {
            // Centres a narrower image in its cell: a 6-pixel image in an 8-pixel cell is drawn 1
            // pixel in.
            int offsetX = (cellWidth - frames[font][glyph].getWidth()) / 2;
            int offsetY = (cellHeight - frames[font][glyph].getHeight()) / 2;
            GraphicsUtil.drawImage(g, frames[font][glyph], drawX + offsetX, y + offsetY, 0);
         }

         drawX += cellWidth;
      }

      // The returned width counts the empty cells of unknown characters too, so callers can lay
      // out by it.
      return totalWidth;
   }

   public static int drawNumber(Graphics g, int font, int number, int x, int y, int anchor) {
      return drawText(g, font, "" + number, x, y, anchor);
   }

   public static void release() {
      if(glyphCount > 0) {
         for(int i = 0; i < glyphCount; ++i) {
            glyphImages[i] = null;
         }

         glyphImages = null;
         glyphCount = 0;
      }

      if(rowCount > 0) {
         for(int i = 0; i < rowCount; ++i) {
            if(rowLengths[i] > 0) {
               rows[i] = null;
            }
         }

         rows = null;
         rowLengths = null;
         rowCount = 0;
      }
   }

   static void loadData(String path) throws IOException {
      ResourceReader reader = new ResourceReader(path);
      try {
         glyphWidth = reader.readUnsignedByte();
         glyphHeight = reader.readUnsignedByte();
         // The count is read as a signed short, and any count of zero or less loads no rows.
         rowCount = reader.readShort();
         if(rowCount > 0) {
            rowLengths = new int[rowCount];
            rows = new byte[rowCount][];

            for(int i = 0; i < rowCount; ++i) {
               rowLengths[i] = reader.readUnsignedByte();
               if(rowLengths[i] > 0) {
                  rows[i] = new byte[rowLengths[i]];
                  reader.readBytes(rows[i], 0, rowLengths[i]);
               }
            }
         }
      } finally {
         // Closes the reader even when a read throws part-way, which can leave some arrays only
         // partly filled.
         reader.close();
      }
   }

   public static void drawGlyphs(Graphics g, int row, int x, int y, int anchor) {
      int glyph = 0;
      // The run is aligned as one block of rowLengths[row] cells, each glyphWidth wide.
      x = GraphicsUtil.alignOffset(x, rowLengths[row] * glyphWidth, anchor, true);
      y = GraphicsUtil.alignOffset(y, glyphHeight, anchor, false);

      for(int i = 0; i < rowLengths[row]; ++i) {
         // The stored byte goes through app.image.ImageLoader.toUnsigned before it is used as an
         // index into glyphImages.
         glyph = app.image.ImageLoader.toUnsigned(rows[row][i]);
         int offsetX = (glyphWidth - glyphImages[glyph].getWidth()) / 2;
         int offsetY = (glyphHeight - glyphImages[glyph].getHeight()) / 2;
         GraphicsUtil.drawImage(g, glyphImages[glyph], x + offsetX, y + offsetY, 0);
         x += glyphWidth;
      }

   }
}
