/*
 * Loads a bitmap font and draws text with it, including inline icons taken from
 * GameCanvas2.imageCache. The constructor reads the character set and per-glyph widths from a .bin
 * resource and the glyph strip from a .png. The strip's width divided by the set size gives a
 * fixed cell pitch, and each glyph is drawn by clipping to its own width and shifting the strip.
 * drawString can wrap text through wrapText and aligns it with measureFrom and measureChars. All
 * of them share the same width rules: half a cell for a space, the frame width for an icon, and
 * spacing after each.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a strip of glyphs with a per-glyph width table.
 * Text may embed icons as "[[name]]" or "[[name:frame]]" tokens, '~' starts
 * a new line and a pilcrow jumps to the next tab stop.
 */
public class TextFont implements Constants {
    public int style;

    public String fontName;
    public int leftMargin;
    public static int maxWidth;

    public Image fontImage;
    public int glyphHeight;
    public int glyphWidth;
    public int color;
    public int shade;
    public int spacing = 1;
    public String charset;
    public int[] charWidths; // per-glyph width

    public TextFont(int type) {
        style = type;
        try {
            fontName = (style == 0) ? "font_flat" : "font_stroked";
            // The .bin holds a modified-UTF charset string, followed by one unsigned byte per
            // character giving its drawn width.
            InputStream fis = GameCanvas2.midlet.getClass().getResourceAsStream("/" + fontName + ".bin");
            DataInputStream rafIn = new DataInputStream(fis);
            charset = rafIn.readUTF();
            charWidths = new int[charset.length()];
            for (int i = 0; i < charset.length(); i++) {
                charWidths[i] = rafIn.readUnsignedByte();
            }
            rafIn.close();

            fontImage = Image.createImage("/" + fontName + ".png");
            glyphHeight = fontImage.getHeight();

            // glyphWidth is the strip pitch, the same for every glyph, while charWidths holds each
            // glyph's visible width. For example, a 480-pixel strip of 60 characters gives cells 8
            // wide.
            glyphWidth = fontImage.getWidth() / charset.length();
        } catch (Exception ex) { }
    }

    /**
     * The width table and image are shared with the source, not copied. leftMargin and
     * tokenName are not carried over.
     */
    public TextFont(TextFont copy) {
        style = copy.style;
        fontName = copy.fontName;
        glyphHeight = copy.glyphHeight;
        glyphWidth = copy.glyphWidth;
        charWidths = copy.charWidths;
        color = copy.color;
        shade = copy.shade;
        spacing = copy.spacing;
        charset = copy.charset;
        fontImage = copy.fontImage;
    }

    /** Rewrites palette slots of the font PNG so the glyphs use the given fill and stroke colors. */
    public final void buildImage(int fill, int stroke) {
        color = fill;
        shade = stroke;
        fontImage = null;

        byte[] png = GameCanvas2.readResource("/" + fontName + ".png");
        // For the stroked style, the stroke color goes into palette slot 3, slots 2 and 1 get
        // successive blendColor(…, 60) results, and slot 4 gets the fill. The flat style patches
        // only slot 2, with the stroke color.
        if (style == 1) {
            int lo = shade;
            for (int i = 0; i <3; i++) {   // stroke shades go into palette slots 3, 2 and 1
                GameCanvas2.patchPaletteColor(png, 3-i, lo);
                lo = GameCanvas2.blendColor(lo, 60);
            }
            GameCanvas2.patchPaletteColor(png, 4, color);
        } else {
           
            GameCanvas2.patchPaletteColor(png, 2, shade);
        }
        fontImage = GameCanvas2.loadPngImage(png);
    }

