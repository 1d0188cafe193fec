/*
 * Runs a ball-juggling game as an applet. A background thread advances the simulation in fixed
 * 0.04-second steps, and each pass ends with a repaint that draws the whole frame into an
 * offscreen image before copying it to the screen. Balls enter from either side of a dome, fall
 * under gravity and bounce off the dome, the walls, three pegs, each other and a bat the player
 * steers; each bounce lights one more of seven colours, and a fully lit ball shines, slows and
 * bursts for points. All game state lives in fields shared by the thread, the paint path and the
 * key handler, and the physics and drawing methods work on whichever ball index is stored in
 * currentBall or drawBall, so callers set that index first. Each lost ball raises the floor and
 * the bat, and once the bat reaches the pegs it explodes and the game ends until the space bar
 * resets it.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.util.Date;
import java.util.Random;

/**
 * The applet is its own Runnable: start() hands this object to a new thread whose run() loop owns
 * the simulation, while AWT calls paint and keyDown on the same fields.
 */
public class ColorB extends Applet implements Runnable {

/**
 * Offscreen buffer and its Graphics, created in init; every draw method paints into offscreen, and
 * paint copies the whole image out in one drawImage call.
 */
public Image        offscreenImg;
public Graphics     offscreen;
public Image        currentImage;
public Thread       runner;

/**
 * Clips loaded in init; playSound checks each for null before playing it.
 */
public AudioClip       bombSound   ;   
public AudioClip       wallSound;
public AudioClip       baseSound ;
public AudioClip       rod0Sound ;
public AudioClip       rod1Sound ;
public AudioClip       slideSound ;

/**
 * Free JVM memory, sampled on every playSound call; 30000 bytes or less blocks all sounds.
 */
public long       freeMemory;

/**
 * eventType selects which clip playSound plays and is set just before each call; pendingEvent at 1
 * makes run retry the burst sound every step until playSound clears it after playing that clip.
 */
public int        eventType,pendingEvent;
/**
 * soundCooldown blocks gated clips while it is 1 or more and is lowered by run every 15 steps;
 * seconds and lastSeconds hold wall-clock seconds used to retune soundBase about once a minute.
 */
public int        soundCooldown,seconds,lastSeconds;
/**
 * Sound timing in simulated seconds: soundBudget counts down by timeStep in run, and when it drops
 * below zero the slide clip plays and refills it to soundBase, while other clips only raise it to
 * a multiple of soundBase.
 */
public double     lastSoundTime,timeSinceSound=100.0;
public double     soundBase=0.8,soundBudget,elapsedTime;
public Date       theDate;

public Random     random = new Random();

/**
 * Used only for the logo page's bar and backdrop; the playing-field floor comes from domeY, h and
 * raise.
 */
public int       floorY      = 450;
public int       floorWidth  = 800;

/**
 * Simulated seconds, advanced by timeStep each loop; time/timeStep is the step count that drives
 * every animation phase.
 */
public double    time;
/**
 * started is 0 on the title and rules pages and 1 after the space bar; spaceHeld picks title (0)
 * or rules (1) before the start, and after it stays 0 until any key unpauses the simulation.
 * shownScore trails score for a counting-up display, and printIndex drives the game-over flashing.
 */
public int       started,spaceHeld,score,shownScore,printIndex;

// details of my drawings
public int       r = 150;
/**
 * The dome is a semicircle of radius r centred on (domeX, domeY) above a w by h rectangle; with r
 * 150 that rectangle is 300 by 300.
 */
public int       w = 2*r;
public int       h = w;
public int       rimWidth = 20;

/**
 * Centre of the dome's arc; the side walls sit at domeX-r and domeX+r (230 and 530), and the floor
 * line starts at domeY+h+2*ballRadius (500).
 */
public int       domeX = 380, domeY=180;

/**
 * Peg positions and radii are filled in init; peg 0 sits above the dome centre and pegs 1 and 2
 * lower down on either side, which the collapse test in drawCap relies on.
 */
public int       pegCount = 3;
public int[]     pegRadius       = new int[pegCount];
public int[]     pegX            = new int[pegCount];
public int[]     pegY            = new int[pegCount];

/**
 * Text shown in drawGameOver; drawLogo and drawDome overwrite it.
 */
public String    message="Score"; 

/**
 * The bat is the top of a circle of radius capRadius; batThickness is the depth of the band where
 * collisions are tested, and batHalfWidth sets the horizontal test and the wall clamp in moveCap.
 */
public int       batThickness = 10;
public int       batHalfWidth = 25;
// arc of acceptance of first bounce - if hits at this angle, is in acceptable bounce region
public int       arcStart = 180-134,arcSize=44;
// sine of arcSize degrees: steepest bat normal that still bounces a ball
public double    maxNormalX   = Math.sin(arcSize*3.141593/180.0);
public double    capRadius = 72.5/2;
/**
 * Bat centre x and its horizontal speed in pixels per second; keyDown adds to the speed, and
 * moveCap integrates and decays it.
 */
public double    capVelocity,capX=domeX;
/**
 * Pixels the floor and bat have risen; each lost ball adds 10.
 */
public int       raise=0;
/**
 * 1 while the bat works; on collapse it becomes -1, and drawCap lowers it once per frame to -20
 * while the sparks play. Any negative value means game over.
 */
public int       capMode=1;
/**
 * Putting the circle centre capRadius below the tip places the tip at domeY+h-batThickness-raise;
 * with the defaults capY is 506.25 and the tip 470, 30 pixels above the 500 floor.
 */
public double    capY = domeY + h - batThickness + capRadius-raise;

public int       ballCount = 10;
public int       ballRadius=10;
/**
 * Ball index read by updateBall and drawBall instead of a parameter.
 */
public int       currentBall,drawBall;
/**
 * Bounces needed to light a ball fully; also the number of coloured arcs a shining ball is drawn
 * with.
 */
public int       segmentCount = 7;

/**
 * Horizontal launch speed in pixels per second; a shining ball bursts once both its speed
 * components fall below half of it, 50.
 */
public double ballSpeed = 100;

/**
 * ballState: -1 inactive, 0 launched outside the dome, 1 inside it so the arc reflects it, 2 fully
 * lit and slowing, 3 to 20 bursting frames. hits counts bounces, picks the ball colour and is
 * capped at segmentCount.
 */
public int[]     ballState       = new int[ballCount],hits = new int[ballCount];
public double[]  ballX           = new double[ballCount],ballY = new double[ballCount];
public double[]  ballVelX        = new double[ballCount],ballVelY = new double[ballCount];

/**
 * Simulated seconds per step; run also sleeps 1000*timeStep, 40 ms, so each step takes at least
 * that long in real time.
 */
public double    timeStep     = 0.04;

/**
 * Releases the offscreen Graphics created in init.
 */
public void destroy() {
  offscreen.dispose();
  }

/**
 * Builds the whole frame in the offscreen image and copies it out. Before the start it shows only
 * the logo with the title or rules page and returns; afterwards it draws dome, bat and active
 * balls, repaints the side rims and the strip below the floor over any ball outside the dome, then
 * adds text and score on top.
 */
public final void paint(Graphics g) {
  int i; 

  Color myTeal      = new Color(180,150,255); 
  // The colour set here is what clearBackground reads back through getBackground.
  setBackground(myTeal);
  clearBackground(g); // clears the offscreen image

  // logo
  if (started == 0) {
    // The logo is drawn first, so the title or rules text lands on its blue backdrop.
    drawLogo(g); 
    if (spaceHeld==0) drawTitle(g);
    if (spaceHeld==1) drawRules(g);
    }  

  // started is only ever 0 or 1, so this returns exactly on the title and rules pages.
  if (started<=0) {
    g.drawImage(offscreenImg,0,0,this);
    return;
    }

  // the dome
  drawDome(g);
  drawCap(g);
  // drawBall draws the ball indexed by the drawBall field, so the index is stored first; inactive
  // balls at -1 are skipped.
  for (i=0; i<ballCount; i++) { 
    drawBall= i;
    if (ballState[drawBall]>=0) drawBall(g);
    }
  // clear below dome again
  Color myColor = new Color(255,180,70);
  offscreen.setColor(myColor);
  // These fills cover any part of a ball still beyond the walls, such as a newly launched one; the
  // teal strip hides the area below the current floor line, which moves up with raise.
  offscreen.fillRect(domeX-r-rimWidth,domeY,rimWidth    ,  h+2*ballRadius); 
  offscreen.fillRect(domeX+r          ,domeY,rimWidth,  h+2*ballRadius); 
  offscreen.setColor(myTeal);
  offscreen.fillRect(domeX-r,domeY+h - raise+ballRadius,w  , ballRadius+raise); 

  // game over
  if (capMode<0) drawGameOver(g);

  // text and score
  Font myFont       = new Font("Courier",Font.BOLD , 25); 
  offscreen.setFont(myFont);

  offscreen.setColor(Color.red);
  offscreen.drawString("Color Balls ",10,30);
  // Shown once the game has started but spaceHeld is still 0, that is while the simulation waits
  // for the first key.
  if (spaceHeld==0) offscreen.drawString("Press any key to start.",210,360);

  // score
  offscreen.setColor(Color.blue);
  offscreen.drawString("Score: ",10,70);
  offscreen.setColor(Color.yellow);
  // shownScore counts up 10 per frame toward score, so a 500-point burst takes 50 frames to show
  // in full.
  if (shownScore<score) shownScore+=10; 
  String myScore = String.valueOf(shownScore);
  offscreen.drawString(myScore,140,70);

  // draw offscreenImg image
  g.drawImage(offscreenImg,0,0,this);
  myFont = null;
}
 
/**
 * Fills the offscreen image, at the applet's size, with the current background colour, then leaves
 * the foreground colour selected.
 */
public final void clearBackground(Graphics draw) {
// set background of offscreen image
  offscreen.setColor(getBackground());
  offscreen.fillRect(0, 0, size().width, size().height);        
  offscreen.setColor(getForeground());
  }

/**
 * Calls paint without the default clearing of the screen, since paint already covers the whole
 * area with the offscreen image.
 */
public final void update(Graphics g) {
  paint(g);
  }

 
/**
 * Draws the game-over screen: a star count from the final score, a flashing message and, for a
 * good score, up to five stars whose points cycle through eight colours.
 */
private final void drawGameOver(Graphics draw) {
  int        i,a,length;
  Font myFont       = new Font("Courier",Font.BOLD , 25);
  offscreen.setFont(myFont);

  Font smallFont      = new Font("Courier",Font.BOLD , 10); 
  offscreen.setColor(Color.blue);
  offscreen.drawString("Press space bar to play again.",160,480);
  String myMessage = message;
  offscreen.setColor(Color.magenta);

  boolean saved;
  int stars; 
  Color ltOrange    = new Color(255,185,0); 
  // printIndex steps through 0 to 9 every 20 steps during game over, so the message colour
  // alternates between magenta and light orange.
  if (printIndex%2 == 0) offscreen.setColor(ltOrange);
  int     unit=20000;
  stars =  0;
 
  // one star for every 20000 points above the first 20000, at most five
  saved= ((score>unit)&(score<= 2*unit )); if (saved) stars = 1;
  // Example: 50000 is above 2*unit (40000) and at most 3*unit (60000), so stars becomes 2; the
  // ranges do not overlap, so only one test assigns.
  saved= ((score>2*unit)&(score<= 3*unit )); if (saved) stars = 2;
  saved= ((score>3*unit)&(score<= 4*unit )); if (saved) stars = 3;
  saved= ((score>4*unit)&(score<= 5*unit )); if (saved) stars = 4;
  saved= ((score>5*unit));  if (saved) stars = 5;

  if (stars == 0) {
    Font myFont2       = new Font("Courier",Font.BOLD , 28);
    offscreen.setFont(myFont2);
    offscreen.setColor(Color.yellow);
    offscreen.drawString("Sorry, game over!",240,380);
    myMessage = message;
    offscreen.setColor(Color.magenta);
    }

  // The message is drawn only while printIndex is within 2 of the star count, so it blinks as
  // printIndex cycles; its row moves down 30 pixels per star.
  if (Math.abs(printIndex-stars) < 3) {
    offscreen.setFont(smallFont);
    offscreen.drawString(myMessage,500,40+30*stars);
    }

  if (stars>0) {
    Font bigFont       = new Font("Courier",Font.BOLD , 40); 
    offscreen.setFont(bigFont);
    offscreen.setColor(Color.red);
    offscreen.drawString("Game Over ",270,310);
 
    Font myFont2       = new Font("Courier",Font.BOLD , 30); 
    offscreen.setFont(myFont2);
    offscreen.setColor(Color.yellow);
    offscreen.drawString("Good Score !",272,350);

    offscreen.setColor(Color.green);
    String sStars  = stars + " stars awarded!";
    if (stars == 1) sStars  = stars + " star awarded!";
    offscreen.drawString(sStars ,240,440);

    double[] myX,myY;
    // Eleven vertices of a star of radius 20: even indices are inner corners, odd ones outer tips,
    // and index 10 repeats index 0 so that point i can use entries 2i to 2i+2.
    myX = new double[11];  myY = new double[11];
    double r = 20.0,qx = 0.587785,px = 0.363271,qy = 0.809017,py=0.381966;
    myX[0]=0.0        ; myY[0] =   py*r                   ; 
    myX[1]=qx*r       ; myY[1] =  qy*r                   ; 
    myX[2]=px*r       ; myY[2] =  (0.5-py)*r             ; 
    myX[3]=0.951057*r ; myY[3] =  -0.309017*r            ; 
    myX[4]=0.224514*r ; myY[4] =  -0.309017*r            ; 
    myX[5]=0.0        ; myY[5] =  -1.0*r                 ; 
    myX[6]=-0.224514*r; myY[6] =  -0.309017*r            ; 
    myX[7]=-0.951057*r; myY[7] =  -0.309017*r            ; 
    myX[8]=-px*r      ; myY[8] =  (0.5-py)*r             ; 
    myX[9]=-qx*r      ; myY[9] =  qy*r                   ; 
    myX[10]=myX[0]    ; myY[10] = myY[0]               ; 

    // draw stars, each point as two coloured triangles
    int startX = 280,startY=390;
    int innerColour, colourStep; 
    int originX,originY;
    for (a=0; a<stars; a++) {
      // Stars sit 50 pixels apart in a row starting at (280, 390).
      originX= startX + 50*a;
      originY= startY ;
      for (i=0; i<5; i++) {
        // colourStep changes every 5 steps, so the star colours cycle; the inner triangles use a
        // separate shifted index.
        colourStep = (int) ( time/timeStep/5.0 +i); 
        switch (colourStep%8) { 
           case 0: offscreen.setColor(Color.red); break;  
           case 1: offscreen.setColor(Color.orange); break;  
           case 2: offscreen.setColor(Color.pink); break;  
           case 3: offscreen.setColor(Color.blue); break;  
           case 4: offscreen.setColor(Color.yellow); break;  
           case 5: offscreen.setColor(Color.green); break;  
           case 6: offscreen.setColor(Color.magenta); break;  
           case 7: offscreen.setColor(ltOrange); break;  
           }
        int[] xPoly = new int[3], yPoly = new int[3];
        // First triangle: the two inner corners and the outer tip of point i.
        xPoly[0]=originX+(int)myX[2*i]; yPoly[0]=originY+(int)myY[2*i]; 
        xPoly[1]=originX+(int)myX[2*i+1]; yPoly[1]=originY+(int)myY[2*i+1]; 
        xPoly[2]=originX+(int)myX[2*i+2]; yPoly[2]=originY+(int)myY[2*i+2];
        length = 3;
        Polygon myPoly = new Polygon(xPoly, yPoly, length);
        offscreen.fillPolygon(myPoly);

        // Moving the tip to the star's centre reuses the arrays for an inner wedge, so the centre
        // is filled in a second colour.
        yPoly[1]=originY; xPoly[1]=originX;
        // Mixing i with twice colourStep gives each wedge a colour index that moves differently
        // from its point's.
        innerColour = ( i  + 2*colourStep )%8; 
        switch (innerColour) { 
           case 0: offscreen.setColor(Color.red); break;  
           case 1: offscreen.setColor(Color.orange); break;  
           case 2: offscreen.setColor(Color.pink); break;  
           case 3: offscreen.setColor(Color.blue); break;  
           case 4: offscreen.setColor(Color.yellow); break;  
           case 5: offscreen.setColor(Color.green); break;  
           case 6: offscreen.setColor(Color.magenta); break;  
           case 7: offscreen.setColor(ltOrange); break;  
           }
        Polygon yellowPoly = new Polygon(xPoly, yPoly, length);
        offscreen.fillPolygon(yellowPoly);
        xPoly = null; yPoly = null;
        myPoly = null; yellowPoly = null;
        } 
      }

    myX   = null; myY  = null;
    }

  myMessage = null;
  myFont = null;
  }


/**
 * Draws the title page under the logo: fixed text lines, a word that jumps about in a changing
 * font and colour, and a spinning colour wheel.
 */
private final void drawTitle (Graphics draw) { 
  int     i;

  // message
  Font myFont3           = new Font("Courier",Font.BOLD , 18); 
  offscreen.setColor(Color.blue);
  Font url           = new Font("Courier",Font.BOLD , 24); 
  offscreen.setFont(url);
  offscreen.drawString("http://www.funboard.example/",150,230);

  offscreen.setColor(Color.magenta);
  Font textFont           = new Font("Courier",Font.BOLD , 21); 
  offscreen.setFont(textFont);
  offscreen.drawString("Free games, free classifieds, free information exchanges",15,270);
  offscreen.drawString("for all people in Australia.",185,300);

  Color ltGreen = new Color(0,130,0); 
  offscreen.setColor(ltGreen);
  offscreen.drawString("Friend finder services for people all over the world!",50,490);

  Font font69        = new Font("Courier",Font.BOLD , 69); 
  Font font86       = new Font("Courier",Font.BOLD , 86); 
  Font font50      = new Font("Courier",Font.BOLD , 50); 
  Font font37      = new Font("Courier",Font.BOLD , 37); 

  // phase is 1 only when nextDouble is at least 1/1.1, about 9% of frames, so the style mostly
  // follows the step count but now and then flickers one ahead.
  int     phase=(int) (1.1*random.nextDouble());
  // The style index advances every 10 steps, and % 6 picks among cases 0 to 5.
  switch ((int) (time/timeStep/10+phase)%6) { 
     case 0: offscreen.setFont(font69); offscreen.setColor(Color.magenta); break;  
     case 1: offscreen.setFont(textFont); offscreen.setColor(Color.blue); break;  
     case 2: offscreen.setFont(myFont3); offscreen.setColor(Color.orange); break;  
     case 3: offscreen.setFont(url); offscreen.setColor(Color.pink); break;  
     case 4: offscreen.setFont(font86); offscreen.setColor(Color.green); break;  
     case 5: offscreen.setFont(font50); offscreen.setColor(Color.red); break;  
     case 6: offscreen.setFont(font37); offscreen.setColor(Color.yellow); break;  
     }

  String myText = "Free !";
  double osc1, osc2;
  // positionStep changes every 20 steps, and the sine and cosine of large multiples of it jump
  // irregularly, so the word hops to a new spot within x 0..700 and y 390..490 every 20 steps.
  int positionStep = (int) (time/timeStep/20);
  osc1 = Math.sin(positionStep*2987); 
  osc2 = Math.cos(positionStep*9987); 
  offscreen.drawString(myText,(int) (350*(1+osc1)),(int) (390 +50*(1+osc2)));

  // spinning colour wheel
  int startAngle,sliceAngle,wheelRadius=50;
  int wheelX=370,wheelY=395;
  // The wheel's start angle, in degrees, turns a full circle every 100 steps.
  startAngle = (int) (360*(0.01*time/timeStep   - (int) (0.01*time/timeStep   ) ));
  int sliceCount=21;
  // Integer division gives 17-degree slices, each filled 4 degrees wider so neighbours overlap
  // without gaps; the 21 slices run through the seven colours three times.
  sliceAngle = 370/sliceCount; wheelRadius = 50;
  for (i=0; i<sliceCount; i++) { 
    switch (i%7) { 
      case 0: offscreen.setColor(Color.red); break;  
      case 1: offscreen.setColor(Color.magenta); break;  
      case 2: offscreen.setColor(Color.pink); break;  
      case 3: offscreen.setColor(Color.blue); break;  
      case 4: offscreen.setColor(Color.yellow); break;  
      case 5: offscreen.setColor(Color.green); break;  
      case 6: offscreen.setColor(Color.orange); break;  
      }
    offscreen.fillArc(wheelX-wheelRadius,wheelY-wheelRadius,wheelRadius*2,wheelRadius*2,startAngle+i*sliceAngle,sliceAngle+4);

    } 

  myFont3 = null; url = null; 
  font69 = null; textFont = null; font50 = null; 
  font86 = null; font37 = null; myFont3 = null;
  }


/**
 * Draws the help page shown when F1 is pressed before the start; the text is fixed.
 */
private final void drawRules(Graphics draw) {
  offscreen.setColor(Color.blue);
  Font myFont3           = new Font("Courier",Font.BOLD , 20); 
  offscreen.setFont(myFont3);
  offscreen.drawString("The goal of this game is to keep the balls above the bottom line",5,220);
  offscreen.drawString("to earn points.  If your score is over 20000, you will be awarded",5,245);
  offscreen.drawString("up to 5 stars for each 20000 points above.  The several function",5,270);
  offscreen.drawString("keys to control the ball bat are listed below:",5,295);
  offscreen.drawString("'lefe arrow': move left;",5,320);
  offscreen.drawString("'right arrow': move right;",5,345);
  offscreen.drawString("Press 'space bar' to start the game.",5,400);
  offscreen.drawString("Press 'F2' back to the beginning page.",5,425);
  myFont3 = null;
  }


/**
 * Draws the letter logo, a brown bar and the blue area below it on which drawTitle or drawRules
 * then draw. Each letter's colour index is the step count over 10 plus its position, so the seven
 * colours ripple along the word and shift every 10 steps.
 */
private final void drawLogo(Graphics draw) {
  Color ltBrown     = new Color(213,131,81);
  Color ltBlue      = new Color(0,230,255);
  
  int i; 
  Font myFont           = new Font("Courier",Font.BOLD , 120); 
  offscreen.setFont(myFont);
  // Only the second assignment below is drawn; drawDome replaces message once a game has ended.
  message = "Color Balls !   ";
  int length=11 ; 
  String[] myString = new String[length]; 
  myString[0] = "C";
  myString[1] = "o";
  myString[2] = "l";
  myString[3] = "o";
  myString[4] = "r";
  myString[5] = "B";
  myString[6] = "a";
  myString[7] = "l";
  myString[8] = "l";
  myString[9] = "s";
  myString[10] = "!";
  // Left x of each letter, all drawn on the baseline y 110.
  int[] myInt = new int[length+1]; 
  myInt[0] = 40; 
  myInt[1] = 105; 
  myInt[2] = 165; 
  myInt[3] = 225; 
  myInt[4] = 285; 
  myInt[5] = 375; 
  myInt[6] = 440; 
  myInt[7] = 500; 
  myInt[8] = 560; 
  myInt[9] = 620; 
  myInt[10]= 685; 
  String c; 

  int colourInterval=10;
  int colourCount =7,a;
  for (a=0; a<length; a++) {
    int x = myInt[a],y=110 ; 
    c =   myString[a];
    i = (int) (time/timeStep/colourInterval) + a ;  
    switch (i%colourCount) { 
       case 0: offscreen.setColor(Color.red); break;  
       case 1: offscreen.setColor(Color.magenta); break;  
       case 2: offscreen.setColor(Color.pink); break;  
       case 3: offscreen.setColor(Color.orange); break;  
       case 4: offscreen.setColor(Color.yellow); break;  
       case 5: offscreen.setColor(Color.green); break;  
       case 6: offscreen.setColor(Color.blue); break;  
       }
    offscreen.drawString(c,x,y);
    }

  // floor 
  offscreen.setColor(ltBrown);
  // The bar spans y 150 to 200; the blue fill from y 200 to 500 is the backdrop for the page text
  // drawn after this method.
  offscreen.fillRect(0,floorY-300,floorWidth+50,50);

  offscreen.setColor(Color.yellow);
  Font textFont           = new Font("Courier",Font.BOLD , 18); 
  offscreen.setFont(textFont);
  offscreen.drawString("created by funboard.example ",200,170);

  message = "Press 'space bar' to start the game and 'F1' key for help.";
  offscreen.drawString(message,100,190);
  offscreen.setColor( ltBlue);
  offscreen.fillRect(0,floorY-250,floorWidth +50,300);
  offscreen.setColor(Color.black);

  myString = null;  myInt = null; textFont = null;  
  myFont = null; 
  }


/**
 * Draws the ball at index drawBall. In state 0 or 1 it is a disc coloured by its hit count; from
 * state 2 it is segmentCount arcs whose colours rotate each step, and from state 3 the arcs move
 * outward and the state advances once per call, so the burst is timed by frames rather than
 * physics steps.
 */
private final synchronized void drawBall(Graphics g) {
  Color myColor;
  int i; 
  if (ballState[drawBall]<=1) {
    switch (hits[drawBall]) {
        case 0: myColor = new Color(152,0,217); break;
        case 1: myColor = new Color(0,0,255); break;
        case 2: myColor = new Color(  0,255, 0); break;
        case  3: myColor = new Color(235,235,0); break;
        case 4: myColor = new Color(255,153,0); break;
        case 5: myColor = new Color(255,0,255); break;
        case 6: myColor = new Color(255,0,0); break;
        default: myColor = new Color(0,0,0);
        }
    offscreen.setColor(myColor);
    offscreen.fillOval((int) (ballX[drawBall]-ballRadius),(int) (ballY[drawBall]-ballRadius) , 2*ballRadius ,2*ballRadius);
    }

  if  (ballState[drawBall]>=2) { 
    // Integer division gives 54 degrees per arc, so the seven arcs span 378 degrees and slightly
    // overlap.
    int arcSize = 380/segmentCount;
    // The burst distance grows 5 pixels per state: 5 at state 3, 90 at state 20.
    int dist = (ballState[drawBall]-2)*5;
    int dx=0,dy=0;
    for (i=0; i<segmentCount ; i++) {
      switch ((i+(int)(time/timeStep))%7)  {
          case 0: myColor = new Color(235,235,0); break;
          case 1: myColor = new Color(0,0,255); break;
          case 2: myColor = new Color(255,0,255); break;
          case 3: myColor = new Color(  0,255, 0); break;
          case 4: myColor = new Color(255,153,0); break;
          case 5: myColor = new Color(152,0,217); break;
          case 6: myColor = new Color(255,0,0); break;
          default: myColor = new Color(0,0,0);
          }
      offscreen.setColor(myColor);

      if (ballState[drawBall]>2) {
        // Subtracting these offsets moves each arc outward along its own middle angle, so the
        // pieces fly apart.
        dx =  (int) (dist*Math.sin(((i+0.5)*arcSize)*3.141593/180.0-1.570796));
        dy =  (int) (dist*Math.cos(((i+0.5)*arcSize)*3.141593/180.0-1.570796));
      }

      offscreen.fillArc((int) (ballX[drawBall]-ballRadius - dx),(int) (ballY[drawBall]-ballRadius - dy)  , 2*ballRadius ,2*ballRadius,i*arcSize,arcSize);
      }

    if (ballState[drawBall]>=3) {
      // The label flashes red and yellow, switching every 2 steps.
      if ((int) (time/2/timeStep) %2 == 0) offscreen.setColor(Color.red);
      else offscreen.setColor(Color.yellow);
      offscreen.drawString("500",(int) (ballX[drawBall]-20),(int) (ballY[drawBall]));
      }

    if (ballState[drawBall]>2) ballState[drawBall]++;

    // After 18 growing frames (states 3 to 20) the ball becomes inactive and can be relaunched;
    // its 500 points are added here, in the paint path.
    if (ballState[drawBall]>20) {
      ballState[drawBall] = -1; 
      score+= 500;
      }
    }

  myColor = null; 
  }

/**
 * Advances the ball at index currentBall by one timeStep: gravity or damping, motion, then
 * collisions with pegs, later-indexed balls, the dome arc, the bat and the side walls, then the
 * floor test. Each collision reflects the velocity about the contact normal (sin2, cos2) and
 * places the ball just outside the surface; peg, ball and bat hits also count a hit, add 10 points
 * per hit count and request a sound.
 */
private final synchronized void updateBall() {
  int      i;
  double   perpVel1,perpVel2,paraVel1,paraVel2;

  // exploding balls no longer move
  if (ballState[currentBall]>2) return;

  // Gravity of 9.8 pixels per second squared adds 0.392 per step; shining balls in state 2 get
  // none, so they drift while slowing.
  if (ballState[currentBall]<=1) ballVelY[currentBall] += 9.8*timeStep;

  if (ballState[currentBall] == 2) {
    // dampen
    ballVelX[currentBall] *= 0.99;
    ballVelY[currentBall] *= 0.99;
    if ((Math.abs( ballVelX[currentBall]) < ballSpeed/2) & (Math.abs( ballVelY[currentBall]) < ballSpeed/2) ) {
      ballState[currentBall] = 3;
      ballVelX[currentBall] = 0;
      ballVelY[currentBall] = 0;
      hits[currentBall] = segmentCount; 
      // pendingEvent keeps the burst sound queued: run retries it each step until playSound plays
      // the clip.
      eventType = 5; pendingEvent=1; playSound();
      }
    }

  ballX[currentBall] += ballVelX[currentBall]*timeStep;
  ballY[currentBall] += ballVelY[currentBall]*timeStep;

  // pegs
  for (i=0; i<pegCount; i++) {
    // The two box tests reject far pegs before the square root; the real test compares the
    // distance with the summed radii.
    if (Math.abs(ballY[currentBall]-pegY[i]) <( ballRadius+pegRadius[i])) {
      if (Math.abs(ballX[currentBall]-pegX[i]) <( ballRadius+pegRadius[i])) {
        double dist = Math.sqrt( (ballY[currentBall]-pegY[i])*(ballY[currentBall]-pegY[i]) + (ballX[currentBall]-pegX[i])*(ballX[currentBall]-pegX[i]) ) ;
        double zoff = 0.01; // avoid sticky bounce
        // bounce 
        if (dist<(ballRadius+pegRadius[i]) ) {
          double sin2 = (ballX[currentBall]-pegX[i])/dist;
          double cos2 = (ballY[currentBall]-pegY[i])/dist;

          // Sine and cosine of twice the contact angle turn the mirror reflection v - 2(v·n)n into
          // a rotation of the velocity.
          double sinX2 = 2.0*sin2*cos2;
          double cos2X = cos2*cos2 - sin2*sin2;

          // Scaling by 1.2 before reflecting makes every peg bounce 20% faster than the incoming
          // speed.
          double oldMX =1.2*ballVelX[currentBall];
          double oldMY =1.2*ballVelY[currentBall];
          ballVelX[currentBall] = - sinX2* oldMY  + cos2X*oldMX;
          ballVelY[currentBall] = - cos2X* oldMY  - sinX2*oldMX;

          // Placing the ball at the contact distance plus zoff along the normal keeps the next
          // step from finding the same overlap.
          ballX[currentBall]  = pegX[i] + ( (ballRadius+pegRadius[i]) + zoff )*sin2;
          ballY[currentBall]  = pegY[i] + ( (ballRadius+pegRadius[i]) + zoff )*cos2;

          hits[currentBall]++;
          // fully lit balls start to shine
          if (hits[currentBall] >= segmentCount) {
            ballState[currentBall] = 2;
            hits[currentBall] = segmentCount;
            }
          score += 10*hits[currentBall];
          // Peg 0 uses one clip and the two lower pegs the other.
          if (i==0) {
             eventType = 6; playSound(); 
             }
          else {
            eventType = 7; playSound(); 
            }
          } 
        }
      }
    }

  // Only balls after currentBall are checked, so run's loop over all balls tests each pair once
  // per step; bursting and inactive balls are skipped.
  for (i= currentBall+1; i<ballCount; i++) {
    if ((ballState[i]>=0)&(ballState[i]<3)) {
      if (Math.abs(ballY[currentBall]-ballY[i]) <( 2*ballRadius)) {
        if (Math.abs(ballX[currentBall]-ballX[i]) <( 2*ballRadius)) {
          double dist = Math.sqrt( (ballY[currentBall]-ballY[i])*(ballY[currentBall]-ballY[i]) + (ballX[currentBall]-ballX[i])*(ballX[currentBall]-ballX[i]) ) ;
          double zoff = 0.01; // avoid sticky bounce
          // bounce 
          if ( (dist<2*ballRadius ) ) {
            // Example: with currentBall directly right of ball i, sin2 is 1 and cos2 0, so the
            // horizontal speeds are exchanged and each keeps its vertical speed.
            double sin2 = (ballX[currentBall]-ballX[i])/dist;
            double cos2 = (ballY[currentBall]-ballY[i])/dist;

            // velocities across and along the contact direction
            perpVel1 = ballVelX[currentBall]*cos2 - ballVelY[currentBall]*sin2;
            paraVel2 = ballVelY[i]*cos2 + ballVelX[i]*sin2;
            perpVel2 = ballVelX[i]*cos2 - ballVelY[i]*sin2;
            paraVel1 = ballVelY[currentBall]*cos2 + ballVelX[currentBall]*sin2;

            // the balls swap their velocities along the contact direction
            // ball 1
            ballVelX[currentBall] =  perpVel1*cos2 + paraVel2*sin2 ; 
            ballVelY[currentBall] =  -perpVel1*sin2 + paraVel2*cos2 ; 
            // ball 2
            ballVelX[i] =  perpVel2*cos2 + paraVel1*sin2;
            ballVelY[i] =  -perpVel2*sin2 + paraVel1*cos2;

            // Only currentBall is moved out to two radii plus zoff; the other ball stays where it
            // is.
            ballX[currentBall]  = ballX[i]+  ( (2*ballRadius)+zoff )*(sin2);
            ballY[currentBall]  = ballY[i]+  ( (2*ballRadius)+zoff )*(cos2);

            // Both balls gain a hit, so one collision can finish lighting two balls.
            hits[currentBall   ]++;
            if (hits[currentBall] >= segmentCount) {
              ballState[currentBall] = 2;
              hits[currentBall] = segmentCount; 
              }
            score += 10*hits[currentBall];

            hits[i]++;
            if (hits[i] >= segmentCount) {
              ballState[i] = 2;
              hits[i] = segmentCount; 
              }
            score += 10*hits[i];
 
            eventType = 1; playSound(); 
            }
          }
        }
      }
    }

  // margins, dome
  if (ballY[currentBall]<=domeY) {
    // ball has entered the dome
    if ( ((ballX[currentBall]-ballRadius) > (domeX-r)) & ((ballX[currentBall]+ballRadius) < (domeX+r)) ) {
      if (ballState[currentBall] ==  0 ) ballState[currentBall] = 1;
      }

    double   dx = ballX[currentBall] - domeX;
    double   dy = ballY[currentBall] - domeY;
    double   dis = Math.sqrt(dx*dx+dy*dy);
    double   zoff = 0.01; // avoid sticky bounce
    // The arc reflects a ball whose centre is more than r-ballRadius (140) from the dome centre
    // and sets it just inside that radius; unlike pegs, this bounce keeps the speed and counts no
    // hit.
    if  ((ballState[currentBall] >= 1) & (dis > (r-ballRadius))) {
        double sin2 = dx/dis;
        double cos2 = dy/dis;

        double sinX2 = 2.0*sin2*cos2;
        double cos2X = cos2*cos2 - sin2*sin2;

        double oldMX =ballVelX[currentBall];
        double oldMY =ballVelY[currentBall];

        ballVelX[currentBall] = - sinX2* oldMY  + cos2X*oldMX;
        ballVelY[currentBall] = - cos2X* oldMY  - sinX2*oldMX;

        ballX[currentBall]  = domeX + ( (r-ballRadius) -zoff)*sin2;
        ballY[currentBall]  = domeY + ( (r-ballRadius)  -zoff)*cos2;

        eventType = 2; playSound(); 
      }  
    }

  // cap
  double tipY =  capY-capRadius;
  // Band test: with the defaults the ball centre must lie between y 460 and 490 and overlap the
  // bat's 50-pixel width before the circle test.
  if  (  (ballY[currentBall] > tipY -ballRadius) & (ballY[currentBall] < tipY + batThickness+ballRadius) ) {
   double batX1 = capX-batHalfWidth;
   double batX2 = capX+batHalfWidth;
   if  ( (ballX[currentBall]+ballRadius>batX1) & (ballX[currentBall]-ballRadius<batX2) ) { 
    double dx   = ballX[currentBall] - capX ;
    double dy   = ballY[currentBall] - capY; 
    double dis  = Math.sqrt(dx*dx+dy*dy); 

    if (dis<(ballRadius+ capRadius)) {
      double sin2 = dx/dis;
      double cos2 = dy/dis; 
      // Contacts further than arcSize degrees from the top of the circle, outside the drawn arc,
      // are ignored, as is a ball whose top is below the bat band.
      if ((Math.abs(sin2)<=maxNormalX) && (ballY[currentBall]-ballRadius< (capY- capRadius) + batThickness)) {

        double zoff = 0.01; // avoid sticky bounce
        // bounce 
        double sinX2 = 2*sin2*cos2;
        double cos2X = cos2*cos2 - sin2*sin2;
        // The reflection is done in the bat's frame: subtracting capVelocity before and adding it
        // after lets a moving bat push the ball. At a contact straight above the centre (sin2 0,
        // cos2 -1) only vy flips and vx is unchanged whatever the bat's speed; at angled contacts
        // the bat's speed mixes into both components.
        double oldMX =  (ballVelX[currentBall]-capVelocity);
        double oldMY =  ballVelY[currentBall];
        ballVelX[currentBall] = capVelocity - sinX2* oldMY  + cos2X*oldMX;
        ballVelY[currentBall] =  - cos2X* oldMY  - sinX2*oldMX;

        ballX[currentBall]  = capX + ( (ballRadius+capRadius) +zoff)*sin2;
        ballY[currentBall]  = capY + ( (ballRadius+capRadius) + zoff)*cos2;
        hits[currentBall]++;
        if (hits[currentBall] >= segmentCount) {
          ballState[currentBall] = 2;
          hits[currentBall] = segmentCount; 
          }
        score += 10*hits[currentBall];
        eventType = 3; playSound(); 
        }

      }
    }
  }

  // The walls reflect only a ball moving outward, so a ball launched just outside the left wall
  // and moving right passes in unhindered.
  if ((ballX[currentBall]-ballRadius < (domeX-r)) & ( ballVelX[currentBall] < 0)) {
    ballVelX[currentBall] = - ballVelX[currentBall];
    ballX[currentBall]  = domeX -r + ballRadius+0.01;
    eventType = 2; playSound(); 
    }
  if ((ballX[currentBall]+ballRadius > (domeX+r)) & ( ballVelX[currentBall] > 0)) {
    ballVelX[currentBall] = - ballVelX[currentBall];
    ballX[currentBall]  =  domeX + r - ballRadius -0.01;
    eventType = 2; playSound(); 
    }

  // A ball whose centre passes the floor line (500 minus raise) is lost: the floor and the bat
  // both move up 10 pixels.
  if (ballY[currentBall] > domeY + h+2*ballRadius - raise) {
    ballState[currentBall] = -1; 
    raise+= 10;
    capY = domeY + h - batThickness + capRadius-raise;
    eventType = 4; playSound(); 
    }
  }

/**
 * Draws the bat and tests for its collapse, or after collapse draws the sparks. The working bat is
 * the arc sector from arcStart over 2*arcSize, drawn twice for a light edge; the triangle from the
 * band's lower corners to the circle centre covers the sector's inside, leaving only the segment
 * above y tip+batThickness.
 */
private final synchronized void drawCap(Graphics g) {
  int i;
  double osc1,osc2;
  Color myColor = new Color(255,181,123); 
  Color ltOrange = new Color(255,206,156); 
  Color myTeal = new Color(180,150,255); 
  if (capMode>0) {
   offscreen.setColor(ltOrange);
   offscreen.fillArc(  (int) (capX-capRadius)-1, (int) (capY-capRadius)-1, (int) (2*(capRadius+1)),(int) (2*(capRadius+1))  ,arcStart,2*arcSize);
   offscreen.setColor(myColor);
   offscreen.fillArc(  (int) (capX-capRadius), (int) (capY-capRadius), (int) (2*capRadius),(int) (2*capRadius)  ,arcStart,2*arcSize);
   }

  int length=3;
  int[] xPoly = new int[length], yPoly = new int[length];
  xPoly[0]=(int)(capX + batHalfWidth+1.0); yPoly[0]=(int)(capY - capRadius+ batThickness); 
  xPoly[1]=(int)(capX - batHalfWidth-1.0); yPoly[1]=(int)(capY - capRadius+ batThickness); 
  xPoly[2]=(int)(capX)                   ; yPoly[2]=(int)(capY); 
  offscreen.setColor(myTeal);
  Polygon myPoly = new Polygon(xPoly, yPoly, length);
  offscreen.fillPolygon(myPoly);

  // check if bat has collapsed
  if  (capMode > 0) {
    // Tested only once the tip rises above peg 1's lower edge (y 295 with the defaults); the bat
    // collapses if its circle touches peg 1 or 2 or its tip passes their centre height, 280. Away
    // from the pegs that happens once raise exceeds 190, on the 20th lost ball.
    if ( (capY - capRadius) < (pegY[1] + pegRadius[1])) {
      for  (i=1; i<pegCount; i++) {
        double dx   = pegX[i] - capX ;
        double dy   = pegY[i] - capY; 
        double dis  = Math.sqrt(dx*dx+dy*dy) ; 
        if (dis<(pegRadius[i]+capRadius)) {
          capMode = -1;
          }
        if (  (capY - capRadius) < (pegY[i]-0*(pegRadius[i])) )  capMode = -1; 
        }
      } 
    }

  else if (capMode<0) {
    offscreen.setColor(myColor);
    // Sparks are drawn for capMode -1 down to -19: ten small triangles spread over the bat's arc
    // at radius capRadius plus 7 per frame, each corner jittered at random; at -10 the burst sound
    // is queued.
    if  (capMode > -20 ) {
      // sparks flying off the exploding bat
      int[] xSpark = new int[length], ySpark = new int[length];
      for (i=0; i<=9; i++)  {
        osc1 = Math.sin((i*2*arcSize/9+arcStart+90)*3.141593/180.0);
        osc2 = Math.cos((i*2*arcSize/9+arcStart+90)*3.141593/180.0);
        double r = capRadius+7*(Math.abs(capMode));
        double sparkX = r*osc1 + capX; 
        double sparkY = r*osc2 + capY;
        int smallRadius=3;
        xSpark[0]=(int) (sparkX-smallRadius+smallRadius*(random.nextDouble()-0.5)); 
        ySpark[0]=(int) (sparkY-smallRadius+smallRadius*(random.nextDouble()-0.5)); 

        xSpark[1]=(int) (sparkX+smallRadius+smallRadius*(random.nextDouble()-0.5)); 
        ySpark[1]=(int) (sparkY-smallRadius+smallRadius*(random.nextDouble()-0.5)); 

        xSpark[2]=(int) (sparkX-0+smallRadius*(random.nextDouble()-0.5)); 
        ySpark[2]=(int) (sparkY+smallRadius+smallRadius*(random.nextDouble()-0.5)); 

        Polygon sparkPoly = new Polygon(xSpark, ySpark, length);
        offscreen.fillPolygon(sparkPoly);
        }

      if (capMode==-10) {
        eventType = 5; pendingEvent=1;  playSound(); 
       }
      capMode--;
     xSpark = null; 
     ySpark = null; 
     }
    }
  xPoly = null; 
  yPoly = null; 
  myPoly =  null;
  myColor = null; 
  }
 
/**
 * Moves the bat by its speed for one step while capMode is positive, clamps it to x 255..505
 * between the walls, stopping it there, then keeps 60% of the speed. Example: one arrow press from
 * rest gives 12, 7.2, 4.32... pixels per step, about 30 pixels in all.
 */
private final void moveCap() {

  if  (capMode > 0) {
    capX += capVelocity*timeStep;
    }
  if (  (capX-batHalfWidth) < (domeX-r) ) {
    capX = domeX-r + batHalfWidth; capVelocity=0;
    }
  if (  (capX+batHalfWidth) > (domeX+r) ) {
   capX = domeX+r - batHalfWidth; capVelocity=0;
   }
  capVelocity *= .6;
  }
 
/**
 * Paints the dome in layers, pink outline, orange rim and pale inside, with the inner rectangle
 * shortened by raise so it ends at the risen floor; then the pegs with a lighter one-pixel ring, a
 * red triangle spinning on peg 0 and green dots on pegs 1 and 2.
 */
private final void drawDome(Graphics g) {
  Color myTeal = new Color(200,231,255); 
  Color myOrange    = new Color(255,181,123); 
  Color ltOrange = new Color(255,206,156); 
  Color myColor = new Color(255,180,70);
  offscreen.setColor(Color.pink);
  offscreen.fillArc(domeX-r-rimWidth-4,domeY-r-rimWidth-4,2*(r+rimWidth+4),2*(r+rimWidth+4),0,180);

  offscreen.fillRect(domeX-r-rimWidth-4      ,domeY  ,
                               w+2*(rimWidth+4)  ,  h+2*ballRadius);
  offscreen.setColor(myColor);
  offscreen.fillArc(domeX-r-rimWidth,domeY-r-rimWidth,2*(r+rimWidth),2*(r+rimWidth),0,180);
  offscreen.setColor(myTeal);
  offscreen.fillArc(domeX-r          ,domeY-r          ,2*r        ,2*r        ,0,180);
  offscreen.fillRect(domeX-r         ,domeY            ,w          ,h-raise);

  // game over message
  if  ((started > 0) & (capMode<0)) {
    message = "Visit funboard.ex";
    message = message + "ample for more games.";   
    }

  offscreen.setColor(ltOrange);
  int i;
  for (i = 0; i<pegCount; i++) {
    offscreen.fillOval(pegX[i]-pegRadius[i]-1,pegY[i]-pegRadius[i]-1,2*(pegRadius[i]+1),2*(pegRadius[i]+1));
    }
  offscreen.setColor(myOrange);
  for (i = 0; i<pegCount; i++) {
    offscreen.fillOval(pegX[i]-pegRadius[i],pegY[i]-pegRadius[i],2*pegRadius[i],2*pegRadius[i]);
    }
  offscreen.setColor(Color.red);
  // triangle
  int length=3;
  int[] xPoly = new int[length], yPoly = new int[length];
  for  (i=0; i<length; i++) {
    // The vertices are a third of a turn apart at radius 14 and turn 0.5 radians per step.
    double osc1 = 0.5*time/timeStep + 2.094395*i ;
    xPoly[i]=pegX[0] + (int) (14.0*Math.sin(osc1)); 
    yPoly[i]=pegY[0] + (int) (14.0*Math.cos(osc1));
    }
  Polygon myPoly = new Polygon(xPoly, yPoly, length);
  offscreen.fillPolygon(myPoly);
  offscreen.setColor(Color.green);
  int scale=10;
  offscreen.fillOval(pegX[1]-scale,pegY[1]-scale,2*scale,2*scale);
  offscreen.fillOval(pegX[2]-scale,pegY[2]-scale,2*scale,2*scale);

  xPoly = null;  yPoly = null; myPoly = null; myColor = null;
  }

/**
 * Plays the clip for eventType if allowed. Ball and bat hits are first mapped to the two peg
 * clips; nothing plays within one timeStep of the last sound or at 30000 bytes or less free
 * memory. Apart from the slide clip, a clip plays only while soundCooldown is below 1, then raises
 * it and lifts soundBudget to at least its own multiple of soundBase, which delays the next slide
 * sound. A missing or blocked event is dropped, except the burst, which run retries through
 * pendingEvent.
 */
private final void playSound() {
  timeSinceSound = time - lastSoundTime;
  freeMemory = Runtime.getRuntime().freeMemory();  

  // ball and bat hits use the rod sounds
  if (eventType==1) eventType = 6;
  if (eventType==3) eventType = 7;

  // Example: two hits in the same step see the same time, so after the first plays the second
  // finds timeSinceSound 0 and returns.
  if  ( (timeSinceSound < timeStep ) | (freeMemory <= 30000) ) return;
  switch (eventType) {
    case 0: if  (slideSound != null) {
       slideSound.play();
       soundBudget = soundBase; lastSoundTime = time; 
       return;
       } 
    case 1:  break;
    case 2: if  (  (wallSound != null) & (soundCooldown<1) ) {
      wallSound.play();
      soundCooldown++;
      if (soundBudget < 1.3*soundBase) soundBudget = 1.3*soundBase;
      lastSoundTime = time; return;
      }
    case 3: break;
    case 4: if  (  (baseSound != null) & (soundCooldown< 1) ) {
        baseSound.play();
        soundCooldown++;
        if (soundBudget < 0.14*soundBase) soundBudget = 0.14*soundBase;
        lastSoundTime = time; return;
        } break;
    case 5: if  (  (bombSound != null) & (soundCooldown< 1) ){
        bombSound.play();
        soundCooldown++;
        if (soundBudget < 0.96*soundBase) soundBudget = 0.96*soundBase;
        lastSoundTime = time; pendingEvent = 0;
        return;
      } break;
    case 6: if  (  (rod0Sound != null) & (soundCooldown< 1) ){
        rod0Sound.play();
        soundCooldown++;
        if (soundBudget < 1.05*soundBase) soundBudget = 1.05*soundBase;
        lastSoundTime = time; 
        return;
      } break;
    case 7: if  (  (rod1Sound != null) & (soundCooldown< 1) ){
        rod1Sound.play();
        soundCooldown++;
        if (soundBudget < 1.05*soundBase) soundBudget = 1.05*soundBase;
        lastSoundTime = time; 
        return;
      } break;

    default: break;
    }
  }

/**
 * Returns to the title page with a fresh bat and score while time keeps running; all balls are
 * made inactive, so run relaunches them one per 100 steps after the next start. The pegs set in
 * init are kept.
 */
private final void resetGame() {
  int i;
  started = 0; spaceHeld = 0; score = 0; shownScore = 0;
  pendingEvent = 0; 
  capX = domeX; capVelocity = 0;
  raise= 0;
  capMode= 1;
  capY = domeY + h - batThickness + capRadius-raise;
  // reset game
  for(i= 0; i<ballCount; i++) {
    ballState[i] = -1; 
    }
  }


/**
 * Handles each key press: arrows add 300 to the bat speed in their direction, capped at ±300, and
 * F1 and F2 switch between rules and title before the start. The blocks below run in order: the
 * start test runs before the game-over test, so the space press that resets a game only sets
 * started to 0, and a second press is needed to begin again. Returning true marks the event
 * handled.
 */
public final boolean keyDown(Event event, int key) {
  double boost = 300;

  // arrows push the bat, F1 shows the rules, F2 the title page
  switch(key)
     {
     case Event.RIGHT:
             capVelocity += boost;
          break;
     case Event.LEFT:
             capVelocity += -boost;
          break;
     case Event.F1: 
         if (started == 0) spaceHeld = 1; 
         break;
     case Event.F2: 
         if (started == 0) spaceHeld = 0; 
         break;
     default:
     }
  if  (capVelocity < -boost) capVelocity = -boost;
  if  (capVelocity > boost)  capVelocity = boost;

  char keyChar = (char) key;  

  // While playing, the first key after the start, whichever it is, sets spaceHeld and so unpauses
  // the simulation in run; the start key itself cannot, because started is still 0 here.
  if  ( (started > 0) & (capMode>0) ) {
     if  (spaceHeld==0) spaceHeld = 1;
  }

  if (started == 0) {
    String mySpace =  "kK " ; 
    // Prefixing the key character and comparing the whole string to "kK " means only the space bar
    // matches.
    String myString = "kK" + keyChar;
    if  (myString.equals(mySpace)) {
      started = 1; 
      spaceHeld = 0; 
      }
    }

  if  ((started > 0) & (capMode<0)) {
    String mySpace =  "kK " ;
    String myString = "kK" + keyChar;
    if  (myString.equals(mySpace)) {
      resetGame();
      }
    }
 
  return true;
  }

/**
 * Sleeps the calling thread for the given milliseconds; an interrupt just ends the sleep early.
 */
public final void pause(int time){
  try{ Thread.sleep(time);}
  catch (InterruptedException e){}}

/**
 * Loop of the thread made in start(): each pass advances time by one step, moves the bat and
 * launches and updates balls while a game runs unpaused, requests a repaint, handles the sound
 * timers, sleeps 40 ms and retunes soundBase. It ends when stop() clears runner, as runner is
 * compared with the current thread on each pass.
 */
public final void run() {

  theDate = new Date();
  seconds = theDate.getSeconds();
  theDate = null;
  lastSeconds = seconds;
  elapsedTime = 0;
  setBackground(Color.gray);

  int i,j;

  Thread thisThread = Thread.currentThread();
  while (runner == thisThread){
 
   time  += timeStep;
   // Whole step count, used for launch timing, the sound cooldown and the game-over flashing.
   i= (int)( time/timeStep );

   // balls
   if  ((started > 0) & (spaceHeld>0)) {
     if  (capMode<0) {
       // Changes every 20 steps and cycles 0 to 9.
       printIndex = i/20;
       printIndex %= 10;
       }
     moveCap();  
     // launch one waiting ball every 100 steps
     if  ( ((i%100)==0) & (capMode>0) ) { 
     for  (j=0; j<ballCount; j++) {
       if (ballState[j]<0) {
         ballState[j]=0;
         hits[j]=0;
         // Balls start just outside the left wall moving right or outside the right wall moving
         // left, with equal odds, at y 210 and with an upward speed of up to 50.
         if (random.nextDouble()<0.5) {
           ballX[j]=domeX-r-ballRadius;
           ballY[j]=domeY+3*ballRadius;
           ballVelX[j]=ballSpeed;
           ballVelY[j]=-0.5*ballSpeed*(random.nextDouble());
           }
         else {
           ballX[j]=domeX+r+ballRadius;
           ballY[j]=domeY+3*ballRadius;
           ballVelX[j]=-ballSpeed;
           ballVelY[j]=-0.5*ballSpeed*(random.nextDouble());
           }
        // Only the first inactive ball is launched; pushing j past ballCount ends the search.
        j= 2*ballCount;
        }
      }
    }

    // currentBall is set before each call because updateBall works on that index; bursting balls
    // are passed in too and return at once.
    for  (j=0; j<ballCount; j++) {
      currentBall= j;
      if  (ballState[currentBall]>=0) updateBall();
      }
    }

  // drawScreen
  repaint();
  // Takes the applet's lock, the same one the synchronized update and draw methods hold, while the
  // sound fields change.
  synchronized (this) {
  soundBudget -= timeStep;
  // When the budget runs out the slide clip plays and refills soundBudget to soundBase, so it
  // repeats about every soundBase simulated seconds unless other clips push the budget up.
  if  (soundBudget<0) { eventType = 0; playSound(); }

  if  (pendingEvent==1) { eventType = 5;  playSound(); }
  // Cooldown drops by 1 every 15 steps, so after a gated clip plays, the next one waits until the
  // next multiple of 15 steps.
  if  ( ( i%15 == 0) & (soundCooldown >0)) soundCooldown--;
  }
  pause ((int) (1000*timeStep));
  elapsedTime+= timeStep;
 
  theDate = new Date();
  seconds = theDate.getSeconds();
  theDate = null;
  // seconds equals lastSeconds, the starting second-of-minute, once per wall-clock minute; with
  // over 10 simulated seconds elapsed, soundBase becomes the mean of itself and the elapsed
  // minutes. Example: 0.8 with 60 s elapsed gives (0.8 + 1.0)/2 = 0.9, and resetting elapsedTime
  // stops repeats within the same second.
  if  ( (seconds == lastSeconds) & (elapsedTime>10) ) {
   soundBase += (elapsedTime/60.0); 
   soundBase /= 2; 
   elapsedTime = 0.0; 
   }

  }
  }

/**
 * Clearing runner ends run's loop after its current pass; a later start makes a new thread.
 */
public void stop() {
  if (runner != null) { 
    runner = null;
    }
  }

/**
 * Makes the simulation thread only when none is running, so repeated starts add no second loop.
 */
public void start() {
  if (runner == null) {
     runner = new Thread(this);
     runner.start();
     }
  }

/**
 * Creates the offscreen buffer at the applet's size, loads the six clips from the code base, sets
 * the starting game state and places the pegs; paint and the physics depend on the buffer and pegs
 * made here.
 */
public void init() {
  int i; 
  offscreenImg = createImage(size().width, size().height);
  offscreen = offscreenImg.getGraphics();
  slideSound = getAudioClip
     (getCodeBase(), "sl.au");
  wallSound = getAudioClip
     (getCodeBase(), "wall.au");
  baseSound = getAudioClip
     (getCodeBase(), "base.au");
  bombSound= getAudioClip
     (getCodeBase(), "bomb.au");  
  rod0Sound= getAudioClip
     (getCodeBase(), "rod0.au");  
  rod1Sound= getAudioClip
     (getCodeBase(), "rod1.au");  
  lastSoundTime = 0; timeSinceSound = 100;
  pendingEvent = 0; 
  time = 0; started = 0; spaceHeld = 0; score = 0; shownScore = 0; 
  capX = domeX; capVelocity = 0;
  raise= 0;
  capMode= 1;
  capY = domeY + h - batThickness + capRadius-raise;
  // Peg 0 is 40 pixels above the dome centre, at (380, 140); pegs 1 and 2 sit 80 pixels to either
  // side and 100 below domeY, at y 280.
  pegX[0] = domeX ; pegY[0] = domeY - 40; 
     pegRadius[0] = 20;
  pegX[1] = domeX - 80 ; pegY[1] = domeY + 100; 
     pegRadius[1] = 15; 
  pegX[2] = domeX + 80 ; pegY[2] = domeY + 100; 
     pegRadius[2] = 15 ;
  for(i= 0; i<ballCount; i++) ballState[i] = -1; 

  // force input focus, so don't click on applet to do keys
  requestFocus();
}

}
