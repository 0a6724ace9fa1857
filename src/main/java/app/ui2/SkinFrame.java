/*
 * Loads a binary skin resource and draws UI decorations from it: nine-cell frames, paired "pro"
 * frames, groups of positioned items, and a row of tab pages. The constructor calls load, which
 * reads the palette, frames, pro frames, item groups and tab-page data in that order and keeps
 * them in the array fields that every drawing method indexes. Frames are the building block:
 * drawFrame and drawFrameParts paint one frame, and the tab, pro-frame and item methods all draw
 * through drawFrameParts. computeCorners and computeSlice talk through the shared slice and corner
 * fields, so each field must be read right after the call that sets it.
 */
package app.ui2;

import app.asset.ResourceReader;
import app.image.ImageLoader;
import app.ui.BitmapFont;
import app.ui.GraphicsUtil;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkinFrame {

    /**
     * load reads a length-prefixed string first and goes on only if it equals this value.
     */
    static final String HEADER = "SEUI";

    /**
     * The short read right after the header must equal this, or load reads nothing more.
     */
    static final short MAGIC_VERSION = 10000;

    /**
     * Cell type byte stored at index 0 of each frame cell; type 0 means the cell draws nothing.
     */
    static final byte TYPE_NONE = 0;

    /**
     * Cell type 1 draws from an image; in drawItem an item with kind 1 is drawn as a frame.
     */
    static final byte TYPE_IMAGE = 1;

    /**
     * Cell type 2 draws a solid fill (center) or palette-coloured lines (edges); in drawItem, kind
     * 2 draws a pro frame.
     */
    static final byte TYPE_FILL = 2;

    static final byte TYPE_TEXT = 3;

    static final byte TYPE_RECT = 4;

    static final byte TYPE_LINE = 5;

    static final byte ANCHOR_EDGE_A = TYPE_LINE;

    static final byte ANCHOR_EDGE_B = TYPE_RECT;

    static final byte ANCHOR_EDGE_C = TYPE_RECT;

    static final byte SHAPE_BAR = 1;

    static final byte SHAPE_NONE = 0;

    static final byte SHAPE_BOX = 2;

    static final byte STYLE_PLAIN = 0;

    static final byte STYLE_RAISED = 1;

    static final byte STYLE_SUNKEN = 2;

    static final byte ALIGN_LEFT = 0;

    static final byte ALIGN_CENTER = 1;

    static final byte ALIGN_RIGHT = 2;

    static final byte ALIGN_FILL = 3;

    static final byte ALIGN_TOP = 3;

    static final byte ALIGN_BOTTOM = 4;

    static final byte ROLE_HEAD = 1;

    static final byte ROLE_BODY = 1;

    static final byte ROLE_TITLE = 2;

    static final byte ROLE_ICON = 3;

    static final byte ROLE_LABEL = 4;

    static final byte ROLE_BUTTON = 5;

    static final byte ROLE_FIELD = 6;

    static final byte ROLE_MARK = 7;

    static final byte KIND_LONG = 5;

    static final byte KIND_BYTE = 6;

    static final byte STATE_IDLE = 0;

    static final byte STATE_ACTIVE = 1;

    static final byte STATE_FOCUS = 2;

    static final byte STATE_PRESSED = 3;

    static final byte STATE_DISABLED = 4;

    static final byte STATE_HIDDEN = 5;

    static final byte STATE_SELECTED = 6;

    static final byte STATE_CHECKED = 7;

    static final byte STATE_HOVER = 8;

    static final byte DIR_NONE = 0;

    static final byte DIR_UP = 1;

    static final byte DIR_DOWN = 2;

    static final byte DIR_LEFT = 3;

    static final byte DIR_RIGHT = 4;

    static final byte DIR_SPAN = 5;

    static final byte ORIENT_HORIZONTAL = 2;

    static final byte ORIENT_VERTICAL = 6;

    static final byte LAYER_TOP = 9;

    static final byte LAYER_MID = 6;

    static final byte EDGE_NONE = 0;

    static final byte EDGE_SOLID = 1;

    static final byte EDGE_DASHED = 2;

    static final byte EDGE_DOUBLE = 3;

    static final byte EDGE_GROOVE = 4;

    static final byte EDGE_RIDGE = 5;

    static final byte EDGE_INSET = 6;

    static final byte EDGE_OUTSET = 7;

    /**
     * Number of six-byte pro-frame records read by load.
     */
    byte proFrameCount;

    /**
     * Each row is six bytes: [0] left frame index (negative skips it), [1] right frame index
     * (negative skips it), [2] left width, [3] right width, [4] height shared by both, [5] gap
     * added after the left frame.
     */
    byte[][] proFrames;

    byte frameCount;

    /**
     * Length of each cell's byte array, per frame and cell; for a line edge this is line count +
     * 2, which drawBorderPart relies on.
     */
    byte[][] cellKinds;

    /**
     * Per frame, nine byte arrays in grid order; [0] is the cell type and the rest depends on the
     * cell position and type, as laid out in load.
     */
    byte[][][] frameCells;

    /**
     * Number of item groups; each group is drawn as a whole by drawItems.
     */
    byte itemCount;

    /**
     * Item count per group, read as an unsigned byte and cast to byte.
     */
    byte[] itemSizes;

    /**
     * Items indexed by group then item; each item has six shorts: kind, index, x offset, y offset
     * and two kind-specific values.
     */
    short[][][] items;

    /**
     * Images given to the constructor; frame cells index it with bytes read as unsigned, so cells
     * can refer to entries 0 through 255.
     */
    Image[] images;

    /**
     * Opaque ARGB colours built from the RGB triples in the resource; edge line cells hold
     * unsigned indexes into it.
     */
    int[] palette;

    int colorCount;

    byte tapPageCount;

    /**
     * Seven layout bytes followed by one label byte per page: [0]/[1] frame for
     * unselected/selected tabs, [2] tab width, [3] tab height, [4] first image index, [5]/[6]
     * label type for unselected/selected tabs.
     */
    byte[] tapPageData;

    /**
     * Output of computeSlice for its first size; only meaningful right after that call.
     */
    int sliceStart;

    /**
     * Output of computeSlice for its second size.
     */
    int sliceEnd;

    /**
     * Corner sizes written by computeCorners after clamping to the frame size; drawFrame uses them
     * so edge strips start and stop at the corners.
     */
    int cornerTlW;

    int cornerTlH;

    int cornerTrW;

    int cornerTrH;

    int cornerBlW;

    int cornerBlH;

    int cornerBrW;

    int cornerBrH;

    public int getTapPageCount() {
        return tapPageCount;
    }

    /**
     * Drops every array loaded from the resource and zeroes the counts; the image array passed to
     * the constructor is kept.
     */
    public void reset() {
        palette = null;
        if(proFrames != null) {
            for(int index = 0; index < proFrames.length; ++index) {
                proFrames[index] = null;
            }

            proFrames = null;
        }

        int frame;
        int cell;
        if(frameCells != null) {
            for(frame = 0; frame < frameCells.length; ++frame) {
                if(frameCells[frame] != null) {
                    for(cell = 0; cell < frameCells[frame].length; ++cell) {
                        frameCells[frame][cell] = null;
                    }

                    frameCells[frame] = null;
                    // cellKinds has the same frame count as frameCells, so both are cleared per
                    // frame in the same loop.
                    cellKinds[frame] = null;
                }
            }

            frameCells = null;
            cellKinds = null;
        }

        if(items != null) {
            for(frame = 0; frame < items.length; ++frame) {
                if(items[frame] != null) {
                    for(cell = 0; cell < items[frame].length; ++cell) {
                        items[frame][cell] = null;
                    }

                    items[frame] = null;
                }
            }

            items = null;
        }

        // tapPageData is only allocated by load when the page count is positive.
        if(tapPageCount > 0) {
            tapPageData = null;
        }

        proFrameCount = 0;
        frameCount = 0;
        itemCount = 0;
        colorCount = 0;
        tapPageCount = 0;
    }

    /**
     * Draws one tab at x + page * spacing, taking the frame and label type from the selected or
     * unselected slot of tapPageData.
     */
    void drawTapPage(Graphics g, int page, boolean selected, int x, int y, int spacing) {
        int pageX = x + page * spacing;
        byte labelType;
        byte frameIndex;
        if(selected) {
            frameIndex = tapPageData[1];
            labelType = tapPageData[6];
        } else {
            frameIndex = tapPageData[0];
            labelType = tapPageData[5];
        }

        // The tab background is a frame sized by the shared tab width and height.
        drawFrameParts(g, frameIndex, pageX, y, tapPageData[2], tapPageData[3]);
        // Moves pageX to the tab's horizontal center so the label can be drawn centered; for
        // example a 40 wide tab at 100 centers the label at 120.
        pageX += tapPageData[2] / 2;
        // Label type 1 draws image tapPageData[4] + page, centered on (pageX, y); any other type
        // draws the page's glyph byte centered half a tab height lower.
        if(labelType == 1) {
            GraphicsUtil.drawWholeImage(g, images[tapPageData[4] + page], pageX, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        } else {
            BitmapFont.drawGlyphs(g, tapPageData[7 + page], pageX, y + tapPageData[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Spreads the tabs so the first starts at x and the last ends at x + width, then draws the
     * selected tab last so it covers its neighbours.
     */
    public void drawTapPages(Graphics g, int selectedPage, int x, int y, int width) {
        if(tapPageCount != 0) {
            int lastPage = tapPageCount - 1;
            int spacing;
            // With a single page there is no gap to divide, so the spacing falls back to the tab
            // width, which avoids dividing by zero.
            if(lastPage <= 0) {
                spacing = tapPageData[2];
            } else {
                // Example: 4 pages, width 200, tab width 50 gives (200 - 50) / 3 = 50, so tabs
                // start at x, x+50, x+100 and x+150 and the last ends at x+200.
                spacing = (width - tapPageData[2]) / lastPage;
            }

            // Pages before the selected one are drawn left to right, so each overlaps the one
            // before it.
            for(int page = 0; page < selectedPage; ++page) {
                drawTapPage(g, page, false, x, y, spacing);
            }

            // pages after the selected one are drawn from the back so overlaps stack correctly
            for(int page = lastPage; page > selectedPage; --page) {
                drawTapPage(g, page, false, x, y, spacing);
            }

            drawTapPage(g, selectedPage, true, x, y, spacing);
        }
    }

    /**
     * Draws a left frame and then a right frame to its right, both at the same y and height; a
     * negative frame index in a slot skips that frame.
     */
    void drawProFrame(Graphics g, int proFrame, int mode, int value, int x, int y) {
        if(proFrames[proFrame][0] >= 0) {
            drawFrameParts(g, proFrames[proFrame][0], x, y, proFrames[proFrame][2], proFrames[proFrame][4]);
        }

        if(proFrames[proFrame][1] >= 0) {
            // The right frame starts after the left frame's width plus the gap byte, whether or
            // not the left frame was drawn.
            x += proFrames[proFrame][2] + proFrames[proFrame][5];
            drawFrameParts(g, proFrames[proFrame][1], x, y, proFrames[proFrame][3], proFrames[proFrame][4]);
        }

        // Leaves this colour set on the graphics context for whatever draws next.
        g.setColor(65280);
    }

    /**
     * Covers the rectangle from (left, top) to (right, bottom) with copies of the image, row by
     * row from the top-left; tiles that reach the right or bottom edge are drawn as a region cut
     * to the space left.
     */
    void tileImage(Graphics g, Image image, int transform, int left, int top, int right, int bottom) {
        int tileW = image.getWidth();
        int tileH = image.getHeight();
        int clipW = tileW;
        int clipH = tileH;

        for(int tileY = top; tileY < bottom; tileY += tileH) {
            for(int tileX = left; tileX < right; tileX += tileW) {
                boolean partial = false;
                // Example: tile height 16, top 0, bottom 40 gives rows at 0 and 16 drawn whole and
                // a row at 32 cut to 8 pixels high.
                if(tileY + tileH >= bottom) {
                    partial = true;
                    clipH = bottom - tileY;
                    clipW = tileW;
                }

                // A tile that ends exactly on the edge also takes this path; its region is then
                // the full tile, so the result looks the same.
                if(tileX + tileW >= right) {
                    partial = true;
                    clipW = right - tileX;
                }

                if(partial) {
                    GraphicsUtil.drawImageRegionTransform(g, image, tileX, tileY, 0, transform, 0, 0, clipW, clipH);
                } else {
                    GraphicsUtil.drawWholeImage(g, image, tileX, tileY, 0, transform);
                }
            }
        }

    }

    /**
     * Repeats the image along one axis from start to end, along x when axis is 0 and along y
     * otherwise, with fixed as the other coordinate; whole copies are drawn while they fit, then
     * one cut copy fills the rest.
     */
    void tileImageStrip(Graphics g, Image image, int axis, int fixed, int start, int end, int transform, int anchor) {
        int pos = start;
        int step;
        if(axis == 0) {
            step = image.getWidth();
        } else {
            step = image.getHeight();
        }

        // Example: image width 10, start 0, end 35 draws whole copies at 0, 10 and 20 and leaves
        // pos at 30.
        for(; pos + step <= end; pos += step) {
            if(axis == 0) {
                GraphicsUtil.drawWholeImage(g, image, pos, fixed, anchor, transform);
            } else {
                GraphicsUtil.drawWholeImage(g, image, fixed, pos, anchor, transform);
            }
        }

        int rest;
        // Continuing the example, (35 - 30) % 10 = 5, so a 5 pixel wide region is drawn at 30;
        // when end is below start the remainder is zero or negative and nothing more is drawn.
        if((rest = (end - pos) % step) > 0) {
            if(axis == 0) {
                GraphicsUtil.drawImageRegionTransform(g, image, pos, fixed, anchor, transform, 0, 0, rest, image.getHeight());
            } else {
                GraphicsUtil.drawImageRegionTransform(g, image, fixed, pos, anchor, transform, 0, 0, image.getWidth(), rest);
            }
        }

    }

    /**
     * Draws an edge made of lines: one line per palette index in the cell, each moved by (stepX,
     * stepY) from the one before, so callers pass a step pointing into the frame.
     */
    void drawBorderPart(Graphics g, int frame, int cell, int x1, int y1, int x2, int y2, int stepX, int stepY) {
        int lineX1 = x1;
        int lineY1 = y1;
        int lineX2 = x2;
        int lineY2 = y2;
        // cellKinds above 2 means the cell holds at least one colour index after the type and
        // offset bytes.
        if(cellKinds[frame][cell] > 2) {
            // each palette entry from index 2 on draws one line, shifted inwards by the step
            for(int colorSlot = 2; colorSlot < frameCells[frame][cell].length; ++colorSlot) {
                // Example: a top edge with three colour indexes at y = 4 draws lines at y = 4, 5
                // and 6, each in its own palette colour.
                GraphicsUtil.applyColor(g, palette[ImageLoader.toUnsigned(frameCells[frame][cell][colorSlot])]);
                GraphicsUtil.drawLine(g, lineX1, lineY1, lineX2, lineY2);
                lineX1 += stepX;
                lineY1 += stepY;
                lineX2 += stepX;
                lineY2 += stepY;
            }

        }
    }

    /**
     * Fits two sizes that share a span of length total, writing the results to sliceStart and
     * sliceEnd; sizes that already fit are kept as they are.
     */
    void computeSlice(int first, int second, int total) {
        int firstSize = first;
        int secondSize = second;
        if(first + second > total) {
            // Equal sizes split the span evenly, for example 20 and 20 in 30 become 15 and 15;
            // with an odd total one pixel is left over.
            if(first == second) {
                firstSize = total / 2;
                secondSize = firstSize;
            } else if(first > second) {
                firstSize = total / 2;
                if(secondSize >= firstSize) {
                    secondSize = firstSize;
                } else {
                    firstSize += firstSize - secondSize;
                }
            } else {
                secondSize = total / 2;
                if(firstSize >= secondSize) {
                    firstSize = secondSize;
                } else {
                    secondSize += secondSize - firstSize;
                }
            }
        }

        sliceStart = firstSize;
        sliceEnd = secondSize;
    }

    /**
     * Reads the four corner image sizes (zero for corners that are not images), then clamps each
     * pair sharing an edge to the frame size so the edge strips in drawFrame never run backwards.
     */
    void computeCorners(int frame, int width, int height) {
        int imageIndex;
        if(frameCells[frame][0][0] == 1) {
            imageIndex = ImageLoader.toUnsigned(frameCells[frame][0][1]);
            cornerTlW = images[imageIndex].getWidth();
            cornerTlH = images[imageIndex].getHeight();
        } else {
            cornerTlW = 0;
            cornerTlH = 0;
        }

        if(frameCells[frame][6][0] == 1) {
            imageIndex = ImageLoader.toUnsigned(frameCells[frame][6][1]);
            cornerBlW = images[imageIndex].getWidth();
            cornerBlH = images[imageIndex].getHeight();
        } else {
            cornerBlW = 0;
            cornerBlH = 0;
        }

        if(frameCells[frame][2][0] == 1) {
            imageIndex = ImageLoader.toUnsigned(frameCells[frame][2][1]);
            cornerTrW = images[imageIndex].getWidth();
            cornerTrH = images[imageIndex].getHeight();
        } else {
            cornerTrW = 0;
            cornerTrH = 0;
        }

        if(frameCells[frame][8][0] == 1) {
            imageIndex = ImageLoader.toUnsigned(frameCells[frame][8][1]);
            cornerBrW = images[imageIndex].getWidth();
            cornerBrH = images[imageIndex].getHeight();
        } else {
            cornerBrW = 0;
            cornerBrH = 0;
        }

        // Each computeSlice call overwrites sliceStart and sliceEnd, so the results are copied out
        // before the next call.
        computeSlice(cornerTlW, cornerTrW, width);
        cornerTlW = sliceStart;
        cornerTrW = sliceEnd;
        computeSlice(cornerBlW, cornerBrW, width);
        cornerBlW = sliceStart;
        cornerBrW = sliceEnd;
        computeSlice(cornerTlH, cornerBlH, height);
        cornerTlH = sliceStart;
        cornerBlH = sliceEnd;
        computeSlice(cornerTrH, cornerBrH, height);
        cornerTrH = sliceStart;
        cornerBrH = sliceEnd;
    }

    /**
     * Draws a frame in three layers: the center first, then the four corner images, then the four
     * edges; later layers paint over earlier ones.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int width, int height) {
        // Does nothing for an empty or negative size, or before any images were supplied.
        if(width <= 0 || height <= 0 || images == null) {
            return;
        }

        int value;
        // Center image cells hold insets from left, top, right and bottom in [1] to [4], the image
        // in [5] and the transform in [6]; fill cells hold RGB in [5] to [7] instead.
        if(frameCells[frame][4][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][4][5]);
            tileImage(g, images[value], frameCells[frame][4][6], x + frameCells[frame][4][1], y + frameCells[frame][4][2], x + width - frameCells[frame][4][3], y + height - frameCells[frame][4][4]);
        } else if(frameCells[frame][4][0] == 2) {
            GraphicsUtil.setColorRgb(g, frameCells[frame][4][5], frameCells[frame][4][6], frameCells[frame][4][7]);
            // The fill width and height are the frame size minus the opposite insets, for example
            // width 100 with insets 4 and 6 fills 90 pixels.
            GraphicsUtil.fillRect(g, x + frameCells[frame][4][1], y + frameCells[frame][4][2], width - frameCells[frame][4][1] - frameCells[frame][4][3], height - frameCells[frame][4][2] - frameCells[frame][4][4]);
        }

        // Must run before the edges, which read the clamped corner fields it sets.
        computeCorners(frame, width, height);
        if(frameCells[frame][0][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][0][1]);
            // Corner cells hold the image in [1], transform in [2] and offsets in [3] and [4]; the
            // anchor makes each offset count inwards from its own corner.
            GraphicsUtil.drawWholeImage(g, images[value], x + frameCells[frame][0][3], y + frameCells[frame][0][4], 0, frameCells[frame][0][2]);
        }

        if(frameCells[frame][2][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][2][1]);
            GraphicsUtil.drawWholeImage(g, images[value], x + width - frameCells[frame][2][3], y + frameCells[frame][2][4], Graphics.TOP | Graphics.RIGHT, frameCells[frame][2][2]);
        }

        if(frameCells[frame][6][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][6][1]);
            GraphicsUtil.drawWholeImage(g, images[value], x + frameCells[frame][6][3], y + height - frameCells[frame][6][4], Graphics.BOTTOM | Graphics.LEFT, frameCells[frame][6][2]);
        }

        if(frameCells[frame][8][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][8][1]);
            GraphicsUtil.drawWholeImage(g, images[value], x + width - frameCells[frame][8][3], y + height - frameCells[frame][8][4], Graphics.BOTTOM | Graphics.RIGHT, frameCells[frame][8][2]);
        }

        if(frameCells[frame][1][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][1][1]);
            // The top edge runs between the clamped corner widths, at y plus the cell's offset,
            // and is anchored top-left.
            tileImageStrip(g, images[value], 0, y + frameCells[frame][1][3], x + cornerTlW, x + width - cornerTrW, frameCells[frame][1][2], 0);
        } else if(frameCells[frame][1][0] == 2) {
            // Line offsets count from 1, so an offset of 1 puts the first line on the frame's
            // outer row.
            value = y + frameCells[frame][1][1] - 1;
            drawBorderPart(g, frame, 1, x + cornerTlW, value, x + width - cornerTrW, value, 0, 1);
        }

        if(frameCells[frame][7][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][7][1]);
            // The bottom edge is anchored bottom-left so its offset counts up from the frame's
            // bottom.
            tileImageStrip(g, images[value], 0, y + height - frameCells[frame][7][3], x + cornerBlW, x + width - cornerBrW, frameCells[frame][7][2], Graphics.BOTTOM | Graphics.LEFT);
        } else if(frameCells[frame][7][0] == 2) {
            value = y + height - frameCells[frame][7][1] - 1;
            // Bottom lines step upwards, into the frame.
            drawBorderPart(g, frame, 7, x + cornerBlW, value, x + width - cornerBrW, value, 0, -1);
        }

        if(frameCells[frame][3][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][3][1]);
            // The left edge runs vertically between the clamped corner heights.
            tileImageStrip(g, images[value], 1, x + frameCells[frame][3][3], y + cornerTlH, y + height - cornerBlH, frameCells[frame][3][2], 0);
        } else if(frameCells[frame][3][0] == 2) {
            value = x + frameCells[frame][3][1] - 1;
            drawBorderPart(g, frame, 3, value, y + cornerTlH, value, y + height - cornerBlH, 1, 0);
        }

        if(frameCells[frame][5][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][5][1]);
            // The right edge is anchored top-right so its offset counts in from the right side.
            tileImageStrip(g, images[value], 1, x + width - frameCells[frame][5][3], y + cornerTrH, y + height - cornerBrH, frameCells[frame][5][2], Graphics.TOP | Graphics.RIGHT);
        } else if(frameCells[frame][5][0] == 2) {
            value = x + width - frameCells[frame][5][1] - 1;
            // Right-edge lines step leftwards, into the frame.
            drawBorderPart(g, frame, 5, value, y + cornerTrH, value, y + height - cornerBrH, -1, 0);
        }

    }

    /**
     * Same drawing as drawFrame, but the edges start and stop at the full corner image sizes with
     * no clamping, and the shared corner fields are left untouched; tabs, pro frames and items all
     * draw through this method.
     */
    void drawFrameParts(Graphics g, int frame, int x, int y, int width, int height) {
        if(width <= 0 || height <= 0 || images == null) {
            return;
        }

        int value;
        if(frameCells[frame][4][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][4][5]);
            tileImage(g, images[value], frameCells[frame][4][6], x + frameCells[frame][4][1], y + frameCells[frame][4][2], x + width - frameCells[frame][4][3], y + height - frameCells[frame][4][4]);
        } else if(frameCells[frame][4][0] == 2) {
            GraphicsUtil.setColorRgb(g, frameCells[frame][4][5], frameCells[frame][4][6], frameCells[frame][4][7]);
            GraphicsUtil.fillRect(g, x + frameCells[frame][4][1], y + frameCells[frame][4][2], width - frameCells[frame][4][1] - frameCells[frame][4][3], height - frameCells[frame][4][2] - frameCells[frame][4][4]);
        }

        if(frameCells[frame][0][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][0][1]);
            GraphicsUtil.drawWholeImage(g, images[value], x + frameCells[frame][0][3], y + frameCells[frame][0][4], 0, frameCells[frame][0][2]);
        }

        if(frameCells[frame][2][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][2][1]);
            GraphicsUtil.drawWholeImage(g, images[value], x + width - frameCells[frame][2][3], y + frameCells[frame][2][4], Graphics.TOP | Graphics.RIGHT, frameCells[frame][2][2]);
        }

        if(frameCells[frame][6][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][6][1]);
            GraphicsUtil.drawWholeImage(g, images[value], x + frameCells[frame][6][3], y + height - frameCells[frame][6][4], Graphics.BOTTOM | Graphics.LEFT, frameCells[frame][6][2]);
        }

        if(frameCells[frame][8][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][8][1]);
            GraphicsUtil.drawWholeImage(g, images[value], x + width - frameCells[frame][8][3], y + height - frameCells[frame][8][4], Graphics.BOTTOM | Graphics.RIGHT, frameCells[frame][8][2]);
        }

        int startInset;
        int endInset;
        if(frameCells[frame][1][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][1][1]);
            // The top strip spans from the right of the top-left corner image to the left of the
            // top-right one, or the full width where a corner is not an image.
            tileImageStrip(g, images[value], 0, y + frameCells[frame][1][3], x + (frameCells[frame][0][0] == 1 ? images[ImageLoader.toUnsigned(frameCells[frame][0][1])].getWidth() : 0), x + width - (frameCells[frame][2][0] == 1 ? images[ImageLoader.toUnsigned(frameCells[frame][2][1])].getWidth() : 0), frameCells[frame][1][2], 0);
        } else if(frameCells[frame][1][0] == 2) {
            value = y + frameCells[frame][1][1] - 1;
            // The insets are the same corner widths as for image strips, worked out apart for the
            // line case.
            startInset = 0;
            if(frameCells[frame][0][0] == 1) {
                startInset = images[ImageLoader.toUnsigned(frameCells[frame][0][1])].getWidth();
            }

            endInset = 0;
            if(frameCells[frame][2][0] == 1) {
                endInset = images[ImageLoader.toUnsigned(frameCells[frame][2][1])].getWidth();
            }

            drawBorderPart(g, frame, 1, x + startInset, value, x + width - endInset, value, 0, 1);
        }

        if(frameCells[frame][7][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][7][1]);
            // The bottom strip spans between the widths of the bottom corner images.
            tileImageStrip(g, images[value], 0, y + height - frameCells[frame][7][3], x + (frameCells[frame][6][0] == 1 ? images[ImageLoader.toUnsigned(frameCells[frame][6][1])].getWidth() : 0), x + width - (frameCells[frame][8][0] == 1 ? images[ImageLoader.toUnsigned(frameCells[frame][8][1])].getWidth() : 0), frameCells[frame][7][2], Graphics.BOTTOM | Graphics.LEFT);
        } else if(frameCells[frame][7][0] == 2) {
            value = y + height - frameCells[frame][7][1] - 1;
            startInset = 0;
            if(frameCells[frame][6][0] == 1) {
                startInset = images[ImageLoader.toUnsigned(frameCells[frame][6][1])].getWidth();
            }

            endInset = 0;
            if(frameCells[frame][8][0] == 1) {
                endInset = images[ImageLoader.toUnsigned(frameCells[frame][8][1])].getWidth();
            }

            drawBorderPart(g, frame, 7, x + startInset, value, x + width - endInset, value, 0, -1);
        }

        if(frameCells[frame][3][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][3][1]);
            // Vertical edges are inset by the corner image heights rather than widths.
            tileImageStrip(g, images[value], 1, x + frameCells[frame][3][3], y + (frameCells[frame][0][0] == 1 ? images[ImageLoader.toUnsigned(frameCells[frame][0][1])].getHeight() : 0), y + height - (frameCells[frame][6][0] == 1 ? images[ImageLoader.toUnsigned(frameCells[frame][6][1])].getHeight() : 0), frameCells[frame][3][2], 0);
        } else if(frameCells[frame][3][0] == 2) {
            value = x + frameCells[frame][3][1] - 1;
            startInset = 0;
            if(frameCells[frame][0][0] == 1) {
                startInset = images[ImageLoader.toUnsigned(frameCells[frame][0][1])].getHeight();
            }

            endInset = 0;
            if(frameCells[frame][6][0] == 1) {
                endInset = images[ImageLoader.toUnsigned(frameCells[frame][6][1])].getHeight();
            }

            drawBorderPart(g, frame, 3, value, y + startInset, value, y + height - endInset, 1, 0);
        }

        if(frameCells[frame][5][0] == 1) {
            value = ImageLoader.toUnsigned(frameCells[frame][5][1]);
            // The right edge spans between the heights of the right-hand corner images.
            tileImageStrip(g, images[value], 1, x + width - frameCells[frame][5][3], y + (frameCells[frame][2][0] == 1 ? images[ImageLoader.toUnsigned(frameCells[frame][2][1])].getHeight() : 0), y + height - (frameCells[frame][8][0] == 1 ? images[ImageLoader.toUnsigned(frameCells[frame][8][1])].getHeight() : 0), frameCells[frame][5][2], Graphics.TOP | Graphics.RIGHT);
        } else if(frameCells[frame][5][0] == 2) {
            value = x + width - frameCells[frame][5][1] - 1;
            startInset = 0;
            if(frameCells[frame][2][0] == 1) {
                startInset = images[ImageLoader.toUnsigned(frameCells[frame][2][1])].getHeight();
            }

            endInset = 0;
            if(frameCells[frame][8][0] == 1) {
                endInset = images[ImageLoader.toUnsigned(frameCells[frame][8][1])].getHeight();
            }

            drawBorderPart(g, frame, 5, value, y + startInset, value, y + height - endInset, -1, 0);
        }

    }

    /**
     * Draws one item of a group at (x, y) plus the item's own offsets; a missing item or one whose
     * kind is -1 draws nothing.
     */
    void drawItem(Graphics g, int group, int item, int[] values, int x, int y) {
        if(items[group][item] == null) {
            return;
        }

        if(items[group][item][0] == -1) {
            return;
        }

        if(items[group][item][0] == TYPE_IMAGE) {
            // Kind 1 draws frame [1] sized by [4] by [5].
            drawFrameParts(g, items[group][item][1], x + items[group][item][2], y + items[group][item][3], items[group][item][4], items[group][item][5]);
        } else if(items[group][item][0] == TYPE_NONE) {
            // Kind 0 draws image [1] whole, using [4] as the transform.
            GraphicsUtil.drawWholeImage(g, images[items[group][item][1]], x + items[group][item][2], y + items[group][item][3], 0, items[group][item][4]);
        } else if(items[group][item][0] == TYPE_FILL) {
            if(values == null) {
                // Kind 2 draws pro frame [1] with [5] as the mode; the value comes from values at
                // index [4], or is this fixed number when no values are given.
                drawProFrame(g, items[group][item][1], items[group][item][5], 123456789, x + items[group][item][2], y + items[group][item][3]);
            } else {
                drawProFrame(g, items[group][item][1], items[group][item][5], values[items[group][item][4]], x + items[group][item][2], y + items[group][item][3]);
            }
        }

    }

    /**
     * Draws the group's items in stored order, so later items cover earlier ones; group must be
     * below the number of groups that were loaded.
     */
    public void drawItems(Graphics g, int group, int[] values, int x, int y) {
        for(int item = 0; item < itemSizes[group]; ++item) {
            drawItem(g, group, item, values, x, y);
        }

    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Keeps the caller's image array and reads the skin at once; any read failure reaches the
     * caller as an IOException.
     */
    public SkinFrame(Image[] frameImages, String path) throws IOException {
        images = frameImages;
        load(path);
    }

    void load(String path) throws IOException {
        ResourceReader reader = new ResourceReader(path);
        try {
            // On a header or version mismatch nothing more is read and every section stays empty.
            if(reader.readLengthPrefixedString().equals(HEADER) && reader.readShort() == MAGIC_VERSION) {
                colorCount = reader.readUnsignedByte();
                System.out.println("color count:" + colorCount);
                int index;
                if(colorCount > 0) {
                    palette = new int[colorCount];

                    for(index = 0; index < colorCount; ++index) {
                        // Each colour is three bytes, red, green and blue, combined with an opaque
                        // alpha.
                        palette[index] = GraphicsUtil.argb(GraphicsUtil.opaqueAlpha,(byte)reader.readUnsignedByte(), (byte)reader.readUnsignedByte(), (byte)reader.readUnsignedByte());
                    }
                }

                // Counts are stored in byte fields, so a count above 127 becomes negative and the
                // section is skipped.
                frameCount = (byte)reader.readUnsignedByte();
                System.out.println("SEUiFrame:" + frameCount);
                if(frameCount > 0) {
                    // each frame is a 3x3 grid: corners 0, 2, 6, 8, edges 1, 3, 5, 7 and the center 4
                    frameCells = new byte[frameCount][9][];
                    cellKinds = new byte[frameCount][9];

                    for(index = 0; index < frameCount; ++index) {
                        for(int cell = 0; cell < 9; ++cell) {
                            byte type = (byte)reader.readUnsignedByte();
                            byte dataStart = 1;
                            byte lineOffset = 0;
                            if(type == TYPE_NONE) {
                                // A cell of type 0 keeps only its type byte.
                                cellKinds[index][cell] = 1;
                            } else if(cell == 0 || cell == 2 || cell == 6 || cell == 8) {
                                // Corner cells take five bytes: type, image index, transform and
                                // two offsets.
                                cellKinds[index][cell] = KIND_LONG;
                            } else if(cell == 3 || cell == 5 || cell == 1 || cell == 7) {
                                if(type == TYPE_FILL) {
                                    // A line edge stores its offset at [1], then reads a line
                                    // count; the array holds type, offset and one palette index
                                    // per line, for example three lines give length 5.
                                    dataStart = 2;
                                    lineOffset = (byte)reader.readUnsignedByte();
                                    cellKinds[index][cell] = (byte)(reader.readUnsignedByte() + 2);
                                } else {
                                    // Any edge type other than fill takes four bytes: type, image
                                    // index, transform and offset.
                                    cellKinds[index][cell] = 4;
                                }
                            } else if(cell == 4) {
                                if(type == TYPE_FILL) {
                                    // Center fill cells take eight bytes: type, four insets and
                                    // RGB; center image cells take seven: type, four insets, image
                                    // index and transform.
                                    cellKinds[index][cell] = 8;
                                } else if(type == TYPE_IMAGE) {
                                    cellKinds[index][cell] = 7;
                                }
                            }

                            frameCells[index][cell] = new byte[cellKinds[index][cell]];
                            frameCells[index][cell][0] = type;
                            // The offset was read before the count, so it is copied in by hand and
                            // the bulk read starts after it.
                            if(dataStart == 2) {
                                frameCells[index][cell][1] = lineOffset;
                            }

                            // Reads the remaining bytes straight into the cell, for example four
                            // bytes into [1] to [4] for a corner.
                            if(cellKinds[index][cell] > dataStart) {
                                reader.readBytes(frameCells[index][cell], dataStart, cellKinds[index][cell] - dataStart);
                            }
                        }
                    }
                }

                proFrameCount = (byte)reader.readUnsignedByte();
                System.out.println("SEUiProFrame:" + proFrameCount);
                if(proFrameCount > 0) {
                    proFrames = new byte[proFrameCount][6];

                    for(index = 0; index < proFrameCount; ++index) {
                        // Each pro frame is exactly six bytes, in the layout drawProFrame reads.
                        reader.readBytes(proFrames[index], 0, 6);
                    }
                }

                itemCount = (byte)reader.readUnsignedByte();
                if(itemCount > 0) {
                    items = new short[itemCount][][];
                    itemSizes = new byte[itemCount];

                    for(index = 0; index < itemCount; ++index) {
                        itemSizes[index] = (byte)reader.readUnsignedByte();
                        if(itemSizes[index] > 0) {
                            // Each item is six shorts read field by field; a group with zero items
                            // keeps a null entry.
                            items[index] = new short[itemSizes[index]][6];

                            for(int item = 0; item < itemSizes[index]; ++item) {
                                for(int field = 0; field < 6; ++field) {
                                    items[index][item][field] = reader.readShort();
                                }
                            }
                        }
                    }
                }

                tapPageCount = (byte)reader.readUnsignedByte();
                System.out.println("mTapPageCount:" + tapPageCount);
                if(tapPageCount > 0) {
                    // Seven layout bytes plus one label byte per page.
                    tapPageData = new byte[tapPageCount + 7];
                    reader.readBytes(tapPageData, 0, tapPageCount + 7);
                }
            }
        } finally {
            // The reader is closed whether loading finished, stopped at a header mismatch or
            // threw.
            reader.close();
        }
    }
}
