/*
 * Runs the darts game as a MIDlet and supplies its text. The constructor builds the GameCanvas.
 * startApp shows the canvas and starts its loop, and pauseApp, destroyApp and exitApp stop it.
 * loadText fills strings from a UTF-16 resource and getString reads that table, so loadText must
 * run before getString is called.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ForMikeMIDlet extends MIDlet {
    
    public GameCanvas gameCanvas;
        
    public Hashtable strings;

    public ForMikeMIDlet() {
        gameCanvas = new GameCanvas(this, Display.getDisplay(this));
    }
    
    public final void loadText() {
        loadStrings("/Text.txt");
    }
    

    public final void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.start();
    }
    
    public final void pauseApp() {
        if (gameCanvas != null) gameCanvas.stop();
    }
    
    public final void destroyApp(boolean unconditional) {
        gameCanvas.stop();
    }
    
    public final void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    private final void loadStrings(String fileName) {        
        strings = new Hashtable();
            
            DataInputStream dis = null;
            // Loading stops with an empty table unless the resource opens and starts with 0xFE
            // 0xFF, the big-endian UTF-16 mark that matches how readChar decodes.
            try {
                dis = new DataInputStream(
                getClass().getResourceAsStream(fileName));
                // Check Unicode BOM mark first
                if ((dis.read() & 0xff) != 0xfe) { dis.close(); return; }
                if ((dis.read() & 0xff) != 0xff) { dis.close(); return; }
            } catch (Exception e) { return; }
            String line = readLine(dis);
            String key = null, longLine = "";
            while (line != null) {
                if ((line != null)  && !line.trim().equals("")
                && (line.trim().charAt(0) != '#')
                && !line.startsWith("rem ")) {
                  line = line.trim();
                  // A new entry's key is the text before the first '#', and its value starts after
                  // the first '$', so 'TITLE # $Darts$#' stores TITLE as Darts.
                  if (longLine.equals("")) {
                     key = line.substring(0, line.indexOf("#")).trim();
                     line = line.substring(line.indexOf("$") + 1,
                           line.length());
                  }
                  // Without a closing '$#' the text is kept with a newline and the following lines
                  // are appended, so 'MSG # $Hi' then 'there$#' store 'Hi\nthere'.
                  if (line.endsWith("$#")) {
                        line = longLine
                        + line.substring(0, line.length() - 2);
                        strings.put(key, line);
                        longLine = "";
                  } else longLine = longLine + line + "\n";
               }
               line = readLine(dis);
            }
            try { dis.close(); } catch (Exception e) {}
    }
    
    /**
     * Keeps the CR in the result and drops the LF after it. At end of input it returns the partial
     * line, or null if nothing was read.
     */
    private final String readLine(DataInput in) {
       StringBuffer buffer = new StringBuffer();
        char ch;
       // Read until CR or EOF is encountered
       try {
            do { buffer.append(ch = in.readChar()); }
            while (ch != '\r');
            if (ch == '\r') in.readChar();  // Read LF
       } catch (IOException e) {
        if (buffer.length() == 0) return null;
       }
       return buffer.toString();
    }
    
    public final String getString(String id) {
        String s = (String) strings.get(id);
        return (s == null) ? "" : s;
    }

}
