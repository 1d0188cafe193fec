/*
 * Tests ColorB by hosting it the way a browser would: an off-screen Frame at 800x500, plus one
 * proxy that serves as both applet stub and context and whose audio clips record each play by file
 * name in played. setUp builds a fresh game, runs init and moves time past the first step, and
 * tearDown stops any loop and disposes the frame. Most tests place state straight into the game's
 * fields and call its private step methods (moveCap, updateBall, playSound) by reflection. Others
 * paint into the shared image and sample pixels, or start the real loop thread and read clip names
 * from played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives ColorB as its host does: in a Frame at 800x500, with this test's stub and context. */
public class ColorBTest {
  /**
   * Synchronized because clips are played on the game's loop thread in the threaded tests while
   * the test thread reads the list.
   */
  private final List<String> played = Collections.synchronizedList(new ArrayList<>());
  /**
   * Same size as the game, so pixel coordinates read from it are the game's own coordinates.
   */
  private final BufferedImage screen = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
  private Frame frame;
  private ColorB game;

  @Before
  public void setUp() {
    game = new ColorB();
    // the host's part: a code base, and clips that record their plays under their file names
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (self, m, args) -> {
          // One proxy implements both interfaces, so getAppletContext can hand back the same
          // object that serves as the stub.
          switch (m.getName()) {
            case "getCodeBase": return new URL("http://localhost/");
            case "getAppletContext": return self;
            case "isActive": return true;
            case "getAudioClip":
              String name = ((URL) args[0]).getPath().substring(1);
              return (AudioClip) Proxy.newProxyInstance(getClass().getClassLoader(),
                  new Class<?>[] {AudioClip.class}, (clip, cm, ca) -> {
                    // Only play calls are recorded; loop, stop or any other clip call does
                    // nothing.
                    if (cm.getName().equals("play")) played.add(name);
                    return null;
                  });
            default: return null;
          }
        });
    // The stub is set before init, so any code base or clip lookups made during init reach the
    // proxy.
    game.setStub((AppletStub) host);
    frame = new Frame();
    frame.setLayout(null);
    game.setSize(800, 500);
    game.setVisible(false); // only the test paints it: each paint advances an explosion
    frame.add(game);
    frame.addNotify();
    game.init();
    game.time = 1; // past the first time step, so that sounds are not held back
  }

  @After
  public void tearDown() {
    game.stop();
    frame.dispose();
  }

  private void key(int key) {
    // Sends the key with no Event object, since the tests supply only key codes.
    game.keyDown(null, key);
  }

  private void step(String name) throws Exception {
    // Looks up a method with no parameters by name, and setAccessible lets the test call it even
    // when it is not public.
    Method method = ColorB.class.getDeclaredMethod(name);
    method.setAccessible(true);
    method.invoke(game);
  }

  private Color paintAndRead(int x, int y) {
    // Each call paints a full frame over the same image. Paint calls also count as game time for
    // explosions, so the number of calls matters.
    game.paint(screen.createGraphics());
    return new Color(screen.getRGB(x, y));
  }

  private void placeBall(int ball, double x, double y, double velX, double velY) {
    game.ballState[ball] = 1;
    game.ballX[ball] = x;
    game.ballY[ball] = y;
    game.ballVelX[ball] = velX;
    game.ballVelY[ball] = velY;
  }

  private String lastPlayed() {
    // Returns null when nothing has played, so a comparison with an expected clip name fails with
    // a readable message.
    return played.isEmpty() ? null : played.get(played.size() - 1);
  }

  @Test
  public void titleAndRulesPagesFollowF1AndF2() {
    Color logoBand = new Color(213, 131, 81), pageBlue = new Color(0, 230, 255);
    assertEquals(logoBand, paintAndRead(10, 175));
    assertNotEquals("colour wheel on the title", pageBlue, paintAndRead(370, 370));
    key(Event.F1);
    // F1 is expected to set spaceHeld to 1 and F2 to clear it, switching between the rules page
    // and the title.
    assertEquals(1, game.spaceHeld);
    assertEquals("no wheel on the rules page", pageBlue, paintAndRead(370, 370));
    key(Event.F2);
    assertEquals(0, game.spaceHeld);
    assertNotEquals(pageBlue, paintAndRead(370, 370));
  }

  @Test
  public void spaceStartsTheGameAndTheLoopLaunchesABallFromASideWall() throws Exception {
    key('x');
    assertEquals(0, game.started);
    key(' ');
    assertEquals(1, game.started);
    key('x'); // the next key lets the loop move
    game.time = 3.9605; // the loop's next step is step 100
    game.start();
    Thread loop = game.runner;
    Thread.sleep(400);
    game.stop();
    loop.join(2000);
    assertEquals("one ball in 100 steps", 1, Arrays.stream(game.ballState).filter(s -> s >= 0).count());
    assertEquals(0, game.ballState[0]);
    assertEquals(game.ballSpeed, Math.abs(game.ballVelX[0]), 0);
    // A ball moving right (positive velX) is expected to start at domeX - (r + ballRadius), the
    // left wall, and a ball moving left at the right wall.
    double wallX = game.domeX - Math.signum(game.ballVelX[0]) * (game.r + game.ballRadius);
    // Counts the steps run since step 100 from the elapsed time, so the expected position is the
    // wall plus that many steps of travel.
    long steps = Math.round((game.time - 3.9605) / game.timeStep);
    assertEquals("launched at step 100", wallX + steps * game.ballVelX[0] * game.timeStep, game.ballX[0], 1e-6);
  }

  @Test
  public void arrowsPushTheBatWhichIsDampedAndKeptInsideTheWalls() throws Exception {
    key(Event.RIGHT);
    key(Event.RIGHT);
    assertEquals(300, game.capVelocity, 0);
    key(Event.LEFT);
    key(Event.LEFT);
    key(Event.LEFT);
    // Three LEFT presses from +300 are expected to end at -300, not -150, so presses do not simply
    // add 150 each.
    assertEquals(-300, game.capVelocity, 0);
    step("moveCap");
    // From -300, one step is expected to move the bat 12 pixels left of domeX and leave 0.6 of its
    // velocity (-180).
    assertEquals(game.domeX - 12, game.capX, 1e-9);
    assertEquals(-180, game.capVelocity, 1e-9);
    // One pixel inside the right limit and moving right: the bat is expected to stop exactly at
    // the limit with zero velocity.
    game.capX = game.domeX + game.r - game.batHalfWidth - 1;
    game.capVelocity = 300;
    step("moveCap");
    assertEquals(game.domeX + game.r - game.batHalfWidth, game.capX, 0);
    assertEquals(0, game.capVelocity, 0);
  }

  @Test
  public void pegsReflectAndSpeedUpBallsAndCollisionsLightBoth() throws Exception {
    int pegTop = game.pegY[1] - game.pegRadius[1];
    // The ball overlaps the top of peg 1 by one pixel while moving down.
    placeBall(0, game.pegX[1], pegTop - game.ballRadius + 1, 30, 100);
    game.hits[0] = 3;
    game.currentBall = 0;
    step("updateBall");
    // Expected speed is 1.2 times the speed after one step of gravity: vy becomes 100 + 9.8 *
    // timeStep before the bounce.
    assertEquals(1.2 * Math.hypot(30, 100 + 9.8 * game.timeStep), Math.hypot(game.ballVelX[0], game.ballVelY[0]), 1e-9);
    assertTrue(game.ballVelY[0] < 0);
    assertTrue("pushed outside the peg",
        Math.hypot(game.ballX[0] - game.pegX[1], game.ballY[0] - game.pegY[1]) > game.ballRadius + game.pegRadius[1]);
    assertEquals(4, game.hits[0]);
    // Both score checks fit 10 points per new hit count of each struck ball: 4 hits give 40, and 1
    // + 1 give 20.
    assertEquals(40, game.score);
    assertEquals("rod1.au", lastPlayed());

    game.score = 0;
    game.hits[0] = 0;
    // Two balls 15 pixels apart meet head-on at equal speed and are expected to swap velocities.
    placeBall(0, 380, 300, 50, 0);
    placeBall(1, 395, 300, -50, 0);
    step("updateBall");
    assertEquals(-50, game.ballVelX[0], 0.01);
    assertEquals(50, game.ballVelX[1], 0.01);
    assertEquals(1, game.hits[0]);
    assertEquals(1, game.hits[1]);
    assertEquals(20, game.score);
  }

  @Test
  public void aFullyLitBallSlowsExplodesAndScores500() throws Exception {
    placeBall(0, game.pegX[1], game.pegY[1] - game.pegRadius[1] - game.ballRadius + 1, 0, 100);
    // A seventh hit is expected to move the ball to state 2, the slowing phase.
    game.hits[0] = 6;
    step("updateBall");
    assertEquals(2, game.ballState[0]);
    assertEquals(7, game.hits[0]);

    game.soundCooldown = 0;
    game.time += 1;
    game.score = 0;
    game.ballX[0] = 380;
    game.ballY[0] = 380;
    game.ballVelX[0] = 60; // 60 * 0.99^18 is still above 50; 19 steps bring it below
    game.ballVelY[0] = 10;
    for (int i = 0; i < 18; i++) step("updateBall");
    assertEquals("both speeds must drop", 2, game.ballState[0]);
    step("updateBall");
    // The explosion, state 3, follows only once the speed has dropped far enough, and pendingEvent
    // is expected back at 0.
    assertEquals(3, game.ballState[0]);
    assertEquals("bomb.au", lastPlayed());
    assertEquals(0, game.pendingEvent);

    game.started = 1;
    // Paints move the explosion on only while started is 1. Seventeen paints take state 3 to 20,
    // and the eighteenth ends it at -1 and adds 500.
    for (int i = 0; i < 17; i++) game.paint(screen.createGraphics());
    assertEquals(20, game.ballState[0]);
    assertEquals(0, game.score);
    game.paint(screen.createGraphics());
    assertEquals(-1, game.ballState[0]);
    assertEquals(500, game.score);
  }

  @Test
  public void aLostBallRaisesTheFloorAndTheBat() throws Exception {
    double batY = game.capY;
    // One pixel below the floor line, at domeY + h + 2 * ballRadius + 1.
    placeBall(0, 300, game.domeY + game.h + 2 * game.ballRadius + 1, 0, 0);
    step("updateBall");
    assertEquals(-1, game.ballState[0]);
    assertEquals(10, game.raise);
    assertEquals(batY - 10, game.capY, 0);
    assertEquals("base.au", lastPlayed());
  }

  @Test
  public void aBatInThePegsEndsTheGameWithStarsForTheScore() {
    game.started = 1;
    game.spaceHeld = 1;
    game.paint(screen.createGraphics());
    assertEquals(1, game.capMode);
    game.raise = 200;
    // Raises the bat by 200 into the pegs, which is expected to make capMode negative, ending the
    // game.
    game.capY = game.domeY + game.h - game.batThickness + game.capRadius - game.raise;
    game.paint(screen.createGraphics());
    assertTrue(game.capMode < 0);

    // Each row pairs a score with its star count: exactly 20000 gives none, each threshold just
    // passed adds one, and even 10000000 stays at 5.
    int[][] scoreAndStars = {{20000, 0}, {20001, 1}, {40001, 2}, {60001, 3}, {100000, 4},
        {100001, 5}, {10000000, 5}};
    List<Color> starColours = Arrays.asList(Color.red, Color.orange, Color.pink, Color.blue,
        Color.yellow, Color.green, Color.magenta, new Color(255, 185, 0));
    for (int[] row : scoreAndStars) {
      game.score = row[0];
      int stars = 0;
      for (int a = 0; a < 6; a++) {
        // Samples the six star slots 50 pixels apart and counts a slot when its pixel is one of
        // the star colours.
        if (starColours.contains(paintAndRead(281 + 50 * a, 393))) stars++;
      }
      assertEquals("stars for " + row[0], row[1], stars);
    }

    // After the game ends, only space is expected to reset the score, raise and capMode.
    key('x');
    assertEquals(1, game.started);
    key(' ');
    assertEquals(0, game.started);
    assertEquals(0, game.score);
    assertEquals(1, game.capMode);
    assertEquals(0, game.raise);
  }

  @Test
  public void eventsReachTheirClipsOneEffectPerCooldown() throws Exception {
    Object[][] eventAndClip = {{6, "rod0.au"}, {1, "rod0.au"}, {7, "rod1.au"}, {3, "rod1.au"},
        {2, "wall.au"}, {4, "base.au"}, {5, "bomb.au"}, {0, "sl.au"}};
    for (Object[] row : eventAndClip) {
      // Clearing the cooldown and the last sound time before each event lets every event play its
      // clip.
      game.soundCooldown = 0;
      game.lastSoundTime = 0;
      game.eventType = (Integer) row[0];
      step("playSound");
      assertEquals("event " + row[0], row[1], lastPlayed());
    }
    // A ball touching peg 0 from below while moving up is expected to play that peg's clip.
    placeBall(0, game.pegX[0], game.pegY[0] + game.pegRadius[0] + game.ballRadius - 1, 0, -100);
    game.soundCooldown = 0;
    game.lastSoundTime = 0;
    step("updateBall");
    assertEquals("peg 0", "rod0.au", lastPlayed());

    played.clear();
    game.time += 1;
    // The play just made leaves a cooldown, so this request is expected to play nothing.
    game.eventType = 2;
    step("playSound");
    assertTrue("cooling down", played.isEmpty());
  }

  @Test
  public void startRunsTheLoopOnItsOwnThreadAndStopEndsIt() throws Exception {
    game.start();
    Thread loop = game.runner;
    assertNotSame(Thread.currentThread(), loop);
    long until = System.currentTimeMillis() + 2000;
    while (!played.contains("sl.au") && System.currentTimeMillis() < until) Thread.sleep(5);
    assertTrue("the loop plays the slide clip when the sound budget runs out", played.contains("sl.au"));
    game.stop();
    // stop is expected to clear runner at once; the join then checks that the old thread actually
    // ends.
    assertNull(game.runner);
    loop.join(2000);
    assertFalse(loop.isAlive());
  }
}
