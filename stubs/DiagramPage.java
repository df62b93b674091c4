import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

// A stand-in for the browser and the page that hosted DiagramNavigation, which are gone. One
// Frame holds the applet, at the fixed size that an applet tag gave it, with a Choice of the
// diagrams above it, and the image frame (parent.imageFrame), a ScrollPane that shows the chosen
// diagram at full size. The page is the applet's AppletStub, AppletContext and JavaScript window,
// and calls the applet as the page's scripts did.
//
// Start: java --limit-modules java.desktop -cp target/classes DiagramPage a.gif b.gif ...
// The GIF names are relative to the current directory, the document base.
public class DiagramPage extends JSObject implements AppletStub, AppletContext {

    private static final Pattern SCROLL =
        Pattern.compile("parent\\.imageFrame\\.scroll\\((-?[0-9]+), (-?[0-9]+)\\)");

    final Frame frame = new Frame("Diagram");
    final Choice choice = new Choice();
    final ScrollPane imageFrame = new ScrollPane();
    final DiagramNavigation applet = new DiagramNavigation();
    private final URL documentBase;
    private BufferedImage image;

    // the chosen diagram at full size
    private final Canvas view = new Canvas() {
        public void paint(Graphics g) {
            g.drawImage(image, 0, 0, this);
        }
    };

    public DiagramPage(String... names) throws Exception {
        documentBase = new File("").getAbsoluteFile().toURI().toURL();
        for (String name : names) choice.add(name);
        choice.addItemListener(e -> loadImage());

        imageFrame.add(view);
        imageFrame.getHAdjustable().addAdjustmentListener(e -> scrolled());
        imageFrame.getVAdjustable().addAdjustmentListener(e -> scrolled());
        imageFrame.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                sizeSpot();
            }
        });

        applet.setStub(this);
        applet.setSize(202, 152);
        applet.setPreferredSize(applet.getSize());
        Panel appletPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        appletPanel.add(applet);
        Panel left = new Panel(new BorderLayout());
        left.add(choice, BorderLayout.NORTH);
        left.add(appletPanel, BorderLayout.CENTER);
        frame.add(left, BorderLayout.WEST);
        frame.add(imageFrame, BorderLayout.CENTER);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.setSize(640, 420);
        frame.setVisible(true);

        // as a browser does once the page is showing, after the events that showing it queued
        EventQueue.invokeAndWait(() -> {
            applet.init();
            applet.start();
        });
    }

    public static void main(String[] args) throws Exception {
        // The applet draws its spot and border in XOR mode. The XRender pipeline was seen to
        // lose them after another diagram was chosen; the plain X11 pipeline keeps them.
        System.setProperty("sun.java2d.xrender", "false");
        new DiagramPage(args);
    }

    // the two scripts that the applet sends to parent.imageFrame
    public Object eval(String script) {
        Matcher scroll = SCROLL.matcher(script);
        if (script.equals("parent.imageFrame.loadImage()")) {
            loadImage();
        }
        else if (scroll.matches()) {
            scroll(Integer.parseInt(scroll.group(1)), Integer.parseInt(scroll.group(2)));
        }
        else {
            throw new IllegalArgumentException("unknown script: " + script);
        }
        return null;
    }

    // shows the chosen diagram in the image frame and has the applet show it too
    public void loadImage() {
        String name = choice.getSelectedItem();
        try {
            image = ImageIO.read(new URL(documentBase, name));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        view.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        imageFrame.doLayout();
        view.repaint();

        applet.loadView(name, image.getWidth(), image.getHeight());
        sizeSpot();
        scrolled();
    }

    public void scroll(int x, int y) {
        imageFrame.setScrollPosition(x, y);
    }

    // the spot is redrawn in the applet's paint()
    private void sizeSpot() {
        Dimension size = imageFrame.getViewportSize();
        applet.setSpotSize(size.width, size.height);
        applet.repaint();
    }

    private void scrolled() {
        Point position = imageFrame.getScrollPosition();
        applet.moveSpot(position.x, position.y);
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return documentBase;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    // the applet keeps the size that the page gives it
    public void appletResize(int width, int height) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(List.of(applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
