/*
 * Draws text from one font strip image by clipping to a single glyph's width and shifting the
 * strip so that glyph lands at the cursor. A static block turns the width table into each glyph's
 * offset into the strip. The constructor records the screen size that drawText restores as the
 * clip after every call.
 */
package Factory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    private static final int GLYPH_COUNT = 44;
    private static final int[] GLYPH_WIDTHS = new int[]{ 4, 2, 4, 4, 5, 4, 5, 5, 4, 4, 1, 1, 3, 8, 3, 0, 0, 5, 4, 5, 5, 5, 4, 5, 5, 1, 4, 5, 4, 7, 5, 5, 4, 5, 5, 5, 5, 5, 7, 9, 5, 5, 6, 4 };
    private static int[] GLYPH_OFFSETS = new int[GLYPH_COUNT];

    private static Image fontImage = loadImage("/Font.png");

    private static int clipWidth;
    private static int clipHeight;

    static {
        // Offsets build up negatively: glyph 0 gets 0, glyph 1 gets -4 and glyph 2 gets -6,
        // because a glyph sits to the right of all earlier glyphs in the strip.
        int offset = 0;
        for (int i = 0; i < GLYPH_COUNT; i++) {
            GLYPH_OFFSETS[i] = offset;
            offset -= GLYPH_WIDTHS[i];
        }
    }

    public BitmapFont(int width, int height) {
        clipWidth = width;
        clipHeight = height;
    }

    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            // Error
            System.out.println("[FONT] Error loading image: " + path);
            System.out.println(e);
        }
        return image;
    }

    public static void drawText (Graphics g, int x, int y, String str) {
        if (str == null || str.equals("")) {
            return;
        }

        int curPosX = x;
        int curPosY = y;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            // Characters map to glyphs by subtracting '0', so '0' is glyph 0. The character just
            // below '0', which is '/', gives -1 and acts as a line break.
            int idx = str.charAt(i) - '0';
            if ((idx >= 0) && (idx < GLYPH_COUNT)) {
                // glyph 43 is left blank and only advances the cursor
                if (idx != 43) {
                    // Example: glyph 2 at cursor x 10 draws the strip at x 4, and the clip from 10
                    // to 13 shows only the strip's pixels 6 to 9.
                    int imgPosX = GLYPH_OFFSETS[idx] + curPosX;
                    g.setClip(curPosX, curPosY, GLYPH_WIDTHS[idx], 8);
                    g.drawImage(fontImage, imgPosX, curPosY, Graphics.TOP | Graphics.LEFT);
                }
                // The cursor advances by the glyph width plus one pixel of spacing, also for the
                // blank glyph.
                curPosX += GLYPH_WIDTHS[idx] + 1;
            }
            // A line break moves down 6 pixels and returns to the starting x.
            if (idx == -1) {
                curPosY += 6;
                curPosX = x;
            }
        }

        // setClip above left the clip on the last glyph, so the full area given to the constructor
        // is restored.
        g.setClip(0, 0, clipWidth, clipHeight);
    }

}