    /**
     * Breaks lines greedily by turning spaces into '~' and returns the changed copy. Its length
     * never changes, so indices still match the text, which drawString relies on. At each space,
     * the next word is measured, stopping early once past maxW, and the line breaks if x plus the
     * word plus a space exceeds maxW. For example, maxW 50, x 40, a 12-wide word, glyphWidth 8 and
     * spacing 1 give 40+12+4+1 = 57 > 50, so the line breaks.
     */
    public final char[] wrapText(String text, int maxW) {
        int length = text.length();
        int xpos = 0;

        char[] chars = text.toCharArray();
        for (int i = 0; i < length; i++) {
            if (chars[i] == ' ') {
                int temp = 0;
                int j = i + 1;
                if (j < length) {
                    for (;; j++) {
                        if (chars[j] == ' ' || chars[j] == '~') break;
                        if (xpos + temp > maxW) break;
                        int index = indexOfChar(chars[j]);
                        temp += charWidths[index < 0 ? 0 : index] + spacing;
                        if (j + 1 >= length) break;
                    }
                }
                if (xpos + temp + (glyphWidth >> 1) + spacing > maxW) {
                    chars[i] = '~';
                    xpos = 0;
                } else {
                    xpos += (glyphWidth >> 1) + spacing;
                }
            }

            // handle inline [[tag]] sequences
            if (chars[i] == '[' && i + 1 < length && chars[i + 1] == '[') {
                i += 2;   // skip both opening brackets
                String token = "";
                while (i < text.length() - 1) {
                    if (chars[i] == ']' && chars[i + 1] == ']') break;
                    token += chars[i];
                    i++;
                }
                int colon;
                // Only the part before a colon names the cached sprite, and a name missing from
                // the cache adds no width.
                if ((colon = token.indexOf(":")) > 0) {
                    token = token.substring(0, colon);
                }
                ImageSprite cached;
                if ((cached = (ImageSprite)GameCanvas2.imageCache.get(token)) != null) {
                    xpos += cached.frameWidth;
                }
                i++;
                continue;   // the loop's step passes the second closing bracket
            }

            // Characters not in the charset are measured as glyph 0.
            if (chars[i] != '~' && chars[i] != ' ') {
                int glyphIndex = indexOfChar(chars[i]);
                if (glyphIndex < 0) glyphIndex = 0;
                xpos += charWidths[glyphIndex] + spacing;
            } else if (chars[i] == '~') {
                xpos = 0;
            }
        }

        return chars;
    }

