/*
 * Starts the program once in this JVM and drives it through its own AWT components, checking the
 * grid, rules, tools, menus, pause and step controls, the canvas fit and how the program exits.
 * Each action helper dispatches its event on the event thread through fire, then calls drained, so
 * the runner has applied the resulting command before the test asserts anything. Every test shares
 * the same program, so a test that changes the rule or delay sets it back before returning. The
 * exit test starts a child JVM whose entry point is this class's main.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program as HexParity.main does and drives it through its own components. All its
 * state is static, so one program serves every test in this JVM.
 */
public class HexParityTest {
   static Frame frame;
   /**
    * Captured before any test runs, because later tests resize the grid.
    */
   static int startCols, startRows;

   @BeforeClass
   public static void startProgram() {
      HexParity.main(new String[0]);
      // The tests take the program's window to be the first frame the JVM reports.
      frame = Frame.getFrames()[0];
      startCols = HexLife.cols;
      startRows = HexLife.rows;
   }

   // A child JVM: starts the program, then quits from the File menu or closes the window.
   public static void main(String[] args) throws Exception {
      // Shutdown hooks run on System.exit, so the child's log records runFinished however it exits
      // normally.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("runFinished=" + HexParity.runFinished)));
      HexParity.main(new String[0]);
      Frame window = Frame.getFrames()[0];
      // The tests treat the first item of the first menu as Quit.
      MenuItem quit = window.getMenuBar().getMenu(0).getItem(0);
      // Queued on the event thread; the child's main thread then ends, and the child stays alive
      // until the program exits.
      EventQueue.invokeLater(() -> {
         if (args[0].equals("quit"))
            quit.dispatchEvent(new ActionEvent(quit, ActionEvent.ACTION_PERFORMED, quit.getActionCommand()));
         else
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      });
   }

