/*
 * Drives the darts game on screen. It holds a DartsCanvas, repaints it from a background loop
 * about every frameDelay milliseconds, centres its drawing area, and turns key presses into flags
 * on it. start launches the loop thread, and stop saves the game's settings and clears thread,
 * which ends the loop. The Exit command and the gameState changes between 16 and -1 on hide, key
 * press and '#' also pass through here.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, Runnable {
     
     /**
      * The loop runs only while this field names its own thread, so replacing or clearing it ends
      * any older loop.
      */
     public volatile Thread thread = null;  
  
     public final ForMikeMIDlet midlet;
     public final Command        exitCommand;
     
     public final DartsCanvas     game;
     
     /**
      * Read once at construction and used to centre the game area in paint.
      */
     public int canvasWidth    = getWidth();
     public int canvasHeight   = getHeight();   
     
     public final boolean         color;
     
     public int                   frameDelay = 60;
     
     
     public final void showNotify() {
         if (game != null) {
         }
     }
     
     public final void hideNotify() {
         if (game != null) {
            game.requestRedraw();
            
            if (game.gameState == 16) game.gameState = -1;
         }
     }
    
    public GameCanvas(ForMikeMIDlet midlet, Display display) {
        this.midlet = midlet;      
        
        color = display.isColor();
        
        game = new DartsCanvas(color, this);
        
        setCommandListener(this);
        exitCommand = new Command(midlet.getString("EXIT"), Command.EXIT, 1);
        addCommand(exitCommand);
        
    }

    public final void commandAction(Command c, Displayable d) {
         if (c == exitCommand) midlet.exitApp();        
    }    
    
    public final synchronized void start() {        
            thread = new Thread(this);
            thread.start();      
    }
    
    public final synchronized void stop() {
        if (game != null) {
            game.saveSettings();
            thread = null;
        }
    }
    
    public final void run() {
        Thread currentThread = Thread.currentThread();
        try {
            // repaint only queues a paint, so timeTaken stays small; with frameDelay 60 and 2 ms
            // taken, the thread waits 58 ms.
            while (currentThread == thread) {
                long time = System.currentTimeMillis();
                repaint(0, 0, getWidth(), getHeight());
                long timeTaken = System.currentTimeMillis() - time;
                if (timeTaken < frameDelay)
                    synchronized (this) { wait(frameDelay - timeTaken); }
            }
        } catch (InterruptedException ie) {} catch (Exception e) {}
    }
    
    public final void paint(Graphics g) {
        try { 
            // Shift binds looser than minus, so this is (canvasWidth - screenWidth) / 2.
            // Subtracting the current translation makes the offset absolute, so widths 176 and 128
            // give 24.
            g.translate((canvasWidth - game.screenWidth >> 1) - g.getTranslateX(),
            (canvasHeight - game.screenHeight >> 1) - g.getTranslateY());
            game.paintFrame(g);
          
        } catch (Exception e) { }
    }  
    
    
    
    public final void keyReleased(int keyCode) {
      try {   
              // Only the name-entry flags are cleared on release; the direction and fire flags set
              // in keyPressed stay set.
              game.nameCharDown = false; game.nameCharUp = false;
        } catch (Exception e) {}
    }
    
    public final void keyPressed(int keyCode) {
      try {
        // In state -1 any key only sets state 16. Otherwise number keys are checked first and
        // other keys fall back to their game action, so 2, 8, 4, 6 and 5 set the same flags as the
        // direction and fire keys.
        if (game.gameState == -1) game.gameState = 16;
        else {
        switch(keyCode) {
            case Canvas.KEY_STAR:
                game.showTitle();
                break;                
            case Canvas.KEY_NUM2:
                game.upKeyPressed = true;
                break;
            case Canvas.KEY_NUM8:
                game.downKeyPressed = true;
                break;
            case Canvas.KEY_NUM4:
                game.leftKeyPressed = true;
                break;
            case Canvas.KEY_NUM6:
                game.rightKeyPressed = true;
                break;
            case Canvas.KEY_NUM5:
                game.fireKeyPressed = true;
                break;
            case Canvas.KEY_POUND:
                if (game.gameState == 16) game.gameState = -1;
                break;            
            default:
            
            switch(getGameAction(keyCode)) {
               case Canvas.UP:
                 game.upKeyPressed = true;
                break;
               case Canvas.DOWN:
                 game.downKeyPressed = true;
                break;
               case Canvas.LEFT:
                 game.leftKeyPressed = true;
                break;
               case Canvas.RIGHT:
                 game.rightKeyPressed = true;
                break;
               case Canvas.FIRE:
                 game.fireKeyPressed = true;
                break;
            }
            break;
        }    
      }
      } catch (Exception e) {}
    }

}
