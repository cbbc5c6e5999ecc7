/*
 * Runs a hexagonal cellular automaton as an AWT applet, or as an application through main. start
 * builds the control panels, sets up the HexLife grid and canvas, stamps the start pattern and
 * launches a runner thread. Each pass of the runner's loop advances or holds one generation,
 * applies queued commands, renders and repaints. The listeners here never edit grid cells
 * themselves: they turn choices and buttons into entries in a fixed queue of 32 slots, and the
 * runner drains that queue between generations. Both enqueue and processCommands synchronise on
 * the class, and nearly all state lives in static fields shared by the two threads.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Random;

/**
 * Acts as the applet, as the listener for its own controls and as the Runnable of the runner
 * thread, so all three roles share the static fields below.
 */
public class HexParity extends Applet implements ActionListener, ItemListener, Runnable 
{
	// Commands passed from the event thread to the runner thread
	public static final int commandTouch = 1;
	public static final int commandDraw = 2;
	public static final int commandDrag = 3;
	private static final int commandRestart = 4;
	private static final int commandNewGridSize = 5;
	private static final int commandClear = 6;
	private static final int commandStep = 7;
	private static final int commandToggleStepping = 8;
	private static final int commandFinish = 9;
	private static final int commandRandomise = 12;
	private static final int commandShow = 14;
	private static final int commandCancelStep = 22;
	private static final int commandNewGridSizeValues = 23;
	/**
	 * Capacity of commandQueue; enqueue drops any command that arrives while this many are still
	 * pending.
	 */
	private static final int maxCommandCount = 32;

	public static int delayMs = 0;	// delay between frame renders in milliseconds

	public static volatile int commandCount = 0; // read by runner thread outside the lock, so volatile
	/**
	 * The code applyTool switches on: 4 sets a cell to 1, 0 clears it and 1 randomises it;
	 * clickChoice offers only these three, though applyTool also handles 2 and 3.
	 */
	public static int clickMode = 4;
	public static CommandEntry[] commandQueue;
	
	/**
	 * Holds a toolChoice value from 0 to 4; drawLine and applyToolAt both switch on it.
	 */
	public static int toolIndex = 0; // pencil, brush, toothbrush
	/**
	 * While nonzero, processCommands queues a fresh touch at lastX, lastY after each drain, so a
	 * held tool keeps acting.
	 */
	public static int dragging=0;
	/**
	 * Nonzero means paused: the runner holds the generation, and only the pause-time controls are
	 * enabled.
	 */
	public static int stepping=0;
	/**
	 * Generations left in a Step run; when the countdown reaches 0, beginStepping is called.
	 */
	public static int stepsLeft=0;
	/**
	 * Shared temporary reused by several methods (tool spacing, stats mask, mirrored pattern code,
	 * size value); its value carries no meaning between calls.
	 */
	public static int scratch;
	public static int repeatCount;
	public static int repeatIndex;
	public static int startPattern;
	public static int ruleIndex;
	
	/**
	 * Used as a bit mask against frameCounter, which is why showChoice offers only values of the
	 * form 2^k-1.
	 */
	public static int showEvery = 0; // rate of update of display, measured in generations
	public static int stopRequested; // read by both
	public static int runFinished; // read by main thread at destruction
		
	/**
	 * Requested grid size; applyGridSize hands it to HexLife.setSize.
	 */
	public static int gridWidth, gridHeight;
	public final static Color panelColor = new Color(0xb0b0b0);
	public static Color gridColor = Color.gray;
	public volatile static Thread runnerThread;
	public static Font buttonFont = new Font("Dialog",Font.BOLD,12);
	public static Random random = new Random();
	
	/**
	 * Loop counters shared as static fields by clearGrid, randomiseGrid and both sprinkle methods,
	 * so two of these must never run at once on different threads.
	 */
	public static int column;
	public static int row;
	/**
	 * Cell indices last computed by applyTool.
	 */
	public static int cellX;
	public static int cellY;
	/**
	 * Previous pointer position; the next strokeTo segment starts from it.
	 */
	public static int lastX;
	public static int lastY;
	/**
	 * Millisecond timestamps that updateStats uses to time generations.
	 */
	public static long lastTime=0L;
	public static long now=0L;
  
	// Applet or application?
	public static int runAsApp = 0;

	public static String selectedLabel;
  
	// Components
	public static Panel startRow;
	public static Panel ruleRow;
	public static Panel toolRow;
	public static Panel clickRow;
	public static Panel displayRow;
	public static Panel sizeRow;
	public static Panel showRow;
	public static Panel mutationRow;
	public static Panel radiationRow;
	public static Panel generationRow;
	public static Panel timeRow;
	public static Panel randomiseRow;
	public static Panel restartRow;
	public static Panel pausedRow;
	public static Panel stepRow;
	public static Panel stepSizeRow;
	public static Panel clearRow;
	public static Panel proportionRow;
	public static Panel resizeRow;
	public static Panel delayRow;
	public static Panel spacerRowA;
	public static Panel spacerRowB;
	public static Panel spacerRowC;
	public static Panel controlPanel;
	public static Panel footerSpacer;
	public static Panel bottomPanel;
	public static HexCanvas canvas;
	public static Button restartButton;
	public static Button clearButton;
	public static Button randomiseButton;
	public static Button stepButton;
	public static Button resizeButton;
	public static Checkbox pausedBox;
	public static Checkbox groupBoxA;
	public static Checkbox groupBoxB;
	public static Label generationLabel;
	public static Label timeLabel;
	public static Label proportionLabel;
	public static Label sizeLabel;
	public static Label xLabel;
	public static Label yLabel;
	public static Label stepSizeLabel;
	public static TextField widthField;
	public static TextField heightField;
	public static TextField stepField;
	public static OptionChoice sizeChoice;
	public static OptionChoice displayChoice;
	public static OptionChoice clickChoice;
	public static OptionChoice toolChoice;
	public static OptionChoice startChoice;
	public static OptionChoice showChoice;
	public static OptionChoice mutationChoice;
	public static OptionChoice radiationChoice;
	public static OptionChoice delayChoice;
	public static OptionChoice ruleChoice;

