import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Hashtable;

import netscape.javascript.JSObject;

// When a diagram is to be shown, ImageFrame has the corresponding
// diagram image loaded using the loadView() method (the image will be
// scaled, if needed, to fit our applet's size and buffered - under a key
// given by relGifFileName parameter).
//
// When the ImageFrame process the image e.g. when the editor scrolls its
// view or zooms its display the moveSpot() and setSpotSize() methods are
// invoked accordingly and the diagram shown is changed.
//
// When the user drags the small black rectangle shown in the applet the
// ImageFrames view is correspondingly scrolled (using the java script
// method scroll()).
public class DiagramNavigation extends Applet {

    /**
     * Keeps everything loadView computes for one image, so that a cached image restores its scaled
     * size, rate and original size together.
     */
    private class ImageInfo  {
        ImageInfo(Image img, int width,  int height, 
                  double rate, int imgW, int imgH) {
            image = img;
            this.width = width;
            this.height = height;
            this.rate = rate;
            this.imgW = imgW;
            this.imgH = imgH;
        }

        int getWidth() {
            return width;
        }

        int getHeight() {
            return height;
        }

        double getRate() {
            return rate;
        }

        Image getImage() {
            return image;
        }

        int getImageWidth() {
            return imgW;
        }

        int getImageHeight() {
            return imgH;
        }

        private int width = 0;
        private int height = 0;
        private int imgW = 0;
        private int imgH = 0;
        private Image image = null;
        private double rate = 1.0;
    }

    private JSObject appletWindow;

    public void init() {
        setBackground(Color.white);
        appletWindow = JSObject.getWindow(this);
        // Two pixels are kept back for the one-pixel border on each side, so the scaled diagram is
        // drawn inside it.
        maxWidth = getSize().width - 2;
        maxHeight = getSize().height - 2;
        addMouseListener(new PressListener(this));
        addMouseMotionListener(new MotionListener(this));
        appletWindow.eval("parent.imageFrame.loadImage()");
    }

    static class PressListener extends MouseAdapter {
        final DiagramNavigation diagram;

        public void mousePressed(MouseEvent e) {
            // A drag starts only if the press lands on the spot. The offset is stored so that the
            // spot keeps its grip point and does not jump to the cursor.
            if (diagram.onSpot) {
                diagram.dragPoint = e.getPoint();
                diagram.dragOffsetX = diagram.dragPoint.x - diagram.spotRect.x;
                diagram.dragOffsetY = diagram.dragPoint.y - diagram.spotRect.y;
            }
        }

        public void mouseReleased(MouseEvent e) {
            diagram.isDragged = false;
        }

        PressListener(DiagramNavigation diagram) {
            this.diagram = diagram;
        }
    }

    static class MotionListener extends MouseMotionAdapter {
        final DiagramNavigation diagram;

        public void mouseMoved(MouseEvent e) {
            // mouseMoved does not fire while a button is held, so onSpot keeps its value for the
            // whole drag.
            if (diagram.spotRect.contains(e.getPoint())) {
                diagram.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                diagram.onSpot = true;
            }
            else {
                diagram.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                diagram.onSpot = false;
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (diagram.onSpot) {
                diagram.isDragged = true;

                // In XOR mode, drawing the spot a second time erases it. It must be erased at its
                // old place before it moves, then drawn at the new place. Otherwise a trail is
                // left behind.
                Graphics gr = diagram.getGraphics();
                gr.setXORMode(Color.white);

                diagram.drawSpot(gr);
                diagram.dragPoint = e.getPoint();
                diagram.setSpotLocation(e.getX() - diagram.dragOffsetX,
                                        e.getY() - diagram.dragOffsetY);

                diagram.drawSpot(gr);
                gr.dispose();

                try {

                    // This maps thumbnail coordinates back to full image coordinates. The 1
                    // removes the border offset. For example, spot x 21 at rate 4 scrolls to 80.
                    // Script errors are ignored, so the drag goes on.
                    if (diagram.appletWindow != null) {
                        diagram.appletWindow.eval("parent.imageFrame." +
                                                  "scroll(" + 
                                                  Math.round(
                                                             (diagram.spotRect.x - 1.0) * diagram.rate) + 
                                                  ", " + 
                                                  Math.round((diagram.spotRect.y - 1.0) * diagram.rate) + ")");
                    }

                }
                catch (Exception ex) {
                }

            }

        }

        MotionListener(DiagramNavigation diagram) {
            this.diagram = diagram;
        }
    }

    public void paint(Graphics g) {
        g.setPaintMode();

        if (myImage != null) {
            // The image is drawn at (1,1), inside the border.
            g.drawImage(myImage, 1, 1, myWidth, myHeight, this);

        }

        drawSpot(g);

        // a border around the diagram
        g.setColor(Color.blue);
        g.drawRect(0, 0, myWidth + 2, myHeight + 2);
    }

    private void drawSpot(Graphics g) {
        g.setXORMode(Color.white);
        g.setColor(Color.black);
        g.fillRect(spotRect.x, spotRect.y, spotRect.width, spotRect.height);
    }

