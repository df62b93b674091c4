package netscape.javascript;

import java.applet.Applet;

// A stand-in for the JavaScript window object that the browser's Java plug-in handed an applet.
// That plug-in is gone, and the JDK's own netscape.javascript (module jdk.jsobject) has no
// getWindow, so this class takes its place, with the members that DiagramNavigation calls. The
// build hides jdk.jsobject with --limit-modules. The window is the page that hosts the applet:
// the stand-in page, DiagramPage, is the applet's AppletContext and extends this class.
public abstract class JSObject {

    // returns the window of the page that hosts the applet
    public static JSObject getWindow(Applet applet) {
        return (JSObject) applet.getAppletContext();
    }

    // runs the script in the window and returns its result
    public abstract Object eval(String script);
}
