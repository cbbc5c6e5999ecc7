/*
 * Hosts an applet in its own window: the constructor adds a File menu holding Quit, places the
 * applet in the centre, sizes and shows the frame, then runs init and start; choosing Quit stops
 * the applet and ends the process.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AppletFrame extends Frame implements ActionListener {
   public Applet applet;

   public AppletFrame(String title, Applet theApplet, int w, int h) {
      super(title);
      applet = theApplet;
      MenuBar menuBar = new MenuBar();
      Menu file = new Menu( "File", true );
      menuBar.add( file );
      file.add( "Quit" );
      setMenuBar(menuBar);
      file.addActionListener(this);
      add( "Center", applet );
      setSize( new Dimension(w, h) );
      show();
      // init runs before start, the order the applet lifecycle requires.
      applet.init();
      applet.start();
      // start() adds its components to a frame already showing, so lay them out again.
      validate();
      this.addWindowListener(new WindowCloser(this));
   }
   
   public final void actionPerformed(ActionEvent e) {
      if (e.getActionCommand() == "Quit") {
         applet.stop();
         applet=null;
         System.exit(0);
      }
   }
}
