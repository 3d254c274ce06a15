/*
 * Runs a small paint canvas: keys move a cursor over a grid of 4-bit colour indices and draw
 * freehand strokes, lines, rectangles, ellipses and flood fills. Each stroke, shape and fill is
 * appended to parallel entry arrays, so the picture can be replayed, undone, rescaled, animated
 * and saved. The grid in pixelBits is the master copy; shapes are also drawn into the off-screen
 * buffer image, and fills reach the image through copyToImage, which averages cells in compact
 * mode. paint shows that image, then the live shape preview and the tool cursor sprite. Most
 * drawing state (cursor, current segment, tool, colour, entry arrays) is static and shared, so
 * replayTo and stepPlayback overwrite it while they run; replayTo saves and restores most of it.
 * Saved pictures live as five slots side by side in record 1 of the record store "picto_picts".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Constants so that COLORS, BRUSH_SIZES, CURSOR_SPEEDS and TUTORIAL_TITLES can be used
 * without qualification.
 */
public class PictoCanvas implements Constants {
   /**
    * Tool chosen with '#': 1 pen, 2 fill, 3 line, 5 rectangle, 6 ellipse, 7 eraser. Pen and eraser
    * strokes are recorded as type-3 segments.
    */
   public static int toolMode;
   /**
    * True between the two presses of '5' that start and finish a stroke or shape; stepPlayback
    * also sets it while a playback runs.
    */
   public static boolean painting;
   public Image buffer;
   // canvas pixels, eight 4-bit palette indices packed into each int
   public int[] pixelBits;
   /**
    * COLORS index the cursor sprite was last tinted with. A value of -1 makes paint reload and
    * tint the sprite.
    */
   public int lastCursorColor;
   /**
    * Milliseconds spent on each drawable entry during playback.
    */
   public int frameDelay;
   /**
    * With dx, the start minus the stored end of the playback entry being animated, used to grow
    * the end point outward from the start.
    */
   public int dy;
   public int dx;
   /**
    * Entry that stepPlayback draws next; the playback ends when it reaches pointCount.
    */
   public int frameIndex;
   /**
    * Milliseconds until nextStepTime, recomputed on each stepPlayback call.
    */
   public int timeLeft;
   // image width in 8.8 fixed point
   public int width;
   /**
    * Image height in plain pixels; unlike width it is not in fixed point.
    */
   public int height;
   /**
    * With offsetX, the screen position of the buffer image's top-left corner.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Grid columns; gridPixelsB holds the rows. In compact mode the grid is 154 by 116 whatever the
    * image size, otherwise it has one cell per image pixel.
    */
   public int gridPixelsA;
   public int gridPixelsB;
   /**
    * minX to maxY form the bounding box of the spans written by the last floodFill, in grid cells.
    */
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   /**
    * Pixels subtracted from the cursor's screen Y before the cursor sprite and shadow are placed.
    */
   public int shadowOffset;
   /**
    * Time the current move direction was first pressed; the cursor step grows with the time since
    * then. It is -1 after resetState.
    */
   public long moveStartTime;
   /**
    * Time at which stepPlayback commits the current entry and moves to the next.
    */
   public long nextStepTime;
   /**
    * While true, stepPlayback returns without drawing or advancing.
    */
   public boolean paused;
   /**
    * Set in compact mode when the image is at most half the grid in either dimension; grid strokes
    * are then at least three cells thick and previews two pixels thinner.
    */
   public boolean lowRes = false;
   /**
    * Selects the fixed 154 by 116 grid and the averaging downscale in copyToImage.
    */
   public boolean compact;
   /**
    * Gates the limit menu in addPoint and handleKey, playback stepping and the cursor re-tint in
    * paint; cleared after the limit menu is shown.
    */
   public boolean dirty;
   /**
    * True from startPlayback until stepPlayback runs out of entries; handleKey ignores every key
    * meanwhile.
    */
   public boolean playingBack;
   public Graphics bufferGraphics;
   public Graphics screenGraphics;
   /**
    * Indices into BRUSH_SIZES for the pen and eraser widths.
    */
   public static int penSizeIndex;
   public static int eraserSizeIndex;
   /**
    * COLORS index picked with '*'. Playback and replay overwrite it with each entry's colour.
    */
   public static int selectedColor;
   /**
    * Cursor position in grid cells; handleKey keeps it within 0..gridPixelsA-1 and
    * 0..gridPixelsB-1.
    */
   public static int cursorX;
   public static int cursorY;
   /**
    * Direction mask of the key being handled (1 up, 2 down, 16 left, 32 right), or -1 when the key
    * is not a move.
    */
   public static int moveDirection;
   /**
    * Index into CURSOR_SPEEDS.
    */
   public static int speedIndex;
   public static int penSize;
   public static int eraserSize;
   /**
    * With moveStartY, the cursor position when the current direction started; each move is
    * measured from here, not from the last position.
    */
   public static int moveStartX;
   public static int moveStartY;
   /**
    * Direction of the previous move key. It is -1 after a non-move key or after a diagonal that
    * hit an edge, which restarts the hold timer.
    */
   public static int lastDirection;
   /**
    * Start (x1, y1) and end (x2, y2) of the segment or shape in progress, in grid cells; -1 in all
    * four marks no segment.
    */
   public static int x1;
   public static int x2;
   public static int y1;
   public static int y2;
   /**
    * Type of the entry being drawn or replayed: 0 clears, 2 fills, 3 line, 5 rectangle, 6 ellipse;
    * replayTo draws type 1 as 3.
    */
   public static int curTool;
   public static int brushSize;
   public static int curColor;
   /**
    * Parallel entry arrays of 600 slots: start and end points, type, brush width and colour. A
    * type-3 entry with xs1 and ys1 both -1 is a separator between freehand strokes.
    */
   public static int[] xs1;
   public static int[] xs2;
   public static int[] ys1;
   public static int[] ys2;
   public static int[] types;
   public static int[] brushes;
   public static int[] colors;
   /**
    * pointCount at the last save or load; resetState and the '0' key set it back to 0.
    */
   public static int savedCount;
   /**
    * Number of entries in use; addPoint stops it growing past 599.
    */
   public static int pointCount;
   /**
    * Seed stack for floodFill, 255 entries each, with stackTop as the next free slot.
    */
   public static int[] stackX;
   public static int[] stackY;
   public static int stackTop;
   /**
    * Direction of the freehand segment in progress, -1 before the stroke's first move.
    */
   public static int lastHit;

   /**
    * Builds the canvas from an 8.8 fixed-point width w and a pixel height h, placed at screen (x,
    * y). bufferGraphics must exist before resetState runs, because clearCanvas paints it white.
    */
   public PictoCanvas(int x, int y, int w, int h, boolean compact) {
      // Example: w of 100<<8 and h of 75 give a 100 by 75 image; both exceed 77 and 58 (half the
      // grid), so lowRes stays false, while a 70-pixel-wide image would set it.
      if (compact) {
         this.gridPixelsA = 154;
         this.gridPixelsB = 116;
         if (fixedToPixel(w) > 77 && h > 58) {
            this.lowRes = false;
         } else {
            this.lowRes = true;
         }
      } else {
         // Without compact the grid has one cell per image pixel.
         this.gridPixelsA = fixedToPixel(w);
         this.gridPixelsB = h;
      }

      this.compact = compact;
      this.offsetX = x;
      this.offsetY = y;
      this.width = w;
      this.height = h;
      savedCount = 0;
      this.lastCursorColor = -1;
      this.buffer = Image.createImage(fixedToPixel(this.width), this.height);
      this.bufferGraphics = this.buffer.getGraphics();
      // The defaults are static, so each new canvas also resets tool, colour, sizes and speed for
      // all code that reads them.
      initDefaults();
      this.resetState();
   }

   /**
    * Empties the picture: a fresh zeroed grid, new 600-slot entry arrays, the cursor in the middle
    * of the grid and no stroke in progress. Example: a 154 by 116 grid puts the cursor at (77,
    * 58).
    */
   public final void resetState() {
      this.clearCanvas();
      xs1 = new int[600];
      xs2 = new int[600];
      ys1 = new int[600];
      ys2 = new int[600];
      types = new int[600];
      brushes = new int[600];
      colors = new int[600];
      stackX = new int[255];
      stackY = new int[255];
      cursorX = this.gridPixelsA >> 1;
      cursorY = this.gridPixelsB >> 1;
      moveDirection = -1;
      pointCount = 0;
      lastHit = -1;
      painting = false;
      this.moveStartTime = -1L;
      this.lastCursorColor = -1;
      savedCount = 0;
      this.playingBack = false;
   }

   /**
    * Default tools and colours. penSize and eraserSize are brush widths taken from BRUSH_SIZES for
    * the pen and eraser size indices.
    */
   public static void initDefaults() {
      selectedColor = 7;
      curColor = 7;
      penSizeIndex = 1;
      penSize = BRUSH_SIZES[penSizeIndex];
      eraserSizeIndex = 3;
      eraserSize = BRUSH_SIZES[eraserSizeIndex];
      speedIndex = 2;
      toolMode = 1;
      curTool = 1;
   }

