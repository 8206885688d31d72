/*
 * Drives the microrail sketch end to end from JUnit. Each test starts a fresh sketch window and
 * waits for frames by polling frameCount. It then posts mouse and key events into the sketch's
 * queue at screen positions taken from the game's own puzzle objects. A Probe hooked into drawing
 * samples pixel colours after each frame, while other assertions read fields such as gameMode,
 * link modes and hint counts. The helpers build on one another: click waits two frames, open and
 * back wait sixteen more for the zoom, and laySolution clicks every remaining solution link.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ddf.minim.AudioPlayer;
import ddf.minim.AudioSnippet;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs the real sketch as main does, plays it with a player's mouse and key events at the
 * positions the game computes, and reads the game's own state and pixels.
 */
public class microrailTest {
	/**
	 * Replaced by start before every test, so no state carries over between tests.
	 */
	microrail game;
	Probe probe=new Probe();

	/** Reads the colours of some points after each frame is drawn. */
	public class Probe {
		/**
		 * Volatile because the test thread writes these and the sketch's animation thread reads
		 * them; whole arrays are swapped rather than filled in place.
		 */
		volatile float[][] points=new float[0][];
		volatile int[] colors=new int[0];

		public void draw(){
			// Reading the reference once keeps the loop on one array even if sees swaps in a new
			// one mid-frame.
			float[][] at=points;
			int[] c=new int[at.length];
			for(int i=0;i<c.length;i++){
				// Float positions are truncated to whole pixels before sampling.
				c[i]=game.get((int)at[i][0], (int)at[i][1]);
			}
			colors=c;
		}

		/**
		 * True if any sampled point is within 60 of the target in every channel; for target
		 * 200,30,30 a pixel of 250,0,60 matches (differences 50, 30, 30).
		 */
		boolean sees(float[][] at, int r, int g, int b){
			points=at;
			// Three frames guarantee at least one full draw reads the new points, since the frame
			// in progress may still hold the old array.
			frames(3);
			for(int c:colors){
				if (Math.abs(game.red(c)-r)<60 && Math.abs(game.green(c)-g)<60 && Math.abs(game.blue(c)-b)<60){
					return true;
				}
			}
			return false;
		}
	}

	@Before
	public void start(){
		game=new microrail();
		PApplet.runSketch(new String[] { "--bgcolor=#F0F0F0", "microrail" }, game);
		// A frameCount of two means setup has finished and drawing has begun before the probe is
		// hooked in.
		frames(2);
		// Processing calls probe.draw after the sketch's own draw each frame, so the samples show
		// the finished picture.
		game.registerMethod("draw", probe);
	}

	@After
	public void stop(){
		game.dispose();
		// The window is disposed too, so the next test's sketch opens its own.
		game.frame.dispose();
	}

	void frames(int n){
		// Waits for n more frames, failing the test if sixty seconds pass first.
		int end=game.frameCount+n;
		long limit=System.currentTimeMillis()+60000;
		while(game.frameCount<end){
			assertTrue("the sketch stalled", System.currentTimeMillis()<limit);
			sleep(5);
		}
	}

