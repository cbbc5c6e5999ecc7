/*
 * Runs a hexagonal cellular automaton held wholly in static fields and draws it. step reads cells
 * and writes the next generation into nextCells. For each cell, its value plus its six neighbours'
 * gives a sum, which is looked up in transitionTable under HexParity.ruleIndex; border cells wrap
 * around the grid. randomSpawn and randomDecay then alter nextCells. render paints into a given
 * Graphics either every cell or only those whose low bit differs between the two arrays. init must
 * run before step or render, as it builds the grid, palette and table. col, row and the neighbour
 * fields are scratch state shared by these methods.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.util.Random;

public class HexLife {
   /**
    * Eight-point hexagon outline, refilled for each cell drawn.
    */
   public static int[] polyX = new int[8];
   public static int[] polyY = new int[8];
   
   /**
    * A rate of -1 turns spawning or decay off. Otherwise, whenever frameCounter is a multiple of
    * 4, rate * cols * rows >>> 12 random cells are touched; for example, rate 16 on a 64 by 64
    * grid touches 16.
    */
   public static int spawnRate = 0;
   public static int decayRate = 0;
   public static int randomValue;
   public static int speed = 1;
   public static int frameCounter;
    
   public static boolean needsRedraw = true;
   public static Graphics graphics;
   
   /**
    * Written by step or updateCell for the current cell and read by computeCell.
    */
   public static int neighborUpRight;
   public static int neighborUpLeft;
   public static int neighborLeft;
   public static int neighborDownRight;
   public static int neighborDownLeft;
   public static int neighborRight;
   public static int centerCell;
   public static int neighborSum;
   
   public static int polyIndex, pixelX, pixelY;
   public static int tempState, oldParity;
   public static int lastColor, colorIndex;
   public static Random random = new Random();
   public static int[][] cells, nextCells, spareCells;
   public static int cols, rows, cellSize = 4, cellSizeMinus1;
   public static int hexHeight, hexHeightMinus1;
   public static int halfCellMinus1, halfCell, quarterCell, quarterCellMinus1;
   public static int pixelSpan, halfSpanA, halfSpanB;
   /**
    * usesStagger treats modes 0, 2 and 4 as staggered, so the default of 4 staggers rows.
    */
   public static int gridMode = 4;
   public static int colsMinus1, rowsMinus1;
   public static int row, col;
   public static int[] offsetB, offsetA, offsetD, offsetC;
   public static int[][] transitionTable;
   
   public static int paletteSize = 512;
   public static Color[] palette;
   public static int mode = 0;
   
   public static void init(int width, int height) {
      int i;

      // Spawning starts off at -1, while decayRate stays 0, which makes the decay count zero.
      spawnRate = -1;
      setSize(width, height);
      
      palette = new Color[paletteSize];
      palette[0] = new Color(64,64,64);
      // Bits 0-2 of the index set red, bits 3-5 green and bits 6-8 blue; for example, 9 gives (32,
      // 32, 0) and 511 gives (224, 224, 224). Entry 0 keeps the grey set above.
      for (i=1; i<paletteSize; i++) {
         palette[i] = new Color((i & 7) * 32,
                                (i & 56) * 4,
                                (i & 448) / 2);
      }
      
      offsetA = new int[16];
      offsetA[1] = 8;
      offsetA[2] = 32;
      offsetA[3] = 2;
      offsetA[4] = 8;
      offsetA[5] = 32;
      offsetA[6] = 2;
      offsetA[7] = 8;
      offsetA[8] = 32;
      offsetA[9] = 2;
      offsetA[10] = 8;
      offsetA[11] = 32;
      offsetA[12] = 2;
      
      offsetB = new int[16];
      offsetB[1] = 16;
      offsetB[2] = 4;
      offsetB[3] = 1;
      offsetB[4] = 16;
      offsetB[5] = 4;
      offsetB[6] = 1;
      offsetB[7] = 4;
      offsetB[8] = 1;
      offsetB[9] = 16;
      offsetB[10] = 1;
      offsetB[11] = 16;
      offsetB[12] = 4;

      offsetC = new int[16];
      offsetC[1] = 1;
      offsetC[2] = 16;
      offsetC[3] = 4;
      offsetC[4] = 0;
      offsetC[5] = 0;
      offsetC[6] = 0;
      offsetC[7] = 0;
      offsetC[8] = 0;
      offsetC[9] = 0;
      offsetC[10] = 0;
      offsetC[11] = 0;
      offsetC[12] = 0;
      
      offsetD = new int[16];
      offsetD[1] = 16;
      offsetD[2] = 32;
      offsetD[3] = 48;
      offsetD[4] = 64;
      offsetD[5] = 80;
      offsetD[6] = 96;
      offsetD[7] = 64;
      offsetD[8] = 80;
      offsetD[9] = 96;
      offsetD[10] = 64;
      offsetD[11] = 80;
      offsetD[12] = 96;

      // rule table indexed by [rule][sum of cell and its six neighbours]; -1 keeps the cell unchanged
      transitionTable = new int[8][8];

      // Rule 0 gives 1 for an odd sum and 0 for an even one, whatever the cell held.
      transitionTable[0][0] = 0;
      transitionTable[0][1] = 1;
      transitionTable[0][2] = 0;
      transitionTable[0][3] = 1;
      transitionTable[0][4] = 0;
      transitionTable[0][5] = 1;
      transitionTable[0][6] = 0;
      transitionTable[0][7] = 1;

      transitionTable[1][0] = -1;
      transitionTable[1][1] = 0;
      transitionTable[1][2] = -1;
      transitionTable[1][3] = 1;
      transitionTable[1][4] = 1;
      transitionTable[1][5] = 0;
      transitionTable[1][6] = 0;
      transitionTable[1][7] = 0;

      transitionTable[2][0] = 0;
      transitionTable[2][1] = -1;
      transitionTable[2][2] = 1;
      transitionTable[2][3] = 1;
      transitionTable[2][4] = 0;
      transitionTable[2][5] = 0;
      transitionTable[2][6] = 0;
      transitionTable[2][7] = 0;

      transitionTable[3][0] = -1;
      transitionTable[3][1] = 1;
      transitionTable[3][2] = 0;
      transitionTable[3][3] = 1;
      transitionTable[3][4] = 1;
      transitionTable[3][5] = -1;
      transitionTable[3][6] = -1;
      transitionTable[3][7] = -1;

      transitionTable[5][0] = -1;
      transitionTable[5][1] = 1;
      transitionTable[5][2] = 0;
      transitionTable[5][3] = -1;
      transitionTable[5][4] = -1;
      transitionTable[5][5] = -1;
      transitionTable[5][6] = -1;
      transitionTable[5][7] = -1;

      transitionTable[4][0] = -1;
      transitionTable[4][1] = 0;
      transitionTable[4][2] = 1;
      transitionTable[4][3] = -1;
      transitionTable[4][4] = -1;
      transitionTable[4][5] = -1;
      transitionTable[4][6] = -1;
      transitionTable[4][7] = -1;
      
   }
   
   /**
    * Reallocates both grids and derives cellSize as 512 / cols, for example 8 for 64 columns.
    * Above 512 columns this is 0, and setCellSize raises cellSize to 1.
    */
   public static void setSize(int width, int height) {
      cols = width;
      rows = height;
      colsMinus1 = cols - 1;
      rowsMinus1 = rows - 1;
      setCellSize(paletteSize / cols);
      
      cells = new int[cols][rows];
      nextCells = new int[cols][rows];
      
      for (int x=0; x<cols; x++) {
         for (int y=0; y<rows; y++) {
            cells[x][y] = 0;
            nextCells[x][y] = 0;
         }
      }
      clearGrid();
   }
   
   /**
    * Derives hex geometry from the cell size. For example, 8 gives halfCell 4, quarterCell 2 and
    * hexHeight 6 (the row pitch), with staggered spans of 6, 3 and 2.
    */
   public static void setCellSize(int newSize) {
      cellSize = newSize;
      halfCell = cellSize >> 1;
      quarterCell = cellSize >> 2;
      hexHeight = halfCell + quarterCell;
      cellSizeMinus1 = cellSize - 1;
      halfCellMinus1 = halfCell - 1;
      quarterCellMinus1 = quarterCell - 1;
      hexHeightMinus1 = hexHeight - 1;
      if (usesStagger() != 0) {
         pixelSpan = hexHeight;
         halfSpanA = hexHeight >>> 1;
         halfSpanB = (hexHeight >>> 1) - 1;
      } else {
         pixelSpan = cellSize;
         halfSpanA = halfCell;
         halfSpanB = halfCellMinus1;
      }
      // Small sizes raise the minus-one values; for example, cellSize 2 leaves cellSizeMinus1 at 2
      // and lifts halfCellMinus1 from 0 to 1.
      if (cellSize < 3) cellSizeMinus1 = cellSize;
      if (halfCell < 3) halfCellMinus1++;
      if (halfSpanA < 3) halfSpanB++;
      if (halfCell < 1) halfCell = 1;
      if (cellSize < 1) cellSize = 1;
   }


   /**
    * Masking with -256 zeroes the low eight bits of each entry in cells and keeps the higher bits;
    * nextCells is left as it is.
    */
   public static void clearGrid() {
      col = cols;
      while (col-- > 0) {
         row = rows;
         while(row-- > 0) {
            cells[col][row] &= -256;
         }
      }
      needsRedraw = true;
   }
   
   /**
    * A single row or column is copied unchanged. Otherwise the first and last columns, then the
    * top and bottom rows without their corners, go through updateCell with wrapping. The interior,
    * columns and rows 1 to size-2, reads its neighbours directly without bounds checks.
    */
   public static final void step() {
      if ((cols == 1) | (rows == 1)) {
         copyCells();
      } else {
         // border cells wrap around the edges
         col = 0;
         row = rows;
         while (row-- > 0) updateCell();

         col = colsMinus1;
         row = rows;
         while (row-- > 0) updateCell();

         row = 0;
         col = colsMinus1;
         while (col-- > 1) updateCell();

         row = rowsMinus1;
         col = colsMinus1;
         while (col-- > 1) updateCell();

         row = rowsMinus1;
         while (row-- > 1) {
            col = colsMinus1;
            while (col-- > 1) {
               neighborLeft = cells[col-1][row];
               // Odd rows sit half a cell right, so neighbours above and below lie at col+(row&1)
               // and one column left of it. For example, row 3 col 5 uses columns 6 and 5, while
               // row 2 col 5 uses 5 and 4.
               neighborUpRight = cells[col + (row & 1)][row - 1];
               neighborDownRight = cells[col + (row & 1)][row + 1];
               neighborRight = cells[col+1][row];
               neighborUpLeft = cells[col + (row & 1) - 1][row - 1];
               neighborDownLeft = cells[col + (row & 1) - 1][row + 1];
               centerCell = cells[col][row];
               computeCell();
            }
         }
      }
      randomSpawn();
      randomDecay();
   }
   
   /**
    * Border version of the neighbour gather, in which cellAt wraps each coordinate across the grid
    * edges.
    */
   public static final void updateCell() {
    neighborLeft = cellAt(col-1, row);
    neighborRight = cellAt(col+1, row);
    neighborUpRight = cellAt(col + (row & 1), row - 1);
    neighborDownRight = cellAt(col + (row & 1), row + 1);
    neighborUpLeft = cellAt(col + (row & 1) - 1, row - 1);
    neighborDownLeft = cellAt(col + (row & 1) - 1, row + 1);

    centerCell = cells[col][row];
    // A border cell that is 0 with six neighbours all 0 stays 0 under every rule, so the rule
    // table is skipped.
    if ((
            centerCell |
            neighborLeft |
            neighborUpLeft |
            neighborUpRight |
            neighborRight |
            neighborDownLeft |
            neighborDownRight
         ) == 0) {
            if (nextCells[col][row] != 0) nextCells[col][row] = 0;
    } else {
      computeCell();
    }
   }
   
   /**
    * With cell values of 0 or 1 the sum runs from 0 to 7, matching the table's eight columns. A
    * negative entry copies the cell's current value into nextCells.
    */
   public static final void computeCell() {
      neighborSum = centerCell
         + neighborDownRight
         + neighborUpRight
         + neighborDownLeft
         + neighborUpLeft
         + neighborRight
         + neighborLeft;
      tempState = transitionTable[HexParity.ruleIndex][neighborSum];
      if (tempState >= 0) {
         nextCells[col][row] = tempState;
      } else {
         nextCells[col][row] = centerCell;
      }
   }
   
   /**
    * step calls this for grids one row or one column wide, copying cells into nextCells without
    * applying any rule.
    */
   public static final void copyCells() {
      if (!(cols == 1 && rows == 1)) {
         if (rows == 1) {
            col = 0;
            while(col < cols) {
               nextCells[col][0] = cells[col][0];
               col++;
            }
         } else {
            if (cols == 1) {
               row = 0;
               while(row < rows) {
                  nextCells[0][row] = cells[0][row];
                  row++;
               }
            } else {
               col = 0;
               while(col < cols) {
                  row = 0;
                  while(row < rows) {
                     nextCells[col][row] = cells[row][row];
                     row++;
                  }
                  col++;
               }
            }
         }
      } else {
         nextCells[0][0] = cells[0][0];
      }
      
   }

   /**
    * Wraps by a single grid length, so it handles only coordinates from -size to 2*size-1. For
    * example, column -1 becomes cols-1 and column cols becomes 0.
    */
   public static final int cellAt(int column, int row) {
      if (column < 0) column += cols;
      if (column > colsMinus1) column -= cols;
      if (row < 0) row += rows;
      if (row > rowsMinus1) row -= rows;
      return cells[column][row];
   }


   public static final void randomSpawn() {
      // Runs only while spawnRate is not -1 and frameCounter is a multiple of 4. Only cells
      // already nonzero and not 127 are set to a random 0 or 1.
      if ((spawnRate != -1) && ((frameCounter & 3) == 0)) {
         randomValue = random.nextInt();
         tempState = ((spawnRate * cols * rows) >>> 12);
         while (tempState-- > 0) {
            // Column and row come from different bit ranges of one random int. The unsigned shifts
            // make the value non-negative, so % yields a valid index.
            col = (randomValue >>>  2) % cols;
            row = (randomValue >>> 12) % rows;
            randomValue = random.nextInt();
            if (!(nextCells[col][row] == 0 || nextCells[col][row] == 127))
               nextCells[col][row] = randomBit();
         }
      }
   }

   /**
    * Uses the same sampling as randomSpawn, but zeroes each picked cell unless it holds 127.
    */
   public static final void randomDecay() {
      if (!((frameCounter & 3) != 0) && (decayRate != -1)) {
            randomValue = random.nextInt();
            tempState = ((decayRate * cols * rows) >>> 12);
            while (tempState-- > 0) {
               col = (randomValue >>>  2) % cols;
               row = (randomValue >>> 12) % rows;
               randomValue = random.nextInt();
               if (nextCells[col][row] != 127) 
                  nextCells[col][row] = 0;
            }
     }
   }
   
   /**
    * Paints one hexagon, grey for an even value and palette entry 511 for an odd one. With
    * cellSize 8, cell (0,0) has x points 0,3,4,7,7,4,3,0 and y points 1,0,0,1,5,6,6,5. Rows sit
    * hexHeight apart, and odd rows shift halfCell right.
    */
   private static void drawCell() {
      pixelX = col * cellSize;
      pixelY = row * hexHeight;

      colorIndex = ((cells[col][row] & 1) == 0 ? 0 : 511);
      applyColor();
      polyX[0] = pixelX;
      polyX[1] = pixelX + halfCellMinus1;
      polyX[2] = polyX[1] + 1;
      polyX[3] = pixelX + halfCell + halfCellMinus1;
      polyX[4] = polyX[3];
      polyX[5] = polyX[2];
      polyX[6] = polyX[1];
      polyX[7] = polyX[0];
      polyY[0] = pixelY + quarterCellMinus1;
      polyY[1] = pixelY;
      polyY[2] = pixelY;
      polyY[3] = polyY[0];
      polyY[4] = pixelY + halfCell + quarterCellMinus1;
      polyY[5] = pixelY + cellSizeMinus1 - 1;
      polyY[6] = polyY[5];
      polyY[7] = polyY[4];

      if ((row & 1) != 0) {
         polyIndex = 8;
         while (polyIndex-- > 0) polyX[polyIndex] += halfCell;
      }
      graphics.fillPolygon(polyX, polyY, 8);
  }

  /**
   * Repaints a cell only when the low bits of cells and nextCells differ, colouring it by cells;
   * the outline matches drawCell.
   */
  private static void drawChangedCell() {
      tempState = cells[col][row] & 1;
      oldParity = nextCells[col][row] & 1;
      if (tempState != oldParity) {
         colorIndex = (tempState == 0 ? 0 : 511);
         applyColor();
         pixelX = col * cellSize;
         pixelY = row * hexHeight;
         polyX[0] = pixelX;
         polyX[1] = pixelX + halfCellMinus1;
         polyX[2] = polyX[1] + 1;
         polyX[3] = pixelX + halfCell + halfCellMinus1;
         polyX[4] = polyX[3];
         polyX[5] = polyX[2];
         polyX[6] = polyX[1];
         polyX[7] = polyX[0];
         polyY[0] = pixelY + quarterCellMinus1;
         polyY[1] = pixelY;
         polyY[2] = pixelY;
         polyY[3] = polyY[0];
         polyY[4] = pixelY + halfCell + quarterCellMinus1;
         polyY[5] = pixelY + cellSizeMinus1 - 1;
         polyY[6] = polyY[5];
         polyY[7] = polyY[4];
   
         if ((row & 1) != 0) {
               polyIndex = 8;
              while (polyIndex-- > 0) polyX[polyIndex] += halfCell;
         }
         graphics.fillPolygon(polyX, polyY, 8);
      }
   }
   
   /**
    * Skips setColor when the colour is unchanged. render resets lastColor to -1 so that the first
    * cell always sets it on a new Graphics.
    */
   private static void applyColor() {
      if (colorIndex != lastColor) {
         graphics.setColor(palette[colorIndex]);
         lastColor = colorIndex;
      }
   }
   
  /**
   * When needsRedraw is set or showEvery exceeds 16, blacks out the area, draws every cell and
   * clears the flag. Otherwise only changed cells are painted.
   */
  public static final void render(Graphics g) {
    graphics = g;
    lastColor = -1;
    if (needsRedraw || HexParity.showEvery > 16) {
      graphics.setColor(Color.black);
      graphics.fillRect(0, 0, 9999, 9999);

      switch (mode) {
        case 0: {
          col = cols;
          while (col-- > 0) {
             row = rows;
             while (row-- > 0) {
                drawCell();
             }
          }
          break;
        }
      }
      needsRedraw = false;
    } else {
      switch (mode) {
        case 0: {
          col = cols;
          while (col-- > 0) {
             row = rows;
             while (row-- > 0) {
                drawChangedCell();
             }
          }
          break;
        }
      }
    }
  }

   /**
    * Returns 1 or 0 rather than a boolean, so callers test the result against 0.
    */
   public final static int usesStagger() {
      return ((gridMode == 2 | gridMode == 0) | gridMode == 4 ) ? 1 : 0;
   }
   
   /**
    * Low bit of a random int, either 0 or 1.
    */
   public static int randomBit() {
   return (random.nextInt() & 1);
   }
   
}
