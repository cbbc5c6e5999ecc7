/*
 * Exits the whole JVM with status 0 when its window is closed, and does nothing when the window is
 * minimised or restored.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloser
	extends WindowAdapter
{
	public WindowCloser(AppletFrame targetFrame) {}
	
	public final void windowIconified(WindowEvent event) {}
	public final void windowDeiconified(WindowEvent event) {}
	
	public final void windowClosing(WindowEvent event) {System.exit(0);}
}