	/**
	 * Setup happens in start instead, which runs again after each stop.
	 */
	public final void init() {
	}
	
	/**
	 * Rebuilds everything on each call, with a fixed 87x82 grid, unpaused, and no delay. Options
	 * kept in static fields such as ruleIndex, toolIndex and showEvery survive stop, so each menu
	 * reselects its previous value.
	 */
	public final void start()
	{
		gridWidth = 87;
		gridHeight = 82;
		HexLife.init(gridWidth,gridHeight);
		canvas = new HexCanvas(this);
		stepping = 0;
		delayMs = 0;
		
		// Make all these components anew every time, since they might
		// have been destroyed in the last close in stop()
		controlPanel = new Panel();
		controlPanel.setLayout(new GridLayout(0, 1, 0, 0));
	    footerSpacer = new Panel();
	    bottomPanel = new Panel();
	    bottomPanel.setLayout(new GridLayout(1, 0, 0, 0));
	    startRow = new Panel();
	    ruleRow = new Panel();
	    toolRow = new Panel();
	    clickRow = new Panel();
	    displayRow = new Panel();
	    sizeRow = new Panel();
	    showRow = new Panel();
	    mutationRow = new Panel();
	    radiationRow = new Panel();
	    generationRow = new Panel();
	    timeRow = new Panel();
	    randomiseRow = new Panel();
	    restartRow = new Panel();
	    pausedRow = new Panel();
	    stepRow = new Panel();
	    stepSizeRow = new Panel();
	    clearRow = new Panel();
	    proportionRow = new Panel();
	    resizeRow = new Panel();
	    delayRow = new Panel();
	    spacerRowA = new Panel();
	    spacerRowB = new Panel();
	    spacerRowC = new Panel();

		setBackground(Color.black);
		footerSpacer.setBackground(gridColor);
		controlPanel.setBackground(Color.lightGray);
		bottomPanel.setBackground(Color.lightGray);

	    ruleRow.add(new Label("Rule:",Label.RIGHT));
	    ruleChoice = new OptionChoice(this);
	    ruleChoice.add("parity",0);
	    ruleChoice.add("life",1);
	    ruleChoice.add("splodge",2);
	    ruleChoice.add("fast crystal",3);
	    ruleChoice.add("slow crystal",4);
	    ruleChoice.add("snowflake",5);
	    ruleChoice.choice.select(ruleChoice.indexOf(ruleIndex));	
	    ruleRow.add(ruleChoice.choice);

	    startRow.setBackground(panelColor);
	    startRow.add(new Label("Start with",Label.RIGHT));
	    startChoice = new OptionChoice(this);
	    startChoice.add("single point",0);
	    startChoice.add("line",1);
	    startChoice.choice.select(startChoice.indexOf(startPattern));	
	    startRow.add(startChoice.choice);
		
		toolRow.add(new Label("Use",Label.RIGHT));
	    toolChoice = new OptionChoice(this);
	    toolChoice.add("a pencil",0);
	    toolChoice.add("a brush",1);
	    toolChoice.add("a toothbrush",2);
	    toolChoice.add("an aerosol",3);
	    toolChoice.add("potato printing",4);
	    toolChoice.choice.select(toolChoice.indexOf(toolIndex));	
		toolRow.add(toolChoice.choice);

	    clickRow.setBackground(panelColor);
	    clickRow.add(new Label("Click to",Label.RIGHT));
	    clickChoice = new OptionChoice(this);
	    // Values are the clickMode codes that applyTool switches on, not list positions, so "set"
	    // is listed first but carries code 4.
	    clickChoice.add("set",4);
	    clickChoice.add("clear",0);
	    clickChoice.add("randomise",1);
	    clickChoice.choice.select(clickChoice.indexOf(clickMode));	
	    clickRow.add(clickChoice.choice);

	    displayRow.add(new Label("Display:",Label.RIGHT));
	    displayChoice = new OptionChoice(this);
	    displayChoice.add("cells",0);
	    displayChoice.choice.select(displayChoice.indexOf(HexLife.mode));	
	    displayRow.add(displayChoice.choice);
		
	    CheckboxGroup controlCheckBoxGroup = new CheckboxGroup();
	    groupBoxA = new Checkbox("", controlCheckBoxGroup, true);
	    groupBoxA.addItemListener(this);  
	    groupBoxB = new Checkbox("", controlCheckBoxGroup, true);
	    groupBoxB.addItemListener(this);  
	    sizeChoice = new OptionChoice(this);
	    sizeLabel = new Label("Size:",Label.RIGHT);
	    xLabel = new Label("X:",Label.RIGHT);
	    yLabel = new Label("Y:",Label.RIGHT);
	    widthField = new TextField("55",0);
	    heightField = new TextField("48",0);

	    resizeButton = new Button("Resize");
		resizeButton.addActionListener(this);
	    // Uses sizeChoice, sizeLabel, the text fields and resizeButton created just above, so both
	    // calls must come after them.
	    rebuildSizeMenu();
	    rebuildResizeRow();
	    showRow.add(new Label("Show",Label.RIGHT));
	    showChoice = new OptionChoice(this);
	    // Values are masks tested against frameCounter in run; for example, 3 shows one frame in
	    // four.
	    showChoice.add("every frame",0);
	    showChoice.add("every other frame",1);
	    showChoice.add("one frame in four",3);
	    showChoice.add("one frame in eight",7);
	    showChoice.add("frames rarely",15);
	    showChoice.add("very few frames",31);
	    showChoice.choice.select(showChoice.indexOf(showEvery));	
	    showRow.add(showChoice.choice);

	    delayRow.setBackground(panelColor);
	    delayRow.add(new Label("Delay:",Label.RIGHT));
	    delayChoice = new OptionChoice(this);
	    delayChoice.add("0",0);
	    delayChoice.add("1",1);
	    delayChoice.add("2",2);
	    delayChoice.add("5",5);
	    delayChoice.add("10",10);
	    delayChoice.add("20",20);
	    delayChoice.add("50",50);
	    delayChoice.add("100",100);
	    delayChoice.add("200",200);
	    delayChoice.add("512",512);
	    delayChoice.choice.select(delayChoice.indexOf(delayMs));
	    delayRow.add(delayChoice.choice);

	    spacerRowA.setBackground(panelColor);
	    spacerRowB.setBackground(panelColor);
	    spacerRowC.setBackground(panelColor);
		
		mutationRow.add(new Label("Mutation:",Label.RIGHT));
	    mutationChoice = new OptionChoice(this);
	    mutationChoice.add("zero",-1);
	    mutationChoice.add("very low",1);
	    mutationChoice.add("low",2);
	    mutationChoice.add("quite low",3);
	    mutationChoice.add("medium",4);
	    mutationChoice.add("quite high",6);
	    mutationChoice.add("high",8);
	    mutationChoice.add("very high",10);
	    mutationChoice.choice.select(mutationChoice.indexOf(HexLife.spawnRate));	
	    mutationRow.add(mutationChoice.choice);
	    
	    radiationRow.setBackground(panelColor);
		radiationRow.add(new Label("Radiation:",Label.RIGHT));
	    radiationChoice = new OptionChoice(this);
	    // The trailing spaces keep these labels distinct from the delay labels "1", "2" and so on,
	    // because itemStateChanged tries every label against every choice.
	    radiationChoice.add("0 ",-1);
	    radiationChoice.add("1 ",1);
	    radiationChoice.add("2 ",2);
	    radiationChoice.add("3 ",3);
	    radiationChoice.add("4 ",4);
	    radiationChoice.add("5 ",6);
	    radiationChoice.add("6 ",10);
	    radiationChoice.choice.select(radiationChoice.indexOf(HexLife.decayRate));	
	    radiationRow.add(radiationChoice.choice);
	    
	    generationRow.add(new Label("Generation:",Label.RIGHT));
	    generationLabel = new Label("0       ", Label.LEFT);
	    generationRow.add(generationLabel);
	    
	    timeRow.add(new Label("Time/gen:",Label.RIGHT));
	    timeLabel = new Label("0  ",Label.LEFT);
	    timeRow.add(timeLabel);
	    
	    proportionRow.add(new Label("Set proportion:",Label.RIGHT));
	    proportionLabel = new Label("0.000000000", Label.LEFT);
	    proportionRow.add(proportionLabel);
	    
	    stepSizeLabel = new Label("Step size:", Label.RIGHT);
	    stepField = new TextField("1",0);
	    stepSizeRow.add(stepSizeLabel);
	    stepSizeRow.add(stepField);
	    stepButton = new Button("Step");
	    stepButton.addActionListener(this);
		stepButton.setFont(buttonFont);
	    stepRow.setLayout(new BorderLayout(0, 0));
	    stepRow.add(stepButton);
	    
	    pausedBox = new Checkbox("Paused");
	    pausedBox.addItemListener(this);  
	    pausedRow.add(pausedBox);
   
	    randomiseRow.setBackground(panelColor);
	    randomiseButton = new Button("Randomise");
		randomiseButton.addActionListener(this);
		randomiseButton.setFont(buttonFont); 
		randomiseButton.setForeground(Color.red); 
	    randomiseRow.setLayout(new BorderLayout(0, 0));
	    randomiseRow.add(randomiseButton);
	    
	    restartButton = new Button("Restart");
		restartButton.addActionListener(this);
		restartButton.setFont(buttonFont); 
		restartButton.setForeground(Color.red); 
	    restartRow.setLayout(new BorderLayout(0, 0));
	    restartRow.add(restartButton);

	    clearButton = new Button("Clear");
		clearButton.addActionListener(this);
		clearButton.setFont(buttonFont); 
		clearButton.setForeground(Color.red); 
	    clearRow.setLayout(new BorderLayout(0, 0));
	    clearRow.add(clearButton);

	    setLayout(new BorderLayout(0, 0));
		add("South", bottomPanel);
		add("East", controlPanel);
		add("Center", canvas);
	    
	    controlPanel.add(ruleRow);
	    controlPanel.add(startRow);
	    controlPanel.add(toolRow);
	    controlPanel.add(clickRow);
	    controlPanel.add(displayRow);
	    controlPanel.add(sizeRow);
	    controlPanel.add(resizeRow);
	    controlPanel.add(showRow);
	    controlPanel.add(delayRow);
	    controlPanel.add(mutationRow);
	    controlPanel.add(radiationRow);
		
	    bottomPanel.add(generationRow);
	    bottomPanel.add(timeRow);
	    bottomPanel.add(stepSizeRow);
	    bottomPanel.add(stepRow);
	    bottomPanel.add(pausedRow);
	    bottomPanel.add(clearRow);
	    bottomPanel.add(randomiseRow);
	    bottomPanel.add(restartRow);

	    // The run starts unpaused, so this disables the Step button.
	    updateStepButton();		

		// Slots are allocated once here, and enqueue then overwrites them in place.
		commandQueue = new CommandEntry[maxCommandCount];
	    int commandIndex = maxCommandCount;
	    while (commandIndex-->0) commandQueue[commandIndex] = new CommandEntry(0,0,0);

		resetPattern();
		// The buffer must exist before the first render draws into HexCanvas.bufferGraphics.
		canvas.createBuffer();
		HexLife.render(HexCanvas.bufferGraphics);
		
		// Started last, once the queue, grid and buffer that the runner uses are in place.
		runnerThread = new Thread(this);
		runnerThread.start();
		
		if (runAsApp != 0) {
			resize(320, 512); // default size
		}
	}
	
