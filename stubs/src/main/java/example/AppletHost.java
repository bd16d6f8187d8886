/*
 * Example host, not part of the project: plays the applet viewer, which JDK 17 no longer has. It shows the
 * applet in a window, gives it its parameters through an AppletStub, calls init and start, and stop and
 * destroy when the window is closed.
 * Usage: AppletHost CLASS [name=value ...]
 */
package example;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub
{
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final JFrame frame;
    private final Applet applet;

    public AppletHost(Applet applet, String[] parameters)
    {
        this.applet = applet;
        for (String p : parameters)
        {
            this.parameters.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        frame = new JFrame(applet.getClass().getSimpleName());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
            }
        });
    }

    /** Starts the applet in its window. */
    public JFrame show()
    {
        applet.setStub(this);
        frame.getContentPane().add(applet);
        applet.init();
        applet.start();
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    public static void main(String[] args) throws Exception
    {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        new AppletHost(applet, java.util.Arrays.copyOfRange(args, 1, args.length)).show();
    }

    public boolean isActive()
    {
        return frame.isDisplayable();
    }

    public URL getDocumentBase()
    {
        return getCodeBase();
    }

    public URL getCodeBase()
    {
        try
        {
            return new File(".").getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public AppletContext getAppletContext()
    {
        return null;
    }

    public void appletResize(int width, int height)
    {
        frame.setSize(width, height);
    }
}