	static void sleep(long millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked so the frame-waiting helpers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	void mouse(int action, float x, float y){
		// Posted events are queued and handled on the sketch's thread before its next draw;
		// coordinates are rounded to whole pixels.
		game.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, Math.round(x), Math.round(y), PConstants.LEFT, 1));
	}

	void click(float x, float y){
		mouse(MouseEvent.PRESS, x, y);
		mouse(MouseEvent.RELEASE, x, y);
		// Two frames let both events be handled and the result drawn.
		frames(2);
	}

	void click(microrail.Puzzle.Link l){
		click(l.cx, l.cy);
	}

	void space(){
		game.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, ' ', ' '));
		frames(2);
	}

	/** A looping player reads as stopped for a moment each time it wraps around, so a few frames are watched. */
	boolean playing(AudioPlayer music){
		for(int i=0;i<10;i++){
			if (music.isPlaying()){
				return true;
			}
			frames(1);
		}
		return false;
	}

	/**
	 * A short snippet may already have finished, so a position past zero also counts as played.
	 */
	static boolean played(AudioSnippet s){
		return s.isPlaying() || s.position()>0;
	}

	microrail.KidPuzzle startTown(){
		for(microrail.KidPuzzle k:game.parentPuzzle.kids){
			if (k.isStartingEndpoint){
				return k;
			}
		}
		throw new AssertionError("no start town");
	}

	microrail.KidPuzzle openStartTown(){
		// This first click leaves the title screen for the overview.
		click(250, 250);
		microrail.KidPuzzle k=startTown();
		open(k);
		return k;
	}

	void open(microrail.KidPuzzle k){
		click(game.parentPuzzle.getScreenX(k.x, k.y), game.parentPuzzle.getScreenY(k.x, k.y));
		// Sixteen frames give the zoom time to settle; tests then find scaleBase 120 and centerX
		// 250.
		frames(16);
	}

	void back(){
		// Clicks the back arrow in the top left corner.
		click(40, 50);
		frames(16);
	}

	/** Lays every solution link not laid yet, in one frame, leaving out the one named. */
	void laySolution(microrail.Puzzle p, String leaveOut){
		for(microrail.Puzzle.Link l:p.links){
			// Only POSSIBLE links are clicked, because clicking a PICKED one would remove it; no
			// frames pass between links, so all are handled together.
			if (p.solveLinks.containsKey(l.name) && l.mode==p.POSSIBLE && !l.name.equals(leaveOut)){
				mouse(MouseEvent.PRESS, l.cx, l.cy);
				mouse(MouseEvent.RELEASE, l.cx, l.cy);
			}
		}
		frames(2);
	}

	/**
	 * Returns the first match in p.links order.
	 */
	microrail.Puzzle.Link link(microrail.Puzzle p, int mode, boolean inSolution){
		for(microrail.Puzzle.Link l:p.links){
			if (l.mode==mode && p.solveLinks.containsKey(l.name)==inSolution){
				return l;
			}
		}
		throw new AssertionError("no such link");
	}

	@Test
	public void startShowsTheTitleWithItsMusic(){
		assertEquals(500, game.width);
		assertEquals(500, game.height);
		assertTrue(game.frame.isShowing());
		assertEquals(game.GAME_TITLE, game.gameMode);
		assertTrue(playing(game.music));
		assertEquals(7, game.parentPuzzle.kids.size());
		assertTrue("title art", probe.sees(new float[][] { { 250, 250 } }, 255, 255, 255));
	}

	@Test
	public void clickOnTheTitleStopsTheMusicAndShowsTheOverview(){
		click(250, 250);
		assertEquals(game.GAME_PLAY, game.gameMode);
		assertFalse(game.music.isPlaying());
		assertSame(game.parentPuzzle, game.currentPuzzle);
		microrail.KidPuzzle k=startTown();
		// Just below the town's drawn grid: for example scaleBase 30 and ROWS 5 give centerY plus
		// 45 plus 20.
		float under=k.centerY+k.scaleBase*.6F*k.ROWS/2+20;
		// Three neighbouring pixels are sampled so a thin arrow stroke is not missed.
		assertTrue("CLICK HERE arrow", probe.sees(new float[][] { { k.centerX-1, under }, { k.centerX, under }, { k.centerX+1, under } }, 255, 212, 0));
	}

	@Test
	public void clickOnATownZoomsItToTheCentre(){
		click(250, 250);
		microrail.KidPuzzle small=startTown();
		// Five pixels past the small town's half-width, outside its rim.
		click(small.centerX+small.scaleBase*.6F*small.ROWS/2+5, small.centerY);
		assertSame("a click beside a small town opens nothing", game.parentPuzzle, game.currentPuzzle);
		microrail.KidPuzzle k=game.parentPuzzle.kids.get(6);
		// Three pixels inside the rim of kid 6.
		click(k.centerX+k.scaleBase*.6F*k.ROWS/2-3, k.centerY);
		frames(16);
		assertSame("a click inside a large town's rim opens it", k, game.currentPuzzle);
		assertTrue(played(game.inwhoosh));
		assertTrue(game.doBackArrow);
		assertFalse(game.seenInstructions);
		assertEquals(120, k.scaleBase, 0);
		assertEquals(250, k.centerX, 0);
		assertTrue("back arrow", probe.sees(new float[][] { { 50, 50 } }, 200, 200, 200));
		assertTrue("HINT button", probe.sees(new float[][] { { 215, 480 } }, 200, 200, 200));
	}

	@Test
	public void clickLaysTrackAndClickAgainRemovesIt(){
		microrail.KidPuzzle k=openStartTown();
		microrail.Puzzle.Link l=link(k, k.POSSIBLE, false);
		click(l);
		assertEquals(k.PICKED, l.mode);
		assertTrue(played(game.scratch[0]));
		click(l);
		assertEquals(k.POSSIBLE, l.mode);
	}

	@Test
	public void hintMarksAWrongTrackBeforeAMissingOneAndCountsOnePerPress(){
		microrail.KidPuzzle k=openStartTown();
		microrail.Puzzle.Link wrong=link(k, k.POSSIBLE, false);
		click(wrong);
		// The hint is checked while the button is held, between press and release.
		mouse(MouseEvent.PRESS, 250, 485);
		assertTrue("red X", probe.sees(new float[][] { { wrong.cx, wrong.cy } }, 200, 30, 30));
		mouse(MouseEvent.RELEASE, 250, 485);
		frames(2);
		assertEquals(1, k.hintCount);

		// Removing the wrong track lets the next hint point at a missing one.
		click(wrong);
		ArrayList<float[]> rims=new ArrayList<float[]>();
		for(microrail.Puzzle.Link l:k.links){
			if (l.mode==k.POSSIBLE && k.solveLinks.containsKey(l.name)){
				// Fifteen pixels right of each missing link's centre, on the circle's rim.
				rims.add(new float[] { l.cx+15, l.cy });
			}
		}
		mouse(MouseEvent.PRESS, 250, 485);
		assertFalse(probe.sees(new float[][] { { wrong.cx, wrong.cy } }, 200, 30, 30));
		assertTrue("red circle", probe.sees(rims.toArray(new float[0][]), 200, 30, 30));
		mouse(MouseEvent.RELEASE, 250, 485);
		frames(2);
		assertEquals(2, k.hintCount);
		assertEquals(2, game.parentPuzzle.howManyHints());
	}

	@Test
	public void solvingATownRunsItsTrainAndOpensItsLinesOnTheOverview(){
		microrail.ParentPuzzle overview=game.parentPuzzle;
		// At first the overview's links are exactly its fixed ones.
		assertEquals("only fixed lines at first", overview.fixedLinks.size(), overview.links.size());
		microrail.KidPuzzle k=openStartTown();
		laySolution(k, null);
		assertTrue(k.trainMoving);
		assertTrue(played(game.whistle));
		assertTrue(game.showArrowHint);
		assertEquals(game.SOLVENODE, overview.nodes[k.y][k.x]);

		microrail.Puzzle.Link laid=link(k, k.PICKED, true);
		click(laid);
		assertEquals("clicks are ignored while the train runs", k.PICKED, laid.mode);

		int name=overview.getNodeName(k.x, k.y);
		int opened=0;
		for(microrail.Puzzle.Link l:overview.links){
			// Overview link names join two node names with an underscore, so a link touches the
			// town if either end is its name.
			boolean touches=l.name.startsWith(name+"_") || l.name.endsWith("_"+name);
			assertTrue(l.name, touches || overview.fixedLinks.containsKey(l.name));
			opened+=touches ? 1 : 0;
		}
		assertEquals("the start town has three neighbours", 3, opened);
	}

	@Test
	public void arrowZoomsTheTownBackAndHidesTheInstructions(){
		microrail.KidPuzzle k=openStartTown();
		back();
		assertSame(game.parentPuzzle, game.currentPuzzle);
		assertTrue(played(game.outwoosh));
		assertTrue(game.seenInstructions);
		assertFalse(game.doBackArrow);
		assertEquals(30, k.scaleBase, 0);
		assertEquals(game.parentPuzzle.getScreenX(k.x, k.y), k.centerX, 0);
		assertEquals(game.parentPuzzle.getScreenY(k.x, k.y), k.centerY, 0);
	}

	@Test
	public void connectingAllTheTownsWins(){
		click(250, 250);
		microrail.ParentPuzzle overview=game.parentPuzzle;
		for(microrail.KidPuzzle k:overview.kids){
			open(k);
			laySolution(k, null);
			assertTrue(k.trainMoving);
			back();
		}
		assertFalse(game.wonIt);
		laySolution(overview, null);
		assertTrue(overview.trainMoving);
		assertTrue(game.wonIt);
		assertTrue(playing(game.music));
	}

	@Test
	public void spaceReturnsToTheTitleWithNewTownsAndMusic(){
		click(250, 250);
		microrail.ParentPuzzle old=game.parentPuzzle;
		space();
		assertEquals(game.GAME_TITLE, game.gameMode);
		assertNotSame(old, game.parentPuzzle);
		assertTrue(playing(game.music));
	}

	@Test
	public void closingTheWindowEndsTheProgramAndMinimStopsTheAudio() throws Exception {
		// A child JVM runs this class's main with the same classpath and must exit on its own with
		// code zero.
		Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"), "microrailTest").inheritIO().start();
		assertTrue("the program ended", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());

		// Counts open source lines on every mixer before and after dispose.
		int before=openLines();
		game.dispose();
		assertTrue("Minim closed the music", openLines()<before);
	}

	static int openLines(){
		int n=0;
		for(Mixer.Info i:AudioSystem.getMixerInfo()){
			n+=AudioSystem.getMixer(i).getSourceLines().length;
		}
		return n;
	}

	/** Starts the game as its main does, then closes its window. */
	public static void main(String[] args){
		microrail.main(args);
		// Every half second any showing window is sent a closing event; the loop never ends, so
		// the child JVM exits only if the program ends itself when its window closes.
		while(true){
			sleep(500);
			for(Frame f:Frame.getFrames()){
				if (f.isShowing()){
					f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
				}
			}
		}
	}

	@Test
	public void checkSolveRefusesAMissingOrAnExtraTrack(){
		microrail.KidPuzzle k=openStartTown();
		microrail.Puzzle.Link last=link(k, k.POSSIBLE, true);
		// One solution link is left out; an extra wrong link is then added alongside the last one,
		// and only removing the extra should let the solution be accepted.
		laySolution(k, last.name);
		assertFalse("missing", k.trainMoving);
		microrail.Puzzle.Link extra=link(k, k.POSSIBLE, false);
		click(extra);
		click(last);
		assertFalse("extra", k.trainMoving);
		click(extra);
		assertTrue(k.trainMoving);
	}

	@Test
	public void clickOnEmptySpaceOrOnBlackTrackChangesNothing(){
		microrail.KidPuzzle k=openStartTown();
		microrail.Puzzle.Link black=link(k, k.FIXED, true);
		click(480, 150);
		click(black);
		assertEquals(k.FIXED, black.mode);
		for(microrail.Puzzle.Link l:k.links){
			assertNotEquals(k.PICKED, l.mode);
		}
		assertSame(k, game.currentPuzzle);
		// Zero means no track click used a scratch sound.
		assertEquals(0, game.scratchPtr);
	}

	@Test
	public void everyShippedPuzzleAcceptsItsOwnSolution(){
		for(String file:new String[] { "3x3_parent.txt", "3x3.txt", "5x5.txt", "7x7.txt" }){
			String[] lines=game.loadStrings(file);
			assertTrue(file, lines.length>=3);
			for(String line:lines){
				// Each line is built into a Puzzle without opening it; it must not count as solved
				// until every non-fixed solution link is marked PICKED.
				microrail.Puzzle p=game.new Puzzle(line);
				assertFalse(line, p.checkSolve());
				for(String name:p.solveLinks.keySet()){
					microrail.Puzzle.Link l=p.allLinkMap.get(name);
					assertNotNull(line+" "+name, l);
					if (l.mode!=p.FIXED){
						l.mode=p.PICKED;
					}
				}
				assertTrue(line, p.checkSolve());
			}
		}
	}
}