	/**
	 * Offers six sizes, from 8 doubling to 256. Each label shows width n-1 by height n and carries
	 * n as its value, which commandNewGridSize splits back out; for example, 32 gives a 31x32
	 * grid. The menu selects 32 first, then whichever entry matches gridWidth.
	 */
	public static void rebuildSizeMenu()
	{
    sizeRow.removeAll();
    sizeChoice.clear();
	sizeRow.setBackground(panelColor);
    sizeRow.add(sizeLabel); 

    int sizeValue = 8;
    sizeChoice.add(""+(sizeValue-1)+"x"+sizeValue+" ",sizeValue);
    sizeChoice.add(""+(sizeValue*2-1)+"x"+sizeValue*2+" ",sizeValue*2);
    sizeChoice.add(""+(sizeValue*4-1)+"x"+sizeValue*4+" ",sizeValue*4);
    sizeChoice.add(""+(sizeValue*8-1)+"x"+sizeValue*8+" ",sizeValue*8);
    sizeChoice.add(""+(sizeValue*16-1)+"x"+sizeValue*16+" ",sizeValue*16);
    sizeChoice.add(""+(sizeValue*32-1)+"x"+sizeValue*32+" ",sizeValue*32);
    sizeChoice.choice.select(sizeChoice.indexOf(32));
    sizeChoice.choice.select(sizeChoice.indexOf(gridWidth));    
    
    sizeRow.add(sizeChoice.choice); 
  		
	}
	
