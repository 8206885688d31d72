/*
 * Runs a Processing track-laying puzzle on a staggered node grid, with Minim for sound. A title
 * screen leads to a parent puzzle whose cells hold smaller kid puzzles. Clicking a kid zooms into
 * it, and solving the kid marks that parent cell solved, which opens parent links touching it.
 * Each puzzle comes from one random line of a text file, giving node types, fixed links and
 * solution links, and the player clicks a link's midpoint to lay or remove it. Once the laid set
 * equals the solution, a train shuttles along it and the links lock.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import processing.core.PApplet;
import processing.core.PImage;

//a discrete optimization game/puzzle


public class microrail extends PApplet {


	/**
	 * Screen states for gameMode: the title image until the first click, then play until space is
	 * pressed.
	 */
	int GAME_TITLE=1, GAME_PLAY=2;
	int gameMode=GAME_TITLE;
	/**
	 * Set only when the parent puzzle itself is solved; it drives the victory text, and startGame
	 * clears it.
	 */
	boolean wonIt=false;
	
	/**
	 * True while a kid puzzle is the current one; it enables drawing the back arrow, its hover
	 * test and its click handling.
	 */
	boolean doBackArrow=false;
	int GOLD=color(255,212,0);
	
	/**
	 * Half of the 500-pixel window, used as both the x and the y of the screen centre.
	 */
	int SCREENCENTER=250;
	
	/**
	 * Holds whether the hint button was already held on the previous frame, so one held press
	 * counts as a single hint.
	 */
	boolean hintShowing;
	Puzzle currentPuzzle;
	ParentPuzzle parentPuzzle;
	
	

	/**
	 * One puzzle per line. resetPuzzle and the ParentPuzzle constructor pick a random line from
	 * each array.
	 */
	String[] text3_parent;
	String[] text3;
	String[] text5;
	String[] text7;
	PImage titleart;
	
	
	/**
	 * The puzzle files must load before resetPuzzle, because the ParentPuzzle constructor reads
	 * text3, text5 and text7.
	 */
	public void setup(){
		titleart=loadImage("microrail.png");
		
		frameRate(20);
		smooth();
		size(500, 500);
		loadSounds();
		startMusic();
		
		text3_parent=loadStrings("3x3_parent.txt");
		text3=loadStrings("3x3.txt");
		text5=loadStrings("5x5.txt");
		text7=loadStrings("7x7.txt");
	
		resetPuzzle();
	
	 }

	/**
	 * doHand is cleared at the start of each frame and set by any hover test during drawing; the
	 * cursor is chosen from it at the end of draw. The seen-flags make the click-here arrow, the
	 * instructions and the arrow hint appear once per game, and startGame clears them.
	 */
	boolean doHand;
	boolean seenClickHere;
	boolean seenInstructions;
	boolean seenArrowHint;
	
	boolean showArrowHint;
	
	public void draw(){
		doHand=false;
						
		background(100, 200, 100);
		
		if (doBackArrow){
			if(isInArrow()){
				doHand=true;				
			}
		}
		if (gameMode==GAME_PLAY){
			currentPuzzle.draw();			
		}
		else{
			doTitle();		
		}
		
		
		
		
		stroke(0);
		if (doBackArrow){
			noStroke();
			// While the kid's train runs, the arrow pulses toward gold with moveVal. The blend
			// t=.5+moveVal/2 runs from .5 to 1, so red is lerp(200,255,.5)=227.5 at moveVal 0 and
			// reaches (255,215,0) at 1.
			if (currentPuzzle.trainMoving){
				fill(lerp(200, 255, .5F+currentPuzzle.moveVal/2), lerp(200, 215, .5F+currentPuzzle.moveVal/2), lerp(200, 0, .5F+currentPuzzle.moveVal/2));			
			}
			else{
				fill(200);
			}
			rect(40, 40, 20, 20);
			triangle(40, 30, 40, 70, 20, 50);
			if (showArrowHint){
				fill (GOLD);
				textAlign(LEFT);
				text("CLICK TO RETURN", 70, 55);
			}
			
		}
		
		
		// Instructions show only inside a kid puzzle, until the player first returns through the
		// back arrow.
		if (currentPuzzle!=parentPuzzle && !seenInstructions){
			textAlign(LEFT);
			fill(0);
			text("MICROTOWN MICRORAIL NEEDS YOU! CLICK ON THE GRAY LINES TO LAY TRACK BETWEEN NODES. CLICK AGAIN TO REMOVE.\n\nTHE GOAL IS TO CONSTRUCT A SINGLE RAIL LINE PASSING THROUGH ALL THE STATIONS, WITH THE BLUE DOTS AS ENDS OF THE LINE. [I.E. WHEN SOLVED, EVERY WHITE STATION WILL HAVE 2 RAILS CONNECTED TO IT, AND THE BLUE STATIONS WILL HAVE ONLY A SINGLE RAIL EACH]\n\nCLICK 'HINT' FOR SUGGESTIONS.", 20, 335, 440, 150);
		}										
		
		
		if (currentPuzzle!=parentPuzzle){
			if (gameMode==GAME_PLAY){
				textAlign(CENTER);
				fill(200);
				rect(210, 475, 80, 20);
				fill(0);
				text("HINT", 250, 490);	
				if(overHint()){
					doHand=true;
				}																
			}
		}
				
		// The hint is redrawn every frame while the button is held, because background() wipes the
		// marks. hintCount rises only on the frame the press begins, while hintShowing is still
		// false.
		if (mousePressed && overHint() && gameMode==GAME_PLAY && currentPuzzle!=parentPuzzle) {
			currentPuzzle.showHint();
			if (!hintShowing){
				currentPuzzle.hintCount++;
			}
			hintShowing=true;
		}
		else{
			hintShowing=false;
		}
		
		
		if (doHand){
			cursor(HAND);			
		}
		else{
			cursor(ARROW);		
		}
	
		
		if (wonIt && gameMode==GAME_PLAY){
			fill(GOLD);
			textAlign(CENTER);
			text("EXCELLENT! YOU ARE THE KING OF THE MICRORAIL!\n(You used "+parentPuzzle.howManyHints()+" hints)\nPRESS SPACE TO PLAY AGAIN", SCREENCENTER, 30);
		}
		
	}
	
	/**
	 * The hit box matches the hint button rectangle drawn at (210,475) with size 80x20, edges
	 * included.
	 */
	public boolean overHint(){
		if(mouseX>=210 && mouseX<=290 && mouseY>=475 && mouseY<=495){
			return true;	
		}
		return false;
	}
	
	/**
	 * Covers the arrow's shaft (x 40..60) and its head (x 20..40), with strict bounds.
	 */
	public boolean isInArrow(){
		if (mouseX>20 && mouseX<60 && mouseY >30 && mouseY<70){
			return true;
		}
		return false;		
	}
		
	/**
	 * Zooms the kid from the screen centre back to its parent cell, scaling from 120 down to 30.
	 * The kid keeps animating while the parent draws it. The cast holds because doBackArrow is
	 * only set when a kid is entered.
	 */
	public void restoreParent(){
		KidPuzzle currentKidPuzzle=(KidPuzzle)currentPuzzle;
		currentPuzzle.startZoom(SCREENCENTER, SCREENCENTER, 
									   parentPuzzle.getScreenX(currentKidPuzzle.x, currentKidPuzzle.y),
									   parentPuzzle.getScreenY(currentKidPuzzle.x, currentKidPuzzle.y),
									   120, 30);
		currentPuzzle=parentPuzzle;
		doBackArrow=false;
		showArrowHint=false;
	}
	
	/**
	 * The first click on the title starts play. Later clicks go to the back arrow if the mouse is
	 * inside it, and otherwise to the current puzzle's checkClick.
	 */
	public void mousePressed(){
		if (gameMode==GAME_TITLE){
			gameMode=GAME_PLAY;
			stopMusic();
			startGame();
		}
		else{
			boolean handled=false;
			if (doBackArrow){
				if (isInArrow()){
					restoreParent();
					fx_outwoosh();
					handled=true;
					seenInstructions=true;
				}
			}
			if (!handled){
				currentPuzzle.checkClick();
			}
		}
	}
	
	public void doTitle(){
		image(titleart, 0, 0);
		textAlign(RIGHT);
	}
	
	/**
	 * Space returns to the title with a fresh random puzzle set. Music restarts only if the title
	 * click had stopped it.
	 */
	public void keyPressed(){
		if (key==' '){
			gameMode=GAME_TITLE;
			resetPuzzle();
			if (musicPlaying==false){
				startMusic();
			}
		}
	}

	/**
	 * Building the ParentPuzzle also builds its seven kids, so every reset re-rolls all the
	 * puzzles.
	 */
	public void resetPuzzle(){
		parentPuzzle=new ParentPuzzle(text3_parent[(int)random(text3_parent.length)]);
		
		currentPuzzle=parentPuzzle;
		doBackArrow=false;
	}
	
	public void startGame(){
		seenClickHere=false;
		seenInstructions=false;
		seenArrowHint=false;
		wonIt=false;
		showArrowHint=false;
	}
	
	/**
	 * A parent grid whose node discs are replaced by kid puzzles. Its links become available only
	 * around cells whose kid is solved, plus any fixed links.
	 */
	class ParentPuzzle extends Puzzle{
		ArrayList<KidPuzzle> kids=new ArrayList<KidPuzzle>();

		
		ParentPuzzle(String data){
			super(data);
			// The field initializers computed xgap, ygap and nodesize from scaleBase 100.
			// recalcScale must therefore run before the kids ask getScreenX and getScreenY for
			// their centres.
			scaleBase=300;
			recalcScale();
			// Kids sit at cells given as (column,row); cells (0,0) and (0,2) get none. Each kid
			// receives its cell's node type, which decides its endpoint tint and the click-here
			// prompt.
			kids.add(new KidPuzzle(text3[(int)random(text3.length)], 1, 0, this, nodes[0][1]));
			kids.add(new KidPuzzle(text5[(int)random(text5.length)], 2, 0, this, nodes[0][2]));
			kids.add(new KidPuzzle(text5[(int)random(text5.length)], 0, 1, this, nodes[1][0]));
			kids.add(new KidPuzzle(text5[(int)random(text5.length)], 1, 1, this, nodes[1][1]));
			kids.add(new KidPuzzle(text7[(int)random(text7.length)], 1, 2, this, nodes[2][1]));
			kids.add(new KidPuzzle(text7[(int)random(text7.length)], 2, 1, this, nodes[1][2]));
			kids.add(new KidPuzzle(text7[(int)random(text7.length)], 2, 2, this, nodes[2][2]));
		}
		/**
		 * Sums only the kids' hint counts; the hint button is never drawn on the parent.
		 */
		public int howManyHints(){
			int h=0;
			Iterator iter=kids.iterator();
			while (iter.hasNext()){
				KidPuzzle kp=(KidPuzzle)iter.next();
				h+=kp.hintCount;
			}
			return h;
		}
		
		
		/**
		 * A zooming kid is drawn after the others so it stays on top. It is drawn without hover,
		 * so it cannot set the hand cursor mid-zoom.
		 */
		public void drawNodes(){
			Iterator iter=kids.iterator();
			KidPuzzle zoomIt=null;
			while(iter.hasNext()){
				KidPuzzle nextKid=(KidPuzzle)iter.next();
				if (nextKid.zooming>0){
					zoomIt=nextKid;
				}
				else{
					nextKid.drawKid(checkHoverKid(nextKid));
				}							
			}
			if (zoomIt!=null){
				zoomIt.drawKid(false);			
			}
		}
		/**
		 * Link toggling runs first, then every kid under the mouse is entered. Its zoom goes from
		 * the kid's cell to the screen centre and from its current scale (30 on the parent) up to
		 * 120.
		 */
		public void checkClick(){
			super.checkClick();
			Iterator iter=kids.iterator();
			while(iter.hasNext()){
				KidPuzzle nextKid=(KidPuzzle)iter.next();
				if (checkHoverKid(nextKid)){
					currentPuzzle=nextKid;
					seenClickHere=true;
					currentPuzzle.startZoom(nextKid.centerX, nextKid.centerY, SCREENCENTER, SCREENCENTER, nextKid.scaleBase, 120);
					fx_inwhoosh();
					doBackArrow=true;					
				}
			}			
		}
		/**
		 * The test uses the radius of the disc that drawKid draws, scaleBase*.6*ROWS/2. A 5-row
		 * kid at scale 30 gives 45 pixels.
		 */
		public boolean checkHoverKid(KidPuzzle kp){
			if (dist(mouseX, mouseY, getScreenX(kp.x, kp.y), getScreenY(kp.x, kp.y))<kp.scaleBase*.6F*kp.ROWS/2){
				return true;
			}
			return false;
		}
		
		/**
		 * Runs inside Puzzle's constructor through addLinks, and again after each kid win. A link
		 * needs two non-dead ends, and also at least one SOLVENODE end unless its name is in
		 * fixedLinks. At construction, then, only fixed links appear unless the data already holds
		 * SOLVENODE cells.
		 */
		public boolean areLiveNodes(int sx, int sy, int ex, int ey){
			int startNodeType=nodes[sy][sx];
			int endNodeType=nodes[ey][ex];
			if (!isNotDeadNode(startNodeType)){
				return false;
			}
			if (!isNotDeadNode(endNodeType)){
				return false;
			}
			if (!isConnectedNode(startNodeType) && !isConnectedNode(endNodeType)){
				int nodeName1=getNodeName(sx, sy);
				int nodeName2=getNodeName(ex, ey);
				Link l=fixedLinks.get(""+nodeName1+"_"+nodeName2);
				if (l==null){
					return false;
				}
			}						
			return true;
		}
		
		public boolean isConnectedNode(int nodeType){
			if (nodeType==SOLVENODE){
				return true;									
			}
			return false;		
		}
		
		public boolean isNotDeadNode(int nodeType){
			if (nodeType!=DEADNODE){
				return true;				
			}
			return false;		
		}
	}
	
	/**
	 * A small puzzle shown as a disc on its parent cell; x and y are that cell's column and row in
	 * the parent grid.
	 */
	class KidPuzzle extends Puzzle{
		int x;
		int y;	
		ParentPuzzle parent;
		boolean isEndpoint=false;
		boolean isStartingEndpoint=false;
		
		KidPuzzle(String data, int tx, int ty, ParentPuzzle tparent, int nodeType){
			super(data);
			x=tx;
			y=ty;			
			scaleBase=30;			
			recalcScale();
			parent=tparent;
			// Any type above LIVENODE (start, end or solved) gets the endpoint tint.
			if (nodeType>LIVENODE){
				isEndpoint=true;
			}
			if (nodeType==STARTNODE){
				isStartingEndpoint=true;
			}
			// nodeTag is encoded with this kid's own COLS, and puzzleWon decodes it with the same
			// puzzle's COLS, so the round trip returns x and y. For example, x=2, y=1, COLS=5
			// gives 7, then 7%5=2 and 7/5=1.
			nodeTag=getNodeName(x, y);
			centerX=parent.getScreenX(x, y);
			centerY=parent.getScreenY(x, y);
	
		}
		
		/**
		 * Draws the backing disc, then the kid's own puzzle at its current centre and scale. Hover
		 * adds a diagonal line and sets the hand cursor; otherwise a running train outlines the
		 * disc in gold.
		 */
		public void drawKid(boolean hover){
			if (isEndpoint){
				fill(80, 160, 160);				
			}
			else{
				fill(80, 160, 80);
			}
			noStroke();
			strokeWeight(2);
			
			if (hover){
				stroke(128);
				doHand=true;
				strokeWeight(4);
				line(centerX, centerY, centerX+scaleBase*.5F*ROWS, centerY+scaleBase*.5F*ROWS);
				strokeWeight(3);
			}
			else{
				if (trainMoving){
					stroke(GOLD);
				}
			}
			ellipse(centerX, centerY, scaleBase*.6F*ROWS, scaleBase*.6F*ROWS);
			draw();
			if (isStartingEndpoint){
				if (!seenClickHere){
					drawClickHere();
				}		
			}
		}		
		
		/**
		 * An upward arrow starts 10 pixels below the disc's bottom edge, and the label sits 40
		 * pixels below the arrow's tip.
		 */
		public void drawClickHere(){
			stroke(GOLD);
			float lineLength=20;
			float lineLocation=centerY+scaleBase*.6F*ROWS/2+10;
			line(centerX, lineLocation, centerX, lineLocation+lineLength);
			line(centerX, lineLocation, centerX-10, lineLocation+10);
			line(centerX, lineLocation, centerX+10, lineLocation+10);
			fill(GOLD);
			textAlign(CENTER);
			text("CLICK HERE\nTO START\nMICROTOWN", centerX, lineLocation+40);									
		}
	}
	
	/**
	 * Node type codes from the puzzle data. Drawing relies on their order, since anything above
	 * LIVENODE counts as an endpoint; SOLVENODE is written to a parent cell when its kid is
	 * solved.
	 */
	int DEADNODE=0;
	int LIVENODE=1;
	int STARTNODE=2;
	int ENDNODE=3;
	int SOLVENODE=4;
	
	
	/**
	 * Holds one grid: its node types, every candidate link, the fixed and solution link sets keyed
	 * by node-name strings, and the zoom and train animation state.
	 */
	class Puzzle{
			
		int COLS;
		int ROWS;
		/**
		 * After scaleBase changes, recalcScale must run before the derived gaps are used; draw
		 * does this every frame.
		 */
		float scaleBase=100; //base size that the gaps and node size scale with

		float xgapMUL=.6F;
		float ygapMUL=.5F;
		float nodesizeMUL=.2F;
		float xgap=xgapMUL*scaleBase;
		float ygap=ygapMUL*scaleBase;
		float nodesize=nodesizeMUL*scaleBase;		
		int startingNodeName=-1;
		int endingNodeName=-1;
		int hintCount=0;
		 
		/**
		 * links keeps drawing and click order, and allLinkMap indexes the same objects by name.
		 * fixedLinks and solveLinks hold separate Link objects whose mode is never changed, so a
		 * link's laid state is read through allLinkMap or links.
		 */
		ArrayList<Link> links=new ArrayList<Link>();
		HashMap<String,Link> allLinkMap=new HashMap<String,Link>();
		HashMap<String,Link> fixedLinks=new HashMap<String,Link>();
		HashMap<String,Link> solveLinks=new HashMap<String,Link>();
		
			
		int[][] nodes;
		int[][] fixed;
		int[][] solve;
		
		/**
		 * Returns the first solution link touching nodeName, or null. startTrain passes a line
		 * endpoint, which in a solved line has a single solve link.
		 */
		public Link findSolveLinkForNode(int nodeName){
			Iterator iter=solveLinks.keySet().iterator();
			while(iter.hasNext()){
				String tk=(String)iter.next();
				String[] pieces=tk.split("_");
				int k1=parseInt(pieces[0]);
				int k2=parseInt(pieces[1]);
				if (nodeName==k1 || nodeName==k2){
					//then this is the one
					return solveLinks.get(tk);										
				}				
			}
			return null;
		}
		
		/**
		 * Gives the next track segment from an interior node: a solve link at that node other than
		 * the one just travelled. If more than two touch the node, whichever the map iterates
		 * first wins.
		 */
		public Link findOtherSolveLink(int nodeName, Link notThisLink){
			Iterator iter=solveLinks.keySet().iterator();
			while(iter.hasNext()){
				String tk=(String)iter.next();
				String[] pieces=tk.split("_");
				int k1=parseInt(pieces[0]);
				int k2=parseInt(pieces[1]);
				if (nodeName==k1 || nodeName==k2){
					//then this is the one
					if(solveLinks.get(tk)!=notThisLink){
						return solveLinks.get(tk);					}										
				}				
			}
			return null;			
		}
		 
		
		
		/**
		 * Order matters: readPuzzle fills the arrays, store turns them into keyed sets, and
		 * addLinks then consults fixedLinks to mark links FIXED.
		 */
		Puzzle(String data){
			readPuzzle(data);
			store(fixed, fixedLinks);
			store(solve, solveLinks);
			addLinks();
		}
		
		float zooming=0;
		float startZoomX,startZoomY,endZoomX,endZoomY,startZoom,endZoom;
		
		/**
		 * Advances any zoom by .075 per frame, so a zoom lasts 14 frames (13 steps leave .025, and
		 * the 14th clamps to 0). Scale and centre move from the start values at zooming=1 to the
		 * end values at 0.
		 */
		public void draw(){
				
			if (zooming>0){
				zooming=max(0, zooming-.075F);
				scaleBase=lerp(endZoom, startZoom, zooming);
				centerX=lerp(endZoomX, startZoomX, zooming);
				centerY=lerp(endZoomY, startZoomY, zooming);								
			}
			recalcScale();
			drawLinks();
			drawNodes();
			animateTrain();
			
			if (this==currentPuzzle && hintCount!=0){
				textAlign(CENTER);
				fill(0);
				text("HINTS USED: "+hintCount, SCREENCENTER, 15);				
			}
		}
		
		public void startZoom (float sx, float sy, float ex, float ey, float sz, float ez){
			startZoomX=sx;
			startZoomY=sy;
			endZoomX=ex;
			endZoomY=ey;
			startZoom=sz;
			endZoom=ez;
			zooming=1;
		}
		
		/**
		 * Tokens are space-separated: rows, columns and one skipped token, then rows*columns node
		 * types row by row. Then comes a count followed by count/2 fixed node-name pairs, then a
		 * count and count/2 solve pairs; a count of 4 reads two pairs. If several start or end
		 * nodes appear, the last one found is kept.
		 */
		public void readPuzzle(String data){
			String[] pieces=data.split(" ");
			int getIt=0;
			ROWS=parseInt(pieces[getIt++]);			
			COLS=parseInt(pieces[getIt++]);
			getIt++;
			nodes=new int[ROWS][];
			for(int i=0;i<ROWS;i++){
				nodes[i]=new int[COLS];
				for(int j=0;j<COLS;j++){
					nodes[i][j]=parseInt(pieces[getIt++]);
					if (nodes[i][j]==STARTNODE){
						startingNodeName=getNodeName(j, i);
					}
					if (nodes[i][j]==ENDNODE){
						endingNodeName=getNodeName(j, i);						
					}					
				}				
			}
			
			int count=parseInt(pieces[getIt++]);
			fixed=new int[count/2][];
			for(int i=0;i<count/2;i++){
				fixed[i]=new int[2];
				fixed[i][0]=parseInt(pieces[getIt++]);
				fixed[i][1]=parseInt(pieces[getIt++]);
			}

			
			count=parseInt(pieces[getIt++]);
			solve=new int[count/2][];
			for(int i=0;i<count/2;i++){
				solve[i]=new int[2];
				solve[i][0]=parseInt(pieces[getIt++]);
				solve[i][1]=parseInt(pieces[getIt++]);
			}
		}
		
		public void drawNodes(){
			for(int i=0;i<ROWS;i++){
				noStroke();
				for(int j=0;j<COLS;j++){
					if (nodes[i][j]!=DEADNODE){
						// Start, end and solved nodes are blue and plain live nodes white; dead
						// nodes are not drawn.
						if (nodes[i][j]>LIVENODE){
							fill(64, 64, 200);
						}
						else{
							fill(255);
						}
						ellipse(getScreenX(j,i), getScreenY(j,i), nodesize, nodesize);						
					}
					
				}				
			}
		}
		
		/**
		 * A console dump of node types, with odd rows shifted one space to mirror the stagger.
		 */
		public void printNodes(){
			for(int i=0;i<ROWS;i++){
				if (i%2==1){
					print(" ");				
				}
				for(int j=0;j<COLS;j++){
					print(""+nodes[i][j]+" ");										
				}
				println("");
			}
		}
		
		float centerX=SCREENCENTER;
		float centerY=SCREENCENTER;
		
		
		
		/**
		 * Odd rows shift right by half a gap, giving the staggered layout, and 5- and 9-column
		 * grids get one more half-gap shift. Example: COLS 3, xgap 180, centerX 250 give startx
		 * -20, so (1,0) lands at 160 and (1,1) at 250.
		 */
		public float getScreenX(float x, float y){
			float startx=centerX-xgap*COLS/2;
			if (y%2==1){
				startx+=xgap/2;
			}
			float tempx=startx+x*xgap;
			if (COLS==5 || COLS==9){
				tempx+=xgap/2;
			}
			return tempx;			
		}
		/**
		 * Rows are centred vertically on centerY. With ROWS 3 and ygap 150, the rows fall at y
		 * 100, 250 and 400.
		 */
		public float getScreenY(float x, float y){
			float topy=centerY-ygap*ROWS/2;
			float starty=topy+ygap/2;
			return starty+ygap*y;			
		}
		
		/**
		 * Each live node tries its right neighbour and its two neighbours in the next row: columns
		 * j-1 and j on even rows, j and j+1 on odd rows, matching the half-gap shift. The method
		 * can run again, because names already in allLinkMap are skipped; only newly allowed links
		 * are added and existing modes are kept.
		 */
		public void addLinks(){
			stroke(128);
			strokeWeight(2);
			for(int i=0;i<ROWS;i++){
				for(int j=0;j<COLS;j++){
					if (nodes[i][j]!=DEADNODE){	//note i'm not checking for NULL						
						tryToAddLink(j,i,j+1, i);
						int tempY=i+1;
						int tempX=j;
						if (i%2==1){
							tempX++;
						}
						tryToAddLink(j, i, tempX, tempY);
						tempX=j-1;
						if (i%2==1){
							tempX++;
						}
						tryToAddLink(j, i, tempX, tempY);
					
					}
				}				
			}
			
		}
		public boolean areLiveNodes(int sx, int sy, int ex, int ey){
			int startNodeType=nodes[sy][sx];
			int endNodeType=nodes[ey][ex];
			if (startNodeType==DEADNODE || endNodeType==DEADNODE){
				return false;
			}
			return true;
		}
		
		/**
		 * The duplicate check comes before the bounds and liveness checks, so a repeat call costs
		 * only a map lookup. New links start POSSIBLE, or FIXED if their key is in fixedLinks.
		 */
		public void tryToAddLink(int sx, int sy, int ex, int ey){
			int nodeName1=getNodeName(sx, sy);
			int nodeName2=getNodeName(ex, ey);
			
			
			if (nodeName1>=nodeName2){
				println("ERROR IN TRYTOADDLINK, NO *YOURE* OUT OF ORDER::"+nodeName1+" "+nodeName2);
			}
			String tk=""+nodeName1+"_"+nodeName2;
			Link l=allLinkMap.get(tk);
			if (l!=null){
				//then abort...this line has already been entered			
				return;
			}
			
			
			if (ex<0 || ey<0 || ex>=COLS || ey>=ROWS){
				return;
			}
			if (!areLiveNodes(sx, sy, ex, ey)){
				return;	
			}
			
			l=new Link(sx, sy, ex, ey);
			l.checkIfFixed(fixedLinks);
			links.add(l);
			allLinkMap.put(l.name, l);			
		}
		
		/**
		 * Only the current puzzle's links respond to hover.
		 */
		public void drawLinks(){
			Iterator iter=links.iterator();
			while(iter.hasNext()){
				Link thisLink=(Link)iter.next();
				thisLink.draw(this==currentPuzzle);
			}
		}
		
		/**
		 * Every link under the mouse toggles, and the solution is rechecked only when something
		 * changed. On success the train starts from the start node before puzzleWon runs.
		 */
		public void checkClick(){
			boolean clickedIt=false;
			Iterator iter=links.iterator();
			while(iter.hasNext()){
				Link thisLink=(Link)iter.next();
				if (thisLink.checkClick(this==currentPuzzle)){
					clickedIt=true;							
				}
			}
			if (clickedIt){				
				if (checkSolve()){
					startTrain(startingNodeName);
					puzzleWon();					
				}				
			}
		}
		
		/**
		 * trainLink is the segment being travelled from trainStartNode to trainEndNode, moveVal is
		 * progress from 0 to 1, and trainReverseNodeName is the endpoint where the train turns
		 * round.
		 */
		Link trainLink=null;
		int trainStartNode=-1;
		int trainEndNode=-1;
		float moveVal;
		boolean trainMoving=false;
		
		int trainReverseNodeName=-1;
		
		/**
		 * A solved kid turns its parent cell into SOLVENODE and reruns the parent's addLinks to
		 * open links touching it. Solving the parent restarts the music and sets wonIt. The arrow
		 * hint appears only after the first win in a game.
		 */
		public void puzzleWon(){
			fx_whistle();
			if (!seenArrowHint){
				seenArrowHint=true;
				showArrowHint=true;
			}
			if (currentPuzzle!=parentPuzzle){
				int nName=currentPuzzle.nodeTag;
				parentPuzzle.nodes[getNodeYFromName(nName)][getNodeXFromName(nName)]=SOLVENODE;
				parentPuzzle.printNodes();
				parentPuzzle.addLinks();					
			}
			else{
				startMusic();
				wonIt=true;
			}
		}
		
		/**
		 * Takes the solve link at the endpoint and sets the other goal node as the turnaround
		 * point.
		 */
		public void startTrain(int fromNode){						
				trainLink=findSolveLinkForNode(fromNode);
				moveVal=0;
				trainMoving=true;
				trainStartNode=fromNode;
				trainEndNode=trainLink.getOtherNode(trainStartNode);
				trainReverseNodeName=findOtherGoalPoint(fromNode);																
		}
		
		public int findOtherGoalPoint(int startNode){
			if (startNode==endingNodeName){
				return startingNodeName;				
			}
			return endingNodeName;	
		}
		
		/**
		 * moveVal grows by .08 per frame, so a segment takes 13 frames. At each segment end the
		 * train follows findOtherSolveLink until it reaches the turnaround node, where startTrain
		 * immediately sends it back. trainMoving therefore never stays false, and the links stay
		 * locked.
		 */
		public void animateTrain(){
			if (trainMoving){
				moveVal+=.08F;
				if (moveVal>=1){
					moveVal=0;
					if (trainEndNode!=trainReverseNodeName){
						trainLink=findOtherSolveLink(trainEndNode,trainLink);
						trainStartNode=trainEndNode;
						trainEndNode=trainLink.getOtherNode(trainStartNode);						
					}
					else{
						trainMoving=false;
					}
				}
				if (!trainMoving){
					startTrain(trainReverseNodeName);				
				}
				
				
				float ntX=lerp(getScreenX(getNodeXFromName(trainStartNode),
						  getNodeYFromName(trainStartNode)), 
					 					  getScreenX(getNodeXFromName(trainEndNode),
									     getNodeYFromName(trainEndNode)),    
					              moveVal);
				float ntY=lerp(getScreenY(getNodeXFromName(trainStartNode),
						  getNodeYFromName(trainStartNode)), 
		 					  getScreenY(getNodeXFromName(trainEndNode),
		 					  getNodeYFromName(trainEndNode)),    
				          moveVal);				
				
				// The history buffer is created on the first frame and filled with the current
				// position, so all three cars start stacked; after that each frame shifts it by
				// one slot. Cars are drawn from slots 6, 3 and 0, trailing by 6 and 3 frames, with
				// the brightest at the front.
				if (oldTrainX==null){
					oldTrainX=new float[TRAINHISTORY];
					oldTrainY=new float[TRAINHISTORY];
					for(int i=0;i<TRAINHISTORY;i++){
						oldTrainX[i]=ntX;
						oldTrainY[i]=ntY;
					}
				}
				else{
					for(int i=TRAINHISTORY-2;i>=0;i--){
						oldTrainX[i+1]=oldTrainX[i];
						oldTrainY[i+1]=oldTrainY[i];						
					}
					oldTrainX[0]=ntX;
					oldTrainY[0]=ntY;
				}
					
				fill(210, 175, 0);
				ellipse(oldTrainX[6], oldTrainY[6], scaleBase*.3F, scaleBase*.3F);
				fill(230, 195, 0);
				ellipse(oldTrainX[3], oldTrainY[3], scaleBase*.3F, scaleBase*.3F);
				fill(255, 215, 0);
				ellipse(oldTrainX[0], oldTrainY[0], scaleBase*.3F, scaleBase*.3F);				
			}		
		}
		
		float[] oldTrainX;
		float[] oldTrainY;
		int TRAINHISTORY=10;
		
		/**
		 * Hint marks are drawn, not applied. The first pass crosses out the last laid link found
		 * outside the solution. Only if there is none does the second pass circle a solution link
		 * that is neither laid nor fixed.
		 */
		public void showHint(){
			//first look for PICKED which can be removed
			Link removeIt=null;
			Iterator iter=links.iterator();
			while(iter.hasNext()){
				Link thisLink=(Link)iter.next();
				if (thisLink.mode==PICKED){
					//is this in the solution?
					Link findIt=solveLinks.get(thisLink.name);
					if (findIt==null){
						//then it's not in the solution, so we found a problem.
						removeIt=thisLink;
					}
				}				
			}
			//ok, we found a link to remove
			//else find a link to set
			if (removeIt!=null){
				removeIt.xOut();
				return;
			}
			
			iter=solveLinks.keySet().iterator();
			while(iter.hasNext()){
				String tk=(String)iter.next();
				Link tl=solveLinks.get(tk);
				tl=allLinkMap.get(tl.name);
				if (tl.mode!=PICKED){
					//then make sure it's not fixed
					Link fl=fixedLinks.get(tl.name);
					if (fl==null){
						removeIt=tl;
					}
				}				
			}
			
			//ok. either we found a link to set or all the links were good!
			if (removeIt!=null){
				removeIt.oUp();
				return;
			}
			
		}
		
		/**
		 * Solved when every PICKED or FIXED link is in solveLinks and their count equals the
		 * solution size; since names are unique, the laid set then equals the solution. Example: a
		 * 4-link solution with all 4 laid plus one extra gives 5 laid, including a non-solution
		 * link, so the result is false.
		 */
		public boolean checkSolve(){
									
			ArrayList<Link> laidLinks=new ArrayList<Link>();
			boolean tempSolve=true;
			Iterator iter=links.iterator();
			while(iter.hasNext()){
				Link tl=(Link)iter.next();
				if (tl.mode==PICKED || tl.mode==FIXED){
					laidLinks.add(tl);
					Link sl=solveLinks.get(tl.name);
					if (sl==null){
						tempSolve=false;
					}
				}
			}
			if (tempSolve && laidLinks.size()==solveLinks.size()){
				return true;
			}
			return false;
		}
		
		/**
		 * Keys follow the pair order in the data, while tryToAddLink builds keys with the lower
		 * name first, so the data must list each pair low name first for the keys to match.
		 */
		public void store(int[][] value, HashMap<String,Link> targetMap){
			for(int[] t:value){
				Link l=new Link(t[0], t[1]);
				targetMap.put(l.name, l);
			}					
		}
		
		/**
		 * Row-major numbering: with COLS 5, (x 2, y 3) is 17, and 17%5=2 and 17/5=3 decode it
		 * back.
		 */
		public int getNodeName(int x, int y){
			return x+(y*COLS);
		}
		
		public int getNodeXFromName(int nodeName){
			return nodeName%COLS;			
		}		
		
		public int getNodeYFromName(int nodeName){
			return nodeName/COLS;			
		}

		int nodeTag;
		
		/**
		 * Link modes: POSSIBLE is free, PICKED is laid by the player, and FIXED comes from the
		 * data and cannot be clicked.
		 */
		int POSSIBLE=1;
		int FIXED=2;
		int SOLVE=3;
		int PICKED=4;
		
		
		
		/**
		 * A candidate track between two grid nodes, keyed by its two node names; its midpoint is
		 * the click target.
		 */
		class Link{
			int mode;
			String name;
			int x;
			int y;
			int ex;
			int ey;
			float hoverRadius;
			float cx,cy;
			
			Link(int sx, int sy, int ex, int ey){
				mode=POSSIBLE;
				x=sx;
				y=sy;
				this.ex=ex;
				this.ey=ey;
				int nodeName1=getNodeName(x, y);
				int nodeName2=getNodeName(this.ex,this.ey);
				name=""+nodeName1+"_"+nodeName2;
				calcCenter();
			}
			
			public void checkIfFixed(HashMap<String,Link> iFixed){
				Link l=iFixed.get(name);
				if (l!=null){
					mode=FIXED;					
				}
			}
			
			/**
			 * Returns k1 for any argument that is not k1, so callers must pass one of the link's
			 * own ends.
			 */
			public int getOtherNode(int nodeName){
				String[] pieces=name.split("_");
				int k1=parseInt(pieces[0]);
				int k2=parseInt(pieces[1]);
				if (nodeName==k1){
					return k2;
				}	
				else{
					return k1;
				}
			}
			
			
			Link (int nName1, int nName2){
				this(getNodeXFromName(nName1),getNodeYFromName(nName1),getNodeXFromName(nName2),getNodeYFromName(nName2));
			}
			
			public boolean matches(Link l){
				if (name.equals(l.name)){
					return true;
				}
				return false;
			}
			
			/**
			 * xOut and oUp draw a red cross or circle at the link's midpoint for the hint, in the
			 * enclosing puzzle's current coordinates.
			 */
			public void xOut(){
				cx=(getScreenX(x,y)+getScreenX(ex,ey))/2;
				cy=(getScreenY(x,y)+getScreenY(ex,ey))/2;															
				strokeWeight(6);
				stroke(200, 30, 30);
				float size=15;
				line(cx-size, cy-size, cx+size, cy+size);
				line(cx+size, cy-size, cx-size, cy+size);
			}			
			public void oUp(){
				cx=(getScreenX(x,y)+getScreenX(ex,ey))/2;
				cy=(getScreenY(x,y)+getScreenY(ex,ey))/2;															
				strokeWeight(6);
				stroke(200, 30, 30);
				float size=15;
				noFill();
				ellipse(cx, cy, size*2, size*2);				
			}
			
			/**
			 * Laid, fixed or hovered links are drawn as track. The matrix is rotated to the link's
			 * angle, then six ties and two rails are drawn over a length of scaleBase*.6, which
			 * equals xgap, the horizontal node spacing. A hovered free link is drawn at alpha 100
			 * as a preview; other free links are a plain gray line.
			 */
			public void draw(boolean isCurrentPuzzle){
				calcCenter();
				strokeWeight(2);
				stroke(200);
				if (mode==FIXED){
					stroke(0);
				}
				float startX=getScreenX(x,y);
				float startY=getScreenY(x,y);
				float endX=getScreenX(ex,ey);
				float endY=getScreenY(ex,ey);
				
				if (isMouseOver(isCurrentPuzzle)  || mode!=POSSIBLE){
					float alphaVal=255;
					if (isMouseOver(isCurrentPuzzle)){
						if (mode==POSSIBLE){
							alphaVal=100;
							doHand=true;
						}
					}
					
					pushMatrix();
					// rotate so the track is drawn along the link
					float dy = endY - startY;
					float dx = endX - startX; 
					float angle = atan2(dy, dx);
					translate(startX, startY);
					rotate(angle);
					float lineLength=scaleBase*.6F;
					if(mode==FIXED){
						strokeWeight(4);
					}
					else{
						strokeWeight(2);
					}
					stroke(120, 120, 0, alphaVal);
					int barCount=7;
					for (int i=1;i<barCount;i++){
						float xVal=(i*lineLength/barCount);
						line(xVal, -lineLength/14, xVal, lineLength/14);						
					}
					if(mode==FIXED){
						strokeWeight(3);
					}
					else{
						strokeWeight(1);
					}
					stroke(50, alphaVal);
					line(0, -lineLength/20, lineLength, -lineLength/20);
					line(0, lineLength/20, lineLength, lineLength/20);
					
					
					
					popMatrix();
	
					
				}
				else{
					strokeWeight(2);
					line(startX, startY, endX, endY);
				}
				
			}
			
			/**
			 * The centre is the midpoint of the two node positions, and hoverRadius is
			 * (xgap+ygap)/8: 16.5 pixels at scale 120, where xgap is 72 and ygap 60.
			 */
			public void calcCenter(){
				cx=(getScreenX(x,y)+getScreenX(ex,ey))/2;
				cy=(getScreenY(x,y)+getScreenY(ex,ey))/2;				
				hoverRadius=(xgap+ygap)/8;
			}
			
			public void drawCenter(){
				strokeWeight(1);
				stroke(0);
				noFill();
				ellipse(cx, cy, hoverRadius*2, hoverRadius*2);								
			}
			
			/**
			 * A running train locks every link, and fixed links never toggle. A free link becomes
			 * laid with a sound, a laid link becomes free, and true reports the change.
			 */
			public boolean checkClick(boolean currentGame){
				if (trainMoving){
					return false;
				}
				if(isMouseOver(currentGame)){
					if (mode==POSSIBLE){
						fx_scratch();
						mode=PICKED;						
						return true;
					}
					else if (mode==PICKED){
						mode=POSSIBLE;						
						return true;
					}
				}
				return false;				
			}			
			/**
			 * Only the current puzzle's links can be hovered, so a kid's links stay inert while it
			 * shows as a thumbnail on the parent.
			 */
			public boolean isMouseOver(boolean currentGame){
				if (!currentGame){
					return false;
				}
				if (trainMoving){
					return false;
				}
				if (dist(mouseX, mouseY, cx, cy)<hoverRadius){
					return true;					
				}
				return false;				
			}
		}
				
		public void recalcScale(){
			xgap=xgapMUL*scaleBase;
			ygap=ygapMUL*scaleBase;
			nodesize=nodesizeMUL*scaleBase;		
		}		
	}
	
	
	/**
	 * Minim owns all the loaded audio; stop closes every snippet and the player before stopping
	 * Minim.
	 */
	Minim minim;
	AudioPlayer music;
	AudioSnippet click,whistle,inwhoosh,outwoosh;
	
	public void stop(){
		closeSounds();
		minim.stop();
		super.stop();
	}
	
	/**
	 * Four copies of the same click sample. fx_scratch rotates through them, so quick successive
	 * clicks overlap instead of cutting each other off.
	 */
	int SAMPLECOUNT=4;
	AudioSnippet[] scratch=new AudioSnippet[SAMPLECOUNT];

	boolean musicPlaying;
	
	public void loadSounds(){
		minim=new Minim(this);
		music = minim.loadFile("trains_short.mp3");
		click=minim.loadSnippet("click.wav");
		whistle=minim.loadSnippet("whistle.mp3");
		inwhoosh=minim.loadSnippet("inwhoosh.mp3");
		outwoosh=minim.loadSnippet("outwoosh.mp3");
		for(int i=0;i<SAMPLECOUNT;i++){
			scratch[i]=minim.loadSnippet("click.wav");
		}
	}

	
	public void startMusic(){
		music.loop();
		musicPlaying=true;		
	}

	public void stopMusic(){
		music.pause();
		music.rewind();
		musicPlaying=false;		
	}

	
	public void fx_click(){
		fx(click);
	}

	public void fx_whistle(){
		fx(whistle);
	}
	
	public void fx_inwhoosh(){
		fx(inwhoosh);
	}
	public void fx_outwoosh(){
		fx(outwoosh);
	}

	/**
	 * Pausing and rewinding first makes a snippet that is still playing restart from the
	 * beginning.
	 */
	public void fx(AudioSnippet snippet){
		snippet.pause();
		snippet.rewind();
		snippet.play();
		
	}
	
	int scratchPtr=0;
	
	public void fx_scratch(){
		AudioSnippet thisScratch=scratch[scratchPtr%SAMPLECOUNT];
		scratchPtr++;

		thisScratch.pause();	
		thisScratch.rewind();
		thisScratch.play();				
	}

	
	public void closeSounds(){
		click.close();
		whistle.close();
		inwhoosh.close();
		outwoosh.close();
		music.close();
		for(int i=0;i<SAMPLECOUNT;i++){
			scratch[i].close();
		}
	}
	
	/**
	 * Launches the sketch by class name with a light gray window background.
	 */
	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "microrail" });
	}
 	
 }