   /**
    * Changes the canvas rectangle and rebuilds the image and pixel grid at the new size, then
    * redraws the recorded entries, rescaled from the old grid to the new one.
    */
   public final void resize(int x, int y, int w, int h) {
      // Entries are rescaled while gridPixelsA and gridPixelsB still hold the old size, so this
      // loop must come before they are updated. Example: an old 154-column grid and a new w of
      // 200<<8 map x 77 to 77*200/154 = 100, with integer division truncating.
      for(int i = 0; i < pointCount; ++i) {
         xs1[i] = xs1[i] * fixedToPixel(w) / this.gridPixelsA;
         xs2[i] = xs2[i] * fixedToPixel(w) / this.gridPixelsA;
         ys1[i] = ys1[i] * h / this.gridPixelsB;
         ys2[i] = ys2[i] * h / this.gridPixelsB;
      }

      this.offsetX = x;
      this.offsetY = y;
      this.width = w;
      this.height = h;
      this.gridPixelsA = fixedToPixel(w);
      this.gridPixelsB = h;
      // Dropping the old image and calling System.gc first lets its memory be reclaimed before the
      // new image is allocated.
      this.buffer = null;
      System.gc();
      this.buffer = Image.createImage(fixedToPixel(this.width), this.height);
      this.bufferGraphics = this.buffer.getGraphics();
      // replayTo clears the grid at the new size before it draws.
      this.replayTo(pointCount);
   }

   /**
    * Reallocates the grid at the current gridPixelsA by gridPixelsB with every cell at index 0,
    * and fills the whole image white (0xFFFFFF). It must follow any grid-size change, since
    * setPixel and getPixel index pixelBits directly.
    */
   public final void clearCanvas() {
      this.pixelBits = null;
      System.gc();
      int pixels = this.gridPixelsA * this.gridPixelsB;
      int words = pixels / 8;
      // Word count is rounded up: 100 by 75 = 7500 cells is 937 full words plus one for the 4
      // cells left over, 938 in all.
      if (pixels % 8 != 0) {
         ++words;
      }

      this.pixelBits = new int[words];

      int x;
      for(int y = 0; y < this.gridPixelsB; ++y) {
         for(x = 0; x < this.gridPixelsA; ++x) {
            this.setPixel(x + y * this.gridPixelsA, 0);
         }
      }

      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.setClip(0, 0, fixedToPixel(this.width), this.height);
      this.bufferGraphics.fillRect(0, 0, fixedToPixel(this.width), this.height);
   }

