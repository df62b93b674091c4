import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives DiagramNavigation in the stand-in page. In the 202 x 152 applet the 800x400 diagram is
// shrunk at rate 4 to 199 x 99, the 1200x900 one at rate 6 to 199 x 149, and the 120x80 one is
// kept at rate 1 as 119 x 79.
public class DiagramNavigationTest {

    private static final int WHITE = 0xffffffff;
    private static final int BLUE = 0xff0000ff;

    private DiagramPage page;

    @Before
    public void showPage() throws Exception {
        page = new DiagramPage("stubs/diagram-800x400.gif", "stubs/diagram-1200x900.gif",
                               "stubs/diagram-120x80.gif");
        resize(600, 300);
    }

    @After
    public void closePage() {
        page.frame.dispose();
    }

    @Test
    public void startShowsTheScaledThumbnailInABlueBorder() throws Exception {
        assertThumbnail(199, 99);
    }

    @Test
    public void draggingTheSpotScrollsTheImageFrame() {
        drag(10, 10, 30, 20);
        assertEquals(new Point(80, 40), page.imageFrame.getScrollPosition());
    }

    @Test
    public void scrollingTheImageFrameMovesTheSpot() {
        page.imageFrame.setScrollPosition(80, 0);
        assertTrue(onSpot(21, 1));
        assertFalse(onSpot(20, 1));
        page.imageFrame.setScrollPosition(80, 40);
        assertTrue(onSpot(21, 11));
        assertFalse(onSpot(21, 10));
    }

    @Test
    public void resizingTheImageFrameSizesTheSpot() throws Exception {
        resize(500, 250);
        assertSpot(199, 99, 800, 400);
    }

    @Test
    public void switchingToAnotherDiagramAndBack() throws Exception {
        choose(1);
        assertThumbnail(199, 149);
        assertSpot(199, 149, 1200, 900);
        choose(0);
        assertThumbnail(199, 99);
        assertSpot(199, 99, 800, 400);
        // the cached rate 4 is back
        page.imageFrame.setScrollPosition(80, 40);
        assertTrue(onSpot(21, 11));
        assertFalse(onSpot(20, 11));
    }

    // the rate never goes below 1, and the spot is never larger than the thumbnail
    @Test
    public void aSmallDiagramIsNotEnlargedAndItsSpotFitsIt() throws Exception {
        choose(2);
        assertThumbnail(119, 79);
        assertTrue(onSpot(1, 1) && onSpot(119, 79));
        assertFalse(onSpot(120, 79) || onSpot(119, 80));
    }

    @Test
    public void theSpotStaysInsideTheThumbnail() {
        drag(10, 10, 400, 10);
        assertTrue(onSpot(200, 10));
        assertFalse(onSpot(201, 10));

        page.applet.moveSpot(5000, 5000);
        assertTrue(onSpot(200, 100));
        page.applet.moveSpot(-400, -400);
        assertTrue(onSpot(1, 1));
    }

    @Test
    public void onlyAPressOnTheSpotDragsAndTheDragOverridesTheFrame() {
        drag(150, 80, 170, 80);
        assertEquals(new Point(0, 0), page.imageFrame.getScrollPosition());

        // the frame's moveSpot, called as it scrolls, is ignored until the button is released
        mouse(MouseEvent.MOUSE_MOVED, 10, 10);
        mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
        mouse(MouseEvent.MOUSE_DRAGGED, 30, 10);
        page.imageFrame.setScrollPosition(0, 0);
        mouse(MouseEvent.MOUSE_RELEASED, 30, 10);
        assertTrue(onSpot(21, 10));
        assertFalse(onSpot(20, 10));
    }

    private void resize(int width, int height) throws Exception {
        page.frame.setSize(width, height);
        page.frame.validate();
        // the window system's answers and the events they bring are handled first
        new Robot().waitForIdle();
    }

    private void choose(int index) {
        page.choice.select(index);
        page.choice.dispatchEvent(new ItemEvent(page.choice, ItemEvent.ITEM_STATE_CHANGED,
                                                page.choice.getSelectedItem(), ItemEvent.SELECTED));
    }

    private void mouse(int id, int x, int y) {
        page.applet.dispatchEvent(new MouseEvent(page.applet, id, 0, 0, x, y, 1, false));
    }

    private void drag(int fromX, int fromY, int toX, int toY) {
        mouse(MouseEvent.MOUSE_MOVED, fromX, fromY);
        mouse(MouseEvent.MOUSE_PRESSED, fromX, fromY);
        mouse(MouseEvent.MOUSE_DRAGGED, toX, toY);
        mouse(MouseEvent.MOUSE_RELEASED, toX, toY);
    }

    // true if the applet shows the move cursor at x, y
    private boolean onSpot(int x, int y) {
        mouse(MouseEvent.MOUSE_MOVED, x, y);
        return page.applet.getCursor().getType() == Cursor.MOVE_CURSOR;
    }

    // the spot, at the top left, has the share of the thumbnail that the image frame shows of
    // the diagram
    private void assertSpot(int width, int height, int diagramWidth, int diagramHeight) {
        Dimension view = page.imageFrame.getViewportSize();
        int spotW = Math.round((float) width * view.width / diagramWidth);
        int spotH = Math.round((float) height * view.height / diagramHeight);
        assertTrue(onSpot(1, 1) && onSpot(spotW, spotH));
        assertFalse(onSpot(spotW + 1, spotH) || onSpot(spotW, spotH + 1));
    }

    // the diagram is drawn width x height at (1, 1), a white column and row beside it, then the
    // blue border
    private void assertThumbnail(int width, int height) throws Exception {
        BufferedImage shot = painted();
        int x = width - 10;
        int y = height - 10;
        assertNotEquals(WHITE, shot.getRGB(width, y));
        assertEquals(WHITE, shot.getRGB(width + 1, y));
        assertEquals(BLUE, shot.getRGB(width + 2, y));
        assertNotEquals(WHITE, shot.getRGB(x, height));
        assertEquals(WHITE, shot.getRGB(x, height + 1));
        assertEquals(BLUE, shot.getRGB(x, height + 2));
    }

    // what the applet paints, once its thumbnail has loaded: two paints alike, with a colour in
    // them that neither the background, the border nor the spot alone gives
    private BufferedImage painted() throws Exception {
        int[] last = null;
        for (int i = 0; i < 100; i++) {
            BufferedImage shot = new BufferedImage(202, 152, BufferedImage.TYPE_INT_RGB);
            Graphics g = shot.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 202, 152);
            page.applet.paint(g);
            g.dispose();
            int[] pixels = shot.getRGB(0, 0, 202, 152, null, 0, 202);
            if (Arrays.equals(pixels, last)
                && Arrays.stream(pixels).anyMatch(p -> p != WHITE && p != BLUE && p != 0xff000000)) {
                return shot;
            }
            last = pixels;
            Thread.sleep(50);
        }
        throw new AssertionError("the thumbnail was not drawn");
    }
}