    /**
     * Draws text. Flag 1 centres it horizontally, 8 right-aligns it, 2 centres
     * it vertically and 0x80 wraps it to maxWidth.
     */
    public final void drawString(Graphics g, String text, int userX, int userY, int align) {
        int glyphIndex;
        int x = userX;
        int y = userY;
        int glyph;
        int screenWidth = GameCanvas2.screenWidth;
        int tabW = screenWidth / 8;
        // This local glyphWidth is the advance for the current character; this.glyphWidth stays
        // the strip pitch used to locate glyphs.
        int glyphWidth = 0;
        char[] chars;
        // A strip that is not there is rebuilt from the current fill and stroke colors before
        // drawing.
        if (fontImage == null) {
            buildImage(color, shade);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setColor(color);

        boolean inToken = false;
        int length = text.length();

        if ((align & 1) != 0) {
            // Centred text wraps to the full maxWidth, right-aligned text to the room left of x and
            // left-aligned text to maxWidth minus the start x. maxWidth is static, so every font
            // shares it.
            chars = (align & 0x80) != 0 ? wrapText(text, TextFont.maxWidth) : text.toCharArray();
            x -= measureFrom(chars, 0) >> 1;
        } else if ((align & 8) != 0) {
            chars = (align & 0x80) != 0 ? wrapText(text, userX) : text.toCharArray();
            x -= measureFrom(chars, 0);
        } else
            chars = (align & 0x80) != 0 ? wrapText(text, TextFont.maxWidth - userX) : text.toCharArray();

        if ((align & 2) != 0) {
            y -= measureChars(chars) >> 1;
        }

        // The loop runs over the original text length, which wrapText preserves, so chars and text
        // stay aligned; the token path reads its name from text.
        for (int i = 0; i < length; i++) {
            glyphWidth = 0;
            char ch;
            if ((ch = chars[i]) != '~' && ch != 0x00B6) {
                if (ch != ' ' && !inToken) {
                    // regular glyph path
                    glyph = indexOfChar(ch);
                    glyphIndex = glyph < 0 ? 0 : glyph;
                    glyphWidth = charWidths[glyphIndex];

                    // A run of two or more '[' enters token mode and skips to the last bracket. A
                    // single '[' is drawn as an ordinary glyph.
                    if (ch == '[') {
                        int j = i;
                        while (j < length && chars[j] == '[') {
                            j++;
                        }
                        if (j - i >= 2) {
                            i = j - 1;
                            inToken = true;
                            glyphWidth = 0;
                            tokenName = "";
                        }
                    }

                    // Characters not in the charset advance by glyph 0's width but are not drawn,
                    // and nothing is drawn above y 0. The clip is reset to the caller's before
                    // narrowing, so each glyph shows only its own charWidths pixels of the strip.
                    if (!inToken && glyph >= 0 && y >= 0) {
                        g.setClip(clipX, clipY, clipW, clipH);
                        g.clipRect(x, y, glyphWidth, glyphHeight);
                        g.drawImage(fontImage, x - this.glyphWidth * glyph, y, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    if (inToken) {
                        glyphWidth = 0;
                        // token (e.g. icon tag) path
                        if (ch != ']') {
                            // The token name builds up in tokenName, a field reused by every
                            // call.
                            tokenName += text.charAt(i);
                        } else {
                            int j = i;
                            while (j < length && chars[j] == ']') {
                                j++;
                            }
                            // Two or more ']' close the token; a single ']' inside a token is left
                            // out of the name.
                            if (j - i >= 2) {
                                i = j - 1;
                                inToken = false;
                                String frame = null;
                                int colon;
                                if ((colon = tokenName.indexOf(":")) > 0) {
                                    frame = tokenName.substring(colon + 1);
                                    tokenName = tokenName.substring(0, colon);
                                }
                                ImageSprite icon;
                                if ((icon = (ImageSprite)GameCanvas2.imageCache.get(tokenName)) != null) {
                                    g.setClip(clipX, clipY, clipW, clipH);
                                    // The frame number is written into the cached sprite itself,
                                    // so it stays set for later draws of that icon.
                                    if (frame != null)
                                        icon.frame = Integer.valueOf(frame).intValue();
                                    // The icon is drawn 4 pixels right of the pen, but the pen
                                    // advances only by frameWidth plus spacing. An unknown name
                                    // draws nothing and advances nothing.
                                    icon.draw(g, x + 4, y, Graphics.LEFT | Graphics.TOP);
                                    glyphWidth = icon.frameWidth;
                                }
                            }
                        }
                    } else {
                        
                        // A space advances half a cell plus spacing.
                        glyphWidth =  this.glyphWidth >> 1;
                    }
                }
            } else if (ch == 0x00B6) { 
                // A pen left of leftMargin snaps there first, then jumps to the next multiple of
                // screenWidth/8. For example, width 240 gives stops every 30, so x 47 moves to 60
                // and x 60 moves to 90.
                glyph = (x-leftMargin);
                if (glyph < 0) 
                    x = leftMargin;
                glyph = (x/tabW);
                glyphIndex = (glyph+1)*tabW;
                x = glyphIndex; 
                continue;
            } else if (y > PictoMIDlet.screenHeight) {
                break;
            } else {
                // A line break returns the pen to userX and re-applies centring or right
                // alignment, using the width of the next line alone.
                x = userX;
                y += glyphHeight;
                if ((align & (1 << 0)) == (1 << 0)) {
                    x -= measureFrom(chars, i+1)>>1;
                    continue;
                } else if ((align & ((1 << 3))) == (1 << 3)) {
                    x -= measureFrom(chars, i+1);
                    continue;
                } else {
                    continue;
                }
            }
            if (glyphWidth <= 0) continue;
            x += glyphWidth + spacing;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawText(Graphics g, String text, int x, int y, int align) {
        drawString(g, text, x, y, align);
    }

    /**
     * Returns the width from offset up to the next '~' or the end, adding spacing after every
     * space, glyph and token. For example, "A B" with A and B 5 wide, glyphWidth 8 and spacing 1
     * gives 6+5+6 = 17.
     */
    private int measureFrom(char[] chars, int offset) {
        int leng = chars.length;
        int width = 0;
        for (int i = offset; i < leng; i++ ) {
            char ch;
            if ((ch = chars[i]) == ' ') {
                width += glyphWidth >> 1;
            } else if (ch == '~') {
                break;
            } else if (ch == '[' && i+1 < leng && chars[i + 1] == '[') {
                i += 2;   // skip both opening brackets
                String token = "";
                while (i < chars.length - 1) {
                    if (chars[i] == ']' && chars[i + 1] == ']') break;
                    token += chars[i];
                    i++;
                }
                i++;   // the loop's step passes the second closing bracket
                int colon;
                if ((colon = token.indexOf(":")) > 0) {
                    token = token.substring(0, colon);
                }
                ImageSprite cached;
                if ((cached = (ImageSprite)GameCanvas2.imageCache.get(token)) != null) {
                    width += cached.frameWidth;
                }
            } else {
                int index = indexOfChar( ch);
                index = index < 0 ? 0 : index;
                width += charWidths[index];
            }
            width += spacing;

        }
        return width;
    }

    public final int measureString(String l){
        return measureFrom(l.toCharArray(), 0);
    }

    /**
     * Gives one glyphHeight per line, counting each '~' as a new line; for example, two '~' give 3
     * × glyphHeight.
     */
    public final int measureChars(char[] l) {
        int height = glyphHeight;
        for (int i = 0; i < l.length; i++) {
            if (l[i] == '~') height += glyphHeight;
        }
        return height;
    }

    /**
     * Assembled by drawString while inside a token and emptied at each token start.
     */
    public String tokenName;

    /**
     * Looks c up in the charset, falling back to the opposite case of a letter. It returns -1 if
     * neither is found, which callers treat as glyph 0.
     */
    private int indexOfChar(char c) {
        int idx = charset.indexOf( c);
        if (idx >= 0)
            return idx;
        else if (Character.isLowerCase(c))
            return charset.indexOf(Character.toUpperCase(c));
        else if (Character.isUpperCase(c))
            return charset.indexOf(Character.toLowerCase(c));
        return idx;
    }
}
