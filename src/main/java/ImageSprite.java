/*
 * Draws an image, or one equal-width frame cut from a horizontal strip, at a point. The
 * frame-strip constructor splits the image width evenly by the frame count. draw clips the
 * Graphics to one frame-sized rectangle, shifts the whole strip left so the chosen frame lands
 * inside it, and then restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite that can either draw a whole image or one horizontal frame out of a
 * strip.
 */
public class ImageSprite {
    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    public int frame;
    public boolean ready;

    public ImageSprite(Image img) {
        init(img, img != null ? img.getWidth() : 0);
    }

    public ImageSprite(Image img, int numFrames) {
        init(img, img != null ? img.getWidth() / numFrames : 0);
        frameCount = numFrames;
    }

    private void init(Image img, int fw) {
        image = img;
        if (image != null) {
            frameWidth = fw;
            frameHeight = img.getHeight();
        }
        ready = true;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        if (!ready || image == null) return;
        int sx = x;
        int sy = y;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // This is the offset of the current frame in the strip. For example, frame 2 of 16-pixel
        // frames starts at x 32, so the strip is drawn 32 pixels left of sx.
        int srcX = frame * frameWidth;
        // Only the centring flags move the position; any other anchor is treated as left/top.
        if ((anchor & Graphics.HCENTER) != 0) {
            sx = x - (frameWidth >> 1);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            sy = y - (frameHeight >> 1);
        }
        g.clipRect(sx, sy, frameWidth, frameHeight);
        g.drawImage(image, sx - srcX, sy, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
