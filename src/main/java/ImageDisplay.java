/*
 * Shows one image inside a panel by painting it into an off-screen buffer, then copying that
 * buffer to the screen in one call. Each paint picks a mode: a shrink that fits the image to the
 * panel, a zoom that scales it by a factor, or actual size. While the image is loading, aborted or
 * in error, it shows a status message instead. Mouse press and drag change the translation of one
 * shared AffineTransform, which the draw methods clamp and centre before drawing. The panel is
 * also the ImageObserver for its images, so imageUpdate repaints once loading ends.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

public class ImageDisplay extends JPanel {

    /** Creates new form ImageDisplay */
    public ImageDisplay() {
        initComponents();
        // The panel has not been laid out yet, so this size is 0 by 0; paint compares against it,
        // so the first paint at a real size builds the buffer.
        dim = getSize();
        zero = new Point();
        at = new AffineTransform();
    }

    private void initComponents() {
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        setBackground(Color.WHITE);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                // The press point becomes the anchor that each later drag event measures its
                // movement from.
                setZero(evt.getX(), evt.getY());
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                translate(evt.getX(), evt.getY());
            }
        });
    }


    public void paint(Graphics g) {
        Graphics2D g2D = (Graphics2D) g;
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // The buffer is rebuilt whenever the panel size changes, so it always matches dim, which
        // every draw method uses as the visible area.
        if (!dim.equals(getSize()) || offImage == null) {
            dim = getSize();
            offImage = (BufferedImage)createImage(dim.width, dim.height);
            offGrfx = offImage.createGraphics();
        }
        // Before setImage there is no image, which the toolkit would report as complete.
        int flag = image == null ? 0 : checkImage(image, this);
        // A finished image is drawn even when other bits are also set; among the modes, shrink
        // takes precedence over zoom.
        if ((flag & ImageObserver.ALLBITS) != 0) {
            if(shrink)
                drawShrinkedPicture();
            else if(zoom != 1.0)
                drawZoomPicture();
            else
                drawPicture();
        } else if ((flag & ImageObserver.ABORT) != 0) {
            drawAbort();
        } else if ((flag & ImageObserver.ERROR) != 0) {
            drawError();
        } else {
            drawLoading();
        }
        // Every branch above fills the whole buffer before drawing, so copying it here replaces
        // the previous frame completely.
        g2D.drawImage(offImage, 0, 0, this);
    }

    public void update(Graphics g) {
        // Calls paint directly instead of clearing the background first, since the buffer already
        // covers the panel.
        paint(g);
    }

    /**
     * Returning true asks the toolkit for more updates about this image, and false ends them.
     */
    public boolean imageUpdate(Image image, int flags, int x, int y, int width,
            int height) {
        // Any of these partial-progress bits returns true before ALLBITS is examined.
        if((flags & ImageObserver.HEIGHT) != 0 ||
                (flags & ImageObserver.WIDTH) != 0 ||
                (flags & ImageObserver.FRAMEBITS) != 0 ||
                (flags & ImageObserver.SOMEBITS) != 0)
            return true;
        if((flags & ImageObserver.ALLBITS) != 0) {
            System.out.println("Image complete " + completedCount);
            // Images prepared with this panel as observer also end here; only the one currently
            // shown causes a repaint, though each completion raises completedCount.
            if(image.equals(this.image))
                repaint();
            completedCount++;
            return false;
        } else if ((flags & ImageObserver.ABORT) != 0) {
            System.out.println("Image load aborted...");
            repaint();
            return false;
        } else if ((flags & ImageObserver.ERROR) != 0) {
            System.out.println("Image error...");
            repaint();
            return false;
        }
        return true;
    }

    public void setImage(Image img) {
        image = img;
        // A new image starts from the origin; the draw methods then clamp or centre it.
        at.setToTranslation(0.0, 0.0);
        repaint();
    }

    private void drawError() {
        drawText("Image error.");
    }

    private void drawAbort() {
        drawText("Image load aborted.");
    }

    private void drawLoading() {
        drawText("Loading...");
    }

    private void drawText(String str) {
        Font font = new Font("Helvetica", Font.PLAIN, 14);
        FontMetrics fm = offGrfx.getFontMetrics(font);
        int x = (dim.width-fm.stringWidth( str ))/2;
        // drawString positions the baseline, so y is the top of a centred line box plus the
        // ascent.
        int y = ((dim.height-fm.getHeight())/2)+fm.getAscent();
        offGrfx.setColor(Color.WHITE);
        offGrfx.fillRect(0, 0, dim.width, dim.height);
        offGrfx.setFont(font);
        offGrfx.setColor(Color.BLACK);
        offGrfx.drawString(str, x, y);
    }

    private void drawPicture() {
        double width = image.getWidth(this);
        double height = image.getHeight(this);
        double x = at.getTranslateX();
        double y = at.getTranslateY();
        // Keeps the image edges from leaving the panel: with a 400 by 300 panel and an 800 pixel
        // wide image, x = 50 becomes 0, and x = -500 (right edge at 300) becomes -400.
        if(x > 0.0) { // maximum left position
            x = 0.0;
        } else if(x + width < dim.width) {
            // maximum opposite position
            x = -(width-dim.width);
        }
        if(y > 0.0) { // maximum top position
            y = 0.0;
        } else if (y + height < dim.height) {
            // maximum bottom position
            y = -(height-dim.height);
        }
        // An axis shorter than the panel is centred instead, overriding the clamp; a 200 by 100
        // image in a 400 by 300 panel goes to (100, 100).
        if(width < dim.width && height < dim.height) { //image smaller than display
            x = (dim.width-width)/2.0;
            y = (dim.height-height)/2.0;
        }else if(width >= dim.width && height < dim.height) { //wider
            y = (dim.height-height)/2.0;
        }else if(width < dim.width && height >= dim.height) { //taller
            x = (dim.width-width)/2.0;
        }
        // The clamped position is stored back, so the next drag continues from where the image is
        // actually drawn.
        at.setToTranslation(x, y);
        offGrfx.setColor(Color.WHITE);
        offGrfx.fillRect(0, 0, dim.width, dim.height);
        offGrfx.drawImage(image, at, this);
    }

    private void drawShrinkedPicture() {
        double width = image.getWidth(this);
        double height = image.getHeight(this);
        // Scale stays 1.0 when the image already fits, so small images are never enlarged.
        double scale = 1.0;
        if (width > dim.width && height > dim.height) {
            // Fits the width first, then shrinks further if the height still overflows. A 1000 by
            // 500 image in 400 by 300 gets 0.4 (400 by 200); 800 by 900 first gets 0.5 with height
            // 450, so scale becomes 0.5 * 300 / 450, about 0.333, about 267 by 300.
            scale = dim.width/width;
            double newHeight = height*scale;
            if(newHeight > dim.height) {
                scale *= dim.height/newHeight;
            }
        }else if(width > dim.width && height <= dim.height) { //wider
            scale = dim.width/width;
        }else if (width <= dim.width && height > dim.height) { //taller
            scale = dim.height/height;
        }
        width *= scale;
        height *= scale;
        double tx = (dim.width-width)/2.0;
        double ty = (dim.height-height)/2.0;
        // Translation is set before scale so tx and ty stay in panel pixels. The transform is
        // rebuilt on every paint, so dragging has no visible effect in this mode.
        at.setToTranslation(tx, ty);
        at.scale(scale, scale);
        offGrfx.setColor(Color.WHITE);
        offGrfx.fillRect(0, 0, dim.width, dim.height);
        offGrfx.drawImage(image, at, this);
    }

    private void drawZoomPicture() {
        // Clamping and centring use the scaled size, so at zoom 2.0 a 300 by 200 image is treated
        // as 600 by 400.
        double width = image.getWidth(this)*zoom;
        double height = image.getHeight(this)*zoom;
        double x = at.getTranslateX();
        double y = at.getTranslateY();
        if(x > 0.0) { // maximum left position
            x = 0.0;
        } else if(x + width < dim.width) {
            // maximum opposite position
            x = -(width-dim.width);
        }
        if(y > 0.0) { // maximum top position
            y = 0.0;
        } else if (y + height < dim.height) {
            // maximum bottom position
            y = -(height-dim.height);
        }
        if(width < dim.width && height < dim.height) { //image smaller than display
            x = (dim.width-width)/2.0;
            y = (dim.height-height)/2.0;
        }else if(width >= dim.width && height < dim.height) { //wider
            y = (dim.height-height)/2.0;
        }else if(width < dim.width && height >= dim.height) { //taller
            x = (dim.width-width)/2.0;
        }
        at.setToTranslation(x, y);
        // Scaling after the translation keeps x and y in panel pixels rather than image pixels.
        at.scale(zoom, zoom);
        offGrfx.setColor(Color.WHITE);
        offGrfx.fillRect(0, 0, dim.width, dim.height);
        offGrfx.drawImage(image, at, this);
    }

    public void setZero(int x, int y) {
        zero.move(x, y);
    }

    public void setShrink(boolean shrink) {
        this.shrink = shrink;
        repaint();
    }

    public void translate(int x, int y) {
        // Applies only the movement since the last event and then moves the anchor, so the same
        // distance is never added twice; pressing at (100, 100) and dragging to (110, 95) shifts
        // the image by (10, -5).
        int dx = x - zero.x;
        int dy = y - zero.y;
        // The casts drop any fractional part left by centring.
        int tx = (int) at.getTranslateX() + dx;
        int ty = (int) at.getTranslateY() + dy;
        at.setToTranslation(tx, ty);
        zero.move(x, y);
        repaint();
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        repaint();
    }

    /**
     * Panel size the buffer was built for; all draw methods treat it as the visible area.
     */
    private Dimension dim;
    private BufferedImage offImage;
    private Graphics2D offGrfx;
    /**
     * Holds the pan offset in panel pixels; each draw method rewrites it, adding a scale in shrink
     * and zoom modes, and reads its translation back as the next starting offset.
     */
    private AffineTransform at;
    /**
     * Last mouse position seen by a press or drag.
     */
    private Point zero;
    private boolean shrink;
    private double zoom = 1.0;
    /**
     * Counts completions reported through imageUpdate, whether the image was shown or not.
     */
    private int completedCount = 0;
    private Image image;

}
