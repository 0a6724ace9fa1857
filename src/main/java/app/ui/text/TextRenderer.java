/*
 * Lays a string out once into coloured lines, then paints one page of those lines at a time.
 * drawText breaks the text by character width and by markers, and stores each line with one colour
 * per character. It also derives how many lines fit on a page from the height it is given.
 * paintText draws only the current page, the page methods move between pages, and reset drops the
 * layout so isEmpty is true until the next drawText.
 */
package app.ui.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A paged text box: wraps per character, {@code #r} breaks the line, {@code #cN} picks colour N. */
public class TextRenderer {
   /**
    * Colour table indexed by the digit N of a #cN marker; configure must fill it before text with
    * such markers is laid out.
    */
   static int[] colors = new int[0];
   private final Font font;
   private final int lineSpacing;
   private final int charSpacing;
   private Vector lines;
   private Vector lineColors;
   private int linesPerPage = 1;
   private int page;

   public TextRenderer(Font font, int lineSpacing, int charSpacing) {
      this.font = font;
      this.lineSpacing = lineSpacing;
      this.charSpacing = charSpacing;
   }

   public static void configure(int[] table) {
      colors = table;
   }

   public void reset() {
      lines = null;
      lineColors = null;
      page = 0;
   }

   public void drawText(String text, int width, int height, boolean unusedFlag, int unused, int color) {
      lines = new Vector();
      lineColors = new Vector();
      // No line can hold more characters than the whole text, so buffers of length n are always
      // large enough.
      int n = text.length();
      char[] chars = new char[n];
      int[] cols = new int[n];
      int count = 0;
      int lineWidth = 0;
      // The top byte of the given colour is dropped, so only the RGB part is stored per character.
      int current = color & 0xFFFFFF;

      for(int i = 0; i < n; ++i) {
         char c = text.charAt(i);
         if(c == '#' && i + 1 < n && text.charAt(i + 1) == 'r') {
            addLine(chars, cols, count);
            count = 0;
            lineWidth = 0;
            ++i;
         } else if(c == '#' && i + 2 < n && text.charAt(i + 1) == 'c') {
            // The digit maps straight to an index: #c2 selects colors[2] for every following
            // character until the next marker.
            current = colors[text.charAt(i + 2) - '0'];
            i += 2;
         } else {
            int w = font.charWidth(c) + charSpacing;
            // Wraps before a character that would pass the width, but never on an empty line, so a
            // character wider than the box still gets a line of its own.
            if(lineWidth + w > width && count > 0) {
               addLine(chars, cols, count);
               count = 0;
               lineWidth = 0;
            }

            chars[count] = c;
            cols[count++] = current;
            lineWidth += w;
         }
      }

      // Flushes the last line even when it is empty, so an empty text still yields one line and
      // one page.
      addLine(chars, cols, count);
      // For example, height 100 with line height 20 gives 5 lines per page; a height below one
      // line still gives 1.
      linesPerPage = Math.max(1, height / getLineHeight());
      page = 0;
   }

   private void addLine(char[] chars, int[] cols, int count) {
      int[] lineCols = new int[count];
      System.arraycopy(cols, 0, lineCols, 0, count);
      lines.addElement(new String(chars, 0, count));
      lineColors.addElement(lineCols);
   }

   public void paintText(Graphics g, int x, int y) {
      if(lines == null) {
         return;
      }

      g.setFont(font);
      // Pages are consecutive runs of linesPerPage lines; the min clamps the last, shorter page.
      int end = Math.min(lines.size(), (page + 1) * linesPerPage);

      for(int l = page * linesPerPage; l < end; ++l) {
         String line = (String)lines.elementAt(l);
         int[] cols = (int[])lineColors.elementAt(l);
         int cx = x;

         for(int i = 0; i < line.length(); ++i) {
            g.setColor(cols[i]);
            g.drawChar(line.charAt(i), cx, y, Graphics.TOP | Graphics.LEFT);
            // The advance uses the same width as drawText measured, so the painted lines match the
            // wrapping.
            cx += font.charWidth(line.charAt(i)) + charSpacing;
         }

         y += getLineHeight();
      }

   }

   public int getLineHeight() {
      return font.getHeight() + lineSpacing;
   }

   public boolean isEmpty() {
      return lines == null;
   }

   public boolean hasPrev() {
      return page > 0;
   }

   public boolean hasMorePages() {
      return page + 1 < getPageCount();
   }

   public void scrollDown() {
      // Wraps from the last page back to the first, while scrollUp stops at the first page.
      page = (page + 1) % getPageCount();
   }

   public void scrollUp() {
      if(page > 0) {
         --page;
      }

   }

   public int getPage() {
      // One-based for display: the first page reports 1.
      return page + 1;
   }

   public int getPageCount() {
      // Ceiling division: 11 lines at 5 per page give 3 pages; with no layout the count is 1.
      return lines == null ? 1 : Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
   }
}
