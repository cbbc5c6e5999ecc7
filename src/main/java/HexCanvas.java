/*
 * Shows the hex grid by copying an off-screen image, centred, onto the canvas, and turns mouse
 * events into grid commands. update works out a cell size from the canvas and grid size. When that
 * size changes, it blanks the canvas, hands the size to HexLife and calls createBuffer, which
 * rebuilds the image and flags a full redraw. Mouse handlers map pixels to column and row in
 * half-cell units and enqueue touch, draw or drag commands on HexParity. The buffer and geometry
 * fields are static, so every instance shares them.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class HexCanvas extends Canvas implements MouseListener, MouseMotionListener {
   public static Image buffer;
   public static Graphics bufferGraphics;
   public Dimension canvasSize;
   public static int offsetX = 4, offsetY = 4;
   public static int bufferWidth, bufferHeight, canvasWidth, canvasHeight;
   public static int cellWidth, cellHeight, lastCellSize = -99, cellSize;
   
   /**
    * Staggered rows overlap by a quarter cell and odd rows shift half a cell right. For example,
    * 64 by 64 cells of size 8 give 516 by 386 pixels instead of 512 by 512.
    */
   public final void createBuffer() {
      bufferWidth = HexLife.cols * HexLife.cellSize;
      bufferHeight = HexLife.rows * HexLife.cellSize;
      if (HexLife.usesStagger() != 0) {
         bufferHeight = bufferHeight - (bufferHeight >>> 2) + (HexLife.cellSize >>> 2);
         bufferWidth += (HexLife.cellSize >>> 1);
      }
      buffer = createImage(bufferWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
      HexLife.needsRedraw = true;
   }
   
   public final void update(Graphics g) {
       canvasSize = getSize();
       canvasWidth = canvasSize.width;
       canvasHeight = canvasSize.height;
       // Plain sizes round down to even. Staggered widths round to a multiple of four, and the
       // height is divided by three then multiplied by four because each row adds three quarters
       // of a cell; for example, a 400-pixel height with 64 rows gives 8.
       cellWidth = (((canvasWidth / HexLife.cols) >>> 1) << 1);
       cellHeight = (((canvasHeight / HexLife.rows) >>> 1) << 1);
       if (HexLife.usesStagger() != 0) {
           cellWidth = (((canvasWidth / HexLife.cols) >>> 2) << 2);
           cellHeight = (((canvasHeight / 3 / HexLife.rows) <<  2) );
       }
       cellSize = (cellWidth > cellHeight ? cellHeight : cellWidth);
       if (cellSize != lastCellSize) {
           g.setColor(Color.black);
           g.fillRect(0,0, 9999,9999);
           lastCellSize = cellSize;
          HexLife.setCellSize(cellSize);
          createBuffer();
          HexLife.needsRedraw = true;
       }
       // Centres the buffer. Staggered grids move down by an eighth of the full height, half of
       // the quarter the buffer loses; for example, a 400-pixel canvas with 64 rows of size 4
       // gives 104.
       offsetX = (canvasWidth >> 1) - ((
               (HexLife.cellSize * HexLife.cols) +
               (HexLife.cellSize >>> 1)) >>> 1);
       offsetY = (canvasHeight >> 1) - ((
               (HexLife.cellSize * HexLife.rows) +
               (HexLife.cellSize >>> 2)) >>> 1);
       if (HexLife.usesStagger() != 0)
           offsetY += (HexLife.cellSize * HexLife.rows) >>> 3;
       // The copy is skipped when frameCounter shares a bit with showEvery, unless stepping is
       // set.
       if(!((HexLife.frameCounter & HexParity.showEvery) != 0) || (HexParity.stepping != 0))
           g.drawImage(buffer, offsetX, offsetY, this);
   }
  
   public final void paint(Graphics g) {
      update(g);
   }
   
   /**
    * Staggered rows are three quarters of a cell apart, so the 4/3 factor undoes that before
    * dividing by halfCell.
    */
   public final int rowAt(int y) {
      if (HexLife.usesStagger() !=0) {
         return (((y - offsetY) * 4 / 3) / HexLife.halfCell);
      } else {
         return ((y - offsetY) / HexLife.halfCell);
      }
   }
   
   public final void mouseReleased(MouseEvent m) {
      HexParity.dragging = 0;
      HexParity.enqueue(HexParity.commandTouch, ((m.getX() - offsetX) / HexLife.halfCell), rowAt(m.getY()));
   }
   
   public final void mousePressed(MouseEvent m) {
      HexParity.dragging = 1;
      HexParity.enqueue(HexParity.commandTouch, ((m.getX() - offsetX) / HexLife.halfCell), rowAt(m.getY()));
   }
   
   public final void mouseDragged(MouseEvent m) {
      HexParity.enqueue(HexParity.commandDraw, ((m.getX() - offsetX) / HexLife.halfCell), rowAt(m.getY()));
   }
   
   public final void mouseClicked(MouseEvent m) {
   }

   public final void mouseEntered(MouseEvent m) {
      HexParity.enqueue(HexParity.commandDrag, ((m.getX() - offsetX) / HexLife.halfCell), rowAt(m.getY()));
   }
   
   public final void mouseExited(MouseEvent m) {
   }
    
   public final void mouseMoved(MouseEvent m) {
   }
   
   public HexCanvas(HexParity parent) {
      addMouseMotionListener(this);
      addMouseListener(this);
   }
}