	/**
	 * Re-adds the resize components in display order: X label, width field, Y label, height field,
	 * then the button.
	 */
	public static void rebuildResizeRow()
	{
    resizeRow.removeAll();
	resizeRow.setBackground(panelColor);
    resizeRow.add(xLabel);
    resizeRow.add(widthField);
    resizeRow.add(yLabel);
    resizeRow.add(heightField);
    resizeRow.add(resizeButton);
	}
	
/**
 * Clears the low bytes through clearGrid, then overwrites every cell whole: about 300 in 1024
 * become 0, and the rest take HexLife.randomBit().
 */
public static void randomiseGrid()
	{
	      clearGrid();
	      column=HexLife.cols;
	      while (column-->0)
	      {
	         row=HexLife.rows;
	         while (row-->0)
	         {
	        	 if ((random.nextInt() & 1023) < 300)
	        		 HexLife.cells[column][row] = 0; 
	        	 else 
	        		 HexLife.cells[column][row] = HexLife.randomBit();
	         }
	      }
	   
	}
	
	/**
	 * Runs at startup, on Restart and after each resize.
	 */
	public static void resetPattern() 
	{
		HexParity.clearGrid();
		HexParity.drawStartPattern();
	}
	
	/**
	 * Positions are in 1024ths of the grid, so 512,512 is the centre: either a single 'A' cell, or
	 * thirteen 'K' steps running right from 450/1024 across.
	 */
	public static void drawStartPattern() 
	{
		switch (startPattern) 
		{
		case 0:
			stampPattern(512,512,1,"A");
			break;
		case 1:
			stampPattern(450,512,1,"KKKKKKKKKKKKK");
			break;
		}
		HexLife.needsRedraw=true;
	}
	