    // called by imageFrame
    // if relGifFileName image is not buffered it loads it relative to the
    // document base, scales the image to fit our applet's size and buffers
    // the new scaled image under key relGifFileName.
    public void loadView(String relGifFileName, int imgWidth, int imgHeight) {
        // A cached image is reused as is. The sizes passed in are then ignored.
        if (images.containsKey(relGifFileName)) {
            ImageInfo imgInfo =  (ImageInfo) images.get(relGifFileName);
            myImage = imgInfo.getImage();
            myWidth = imgInfo.getWidth();
            myHeight = imgInfo.getHeight();
            rate = imgInfo.getRate();
            imgW = imgInfo.getImageWidth();
            imgH = imgInfo.getImageHeight();
        }
        else { // gif not buffered, loading it relative to the document base

            try {
                Image prepImage = getImage(getDocumentBase(), relGifFileName);
                if (prepImage == null) return;

                imgW = imgWidth;
                imgH = imgHeight;

                // Neither ratio may go below 1, so images are shrunk but never enlarged. For
                // example, an 800x400 image in a 200x100 area gives rate 4, myWidth 199 and
                // myHeight 99.
                double wRate = (double) imgW / maxWidth;
                if (wRate <  1) wRate = 1;
                double hRate = (double) imgH / maxHeight;
                if(hRate < 1) hRate = 1;

                rate = Math.max(wRate, hRate);

                myHeight = ((int) Math.round(imgH / rate)) - 1;
                myWidth = ((int) Math.round(imgW / rate)) - 1;
                myImage = prepImage.getScaledInstance(myWidth, myHeight,
                                                      Image.SCALE_SMOOTH);
                prepImage.flush();
            }
            catch (OutOfMemoryError e) {
                // Nothing is cached and no previous diagram is shown, so a later call tries again.
                myImage = null;
                return;
            }

            if (myHeight > 1 && myWidth > 1) {
                ImageInfo imgInfo = new ImageInfo(myImage, 
                                                  myWidth, 
                                                  myHeight, 
                                                  rate, 
                                                  imgW, 
                                                  imgH);
                images.put(relGifFileName, imgInfo);
            }

        }

    }

    // the small black rectangle, spotRect, is redrawn in paint()

    public void setSpotSize(int diagAreaWidth, int diagAreaHeight) {
        // The spot has the same share of the thumbnail as the visible area has of the full image.
        // For example, imgW 800, a view 400 wide and myWidth 199 give spotW 100. It is clamped to
        // the thumbnail and to at least 1.
        double wDiagRate = (double) imgW / diagAreaWidth;
        double hDiagRate = (double) imgH / diagAreaHeight;
        int spotW = (int) Math.round(myWidth / wDiagRate);
        int spotH = (int) Math.round(myHeight / hDiagRate);
        spotW = Math.min(spotW, myWidth);
        spotH = Math.min(spotH, myHeight);

        if (spotW <= 1) spotW = 1;
        if (spotH <= 1) spotH = 1;

        spotRect.setSize(spotW, spotH);

        // adjust the small black rectangle's
        // location if needed
        int dx = (myWidth + 2) - spotRect.x - spotRect.width;
        int dy = (myHeight + 2) - spotRect.y - spotRect.height;

        if (dx >= 0) dx = 0;

        if (dy >= 0) dy = 0;

        if ((dx < 0) || (dy < 0)) moveSpotRelative(dx, dy);

    }

    // changes the small black rectangle's location
    // (invoked from ImageFrame)
    public void moveSpot(int leftScr, int topScr) {
        // Updates from the frame are ignored during a drag, so they do not fight the user's
        // movement.
        if (!isDragged)  {
            Graphics gr = getGraphics();
            gr.setXORMode(Color.white);

            drawSpot(gr);

            // This is the inverse of the scroll mapping. For example, leftScr 80 at rate 4 gives x
            // 21.
            int locX = ((int) Math.round(leftScr / rate)) + 1;
            int locY = ((int) Math.round(topScr / rate)) + 1;

            setSpotLocation(locX, locY);

            drawSpot(gr);
            gr.dispose();
        }
    }

    private void moveSpotRelative(int dx, int dy) {
        if (!isDragged) {
            Graphics gr = getGraphics();
            gr.setXORMode(Color.white);

            drawSpot(gr);

            setSpotLocation(spotRect.x + dx, spotRect.y + dy);

            drawSpot(gr);

            gr.dispose();
        }
    }

    // puts the small black rectangle, spotRect, entirely in
    // the diagram area
    private void setSpotLocation(int x, int y) {
        int locX = x;
        int locY = y;

        // The spot's x is kept within 1 and myWidth + 2 - width, and its y within the matching
        // height bounds.
        if (x < 1) {
            locX = 1;
        }
        else if ((x + spotRect.width) > (myWidth + 2)) {
            locX = (myWidth + 2) - spotRect.width;
        }

        if (y < 1) {
            locY = 1;
        }
        else if ((y + spotRect.height) > (myHeight + 2)) {
            locY = (myHeight + 2) - spotRect.height;
        }

        spotRect.setLocation(locX, locY);
    }

    // dictionary of images keyed by gif's path and name ("rel/el1.gif")
    private Hashtable images = new Hashtable();
    private Image myImage = null;
    // diagram's image size (width and height) scaled to fit our applet
    private int myWidth = 0;
    private int myHeight = 0;
    // applet's size
    private int maxWidth = 1;
    private int maxHeight = 1;
    // diagrams image size
    private int imgW = 0;
    private int imgH = 0;
    // scaling rate
    private double rate = 1.0;
    // when dragging point relative distance to upper left corner 
    // of the small black rectangle
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    // black small rectangle on the image
    private Rectangle spotRect = new Rectangle();
    // the position of the mouse in drag mode
    private Point dragPoint = new Point();
    // true if when moving the mouse we are within spotRect
    private boolean onSpot = false;
    // true if we are dragging
    private boolean isDragged = false;

}