   /**
    * Polls every 2 ms; fail throws, so a condition still false after 10 seconds ends the test.
    */
   static void waitFor(String what, BooleanSupplier condition) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
         Thread.sleep(2);
      }
   }

   /**
    * invokeAndWait returns only after the component's listeners have run on the event thread, so
    * callers see their effects.
    */
   static void fire(Component target, AWTEvent event) throws Exception {
      EventQueue.invokeAndWait(() -> target.dispatchEvent(event));
   }

   // The runner empties the queue once it has applied every command, then may still requeue a
   // held drag at the last point: wait for its next pass, which swaps the grids, to finish that.
   static void drained() throws Exception {
      waitFor("the runner applies the commands", () -> HexParity.commandCount == 0);
      // The reference changes when the runner swaps the grids, so an old reference marks a
      // completed pass.
      int[][] cells = HexLife.cells;
      waitFor("the runner's next pass", () -> HexLife.cells != cells && HexParity.commandCount == 0);
   }

   static void press(Button button) throws Exception {
      // Carries the button's action command, as a real click would.
      fire(button, new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
      drained();
   }

   static void pick(OptionChoice menu, String label) throws Exception {
      // select sets the shown item without firing an ItemEvent, so the event is sent by hand,
      // after the listener can already read the new selection.
      menu.choice.select(label);
      fire(menu.choice, new ItemEvent(menu.choice, ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED));
      drained();
   }

   static void setPaused(boolean paused) throws Exception {
      // No event and no wait when the box already shows the wanted state.
      if (HexParity.pausedBox.getState() != paused) {
         HexParity.pausedBox.setState(paused);
         fire(HexParity.pausedBox, new ItemEvent(HexParity.pausedBox, ItemEvent.ITEM_STATE_CHANGED,
               HexParity.pausedBox.getLabel(), paused ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
         drained();
      }
   }

   // Sends a mouse event at the canvas pixel that the canvas maps to cell (x, y). The pixel is found
   // on the event thread, where the canvas' paint sets its offsets in two steps.
   static void mouse(int id, int x, int y) throws Exception {
      // Before the canvas fits, its offsets and cell size may still belong to the previous grid.
      waitFor("the canvas fits the grid", HexParityTest::fitted);
      EventQueue.invokeAndWait(() -> {
         // Walks down from the top offset to the first pixel whose rowAt, shifted right once,
         // reaches y; for y = 0 that is offsetY itself.
         int pixelY = HexCanvas.offsetY;
         while (HexParity.canvas.rowAt(pixelY) >> 1 < y) pixelY++;
         // The x pixel is two half cells per column: with offsetX 10, halfCell 4 and x = 3 it is
         // 34. A drag carries the left-button-down mask, as a real drag does.
         HexParity.canvas.dispatchEvent(new MouseEvent(HexParity.canvas, id, System.currentTimeMillis(),
               id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0,
               HexCanvas.offsetX + 2 * x * HexLife.halfCell, pixelY, 1, false, MouseEvent.BUTTON1));
      });
   }

   static void click(int x, int y) throws Exception {
      mouse(MouseEvent.MOUSE_PRESSED, x, y);
      mouse(MouseEvent.MOUSE_RELEASED, x, y);
      drained();
   }

   /**
    * Counts the low bit of each cell, read from one grid reference so a swap during the count
    * cannot mix two grids.
    */
   static int count() {
      int[][] cells = HexLife.cells;
      int live = 0;
      for (int[] column : cells) for (int cell : column) live += cell & 1;
      return live;
   }

   static void stepOnce() throws Exception {
      int before = HexLife.frameCounter;
      HexParity.stepField.setText("1");
      press(HexParity.stepButton);
      // The step is done only when stepping is set, exactly one generation has passed and the
      // label is back to Step.
      waitFor("one step", () -> HexParity.stepping != 0 && HexLife.frameCounter == before + 1
            && HexParity.stepButton.getLabel().equals("Step"));
   }

   static void resize(String x, String y) throws Exception {
      HexParity.widthField.setText(x);
      HexParity.heightField.setText(y);
      press(HexParity.resizeButton);
   }

   // The canvas has rebuilt its buffer for the current grid and centred it.
   static boolean fitted() {
      int size = HexLife.cellSize;
      // Margins on each side of the buffer, used to check that it is centred.
      int left = HexCanvas.offsetX, right = HexCanvas.canvasWidth - left - HexCanvas.bufferWidth;
      int top = HexCanvas.offsetY, bottom = HexCanvas.canvasHeight - top - HexCanvas.bufferHeight;
      // The buffer is one cell per column plus half a cell for the shifted odd rows: 87 columns of
      // size 6 give 522 + 3 = 525.
      return size == HexCanvas.cellSize && HexCanvas.canvasWidth == HexParity.canvas.getWidth()
            && HexCanvas.bufferWidth == HexLife.cols * size + (size >> 1)
            && Math.abs(left - right) <= size && Math.abs(top - bottom) <= size;
   }

   @Test
   public void startShowsTheGridAndControlsAndRunsGenerations() throws Exception {
      assertEquals(87, startCols);
      assertEquals(82, startRows);
      assertEquals(new Dimension(760, 640), frame.getSize());
      Rectangle grid = HexParity.canvas.getBounds();
      assertTrue(grid.width > 300 && grid.height > 300);
      // The control panel lies right of the grid and the bottom panel below it.
      assertTrue(HexParity.controlPanel.getX() >= grid.x + grid.width && HexParity.controlPanel.getHeight() > 0);
      assertTrue(HexParity.bottomPanel.getY() >= grid.y + grid.height && HexParity.bottomPanel.getWidth() > 0);
      assertEquals("single point", HexParity.startChoice.choice.getSelectedItem());
      assertEquals("parity", HexParity.ruleChoice.choice.getSelectedItem());
      setPaused(false);
      int shown = Integer.parseInt(HexParity.generationLabel.getText().trim());
      // More than 32 generations must show, and the time label must have left its starting text.
      waitFor("the labels update", () -> Integer.parseInt(HexParity.generationLabel.getText().trim()) > shown + 32
            && !HexParity.timeLabel.getText().equals("0  "));
   }

   @Test
   public void eachRuleStepsOneCellAlikeInsideAndOnTheWrappingEdges() throws Exception {
      setPaused(true);
      pick(HexParity.toolChoice, "a pencil");
      pick(HexParity.clickChoice, "set");
      String[] rules = {"parity", "life", "splodge", "fast crystal", "slow crystal", "snowflake"};
      // A lone cell and its six neighbours all sum to 1: the rule gives 1 to all seven, 0 to
      // all, or keeps each as it was.
      int[] expected = {7, 0, 1, 7, 0, 7};
      // Centre, top-left corner and middle of the right edge, so the edge cases need wrapped
      // neighbours.
      int[][] places = {{HexLife.cols / 2, HexLife.rows / 2}, {0, 0}, {HexLife.cols - 1, HexLife.rows / 2}};
      for (int rule = 0; rule < rules.length; rule++) {
         pick(HexParity.ruleChoice, rules[rule]);
         for (int[] place : places) {
            press(HexParity.clearButton);
            click(place[0], place[1]);
            assertEquals(1, count());
            stepOnce();
            assertEquals(rules[rule] + " at " + place[0] + "," + place[1], expected[rule], count());
         }
      }
      // Puts the default rule back for the tests that follow.
      pick(HexParity.ruleChoice, "parity");
   }

   @Test
   public void startMenuClearsAndStampsThePatternNearTheMiddle() throws Exception {
      setPaused(true);
      pick(HexParity.clickChoice, "set");
      // A cell at the corner that stamping must clear, so a count of 13 proves the clear.
      click(0, 0);
      pick(HexParity.startChoice, "line");
      // With 82 rows y is 41, and with 87 columns x is 39150 >>> 10 = 38; the line runs from x to
      // x + 12 on row y.
      int y = (512 * HexLife.rows) >>> 10, x = (450 * HexLife.cols) >>> 10;
      assertEquals(13, count());
      for (int i = 0; i < 13; i++) assertEquals(1, HexLife.cells[x + i][y]);
      pick(HexParity.startChoice, "single point");
      assertEquals(1, count());
      // 512/1024 halves the width: 87 columns put the point at column 43.
      assertEquals(1, HexLife.cells[(512 * HexLife.cols) >>> 10][y]);
   }

   @Test
   public void toolsDrawSetClearAndRandomiseAndStayInsideTheGrid() throws Exception {
      setPaused(true);
      press(HexParity.clearButton);
      pick(HexParity.toolChoice, "a pencil");
      pick(HexParity.clickChoice, "set");
      // A drag draws a line back to the last point.
      mouse(MouseEvent.MOUSE_PRESSED, 2, 4);
      // A drag from column 2 to 8 fills the seven cells between them.
      mouse(MouseEvent.MOUSE_DRAGGED, 8, 4);
      mouse(MouseEvent.MOUSE_RELEASED, 8, 4);
      drained();
      assertEquals(7, count());
      for (int x = 2; x <= 8; x++) assertEquals(1, HexLife.cells[x][4]);
      // Column cols is one past the last, so the count staying at 7 shows the click neither draws
      // nor wraps.
      click(HexLife.cols, 4);
      assertEquals(7, count());
      pick(HexParity.clickChoice, "clear");
      click(5, 4);
      assertEquals(0, HexLife.cells[5][4]);
      assertEquals(6, count());

      // Potato printing at a corner stays inside the grid rather than wrapping to the far edges.
      press(HexParity.clearButton);
      pick(HexParity.toolChoice, "potato printing");
      pick(HexParity.clickChoice, "set");
      click(0, 0);
      int printed = count();
      // A corner print fits in nine rows and columns, as the first one covers 0 to 8.
      int right = HexLife.cols - 9, bottom = HexLife.rows - 9;
      click(HexLife.cols - 1, HexLife.rows - 1);
      int full = count();
      assertTrue(printed > 20 && full > printed && HexLife.cells[HexLife.cols - 1][HexLife.rows - 1] == 1);
      for (int x = 0; x < HexLife.cols; x++)
         for (int y = 0; y < HexLife.rows; y++)
            if (HexLife.cells[x][y] != 0) assertTrue(x + "," + y, (x <= 8 && y <= 8) || (x >= right && y >= bottom));
      pick(HexParity.clickChoice, "randomise");
      click(0, 0);
      // Randomising over the first print changes some of its cells but not all, and leaves the far
      // print alone.
      assertTrue(count() < full && count() > full - printed);

      // Holding the aerosol still keeps spraying each pass; the delay keeps it from filling up
      // between two looks.
      press(HexParity.clearButton);
      pick(HexParity.delayChoice, "20");
      pick(HexParity.toolChoice, "an aerosol");
      pick(HexParity.clickChoice, "set");
      mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
      waitFor("the first spray", () -> count() > 0);
      int sprayed = count();
      waitFor("more spray while held", () -> count() > sprayed);
      mouse(MouseEvent.MOUSE_RELEASED, 10, 10);
      // Puts the delay back so later waits stay short.
      pick(HexParity.delayChoice, "0");
   }

   @Test
   public void sizeMenuRestartsTheGridAndRefitsTheCanvas() throws Exception {
      setPaused(true);
      // The size labels end in a space; the new grid restarts with the single point.
      pick(HexParity.sizeChoice, "63x64 ");
      assertEquals(63, HexLife.cols);
      assertEquals(64, HexLife.rows);
      assertEquals(1, count());
      waitFor("the canvas fits the grid", HexParityTest::fitted);
   }

   @Test
   public void resizeTakesXAndYAndFallsBackTo31By32() throws Exception {
      setPaused(true);
      // A width that is not a number becomes 31 while the given height is kept.
      resize("x", "36");
      assertEquals(31, HexLife.cols);
      assertEquals(36, HexLife.rows);
      waitFor("the canvas fits the grid", HexParityTest::fitted);
      // Both sizes fit the same cell size here, so the canvas must refit without a size change.
      resize("30", "y");
      assertEquals(30, HexLife.cols);
      assertEquals(32, HexLife.rows);
      waitFor("the canvas fits the grid", HexParityTest::fitted);
      // A size below 1 falls back the same way, and the runner keeps going.
      resize("0", "-1");
      assertEquals(31, HexLife.cols);
      assertEquals(32, HexLife.rows);
   }

   @Test
   public void pausedBoxHoldsTheGenerationAndEnablesStepOnlyWhilePaused() throws Exception {
      setPaused(false);
      // Stepping is only offered while paused.
      assertFalse(HexParity.stepButton.isEnabled());
      setPaused(true);
      assertTrue(HexParity.stepButton.isEnabled());
      int held = HexLife.frameCounter;
      press(HexParity.clearButton);
      // Clearing while paused advances no generation.
      assertEquals(held, HexLife.frameCounter);
      setPaused(false);
      waitFor("generations resume", () -> HexLife.frameCounter > held);
   }

   @Test
   public void stepRunsTheStepSizeThenPausesAndCancelStopsIt() throws Exception {
      setPaused(true);
      int before = HexLife.frameCounter;
      HexParity.stepField.setText("5");
      press(HexParity.stepButton);
      waitFor("five steps", () -> HexParity.stepping != 0 && HexParity.stepButton.getLabel().equals("Step"));
      assertEquals(before + 5, HexLife.frameCounter);

      // Far more steps than run during the test, so the step is still going when the labels are
      // checked.
      HexParity.stepField.setText("100000000");
      press(HexParity.stepButton);
      assertEquals("Cancel", HexParity.stepButton.getLabel());
      Component[] locked = {HexParity.pausedBox, HexParity.clearButton, HexParity.randomiseButton, HexParity.restartButton};
      for (Component c : locked) assertFalse(c.isEnabled());
      // A second press while stepping cancels it.
      press(HexParity.stepButton);
      int cancelled = HexLife.frameCounter;
      assertEquals("Step", HexParity.stepButton.getLabel());
      for (Component c : locked) assertTrue(c.isEnabled());
      press(HexParity.clearButton);
      // After the cancel the runner stays paused.
      assertEquals(cancelled, HexLife.frameCounter);

      // A step size that is not a number runs one step.
      HexParity.stepField.setText("many");
      press(HexParity.stepButton);
      waitFor("one step", () -> HexLife.frameCounter == cancelled + 1 && HexParity.stepping != 0);
   }

   @Test
   public void clearRandomiseAndRestartButtons() throws Exception {
      setPaused(true);
      press(HexParity.clearButton);
      press(HexParity.randomiseButton);
      int random = count();
      // A random fill is expected to leave well under half the cells live.
      assertTrue(random > 1 && random < HexLife.cols * HexLife.rows / 2);
      press(HexParity.restartButton);
      assertEquals(1, count());
      press(HexParity.clearButton);
      assertEquals(0, count());
   }

   @Test
   public void showDrawsOneFrameInFourAndDelayWaitsAfterEachShownFrame() throws Exception {
      setPaused(true);
      pick(HexParity.showChoice, "one frame in four");
      int before = HexLife.frameCounter;
      setPaused(false);
      int[] shown = {0};
      waitFor("a shown frame", () -> (shown[0] = Integer.parseInt(HexParity.generationLabel.getText().trim())) > before);
      // Only every fourth generation is shown, so the label holds a multiple of 4.
      assertEquals(0, shown[0] % 4);

      pick(HexParity.showChoice, "every frame");
      pick(HexParity.delayChoice, "20");
      int start = HexLife.frameCounter;
      long began = System.currentTimeMillis();
      waitFor("ten frames", () -> HexLife.frameCounter >= start + 10);
      // Ten frames with a 20 ms delay take at least 200 ms; the check allows 20 ms less.
      assertTrue(System.currentTimeMillis() - began >= 180);
      pick(HexParity.delayChoice, "0");
   }

   @Test
   public void mutationAndRadiationThinAFullGrid() throws Exception {
      setPaused(true);
      // Prints at columns and rows 3, 9, 15 and 21, sixteen in all, cover the 24 by 24 grid.
      resize("24", "24");
      pick(HexParity.ruleChoice, "parity");
      OptionChoice[] menus = {HexParity.radiationChoice, HexParity.mutationChoice};
      // Each menu's label that turns the effect on, then the label that turns it off again.
      String[][] labels = {{"6 ", "0 "}, {"very high", "zero"}};
      for (int i = 0; i < menus.length; i++) {
         // Potato prints fill the grid, and a full grid stays full under parity.
         pick(HexParity.toolChoice, "potato printing");
         pick(HexParity.clickChoice, "set");
         for (int x = 3; x < 24; x += 6)
            for (int y = 3; y < 24; y += 6) click(x, y);
         assertEquals(24 * 24, count());
         pick(menus[i], labels[i][0]);
         setPaused(false);
         waitFor(labels[i][0] + " thins the grid", () -> count() < 24 * 24);
         setPaused(true);
         pick(menus[i], labels[i][1]);
      }
   }

   @Test
   public void displayCellsDrawsLiveAndDeadCells() throws Exception {
      setPaused(true);
      pick(HexParity.sizeChoice, "31x32 ");
      pick(HexParity.toolChoice, "a pencil");
      pick(HexParity.clickChoice, "set");
      press(HexParity.clearButton);
      click(3, 3);
      pick(HexParity.displayChoice, "cells");
      // needsRedraw clears once the canvas has drawn the whole grid.
      waitFor("a full redraw", () -> !HexLife.needsRedraw);
      BufferedImage drawn = (BufferedImage) HexCanvas.buffer;
      int half = HexLife.halfCell;
      // Odd rows sit half a cell right.
      assertEquals(0xe0e0e0, drawn.getRGB(3 * HexLife.cellSize + 2 * half, 3 * HexLife.hexHeight + half) & 0xffffff);
      // The centre of dead cell (5, 2) on an even row reads 0x404040.
      assertEquals(0x404040, drawn.getRGB(5 * HexLife.cellSize + half, 2 * HexLife.hexHeight + half) & 0xffffff);
   }

   @Test
   public void resizingTheWindowRefitsAndCentresTheGrid() throws Exception {
      setPaused(true);
      int cell = HexCanvas.cellSize;
      EventQueue.invokeAndWait(() -> frame.setSize(1100, 900));
      // A larger window gives a larger cell size, and the grid must refit and centre.
      waitFor("the grid refits", () -> HexCanvas.cellSize > cell && fitted());
      EventQueue.invokeAndWait(() -> frame.setSize(760, 640));
      // Restoring the window size restores the original cell size.
      waitFor("the grid refits", () -> HexCanvas.cellSize == cell && fitted());
   }

   @Test
   public void quitStopsTheRunnerAndExitsAndClosingTheWindowExits() throws Exception {
      for (String how : new String[] {"quit", "close"}) {
         File log = File.createTempFile("hexparity", ".out");
         // Runs this class's main in a new JVM with the same Java and class path, its output in
         // the temp file.
         Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
               System.getProperty("java.class.path"), "HexParityTest", how).redirectErrorStream(true).redirectOutput(log).start();
         boolean ended = child.waitFor(30, TimeUnit.SECONDS);
         // Ends the child if it is still running after 30 seconds.
         child.destroyForcibly();
         String out = new String(Files.readAllBytes(log.toPath()));
         // Checked before exitValue, which throws for a child that has not ended.
         assertTrue(how + ": " + out, ended);
         assertEquals(how + ": " + out, 0, child.exitValue());
         // Only Quit is required to have stopped the runner before exiting.
         if (how.equals("quit")) assertTrue(out, out.contains("runFinished=1"));
      }
   }
}