	// Digits give a repeat count for the following character (0-2 mean 10-12)
	private static String expandPattern(String instruction, int repeats) 
	{
		// As an example, "3K2A" expands to "KKK" followed by twelve 'A's, because digits 0 to 2
		// mean 10 to 12. A repeats value of 2 or 3 yields two copies, 4 yields four and 1 yields
		// one.
		String pattern="";
		int patternIndex=0;
		int instructionLength=instruction.length();
		while (patternIndex<instructionLength) 
		{
			char instructionChar=instruction.charAt(patternIndex++);
			// Any character above '9' is copied as is; any other character is read as a count and
			// consumes the next character, so a count must never end the string.
			if (instructionChar>'9')
				pattern+=instructionChar;
			else 
			{
				repeatCount=instructionChar-'0';
				if (repeatCount<3) repeatCount+=10;
				instructionChar=instruction.charAt(patternIndex++);
				repeatIndex=0;
				while (repeatIndex<repeatCount) 
				{
					pattern+=instructionChar;
					repeatIndex++;
				}
			}
		}
		if (repeats>=2) pattern+=pattern;
		if (repeats==4) pattern+=pattern;
		return pattern;
	}
	
	// Position is given in 1024ths of the grid size
	public static void stampPattern(int x, int y, int repeats, String instruction) 
	{
		String pattern=expandPattern(instruction,repeats);
		// Converts 1024ths to cell indices with an unsigned shift: for 87 columns, x = 512 gives
		// 512*87 = 44544, and 44544 >>> 10 = 43.
		int i = (x*HexLife.cols)>>>10;
		int j = (y*HexLife.rows)>>>10;
		int patternLength=pattern.length();
		for (int patternIndex=0;patternIndex<patternLength;patternIndex++)
		{
			// Letters map to codes counted from '@': 'A' is 1 and 'K' is 11.
			int patternDirection=(pattern.charAt(patternIndex))-'@';
			// Reads the pattern back to front, so each cell mixes its own code with the offsetD
			// entry of the mirrored character. Only bit 0 is stored, so an odd code such as 1 or
			// 11 always stores 1.
			scratch=(pattern.charAt((patternLength-patternIndex)-1))-'@';
			// A step that lands off the grid writes nothing, but the walk continues and may come
			// back onto the grid.
			if ((i>=0)&&(i<HexLife.cols)&&(j>=0)&&(j<HexLife.rows))
				HexLife.cells[i][j] = (HexLife.offsetD[scratch] | patternDirection)&1;
			// Walks rows offset as on a hex grid: codes 1, 4, 9 and 11 move right. Codes 2, 5, 7
			// and 12 move down and 3, 6, 8 and 10 move up, each shifting one column left on even
			// rows. Any other code stays put.
			switch (patternDirection) 
			{
			case 1:
			case 4:
			case 9:
			case 11:
				i++;
				break;
			case 2:
			case 5:
			case 7:
			case 12:
				if ((j&1)==0) i--;
				j++;
				break;
			case 3:
			case 6:
			case 8:
			case 10:
				if ((j&1)==0) i--;
				j--;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Masks each cell with 0xFFFFFF00, which clears only the low byte and keeps the upper bits.
	 */
	public static void clearGrid()
	{
		column=HexLife.cols;
		while (column-->0)
		{
			row=HexLife.rows;
			while (row-->0)
			{
				HexLife.cells[column][row]&=0xFFFFFF00;
			}
		}
	}
	
	/**
	 * Loops on the runner thread until commandFinish sets stopRequested. Paused passes still drain
	 * commands and repaint every time, so edits show while paused. Running passes step once and
	 * repaint only when the counter clears the showEvery mask.
	 */
	public final void run()
	{
	    stopRequested=0;
	    runFinished=0;
	    while (stopRequested==0) {
		    // Copying cells into nextCells before the swap leaves both buffers equal, so the
		    // generation does not change while paused.
		    if (stepping!=0) {
		      HexLife.col=0;
		      while (HexLife.col<HexLife.cols) {
		        HexLife.row=0;
		        while (HexLife.row<HexLife.rows) {
		          HexLife.nextCells[HexLife.col][HexLife.row]=HexLife.cells[HexLife.col][HexLife.row];
		          HexLife.row++;
		        }
		        HexLife.col++;
		      }
		      HexLife.spareCells=HexLife.cells;
		      HexLife.cells=HexLife.nextCells;
		      HexLife.nextCells=HexLife.spareCells;
		    } else {
		      // The counter advances by HexLife.speed before the step; both display and stats
		      // timing test this counter.
		      HexLife.frameCounter+=HexLife.speed;
		      HexLife.step();
		      HexLife.spareCells=HexLife.cells;
		      HexLife.cells=HexLife.nextCells;
		      HexLife.nextCells=HexLife.spareCells;
		      // A Step run counts down here and pauses again once its last generation is done.
		      if (stepsLeft>0) {
		        stepsLeft--;
		        if (stepsLeft==0) {
		          beginStepping();
		        }
		      }  
		    }
		    // Commands are applied only between generations, after the swap, so edits land in the
		    // current cells.
		    if (commandCount!=0) {
		      processCommands();
		    }
		    // With showEvery up to 15 the buffer is redrawn on every pass; with 31 it is redrawn
		    // only on passes that are shown.
		    if (showEvery<=16) {
		      HexLife.render(HexCanvas.bufferGraphics);
		    }
		    // With showEvery 3 and a counter advancing by 1, generations 4, 8, 12 and so on pass
		    // this test, and paused passes always do.
		    if (((HexLife.frameCounter & showEvery)==0)||(stepping!=0)) 
		    {
		      if (showEvery>16) 
		      {
		        HexLife.render(HexCanvas.bufferGraphics);
		      }
		      canvas.repaint();
		      if (delayMs>0) 
		      {
		        try {
		          Thread.sleep(delayMs);
		        } catch (InterruptedException e) {
		        }
		      }  
		      updateStats();
		      Thread.yield();
		    }
	    }
	    // stop spins until this flag is set.
	    runFinished=1;
	    Thread.yield();
	}
	
	/**
	 * Enters paused mode after a Step run or a Cancel, re-enables the controls, and restores the
	 * label so the button sends Step again.
	 */
	public final static void beginStepping()
	{
	  stepsLeft=0;
	  stepping=1;
	  updateControls();
	  stepButton.setLabel("Step");
	}
	
	/**
	 * Queues commandFinish and busy-waits on runFinished before removing components, so the runner
	 * has left its loop before start rebuilds them.
	 */
	public final void stop() 
	{
	enqueue(commandFinish,0,0); // tell runner to kill itself
	Thread.yield(); //give runner chance to see that it should stop
	while (runFinished==0) System.out.print("Apologies! "); //give it a chance to stop
	removeAll();
	}
	
	/**
	 * Divides elapsed milliseconds by scratch+1. The mask is 15 when showEvery is below 14 and
	 * showEvery otherwise, so with 31 the label shows time over 32 counts. Called only on shown
	 * passes.
	 */
	private final static void updateStats()
	{
	  generationLabel.setText(""+HexLife.frameCounter);
	  if (showEvery<14) 
		  scratch=15;
	  else
		  scratch=showEvery;
	  if ((HexLife.frameCounter & scratch)==0) 
	  {
		now=System.currentTimeMillis();
		timeLabel.setText(""+((now-lastTime)/(scratch+1)));
		lastTime=now;
	  }
	}
	
	// The event thread queues commands while the runner applies them, so both hold the class lock:
	// otherwise a command could be lost, or a stale slot from an earlier one applied again.
	private final static synchronized void processCommands()
	{
	  int i = 0;
	  while (i<commandCount) {
	    int kind = commandQueue[i].kind;
	    switch (kind) {
	      case commandClear:
	        HexLife.clearGrid();
	        break;
	      case commandRandomise:
	        randomiseGrid();
	        break;
	      case commandRestart:
	        resetPattern();
	        break;
	      case commandCancelStep:
	      	beginStepping();
	        break;
	      // Reads the step count from stepField, falling back to 1 if it does not parse. It then
	      // runs unpaused with the controls disabled; the new label Cancel becomes the button's
	      // action command.
	      case commandStep:
	      	try
	      	{
	      		String stepString=stepField.getText();
	      		stepsLeft=(Integer.valueOf(stepString)).intValue();
	      	}
	      	catch (Exception e) 
	      	{
	      		stepsLeft=1;
	      	}
	        stepping=0; // then start stepping after first step
	        updateControls();
	        stepButton.setLabel("Cancel");
	        break;
	      // first carries the size menu value n, which becomes width n-1 and height n.
	      case commandNewGridSize:
              gridWidth=commandQueue[i].first-1;
              gridHeight=commandQueue[i].first;
              applyGridSize();
	        break;
	      case commandNewGridSizeValues:
	      	String widthString=widthField.getText();
	      	try
	      	{
	      		gridWidth=(Integer.valueOf(widthString)).intValue();
	      		if (gridWidth<1) throw new NumberFormatException(widthString);
	      	}
	      	catch (Exception e) 
	      	{
	      		// A width that fails to parse or is below 1 falls back to 31, and a height to 32 below.
	      		gridWidth=31;
	      	}
	      	String heightString=heightField.getText();
	      	try
	      	{
	      		gridHeight=(Integer.valueOf(heightString)).intValue();
	      		if (gridHeight<1) throw new NumberFormatException(heightString);
	      	}
	      	catch (Exception e) 
	      	{
	      		gridHeight=32;
	      	}
	        applyGridSize();
	        break;
	      // Toggles pause from the checkbox; only the Step button is updated here.
	      case commandToggleStepping: 
	        stepping^= 1;
	        updateStepButton();
	        break;
	      case commandFinish:
	        stopRequested=1;
	        break;
	      // Moves the stroke origin without drawing anything.
	      case commandDrag: 
			  lastX=commandQueue[i].first;
			  lastY=commandQueue[i].second;
			  break;
	      case commandDraw: 
			  strokeTo(commandQueue[i].first, commandQueue[i].second);
	        break;
	      case commandTouch: 
			  strokeAt(commandQueue[i].first, commandQueue[i].second);
	        break;
	      }
	      i++;
	    }
	    // Resetting under the class lock means no enqueue can slip in between the last read and
	    // this reset.
	    commandCount=0;
	    // The queue was just emptied, so this touch always finds room, and the held tool acts
	    // again on the next pass.
	    if (dragging!=0) enqueue(commandTouch,lastX,lastY);
	}
	
	public static final void applyGridSize()
	{
	    HexLife.setSize(gridWidth,gridHeight);
		// After setSize, so that a paint already under way cannot take the reset for the old grid.
		HexCanvas.lastCellSize=-1;
		resetPattern();
	}
	
	/**
	 * Fills the next preallocated slot; if 32 commands are already pending, the new one is
	 * silently dropped.
	 */
	public final static synchronized void enqueue(int kind, int first, int second) 
	{
	  if (commandCount<maxCommandCount)
	  {
	    commandQueue[commandCount].kind=kind;
	    commandQueue[commandCount].first=first;
	    commandQueue[commandCount].second=second;
	    commandCount++;
	  }
	}
	
	/**
	 * Each OptionChoice returns -99 for a label it does not hold, so the changed label is tried
	 * against every choice in turn, and only the matching ones act.
	 */
	public final void itemStateChanged(ItemEvent event)
	{
	  selectedLabel = (String)event.getItem();
	
	  if (clickChoice.valueFor(selectedLabel)!=-99)
	    clickMode=clickChoice.valueFor(selectedLabel);
	
	  // Changing the start pattern also queues a restart, so the grid is redrawn on the runner
	  // thread.
	  if (startChoice.valueFor(selectedLabel)!=-99) 
	  {
	    startPattern=startChoice.valueFor(selectedLabel); 
		enqueue(commandRestart,0,0);
	  }
	
	  if (ruleChoice.valueFor(selectedLabel)!=-99) 
	  {
	    ruleIndex=ruleChoice.valueFor(selectedLabel);
	  }
	
	  if (toolChoice.valueFor(selectedLabel)!=-99)
		  toolIndex=toolChoice.valueFor(selectedLabel);
	
	  if (displayChoice.valueFor(selectedLabel)!=-99) 
	  {
		  HexLife.mode=displayChoice.valueFor(selectedLabel);
		  HexLife.needsRedraw=true; // display buffer might need updating
	  }
	
	  if (startChoice.valueFor(selectedLabel)!=-99)
	    enqueue(commandShow,0,0);
	
	  // Size changes go through the queue because applyGridSize rewrites the grid that the runner
	  // is stepping.
	  if (sizeChoice.valueFor(selectedLabel)!=-99) 
	  {
	      scratch=sizeChoice.valueFor(selectedLabel);	
	      enqueue(commandNewGridSize,scratch,0);
	  }
	
	  if (showChoice.valueFor(selectedLabel)!=-99)
	  {
		  showEvery=showChoice.valueFor(selectedLabel);
		  HexLife.needsRedraw=true; // redraw display buffer
	  }
	
	  if (mutationChoice.valueFor(selectedLabel)!=-99)
		  HexLife.spawnRate=mutationChoice.valueFor(selectedLabel);
	
	  if (radiationChoice.valueFor(selectedLabel)!=-99)
		  HexLife.decayRate=radiationChoice.valueFor(selectedLabel);
	
	  if (delayChoice.valueFor(selectedLabel)!=-99)
	  {
		  delayMs=delayChoice.valueFor(selectedLabel);
	  }
	
	  if (selectedLabel=="Paused") enqueue(commandToggleStepping,0,0);
	}
	
	/**
	 * Dispatches on the action command, which for these buttons is their label, so the Step button
	 * sends Cancel during a Step run.
	 */
	public final void actionPerformed(ActionEvent event)
	{
		String actionCommand=event.getActionCommand();
		if (actionCommand.equals("Restart"))
		  enqueue(commandRestart,0,0);
		else if (actionCommand.equals("Randomise"))
		  enqueue(commandRandomise,0,0);
		else if (actionCommand.equals("Clear"))
		      enqueue(commandClear,0,0);
	  else if (actionCommand.equals("Step"))
	      enqueue(commandStep,0,0);
	  else if (actionCommand.equals("Resize"))
	        enqueue(commandNewGridSizeValues,0,0);
	  else if (actionCommand.equals("Cancel"))
          enqueue(commandCancelStep,0,0);
	}
	
	/**
	 * Step is enabled only while paused.
	 */
	public static void updateStepButton()
	{
	  boolean state = (stepping!=0);
		    stepButton.setEnabled(state);
	}
	
	/**
	 * Paused, Restart, Clear and Randomise are enabled only while paused, so they stay disabled
	 * during a Step run.
	 */
	public static void updateControls()
	{
	  boolean state = (stepping!=0);
	    pausedBox.setEnabled(state);
	    restartButton.setEnabled(state);
	    clearButton.setEnabled(state);
	    randomiseButton.setEnabled(state);
	}
	
	
	
	/**
	 * Spaces points by about the tool's width: pencil 1, brush 4, aerosol 8, potato 12, toothbrush
	 * 16. A 40-pixel segment with the brush gives l = 42/4 = 10.5, so 10 points about 3.8 pixels
	 * apart. If l is at most the width, it gets 2 added instead, and it never drops below 2.
	 */
	private final static void drawLine(int x1, int y1, int x2, int y2) 
	{
		float x=x1;
		float y=y1;
		switch (toolIndex) 
		{
		case 1:
			scratch=4;
			break;
		case 2:
			scratch=16;
			break;
		case 3:
			scratch=8;
			break;
		case 4:
			scratch=12;
			break;
		case 0:
		default:
			scratch=1;
		}
		float l=(int)Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2))+2;
		if (l<=scratch)
			l+=2;
		else
			l/=scratch;
		if (l<2) l=2;
		float xi=(x2-x1)/l;
		float yi=(y2-y1)/l;
		// Starts at x1,y1 and, after (int)l points, stops short of x2,y2.
		for (int i=0;i<(int)l;i++) 
		{
			applyToolAt((int)x,(int)y);
			x+=xi;
			y+=yi;
		}
	}
	
	/**
	 * Halves pixel coordinates to cell indices, so 101,40 becomes cell 50,20, wrapped by modulo to
	 * the grid size. It then writes by clickMode: 0 clears, 1 randomises, 2 sets 127, 3 clears
	 * only cells equal to 127, and 4 sets 1.
	 */
	private final static  void applyTool(int eventX,int eventY)
	{
	    cellX=(eventX>>>1)%HexLife.cols;
	    cellY=(eventY>>>1)%HexLife.rows;
		switch (clickMode) 
		{
		case 0:
			HexLife.cells[cellX][cellY] = 0;
			break;
		case 1:
			HexLife.cells[cellX][cellY] = HexLife.randomBit();
			break;
		case 2:
			HexLife.cells[cellX][cellY] = 127;
			break;
		case 3:
			if (HexLife.cells[cellX][cellY]==127)
				HexLife.cells[cellX][cellY] = 0;
			break;
		case 4:
			HexLife.cells[cellX][cellY] = 1;
			break;
		}
	}
	
	/**
	 * Draws from the new point back toward the previous one, then makes the new point the origin.
	 */
	public static void strokeTo(int x, int y) 
	{
		drawLine(x,y,lastX,lastY);
		lastX=x;
		lastY=y;
	}
	
	public static void strokeAt(int x, int y) 
	{
		applyToolAt(x,y);
		lastX=x;
		lastY=y;
	}
	
	/**
	 * Rejects points outside the grid before choosing a tool; the pencil touches one cell, while
	 * the other tools sprinkle around the point.
	 */
	public static void applyToolAt(int eventX,int eventY)
	{
	  if (eventX>=0&&eventY>=0&&eventX>>1<HexLife.cols&&eventY>>1<HexLife.rows)
	  {
		  switch (toolIndex) 
		  {
			case 0:
			    applyTool(eventX,eventY);
				break;
			case 1:
				// Brush: every point within a radius-8 circle.
				sprinkleCircle(eventX,eventY,8,0);
				break;
			case 2:
				// Toothbrush: about 1 point in 32 of a radius-20 diamond.
				sprinkleDiamond(eventX,eventY,20,31);
				break;
			case 3:
				// Aerosol: about 1 point in 8 of a radius-10 diamond.
				sprinkleDiamond(eventX,eventY,10,7);
				break;
			case 4:
				// Potato: every point within a radius-16 circle.
				sprinkleCircle(eventX,eventY,16,0);
				break;
		  }
	  }
	}
	
	/**
	 * Scans offsets from -radius to radius-1 on both axes and keeps those whose column+row and
	 * column-row both lie within 1.5 times the radius, trimming the square's corners to an
	 * octagon. probability is a mask: a point passes when the random bits under it are all zero,
	 * which is 1 in 32 for 31 and always for 0.
	 */
	public static void sprinkleDiamond(int eventX, int eventY, int sieveRadius, int probability) 
	{
		column=-sieveRadius;
		while (column<sieveRadius)
		{
	        row=-sieveRadius;
	        while (row<sieveRadius)
	        {
	           if (((random.nextInt() & probability)==0) 
	              && ((column+row)>(sieveRadius*-1.5))
	              && ((column+row)<(sieveRadius*1.5))
	              && ((column-row)>(sieveRadius*-1.5))
	              && ((column-row)<(sieveRadius*1.5))
	              && (eventX+column>=0)
	              && (((eventX+column)>>>1)<HexLife.cols)
	              && (eventY+row>=0)
	              && (((eventY+row)>>>1)<HexLife.rows))
	           {
	                applyTool(eventX+column,eventY+row);
	           }
	           row++;
	        }
	        column++;
		}
	}
	
	/**
	 * The same sieve as sprinkleDiamond, but over a circle: it keeps offsets where column² + row²
	 * is below radius², after checking each against the grid edges.
	 */
	public static void sprinkleCircle(int eventX, int eventY, int sieveRadius, int probability) 
	{
		column=-sieveRadius;
		while (column<sieveRadius)
		{
	        row=-sieveRadius;
	        while (row<sieveRadius)
	        {
	           if (((random.nextInt() & probability)==0) 
	              && ((column*column+row*row)<sieveRadius*sieveRadius)
	              && (eventX+column>=0)
	              && (((eventX+column)>>>1)<HexLife.cols)
	              && (eventY+row>=0)
	              && (((eventY+row)>>>1)<HexLife.rows))
	           {
	             applyTool(eventX+column,eventY+row);
	           }
	           row++;
	        }
	        column++;
		}
	}
	
	/**
	 * Standalone entry point; setting runAsApp makes start resize the applet to 320x512 when it
	 * runs.
	 */
	public static void main(String[] args)
	{
		HexParity theParity = new HexParity();
		runAsApp = 1;
		new AppletFrame("HexParity", theParity, 760, 640);
	}
	
	public final String getAppletInfo() {return "HexParity - self-reproducting cellular automata.";}
}