   /**
    * Key handling, ignored while a playback runs. With GameCanvas2.digitKeyDown set, the digits
    * 1-9 and codes 1, 2, 5, 6 give a direction mask: 1 up, 2 down, 16 left, 32 right, with corners
    * combining two bits. '5' or backspace starts or ends a stroke, or fills when the fill tool is
    * active. '0' cancels the current stroke or undoes the last one. '#' cycles the tool and '*'
    * cycles the colour. In GameCanvas2.gameMode 4, '0', '#' and '*' are disabled.
    */
   public final void handleKey(int key) {
      // Every key is dropped while a playback runs.
      if (!this.playingBack) {
         moveDirection = -1;
         int direction = 0;
         // Moves are only read while GameCanvas2 reports a digit key down; otherwise the key falls
         // through to the action keys below.
         if (GameCanvas2.digitKeyDown) {
            if (key == '1' || key == '2' || key == '3' || key == 1) {
               direction = 1;
            }

            if (key == '7' || key == '8' || key == '9' || key == 6) {
               direction |= 2;
            }

            if (key == '1' || key == '4' || key == '7' || key == 2) {
               direction |= 16;
            }

            if (key == '3' || key == '6' || key == '9' || key == 5) {
               direction |= 32;
            }

            if (direction > 0) {
               moveDirection = direction;
               int axes = 0;
               int newX = cursorX;
               int newY = cursorY;
               int clamped = 0;
               int speed = CURSOR_SPEEDS[speedIndex];
               // A new direction restarts the hold timer and the origin, so the speed-up starts
               // again from one cell.
               if (moveDirection != lastDirection) {
                  this.moveStartTime = System.currentTimeMillis();
                  moveStartX = cursorX;
                  moveStartY = cursorY;
               }

               lastDirection = moveDirection;
               // The scratch sound plays on each move while drawing, except with the fill tool.
               if (painting && toolMode != 2) {
                  MusicCanvas.play("scratch", false);
               }

               // the cursor speeds up the longer the key is held
               long held = System.currentTimeMillis() - this.moveStartTime;
               // Step in cells is 1 plus held*speed/1000, truncated by the 8.8 round trip.
               // Example: 500 ms held at a speed of 4 gives 2000, 512000 after the shift, 512
               // after dividing by 1000 and 2 after shifting back, so the step is 3 cells from the
               // origin.
               int step = (int)held * speed;
               step = pixelToFixed(step);
               step /= 1000;
               step = fixedToPixel(step);
               step = 1 + step;
               // Each set bit moves the cursor from moveStartX or moveStartY, not from its current
               // spot, clamps at the grid edge and records the clamped side in clamped.
               if ((direction & 1) != 0) {
                  ++axes;
                  newY = moveStartY - step;
                  if (newY < 0) {
                     newY = 0;
                     clamped = 1;
                  }
               }

               if ((direction & 2) != 0) {
                  ++axes;
                  newY = moveStartY + step;
                  if (newY >= this.gridPixelsB) {
                     newY = this.gridPixelsB - 1;
                     clamped |= 2;
                  }
               }

               if ((direction & 16) != 0) {
                  ++axes;
                  newX = moveStartX - step;
                  if (newX < 0) {
                     newX = 0;
                     clamped |= 16;
                  }
               }

               if ((direction & 32) != 0) {
                  ++axes;
                  newX = moveStartX + step;
                  if (newX >= this.gridPixelsA) {
                     newX = this.gridPixelsA - 1;
                     clamped |= 32;
                  }
               }

               // A diagonal that hits an edge updates one axis only and resets lastDirection, so
               // the next press times from the new position. If an X side is clamped only cursorX
               // changes, otherwise only cursorY.
               if (axes >= 2 && clamped > 0) {
                  lastDirection = -1;
                  if ((clamped & 16) != 0 || (clamped & 32) != 0) {
                     cursorX = newX;
                  } else {
                     cursorY = newY;
                  }
               } else {
                  cursorX = newX;
                  cursorY = newY;
               }

               // Carries the shape or freehand segment to the new cursor position.
               this.updateHover();
               return;
            }

            // A non-move key breaks the held direction.
            lastDirection = -1;
         }

         // '5' and backspace go to the else branch; any other key is checked for '0', '#' and '*'.
         if (key != '5' && key != '\b') {
            if (key == '0' && GameCanvas2.gameMode != 4) {
               savedCount = 0;
               MusicCanvas.stop();
               // Cancelling a stroke in progress: freehand entries recorded so far are dropped and
               // the grid rebuilt; for line, rectangle and ellipse nothing is recorded before
               // commitStroke, so clearing painting is enough.
               if (painting) {
                  if (1 == toolMode || 7 == toolMode) {
                     // Drops the stroke's segments and the separator that opened it.
                     while (pointCount > 0 && (xs1[--pointCount] != -1 || ys1[pointCount] != -1)) {
                     }

                     this.replayTo(pointCount);
                  }

                  painting = false;
                  return;
               }

               if (pointCount > 0) {
                  this.undoPoint();
                  this.replayTo(pointCount);
                  return;
               }
            } else if (key == '#' && GameCanvas2.gameMode != 4) {
               // The tool cannot change mid-stroke. Cycle order is 1, 2, 7, 3, 5, 6, then back to
               // 1; any other value stays unchanged.
               if (!painting) {
                  int nextTool = toolMode;
                  if (nextTool == 6) {
                     nextTool = 1;
                  } else if (nextTool == 1) {
                     nextTool = 2;
                  } else if (nextTool == 2) {
                     nextTool = 7;
                  } else if (nextTool == 7) {
                     nextTool = 3;
                  } else if (nextTool == 3) {
                     nextTool = 5;
                  } else if (nextTool == 5) {
                     nextTool = 6;
                  }

                  toolMode = nextTool;
                  curTool = nextTool;
                  return;
               }
            } else if (key == '*' && GameCanvas2.gameMode != 4) {
               ++selectedColor;
               if (selectedColor >= COLORS.length) {
                  selectedColor = 0;
               }

               curColor = selectedColor;
            }
         } else {
            // At 599 entries no new action starts, and the limit menu is shown once while dirty is
            // set.
            if (pointCount >= 599) {
               painting = false;
               if (this.dirty) {
                  GameCanvas2.gameScreen.showMenu(GameCanvas2.gameScreen.limitMenu);
                  this.dirty = false;
               }

               return;
            }

            // The scratch sound starts with a stroke and stops when the stroke ends or a fill is
            // made.
            if (painting || toolMode == 2) {
               MusicCanvas.stop();
            } else {
               MusicCanvas.play("scratch", false);
            }

            // A fill is applied at once and recorded as one type-2 entry holding the cursor and
            // colour; xs2, ys2 and brushes of that slot are not written. The fill changes only the
            // grid, so the image is rebuilt from it.
            if (2 == toolMode) {
               this.floodFill(selectedColor);
               xs1[pointCount] = cursorX;
               ys1[pointCount] = cursorY;
               colors[pointCount] = selectedColor;
               types[pointCount] = 2;
               this.addPoint();
               this.copyToImage(this.bufferGraphics, 0, 0, this.gridPixelsA, this.gridPixelsB);
               return;
            }

            if (!painting) {
               // Freehand strokes open with a separator entry. Its brushes value is the brushSize
               // left from the previous stroke, since brushSize is set further down.
               if (1 == toolMode || 7 == toolMode) {
                  x2 = -1;
                  y1 = -1;
                  y2 = -1;
                  x1 = -1;
                  curTool = 3;
                  xs1[pointCount] = x1;
                  xs2[pointCount] = x2;
                  ys1[pointCount] = y1;
                  ys2[pointCount] = y2;
                  types[pointCount] = curTool;
                  brushes[pointCount] = brushSize;
                  if (toolMode == 7) {
                     colors[pointCount] = 0;
                  } else {
                     colors[pointCount] = curColor;
                  }

                  this.addPoint();
               }

               // Start and end both begin at the cursor; updateHover then moves the end as the
               // cursor moves.
               x1 = cursorX;
               x2 = cursorX;
               y1 = cursorY;
               y2 = cursorY;
               if (toolMode == 7) {
                  curColor = 0;
                  brushSize = eraserSize;
               } else {
                  curColor = selectedColor;
                  brushSize = penSize;
               }

               // curColor ends as selectedColor for both pen and eraser; the eraser's colour 0 is
               // applied when segments are stored and drawn, in commitStroke and updateHover.
               curColor = selectedColor;
               curTool = toolMode;
               if (1 == toolMode || 7 == toolMode) {
                  curTool = 3;
               }
            }

            // The same key toggles: the first press starts the stroke, the second finishes it
            // through commitStroke.
            painting = !painting;
            if (!painting) {
               this.commitStroke();
               // Tutorial mode: stages 1 and 2 advance on any finished stroke, stage 4 needs a
               // start and end that differ in both x and y. A freehand stroke never meets that,
               // because commitStroke resets x1 to y2 to -1.
               if (GameCanvas2.gameMode == 4) {
                  boolean stageDone = false;
                  if (GameCanvas2.stage != 1 && GameCanvas2.stage != 2) {
                     if (GameCanvas2.stage == 4 && x1 != x2 && y1 != y2) {
                        stageDone = true;
                     }
                  } else {
                     stageDone = true;
                  }

                  if (stageDone) {
                     GameCanvas2.puzzleActive = false;
                     GameCanvas2.pictureBoard.dirty = false;
                     ++GameCanvas2.stage;
                     GameCanvas2.gameScreen.goBack();
                     if (GameCanvas2.stage < 5) {
                        // The title comes from TUTORIAL_TITLES[stage] as an index into
                        // GameCanvas2.strings. Past stage 4 the root menu is shown instead.
                        GameCanvas2.gameScreen.tutorialPage.title = GameCanvas2.strings[TUTORIAL_TITLES[GameCanvas2.stage]];
                        GameCanvas2.gameScreen.showMenu(GameCanvas2.gameScreen.tutorialPage);
                     } else {
                        GameCanvas2.gameScreen.showMenu(GameCanvas2.gameScreen.tutorialEnd);
                     }

                     MusicCanvas.play("theme", true);
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Ends the stroke at the cursor: draws the final segment on grid and image and stores it. For
    * pen or eraser it then appends a closing separator and clears the segment state. The eraser
    * draws and stores colour 0, and curColor is put back for the next stroke.
    */
   public final void commitStroke() {
      x2 = cursorX;
      y2 = cursorY;
      int savedColor = curColor;
      if (toolMode == 7) {
         curColor = 0;
      }

      this.drawStroke(true);
      xs1[pointCount] = x1;
      xs2[pointCount] = x2;
      ys1[pointCount] = y1;
      ys2[pointCount] = y2;
      types[pointCount] = curTool;
      brushes[pointCount] = brushSize;
      colors[pointCount] = curColor;
      this.addPoint();
      curColor = savedColor;
      if (toolMode == 1 || toolMode == 7) {
         types[pointCount - 1] = 3;
         types[pointCount] = 3;
         xs1[pointCount] = -1;
         ys1[pointCount] = -1;
         xs2[pointCount] = -1;
         ys2[pointCount] = -1;
         this.addPoint();
         lastHit = -1;
         x1 = -1;
         x2 = -1;
         y1 = -1;
         y2 = -1;
         curTool = 3;
      }

   }

   /**
    * Called after each cursor move. Line, rectangle and ellipse only move their end point, and
    * nothing is recorded until commitStroke. Freehand strokes become polylines with a vertex at
    * each change of direction.
    */
   private void updateHover() {
      if (toolMode != 1 && painting && toolMode != 7) {
         x2 = cursorX;
         y2 = cursorY;
      } else if (-1 != moveDirection && painting && (1 == toolMode || 7 == toolMode)) {
         // The stroke's first move only records its direction; the end point stays where the
         // stroke began.
         if (-1 == lastHit) {
            lastHit = moveDirection;
            return;
         }

         if (lastHit == moveDirection) {
            x2 = cursorX;
            y2 = cursorY;
            return;
         }

         // direction changed: store the finished segment and start a new one
         xs1[pointCount] = x1;
         // The segment is stored and drawn before x1 and y1 move to its end, so consecutive
         // segments share their joint.
         xs2[pointCount] = x2;
         ys1[pointCount] = y1;
         ys2[pointCount] = y2;
         types[pointCount] = 3;
         brushes[pointCount] = brushSize;
         int savedColor = curColor;
         if (toolMode == 7) {
            curColor = 0;
         }

         colors[pointCount] = curColor;
         this.addPoint();
         this.drawStroke(true);
         x1 = x2;
         y1 = y2;
         x2 = cursorX;
         y2 = cursorY;
         lastHit = moveDirection;
         curColor = savedColor;
      }

   }

   /**
    * Reads one slot: a big-endian short count, then count entries of 11 bytes (shorts for xs1,
    * xs2, ys1, ys2, then bytes for type, brush and colour). A slot other than wanted is skipped by
    * its byte length. GameCanvas2's transition progress gets one tick per entry read.
    */
   private void readPoints(DataInputStream stream, int slot, int wanted, boolean scale) throws Exception {
      short count = stream.readShort();
      if (slot != wanted) {
         stream.skipBytes(count * 11);
      } else {
         pointCount = count;
         GameCanvas2.startTransition(count);

         for(int i = 0; i < count; ++i) {
            xs1[i] = stream.readShort();
            xs2[i] = stream.readShort();
            ys1[i] = stream.readShort();
            ys2[i] = stream.readShort();
            // Bundled pictures use a 462 by 348 grid. Example: x 231 on a 154-column grid becomes
            // 231*154/462 = 77.
            if (scale) {
               xs1[i] = xs1[i] * this.gridPixelsA / 462;
               xs2[i] = xs2[i] * this.gridPixelsA / 462;
               ys1[i] = ys1[i] * this.gridPixelsB / 348;
               ys2[i] = ys2[i] * this.gridPixelsB / 348;
            }

            types[i] = stream.readByte();
            brushes[i] = stream.readByte();
            colors[i] = stream.readByte();
            GameCanvas2.tickTransition();
         }

         GameCanvas2.endTransition();
      }
   }

   /**
    * Reads the bundled resource "/<index>.pic". Its layout is one skipped byte, then five
    * length-prefixed char strings, then optionally one point slot. Only the string at position
    * GameCanvas2.language is kept, upper-cased. Any read error returns null. The image buffer
    * is dropped first to free memory for the read, and it is rebuilt only when the read succeeds.
    */
   public final String loadPictureText(int index, boolean withPoints) {
      this.buffer = null;
      this.bufferGraphics = null;
      System.gc();
      String path = "/" + index + ".pic";
      String text;

      try {
         InputStream input = GameCanvas2.midlet.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);
         text = new String();
         stream.readByte();

         int length;
         for(int i = 0; i < 5; ++i) {
            length = stream.readUnsignedShort();
            if (length > 0) {
               char[] chars = new char[length];

               for(int j = 0; j < length; ++j) {
                  chars[j] = GameCanvas2.toUpperChar(stream.readChar());
               }

               if (i == GameCanvas2.language) {
                  text = new String(chars);
               }
            }
         }

         // A resource carries one point slot, read as slot 0 and rescaled to the grid.
         if (withPoints) {
            this.readPoints(stream, 0, 0, true);
         }

         stream.close();
      } catch (Exception e) {
         return null;
      }

      System.gc();
      this.buffer = Image.createImage(fixedToPixel(this.width), this.height);
      this.bufferGraphics = this.buffer.getGraphics();
      return text;
   }

   /**
    * Loads saved slot slot (0 to 4) from record 1 into the point arrays. It does not redraw. An
    * error while reading inside the record is ignored and leaves whatever was read so far. A
    * missing store or record returns false, with the buffer recreated.
    */
   public final boolean loadPicture(int slot) {
      this.buffer = null;
      this.bufferGraphics = null;
      System.gc();

      try {
         RecordStore store = RecordStore.openRecordStore("picto_picts", false);
         byte[] record = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream stream = new DataInputStream(bytes);

         try {
            // Earlier slots are skipped in turn; the loop stops after the wanted slot, so later
            // slots are not read.
            for(int i = 0; i <= slot; ++i) {
               this.readPoints(stream, i, slot, false);
            }
         } catch (Exception e) {
         }

         stream.close();
         bytes.close();
         store.closeRecordStore();
      } catch (Exception e) {
         this.buffer = Image.createImage(fixedToPixel(this.width), this.height);
         this.bufferGraphics = this.buffer.getGraphics();
         return false;
      }

      this.buffer = Image.createImage(fixedToPixel(this.width), this.height);
      this.bufferGraphics = this.buffer.getGraphics();
      savedCount = pointCount;
      return true;
   }

   /**
    * Rewrites record 1 with slot slot replaced by the current entries, keeping the other four
    * slots' bytes. A slot is a 2-byte count plus 11 bytes per entry; 3 entries take 2 + 33 = 35
    * bytes. Returns false when the store cannot be opened, written or closed.
    */
   public static boolean saveRecords(int slot) {
      // Starts as five two-byte zero arrays, so any slot not read back below is saved with count
      // 0.
      byte[][] slots = new byte[5][2];

      try {
         RecordStore store = RecordStore.openRecordStore("picto_picts", false);
         byte[] record = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream stream = new DataInputStream(bytes);

         // A short or damaged record stops the copy; the slot being read keeps zero bytes where
         // the data ran out.
         try {
            for(int i = 0; i < 5; ++i) {
               short count = stream.readShort();
               int size = 2 + count * 11;
               slots[i] = new byte[size];
               slots[i][0] = (byte)(count >> 8);
               slots[i][1] = (byte)(count & 255);

               for(int j = 2; j < size; ++j) {
                  slots[i][j] = stream.readByte();
               }
            }
         } catch (Exception e) {
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // With no store or record yet, every slot is empty.
         for(int i = 0; i < 5; ++i) {
            slots[i] = new byte[2];
            slots[i][0] = 0;
            slots[i][1] = 0;
         }
      }

      byte[] data = new byte[2 + pointCount * 11];
      int pos = 0 + 1;
      data[0] = (byte)(pointCount >> 8);
      // Values are written high byte then low byte, the order readShort expects; (v << 8 >> 8)
      // cast to byte keeps v's low byte, so -1 separators read back as -1.
      data[pos++] = (byte)(pointCount << 8 >> 8);

      for(int i = 0; i < pointCount; ++i) {
         data[pos++] = (byte)(xs1[i] >> 8);
         data[pos++] = (byte)(xs1[i] << 8 >> 8);
         data[pos++] = (byte)(xs2[i] >> 8);
         data[pos++] = (byte)(xs2[i] << 8 >> 8);
         data[pos++] = (byte)(ys1[i] >> 8);
         data[pos++] = (byte)(ys1[i] << 8 >> 8);
         data[pos++] = (byte)(ys2[i] >> 8);
         data[pos++] = (byte)(ys2[i] << 8 >> 8);
         data[pos++] = (byte)types[i];
         data[pos++] = (byte)brushes[i];
         data[pos++] = (byte)colors[i];
      }

      slots[slot] = new byte[data.length];
      System.arraycopy(data, 0, slots[slot], 0, data.length);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(output);

      try {
         // Slots are written back in order 0 to 4, concatenated with no other header.
         for(byte i = 0; i < slots.length; ++i) {
            for(int j = 0; j < slots[i].length; ++j) {
               stream.writeByte(slots[i][j]);
            }
         }
      } catch (Exception e) {
      }

      byte[] all = output.toByteArray();

      RecordStore store = null;
      try {
         // The store is created if absent; an empty store gets the data through addRecord,
         // otherwise record 1 is replaced.
         store = RecordStore.openRecordStore("picto_picts", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(all, 0, all.length);
         } else {
            store.setRecord(1, all, 0, all.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         try {
            store.closeRecordStore();
         } catch (Exception closeError) {
         }

         return false;
      }

      savedCount = pointCount;
      return true;
   }

   /**
    * Prepares an animated replay of all entries spread over duration milliseconds. Example:
    * duration 3000 with 12 entries that have a real start point gives 250 ms per entry.
    */
   public final void startPlayback(int duration) {
      int drawable = 0;

      for(int i = 0; i < pointCount; ++i) {
         if (xs1[i] != -1 && ys1[i] != -1) {
            ++drawable;
         }
      }

      // drawable is 0 when no entry has a real start point; the delay is then the whole duration.
      this.frameDelay = duration / Math.max(drawable, 1);
      this.playingBack = true;
      this.frameIndex = 0;
      this.timeLeft = 0;
      this.nextStepTime = System.currentTimeMillis() + (long)this.frameDelay;
      // Preloads entry 0 and collapses its end onto its start; dx and dy keep start minus end so
      // stepPlayback can grow the shape back out. With pointCount 0 this reads slot 0, which
      // exists in the 600-slot arrays.
      if (this.frameIndex <= pointCount) {
         x1 = xs1[this.frameIndex];
         x2 = xs2[this.frameIndex];
         y1 = ys1[this.frameIndex];
         y2 = ys2[this.frameIndex];
         curTool = types[this.frameIndex];
         brushSize = brushes[this.frameIndex];
         curColor = colors[this.frameIndex];
         selectedColor = curColor;
         this.timeLeft = 0;
         this.dx = x1 - x2;
         this.dy = y1 - y2;
         x2 = x1;
         y2 = y1;
      }

      // Grid and image are cleared last; stepPlayback then redraws the entries one by one.
      this.clearCanvas();
   }

   /**
    * True when index is within 0..pointCount and the entry at frameIndex has some coordinate above
    * 0; separators (all -1) and entries with every point at or below 0 count as empty. Each caller
    * passes frameIndex, so both refer to the same entry.
    */
   private boolean hasFrame(int index) {
      if (index >= 0 && index <= pointCount) {
         if (xs1[this.frameIndex] <= 0 && ys1[this.frameIndex] <= 0 && xs2[this.frameIndex] <= 0 && ys2[this.frameIndex] <= 0) {
            return false;
         }
      } else {
         return false;
      }

      return true;
   }

   /**
    * Called repeatedly while a playback runs. Between deadlines it only moves the end point for
    * paint's preview; at each deadline it draws the entry into grid and image, advances frameIndex
    * and preloads the next. It stops, clearing painting and playingBack, once frameIndex reaches
    * pointCount or dirty is false.
    */
   public final void stepPlayback() {
      if (this.frameIndex != pointCount && this.dirty) {
         painting = true;
         if (this.paused) {
            return;
         }

         long now = System.currentTimeMillis();
         this.timeLeft = (int)(this.nextStepTime - now);
         if (now < this.nextStepTime && this.hasFrame(this.frameIndex) && curTool != 2) {
            // animate the current segment towards its end point
            int elapsed = this.frameDelay - this.timeLeft;
            // Example: start x1 10 and stored end 50 give dx -40; with frameDelay 250 and 125 ms
            // elapsed, x2 = 10 - (-40*125/250) = 30, halfway along.
            x2 = x1 - this.dx * elapsed / this.frameDelay;
            y2 = y1 - this.dy * elapsed / this.frameDelay;
            return;
         }

         // Reached at the deadline, or at once for an empty entry or a fill, which is applied
         // whole without animation.
         this.nextStepTime = now + (long)this.frameDelay;
         this.timeLeft = 0;
         // The full stored coordinates and colour are reloaded, replacing the interpolated end;
         // curTool and brushSize still come from the preload.
         if (this.hasFrame(this.frameIndex)) {
            try {
               x1 = xs1[this.frameIndex];
               x2 = xs2[this.frameIndex];
               y1 = ys1[this.frameIndex];
               y2 = ys2[this.frameIndex];
               curColor = colors[this.frameIndex];
               selectedColor = curColor;
               if (2 == curTool) {
                  selectedColor = curColor;
                  cursorX = x1;
                  cursorY = y1;
                  this.floodFill(selectedColor);
                  this.copyToImage(this.bufferGraphics, 0, 0, this.gridPixelsA, this.gridPixelsB);
               } else if (0 == curTool) {
                  this.clearCanvas();
               } else {
                  this.drawStroke(true);
               }
            } catch (Exception e) {
            }
         } else {
            x1 = -1;
            x2 = -1;
            y1 = -1;
            y2 = -1;
         }

         // The next entry is preloaded the same way as in startPlayback.
         ++this.frameIndex;
         if (this.frameIndex <= pointCount) {
            x1 = xs1[this.frameIndex];
            x2 = xs2[this.frameIndex];
            y1 = ys1[this.frameIndex];
            y2 = ys2[this.frameIndex];
            curTool = types[this.frameIndex];
            brushSize = brushes[this.frameIndex];
            curColor = colors[this.frameIndex];
            selectedColor = curColor;
            this.timeLeft = 0;
            this.dx = x1 - x2;
            this.dy = y1 - y2;
            x2 = x1;
            y2 = y1;
         }
      } else {
         painting = false;
         this.playingBack = false;
      }

   }

   /**
    * Claims the slot at pointCount. At 599 the count no longer grows, so later writes land in slot
    * 599, and the limit menu is shown once while dirty is set. Returns the resulting count.
    */
   private int addPoint() {
      if (pointCount >= 599) {
         if (this.dirty) {
            painting = false;
            GameCanvas2.gameScreen.showMenu(GameCanvas2.gameScreen.limitMenu);
            this.dirty = false;
         }
      } else {
         ++pointCount;
      }

      return pointCount;
   }

   /**
    * Rebuilds grid and image from the first count entries. Cursor, segment, selected colour, tool
    * and brush are saved first and restored after, so the segment being edited keeps its
    * endpoints; curColor is left at the last replayed entry's colour.
    */
   public final void replayTo(int count) {
      int savedCursorX = cursorX;
      int savedCursorY = cursorY;
      int savedX1 = x1;
      int savedX2 = x2;
      int savedY1 = y1;
      int savedY2 = y2;
      int savedSelected = selectedColor;
      int savedTool = curTool;
      int savedBrush = brushSize;
      boolean filled = false;
      this.clearCanvas();

      for(int i = 0; i < count; ++i) {
         loadPoint(i);
         // Fills touch only the grid; one copyToImage after the loop brings them into the image.
         if (curTool == 2) {
            selectedColor = curColor;
            cursorX = x1;
            cursorY = y1;
            this.floodFill(selectedColor);
            filled = true;
         } else if (curTool == 0) {
            this.clearCanvas();
         } else {
            // Type 1 is drawn as a line; separators and type -1 are skipped.
            if (curTool == 1) {
               curTool = 3;
               if (x1 == -1 || y1 == -1) {
                  continue;
               }
            } else if (curTool == -1 || x1 == -1 || y1 == -1) {
               continue;
            }

            this.drawStroke(true);
         }
      }

      if (filled) {
         this.copyToImage(this.bufferGraphics, 0, 0, this.gridPixelsA, this.gridPixelsB);
      }

      selectedColor = savedSelected;
      cursorX = savedCursorX;
      cursorY = savedCursorY;
      x1 = savedX1;
      y1 = savedY1;
      x2 = savedX2;
      y2 = savedY2;
      curTool = savedTool;
      brushSize = savedBrush;
   }

   /**
    * Copies entry index into the shared drawing state that drawStroke and the fill code read.
    */
   private static void loadPoint(int index) {
      x1 = xs1[index];
      x2 = xs2[index];
      y1 = ys1[index];
      y2 = ys2[index];
      curTool = types[index];
      brushSize = brushes[index];
      curColor = colors[index];
   }

   /**
    * Removes the last entry or, when it is a closing separator, the whole freehand stroke back to
    * and including its opening separator, then redraws. Example: entries [sep, a, b, sep] with
    * pointCount 4 drop to 3, then 2 and 1 over the type-3 segments, and the last decrement removes
    * the opening separator, leaving 0.
    */
   private void undoPoint() {
      if (pointCount > 0) {
         // a freehand stroke ends with a -1 marker; remove it together with its segments
         undo: {
            if (3 == types[pointCount - 1] && -1 == xs1[pointCount - 1] && -1 == ys1[pointCount - 1]) {
               --pointCount;

               // If a non-line entry or the first entry is reached first, only the entries removed
               // so far are dropped.
               do {
                  if (pointCount == 0 || 3 != types[pointCount - 1]) {
                     break undo;
                  }

                  --pointCount;
               } while(-1 != xs1[pointCount - 1] || -1 != ys1[pointCount - 1]);
            }

            --pointCount;
         }

         this.replayTo(pointCount);
      }

      painting = false;
   }

   /**
    * Draws the rectangle for x1..y2 in pixels from origin (originX, originY) as size nested
    * outlines: the first loop narrows it one pixel per side horizontally, the second vertically.
    * Outlines one pixel wide or tall are drawn as lines. curColor is set back to selectedColor
    * afterwards.
    */
   private void drawRectangleCursor(Graphics graphics, int originX, int originY) {
      int size = brushSize;
      // In lowRes the preview is two pixels thinner, but never below 1.
      if (this.lowRes) {
         size = Math.max(size - 2, 1);
      }

      // Grid to pixels: width is 8.8 and the divisor is shifted the same, so this is x1 *
      // imageWidth / gridPixelsA. Example: 154 columns and a 77-pixel image map x1 100 to 50.
      int left = originX + x1 * this.width / pixelToFixed(this.gridPixelsA);
      int right = originX + x2 * this.width / pixelToFixed(this.gridPixelsA);
      int top = originY + y1 * this.height / this.gridPixelsB;
      int bottom = originY + y2 * this.height / this.gridPixelsB;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int swap;
      if (left > right) {
         swap = right;
         right = left;
         left = swap;
      }

      if (top > bottom) {
         swap = bottom;
         bottom = top;
         top = swap;
      }

      int outerLeft = left - (size >> 1);
      int outerRight = right + (size >> 1);
      int outerTop = top - (size >> 1);
      int outerBottom = bottom + (size >> 1);
      graphics.setColor(COLORS[curColor]);
      int outerWidth = outerRight - outerLeft + 1;
      int outerHeight = outerBottom - outerTop + 1;

      int i;
      for(i = 0; i < size; ++i) {
         if (1 == outerWidth - (i << 1) || 1 == outerHeight) {
            graphics.drawLine(outerLeft + i, outerTop, outerRight - i, outerBottom);
         } else {
            graphics.drawRect(outerLeft + i, outerTop, outerRight - (outerLeft + i) + 1 - i, outerBottom - outerTop + 1);
         }
      }

      for(i = 0; i < size; ++i) {
         if (1 == outerWidth || 1 == outerHeight - (i << 1)) {
            graphics.drawLine(outerLeft, outerTop + i, outerRight, outerBottom - i);
         } else {
            graphics.drawRect(outerLeft, outerTop + i, outerRight - outerLeft + 1, outerBottom - (outerTop + i) + 1 - i);
         }
      }

      curColor = selectedColor;
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws size ellipse outlines in the box around x1..y2 grown by half the brush size, each one
    * pixel further in on every side.
    */
   private void drawEllipseCursor(Graphics graphics, int originX, int originY) {
      int size = brushSize;
      if (this.lowRes) {
         size = Math.max(size - 2, 1);
      }

      int left = originX + x1 * this.width / pixelToFixed(this.gridPixelsA);
      int right = originX + x2 * this.width / pixelToFixed(this.gridPixelsA);
      int top = originY + y1 * this.height / this.gridPixelsB;
      int bottom = originY + y2 * this.height / this.gridPixelsB;
      if (left > right) {
         int swap = right;
         right = left;
         left = swap;
      }

      if (top > bottom) {
         int swap = bottom;
         bottom = top;
         top = swap;
      }

      int outerLeft = left - (size >> 1);
      int outerRight = right + (size >> 1);
      int outerTop = top - (size >> 1);
      int outerBottom = bottom + (size >> 1);
      graphics.setColor(COLORS[curColor]);

      for(int i = 0; i < size; ++i) {
         drawEllipseOutline(graphics, outerLeft + i, outerTop + i, outerRight - i, outerBottom - i);
      }

   }

   /**
    * Traces an ellipse inside the box by symmetry: for each column from the left edge to the
    * centre it picks the y offset that best satisfies dx^2*ry^2 + y^2*rx^2 = rx^2*ry^2, then plots
    * from the previous column's y up to it at four mirrored spots, so steep parts have no gaps.
    * The clip is narrowed to the box and put back at the end.
    */
   private static void drawEllipseOutline(Graphics graphics, int left, int top, int right, int bottom) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int radiusX = right - left >> 1;
      int radiusY = bottom - top >> 1;
      int radiusX2 = radiusX * radiusX;
      int radiusY2 = radiusY * radiusY;
      int product = radiusX2 * radiusY2;
      int centerX = right + left >> 1;
      int centerY = bottom + top >> 1;
      int previousY = 0;
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      graphics.clipRect(left, top, right - left + 1, bottom - top + 1);

      // Example: box 0..8 gives rx = ry = 4 and product 256. Column 0 (dx -4) gets y 0 with error
      // 0; column 1 (dx -3) scores 48 at y 2, 32 at y 3 and 144 at y 4, so y 3 wins and offsets 0
      // to 3 are plotted at x 1 and x 7.
      for(int i = 0; i <= radiusX; ++i) {
         int leftX = left + i;
         int rightX = right - i;
         int bestY = 0;
         int bestError = (leftX - centerX) * (leftX - centerX) * radiusY2 - product;
         if (bestError < 0) {
            bestError = -bestError;
         }

         // pick the y whose point lies closest to the ellipse
         for(int y = 1; y <= radiusY; ++y) {
            int error = (leftX - centerX) * (leftX - centerX) * radiusY2 + y * y * radiusX2 - product;
            if (error < 0) {
               error = -error;
            }

            if (error < bestError) {
               bestError = error;
               bestY = y;
            }
         }

         graphics.setColor(COLORS[curColor]);

         for(int y = previousY; y <= bestY; ++y) {
            graphics.drawLine(leftX, centerY + y, leftX, centerY + y);
            graphics.drawLine(leftX, centerY - y, leftX, centerY - y);
            graphics.drawLine(rightX, centerY + y, rightX, centerY + y);
            graphics.drawLine(rightX, centerY - y, rightX, centerY - y);
         }

         previousY = bestY;
      }

      // A zero-width box gets a vertical line through the centre over the full radius.
      if (left == right) {
         for(int y = 0; y <= radiusY; ++y) {
            graphics.drawLine(left, centerY + y, left, centerY + y);
            graphics.drawLine(left, centerY - y, left, centerY - y);
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws the current segment as a wide line in pixels. curTool is 7 only while paint swaps
    * toolMode in, so the eraser preview uses COLORS[0].
    */
   private void drawLineCursor(Graphics graphics, int originX, int originY) {
      int size = brushSize;
      if (this.lowRes) {
         size = Math.max(size - 2, 1);
      }

      int startX = originX + x1 * this.width / pixelToFixed(this.gridPixelsA);
      int endX = originX + x2 * this.width / pixelToFixed(this.gridPixelsA);
      int startY = originY + y1 * this.height / this.gridPixelsB;
      int endY = originY + y2 * this.height / this.gridPixelsB;
      if (curTool == 7) {
         graphics.setColor(COLORS[0]);
      } else {
         graphics.setColor(COLORS[curColor]);
      }

      drawWideLine(graphics, startX, startY, endX, endY, size, 0);
   }

   /**
    * Draws parallel one-pixel lines around the segment, offset along y for mostly horizontal lines
    * (axis 1) and along x for mostly vertical ones (axis 2). The first loop adds offsets +1 to
    * +(half-1), the second 0 down to -(rest-1). Example: size 5 gives half 2 and rest 3, so
    * offsets +1, 0, -1 and -2. Returns the axis used.
    */
   private static int drawWideLine(Graphics graphics, int startX, int startY, int endX, int endY, int size, int startAxis) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int half = size >> 1;
      int rest = size - half;
      int sign = 1;
      int distX = Math.abs(endX - startX);
      int distY = Math.abs(endY - startY);
      // 2 when the line is mostly vertical, 1 when mostly horizontal
      int axis = distY > distX ? 2 : 1;
      // drawLineCursor passes 0, so the segment's own axis is used and sign stays 1.
      if (0 == startAxis) {
         startAxis = axis;
      }

      if (startAxis != axis && (startY < endY && startX < endX || startY > endY && startX > endX)) {
         sign = -1;
      }

      int fromX = startX;
      int toX = endX;
      int fromY = startY;
      int toY = endY;

      for(int i = half - 1; i > 0; --i) {
         if (2 == startAxis) {
            fromX += sign;
         }

         if (1 == startAxis) {
            ++fromY;
         }

         if (2 == axis) {
            toX += sign;
         }

         if (1 == axis) {
            ++toY;
         }

         graphics.drawLine(fromX, fromY, toX, toY);
      }

      fromX = startX;
      toX = endX;
      fromY = startY;
      toY = endY;

      for(int i = rest; i > 0; --i) {
         graphics.drawLine(fromX, fromY, toX, toY);
         if (2 == startAxis) {
            fromX -= sign;
         }

         if (1 == startAxis) {
            --fromY;
         }

         if (2 == axis) {
            toX -= sign;
         }

         if (1 == axis) {
            --toY;
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return axis;
   }

   /**
    * Renders grid cells fromX..toX by fromY..toY into the image through graphics. The image bounds
    * are widened by gridPixels % imageSize on each side and clamped to the image. Each row is
    * drawn as horizontal runs of one colour, one drawLine per run.
    */
   private void copyToImage(Graphics graphics, int fromX, int fromY, int toX, int toY) {
      int imageWidth = fixedToPixel(this.width);
      int imageHeight = this.height;
      // In non-compact mode the grid matches the image, so both margins are 0; each caller passes
      // the full grid, which maps to the whole image.
      int marginX = this.gridPixelsA % imageWidth;
      int marginY = this.gridPixelsB % imageHeight;
      int startX = Math.max(fixedToPixel(pixelToFixed(fromX) / this.gridPixelsA * imageWidth) - marginX, 0);
      int startY = Math.max(fixedToPixel(pixelToFixed(fromY) / this.gridPixelsB * imageHeight) - marginY, 0);
      int endX = Math.min(fixedToPixel(pixelToFixed(toX) / this.gridPixelsA * imageWidth) + marginX, imageWidth);
      int endY = Math.min(fixedToPixel(pixelToFixed(toY) / this.gridPixelsB * imageHeight) + marginY, imageHeight);
      graphics.setClip(0, 0, imageWidth, imageHeight);

      // copy the pixel grid into the image row by row, drawing runs of equal colour
      for(int y = startY; y < endY; ++y) {
         int runStart = startX;
         int runColor = -1;

         for(int x = startX; x < endX; ++x) {
            int red = 0;
            int green = 0;
            int blue = 0;
            // Source cells covered by image pixel x, in 8.8 arithmetic. Example: 154 columns into
            // 77 pixels: x 10 gives 2560/77 = 33, times 154 is 5082, shifted back 19; x 11 gives
            // 21, so columns 19 and 20 are averaged.
            int srcLeft = fixedToPixel(pixelToFixed(x) / imageWidth * this.gridPixelsA);
            int srcTop = fixedToPixel(pixelToFixed(y) / imageHeight * this.gridPixelsB);
            int srcRight = fixedToPixel(pixelToFixed(x + 1) / imageWidth * this.gridPixelsA);
            int srcBottom = fixedToPixel(pixelToFixed(y + 1) / imageHeight * this.gridPixelsB);
            int color;
            if (this.compact) {
               // average the grid cells covered by this image pixel
               int cellWidth = Math.max(srcRight - srcLeft, 1);
               // At least one cell is sampled even when the image is wider or taller than the
               // grid. Channels are summed per cell from COLORS and divided by the cell count.
               int cellHeight = Math.max(srcBottom - srcTop, 1);

               for(int row = 0; row < cellHeight; ++row) {
                  for(int col = 0; col < cellWidth; ++col) {
                     int index = this.getPixel(srcLeft + col + (srcTop + row) * this.gridPixelsA);
                     int rgb = COLORS[index];
                     red += rgb >> 16;
                     green += rgb >> 8 & 255;
                     blue += rgb & 255;
                  }
               }

               color = red / (cellWidth * cellHeight) << 16 | green / (cellWidth * cellHeight) << 8 | blue / (cellWidth * cellHeight);
            } else {
               // Without compact, image pixel (x, y) is grid cell (x, y).
               color = COLORS[this.getPixel(x + y * this.gridPixelsA)];
            }

            // A colour change flushes the run that ended at x - 1; the row's last run is flushed
            // after the inner loop.
            if (runColor != -1) {
               if (color == runColor) {
                  continue;
               }

               graphics.setColor(runColor);
               graphics.drawLine(runStart, y, x - 1, y);
               runStart = x;
            }

            runColor = color;
         }

         graphics.setColor(runColor);
         graphics.drawLine(runStart, y, endX - 1, y);
      }

      // Records on gameScreen when the image last changed.
      GameCanvas2.gameScreen.lastPaintTime = System.currentTimeMillis();
   }

   /**
    * Draws the current segment or shape into the grid (drawThickLine, drawRectangle,
    * drawThickEllipse) and, when drawToImage is set, into the image through the matching preview
    * drawer at origin 0. Only the grid copy uses the clamped coordinates; the image drawers read
    * x1..y2 directly.
    */
   private void drawStroke(boolean drawToImage) {
      int size = brushSize;
      int left = x1;
      int right = x2;
      int top = y1;
      int bottom = y2;
      // Endpoints are clamped into the grid before the grid drawers use them.
      if (left < 0) {
         left = 0;
      }

      if (right < 0) {
         right = 0;
      }

      if (top < 0) {
         top = 0;
      }

      if (bottom < 0) {
         bottom = 0;
      }

      if (left >= this.gridPixelsA) {
         left = this.gridPixelsA - 1;
      }

      if (right >= this.gridPixelsA) {
         right = this.gridPixelsA - 1;
      }

      if (top >= this.gridPixelsB) {
         top = this.gridPixelsB - 1;
      }

      if (bottom >= this.gridPixelsB) {
         bottom = this.gridPixelsB - 1;
      }

      // Rectangles and ellipses: corners are ordered and the box grows by half the brush on each
      // side, so the band drawn inward from the box sits around the original outline.
      if (curTool != 3) {
         int swap;
         if (left > right) {
            swap = left;
            left = right;
            right = swap;
         }

         if (top > bottom) {
            swap = top;
            top = bottom;
            bottom = swap;
         }

         left -= size >> 1;
         right += size >> 1;
         top -= size >> 1;
         bottom += size >> 1;
      }

      // The image clip is reset to the whole image before drawing.
      this.bufferGraphics.setClip(0, 0, fixedToPixel(this.width), this.height);
      if (curTool == 3) {
         this.drawThickLine(left, top, right, bottom);
      } else if (curTool == 5) {
         this.drawRectangle(left, top, right, bottom, size);
      } else if (curTool == 6) {
         this.drawThickEllipse(left, top, right, bottom, size);
      }

      if (drawToImage) {
         if (curTool == 3) {
            this.drawLineCursor(this.bufferGraphics, 0, 0);
         } else if (curTool == 5) {
            this.drawRectangleCursor(this.bufferGraphics, 0, 0);
         } else if (curTool == 6) {
            this.drawEllipseCursor(this.bufferGraphics, 0, 0);
         }
      }

   }

   /**
    * Grid counterpart of drawWideLine: endAxis equals startAxis, so sign stays 1 and the parallel
    * lines stack along y for mostly horizontal segments and along x for mostly vertical ones.
    */
   private void drawThickLine(int startX, int startY, int endX, int endY) {
      int size = brushSize;
      // In lowRes grid lines are at least 3 cells thick.
      if (this.lowRes) {
         size = Math.max(size, 3);
      }

      int half = size >> 1;
      int rest = size - half;
      int sign = 1;
      int distX = Math.abs(endX - startX);
      int distY = Math.abs(endY - startY);
      int axis = distY > distX ? 2 : 1;
      int endAxis = axis;
      int startAxis = axis;
      if (axis != endAxis && (startY < endY && startX < endX || startY > endY && startX > endX)) {
         sign = -1;
      }

      int fromX = startX;
      int toX = endX;
      int fromY = startY;
      int toY = endY;

      int i;
      for(i = half - 1; i > 0; --i) {
         if (2 == startAxis) {
            fromX += sign;
         }

         if (1 == startAxis) {
            ++fromY;
         }

         if (2 == endAxis) {
            toX += sign;
         }

         if (1 == endAxis) {
            ++toY;
         }

         this.drawPixelLine(fromX, fromY, toX, toY);
      }

      fromX = startX;
      toX = endX;
      fromY = startY;
      toY = endY;

      for(i = rest; i > 0; --i) {
         this.drawPixelLine(fromX, fromY, toX, toY);
         if (2 == startAxis) {
            fromX -= sign;
         }

         if (1 == startAxis) {
            --fromY;
         }

         if (2 == endAxis) {
            toX -= sign;
         }

         if (1 == endAxis) {
            --toY;
         }
      }

   }

   /**
    * Writes a one-cell line in curColor into the grid. Endpoints outside 0..limit are first moved
    * along the line onto the edge; the line is dropped when both ends lie beyond the same edge or
    * a moved point still falls outside. Bresenham's algorithm then walks linear cell indices.
    */
   private void drawPixelLine(int fromX, int fromY, int toX, int toY) {
      this.bufferGraphics.setColor(COLORS[curColor]);
      int limitX = this.gridPixelsA;
      int limitY = this.gridPixelsB;
      if (fromX < 0 && toX < 0 || fromX > limitX && toX > limitX || fromY < 0 && toY < 0 || fromY > limitY && toY > limitY) {
         return;
      }

      int stepX = toX >= fromX ? 1 : -1;
      int stepY = toY >= fromY ? 1 : -1;
      // clip the start point to the canvas
      if (fromX < 0 || fromX > limitX || fromY < 0 || fromY > limitY) {
         int clippedY;
         // Moves the start onto x = 0 or x = limitX by the share of the line's x span that lies
         // outside, if the resulting y is within range.
         if (fromX < 0 && fromX != toX) {
            clippedY = fromY + Math.abs((fromY - toY) * (0 - fromX) / (fromX - toX)) * stepY;
            if (clippedY >= 0 && clippedY <= limitY) {
               fromX = 0;
               fromY = clippedY;
            }
         } else if (fromX > limitX && fromX != toX) {
            clippedY = fromY + Math.abs((fromY - toY) * (fromX - limitX) / (fromX - toX)) * stepY;
            if (clippedY >= 0 && clippedY <= limitY) {
               fromX = limitX;
               fromY = clippedY;
            }
         }

         int clippedX;
         if (fromY < 0 && fromY != toY) {
            clippedX = fromX + Math.abs((fromX - toX) * (0 - fromY) / (fromY - toY)) * stepX;
            if (clippedX < 0 || clippedX > limitX) {
               return;
            }

            fromX = clippedX;
            fromY = 0;
         } else if (fromY > limitY && fromY != toY) {
            clippedX = fromX + Math.abs((fromX - toX) * (fromY - limitY) / (fromY - toY)) * stepX;
            if (clippedX < 0 || clippedX > limitX) {
               return;
            }

            fromX = clippedX;
            fromY = limitY;
         }
      }

      // clip the end point to the canvas
      if (toX < 0 || toX > limitX || toY < 0 || toY > limitY) {
         int clippedY;
         if (toX < 0 && fromX != toX) {
            // Same clipping for the end point, with the offset applied back toward the start.
            clippedY = toY + Math.abs((fromY - toY) * (0 - toX) / (fromX - toX)) * stepY * -1;
            if (clippedY >= 0 && clippedY <= limitY) {
               toX = 0;
               toY = clippedY;
            }
         } else if (toX > limitX && fromX != toX) {
            clippedY = toY + Math.abs((fromY - toY) * (toX - limitX) / (fromX - toX)) * stepY * -1;
            if (clippedY >= 0 && clippedY <= limitY) {
               toX = limitX;
               toY = clippedY;
            }
         }

         int clippedX;
         if (toY < 0 && fromY != toY) {
            clippedX = toX + Math.abs((fromX - toX) * (0 - toY) / (fromY - toY)) * stepX * -1;
            if (clippedX < 0 || clippedX > limitX) {
               return;
            }

            toX = clippedX;
            toY = 0;
         } else if (toY > limitY && fromY != toY) {
            clippedX = toX + Math.abs((fromX - toX) * (toY - limitY) / (fromY - toY)) * stepX * -1;
            if (clippedX < 0 || clippedX > limitX) {
               return;
            }

            toX = clippedX;
            toY = limitY;
         }
      }

      // Bresenham line on the pixel grid
      int distX = Math.abs(toX - fromX);
      int distY = Math.abs(toY - fromY);
      // Moving one row means adding or subtracting gridPixelsA from the linear index.
      int rowStep = stepY * this.gridPixelsA;
      int error;
      int straightStep;
      int diagonalStep;
      int start;
      int pos;
      // Example: (0,0) to (4,2) has distX 4 and distY 2, so error starts at 0, the straight step
      // is 4 and the diagonal step -4; the cells set are (0,0), (1,0), (2,1), (3,1) and (4,2).
      if (distY <= distX) {
         error = (distY << 1) - distX;
         straightStep = distY << 1;
         diagonalStep = (distY - distX) << 1;
         start = fromX + fromY * this.gridPixelsA;
         // Indices past the end of pixelBits are skipped.
         if (start / 8 < this.pixelBits.length) {
            this.setPixel(start, curColor);
         }

         pos = start + stepX;

         for(int i = 1; i <= distX; ++i) {
            if (error > 0) {
               error += diagonalStep;
               pos += rowStep;
            } else {
               error += straightStep;
            }

            if (pos / 8 < this.pixelBits.length) {
               this.setPixel(pos, curColor);
            }

            pos += stepX;
         }
      } else {
         error = (distX << 1) - distY;
         straightStep = distX << 1;
         diagonalStep = (distX - distY) << 1;
         start = fromX + fromY * this.gridPixelsA;
         if (start / 8 < this.pixelBits.length) {
            this.setPixel(start, curColor);
         }

         pos = start + rowStep;

         for(int i = 1; i <= distY; ++i) {
            if (error > 0) {
               error += diagonalStep;
               pos += stepX;
            } else {
               error += straightStep;
            }

            if (pos / 8 < this.pixelBits.length) {
               this.setPixel(pos, curColor);
            }

            pos += rowStep;
         }
      }

   }

   /**
    * Fills a band size cells thick inside the box: size rows at the top and bottom across columns
    * left to right-1, and size columns at each side across all rows. Cells outside the grid are
    * skipped one by one.
    */
   private void drawRectangle(int left, int top, int right, int bottom, int size) {
      if (this.lowRes) {
         size = Math.max(size, 3);
      }

      this.bufferGraphics.setColor(COLORS[curColor]);

      int i;
      int j;
      for(i = 0; i < right - left; ++i) {
         for(j = 0; j < size; ++j) {
            if (top + j >= 0 && top + j < this.gridPixelsB && left + i >= 0 && left + i < this.gridPixelsA) {
               this.setPixel((top + j) * this.gridPixelsA + left + i, curColor);
            }

            if (bottom - j >= 0 && bottom - j < this.gridPixelsB && left + i >= 0 && left + i < this.gridPixelsA) {
               this.setPixel((bottom - j) * this.gridPixelsA + left + i, curColor);
            }
         }
      }

      for(i = 0; i <= bottom - top; ++i) {
         for(j = 0; j < size; ++j) {
            if (top + i >= 0 && top + i < this.gridPixelsB && left + j >= 0 && left + j < this.gridPixelsA) {
               this.setPixel((top + i) * this.gridPixelsA + left + j, curColor);
            }

            if (top + i >= 0 && top + i < this.gridPixelsB && right - j >= 0 && right - j < this.gridPixelsA) {
               this.setPixel((top + i) * this.gridPixelsA + right - j, curColor);
            }
         }
      }

   }

   /**
    * Grid ellipse of thickness size, as size outlines each inset by one cell on every side; in
    * lowRes at least 3.
    */
   private void drawThickEllipse(int left, int top, int right, int bottom, int size) {
      if (this.lowRes) {
         size = Math.max(size, 3);
      }

      for(int i = 0; i < size; ++i) {
         this.plotEllipse(left + i, top + i, right - i, bottom - i);
      }

   }

   /**
    * Grid version of drawEllipseOutline: the same column-by-column search for the best y, with
    * each mirrored cell bounds-checked before setPixel.
    */
   private void plotEllipse(int left, int top, int right, int bottom) {
      int radiusX = right - left >> 1;
      int radiusY = bottom - top >> 1;
      int radiusX2 = radiusX * radiusX;
      int radiusY2 = radiusY * radiusY;
      int product = radiusX2 * radiusY2;
      int centerX = right + left >> 1;
      int centerY = bottom + top >> 1;
      int previousY = 0;

      for(int i = 0; i <= radiusX; ++i) {
         int leftX = left + i;
         int rightX = right - i;
         int bestY = 0;
         int bestError = (leftX - centerX) * (leftX - centerX) * radiusY2 - product;
         if (bestError < 0) {
            bestError = -bestError;
         }

         for(int y = 1; y <= radiusY; ++y) {
            int error = (leftX - centerX) * (leftX - centerX) * radiusY2 + y * y * radiusX2 - product;
            if (error < 0) {
               error = -error;
            }

            if (error < bestError) {
               bestError = error;
               bestY = y;
            }
         }

         this.bufferGraphics.setColor(COLORS[curColor]);

         for(int y = previousY; y <= bestY; ++y) {
            int px = leftX;
            int py = centerY + y;
            if (px >= 0 && px < this.gridPixelsA && py >= 0 && py < this.gridPixelsB) {
               this.setPixel(leftX + (centerY + y) * this.gridPixelsA, curColor);
            }

            px = leftX;
            py = centerY - y;
            if (px >= 0 && px < this.gridPixelsA && py >= 0 && py < this.gridPixelsB) {
               this.setPixel(leftX + (centerY - y) * this.gridPixelsA, curColor);
            }

            px = rightX;
            py = centerY + y;
            if (px >= 0 && px < this.gridPixelsA && py >= 0 && py < this.gridPixelsB) {
               this.setPixel(rightX + (centerY + y) * this.gridPixelsA, curColor);
            }

            px = rightX;
            py = centerY - y;
            if (px >= 0 && px < this.gridPixelsA && py >= 0 && py < this.gridPixelsB) {
               this.setPixel(rightX + (centerY - y) * this.gridPixelsA, curColor);
            }
         }

         previousY = bestY;
      }

      if (left == right) {
         for(int y = 0; y <= radiusY; ++y) {
            int px = left;
            int py = centerY + y;
            if (px >= 0 && px < this.gridPixelsA && py >= 0 && py < this.gridPixelsB) {
               this.setPixel(left + (centerY + y) * this.gridPixelsA, curColor);
            }

            px = left;
            py = centerY - y;
            if (px >= 0 && px < this.gridPixelsA && py >= 0 && py < this.gridPixelsB) {
               this.setPixel(left + (centerY - y) * this.gridPixelsA, curColor);
            }
         }
      }

   }

   // scanline flood fill starting at the cursor
   private void floodFill(int fillColor) {
      // Span fill: each popped seed fills its row rightward then leftward while cells match
      // target, the seed's colour, then pushes one seed per run of target cells in the rows below
      // and above, between the span's ends. Only the grid is written; callers copy it to the
      // image.
      stackTop = 0;
      int rows = this.gridPixelsB;
      int columns = this.gridPixelsA;
      stackX[stackTop] = cursorX;
      stackY[stackTop++] = cursorY;
      this.minX = cursorX;
      this.maxX = cursorX;
      this.minY = cursorY;
      this.maxY = cursorY;
      int seedX = stackX[stackTop - 1];
      int seedY = stackY[stackTop - 1];
      int seedIndex = columns * seedY + seedX;
      int target = this.getPixel(seedIndex);
      // Nothing happens when the seed already has fillColor, since filled cells would still match
      // target and be found again.
      if (fillColor != target) {
         while(stackTop != 0) {
            --stackTop;
            seedX = stackX[stackTop];
            seedY = stackY[stackTop];
            int left = 0;
            int right = columns - 1;
            int row = columns * seedY;

            int x;
            // right ends at the first non-target cell, or stays columns - 1 when the run reaches
            // the edge; left likewise ends at the first non-target cell or stays 0.
            for(x = seedX; x < columns; ++x) {
               if (this.getPixel(row + x) != target) {
                  right = x;
                  break;
               }

               this.setPixel(row + x, fillColor);
            }

            for(x = seedX - 1; x >= 0; --x) {
               if (this.getPixel(row + x) != target) {
                  left = x;
                  break;
               }

               this.setPixel(row + x, fillColor);
            }

            // minX to maxY grow to cover each filled span.
            this.minX = Math.min(left, this.minX);
            this.maxX = Math.max(right, this.maxX);
            this.minY = Math.min(this.minY, seedY);
            this.maxY = Math.max(this.maxY, seedY);
            // Scans from right - 1 down to just above left, so the span's end cells are not
            // checked, and x 0 is never pushed.
            if (seedY < rows - 1) {
               row = columns * (seedY + 1);

               for(x = right - 1; x > left; --x) {
                  if (x <= 0) {
                     break;
                  }

                  if (this.getPixel(row + x) == target) {
                     stackX[stackTop] = x;
                     stackY[stackTop++] = seedY + 1;
                     // After the rightmost cell of a run is pushed, the rest of that run is
                     // skipped so it gets one seed.
                     --x;

                     for(; x >= left && this.getPixel(row + x) == target; --x) {
                     }
                  }
               }
            }

            if (seedY > 0) {
               row = columns * (seedY - 1);

               for(x = right - 1; x > left; --x) {
                  if (x <= 0) {
                     break;
                  }

                  if (this.getPixel(row + x) == target) {
                     stackX[stackTop] = x;
                     stackY[stackTop++] = seedY - 1;
                     --x;

                     for(; x >= left && this.getPixel(row + x) == target; --x) {
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Each int holds eight cells, cell k in bits 4*(k%8) to 4*(k%8)+3 of word k/8. Example: index
    * 13 is word 1, bits 20 to 23. color must be 0..15, or higher bits would spill into
    * neighbouring cells.
    */
   private void setPixel(int index, int color) {
      int word = this.pixelBits[index / 8];
      color <<= 4 * (index % 8);
      word &= ~(15 << index % 8 * 4);
      word |= color;
      this.pixelBits[index / 8] = word;
   }

   /**
    * Returns the 4-bit colour of cell index; the mask drops the sign bits that the arithmetic
    * shift brings in for the top cell of a word.
    */
   private int getPixel(int index) {
      int word = this.pixelBits[index / 8];
      word = word >> 4 * (index % 8) & 15;
      return word;
   }

   // 8.8 fixed point to integer
   public static int fixedToPixel(int value) {
      return value >> 8;
   }

   // integer to 8.8 fixed point
   private static int pixelToFixed(int value) {
      return value << 8;
   }

   /**
    * Draws the canvas on screen: the buffer image at (offsetX, offsetY), then the live preview of
    * the shape or segment being drawn, then the tool cursor and its shadow at the cursor's screen
    * position.
    */
   public final void paint(Graphics graphics) {
      this.screenGraphics = graphics;
      graphics.setClip(0, 0, PictoMIDlet.screenWidth, PictoMIDlet.screenHeight);
      if (this.buffer != null) {
         graphics.drawImage(this.buffer, this.offsetX, this.offsetY, 0);
      }

      // recolour the tool cursor when the selected colour changes
      if (selectedColor != this.lastCursorColor && this.dirty) {
         // The cursor sprite is rebuilt from its PNG with palette entry 7 replaced by the selected
         // colour, then stored back in imageCache under the same key.
         GameCanvas2.imageCache.remove("toolsCurs");
         System.gc();
         byte[] png = GameCanvas2.readResource("/toolsCurs.png");
         GameCanvas2.patchPaletteColor(png, 7, COLORS[selectedColor]);
         Image image = GameCanvas2.loadPngImage(png);
         GameCanvas2.imageCache.put("toolsCurs", new ImageSprite(image, 7));
         this.lastCursorColor = selectedColor;
      }

      // curTool keeps the stroke's drawing type (3 for freehand) in savedTool, which picks the
      // preview, while toolMode is swapped in so drawLineCursor sees 7 for the eraser.
      int savedTool = curTool;
      curTool = toolMode;
      // During playback the preview shows only for entries with real coordinates.
      if (painting && (!this.playingBack || this.playingBack && this.hasFrame(this.frameIndex))) {
         this.screenGraphics.setClip(this.offsetX, this.offsetY, fixedToPixel(this.width), this.height);
         if (savedTool == 3) {
            this.drawLineCursor(this.screenGraphics, this.offsetX, this.offsetY);
         } else if (savedTool == 5) {
            this.drawRectangleCursor(this.screenGraphics, this.offsetX, this.offsetY);
         } else if (savedTool == 6) {
            this.drawEllipseCursor(this.screenGraphics, this.offsetX, this.offsetY);
         }
      }

      curTool = savedTool;
      ImageSprite cursor = (ImageSprite)GameCanvas2.imageCache.get("toolsCurs");
      ImageSprite shadow = (ImageSprite)GameCanvas2.imageCache.get("shadows");
      // The cursor is hidden with tool 0, during playback, or when no puzzle is active. Each tool
      // picks its own sprite frame; fill and eraser also pick a shadow frame.
      if (0 != toolMode && !this.playingBack && GameCanvas2.puzzleActive) {
         // Cursor cell to screen pixels relative to the image, as in the preview drawers.
         int screenX = cursorX * this.width / pixelToFixed(this.gridPixelsA);
         int screenY = cursorY * this.height / this.gridPixelsB - this.shadowOffset;
         int anchor = 0;
         cursor.frame = 0;
         shadow.frame = 0;
         int shadowShift = 0;
         if (toolMode == 2) {
            shadowShift += 16;
            cursor.frame = 1;
            shadow.frame = 1;
         } else if (toolMode == 7) {
            cursor.frame = 2;
            shadow.frame = 2;
         } else if (toolMode == 3) {
            cursor.frame = 3;
         } else if (toolMode == 5) {
            cursor.frame = 4;
         } else if (toolMode == 6) {
            cursor.frame = 5;
         }

         this.screenGraphics.setClip(0, 0, PictoMIDlet.screenWidth, PictoMIDlet.screenHeight);
         // The shadow shows only while a stroke is in progress or the fill tool is selected; for
         // fill it is shifted 16 pixels right.
         if (painting || 2 == toolMode) {
            shadow.draw(this.screenGraphics, this.offsetX + screenX + shadowShift, this.offsetY + screenY - 17, anchor);
         }

         if (toolMode == 7) {
            cursor.draw(this.screenGraphics, this.offsetX + screenX - 11, this.offsetY + screenY - 46, anchor);
         } else {
            cursor.draw(this.screenGraphics, this.offsetX + screenX, this.offsetY + screenY - 46, anchor);
         }
      }

   }
}
