/*
 * Lets a user pick a region, loads that region's place list from a bundled resource, then looks up
 * places by keyword and lists nearby places with their offsets. The region list's selection sets
 * the resource path and shows the wait screen, whose task parses the resource into three parallel
 * arrays (name, latitude, longitude) shared by every command handler. Once loading succeeds the
 * location form is shown, and its commands search those arrays, step to a neighbour or open a wiki
 * page for the current match. The fields lastCount, wikiName and nextItem carry search state from
 * one command to the next, so searching only makes sense after the load task has filled itemCount
 * entries.
 */
package hello;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.netbeans.microedition.lcdui.WaitScreen;
import org.netbeans.microedition.util.Executable;
import org.netbeans.microedition.util.SimpleCancellableTask;

public class RouteFinderMidlet extends MIDlet implements CommandListener {
    private Form LocationForm;
    private TextField keywordField;
    private Command wikiCommand;
    private Command nextMatchCommand;
    private Command exitCommand;
    private StringItem placeItem;
    private List regionList;
    private Command okCommand2;
    private WaitScreen waitScreen;
    private SimpleCancellableTask loadTask;
    private Command okCommand3;
    private Command goDownCommand;
    private Command okCommand4;
    private Command resetCommand;
    /**
     * Parallel arrays indexed by entry number; entry i is items[i] at (itemLat[i], itemLong[i]),
     * and only indices below itemCount hold loaded entries.
     */
    private String[] items = new String[20000];
    private int[] itemLat = new int[20000];
    private int[] itemLong = new int[20000];
    private int itemCount = 0;
    private InputStream is;
    /**
     * Index where the next "Next Match" search resumes, so repeated presses walk through
     * successive matches.
     */
    private int lastCount = 0;
    private String region = "/southwest.dat"; //set a default value
    private String wikiName = "";
    /**
     * Name of the first neighbour found for the current match, used by "Go Down" as its next
     * keyword.
     */
    private String nextItem = "";
    
    private void initialize() {
        getDisplay().setCurrent(get_regionList());
    }
    
    public void commandAction(Command command, Displayable displayable) {
        int lat = 0;
        int lon = 0;
        int count = 0;
        String returnString = "\n";
        int index;
        // Commands are dispatched by which screen raised them, since the form, the region list and
        // the wait screen all use this one listener.
        if (displayable == LocationForm) {
            if (command == exitCommand) {
                exitMIDlet();
            }
            else if (command == nextMatchCommand) {
                getDisplay().setCurrent(get_LocationForm());
                // Case-sensitive substring scan from lastCount; an empty keyword matches every
                // entry because indexOf("") is 0, and if nothing matches after lastCount the loop
                // ends with index == itemCount and the display stays unchanged until Reset.
                for(index=lastCount; index< itemCount; index++){
                   if(items[index].indexOf(keywordField.getString()) <0){
                   
                   } 
                   else {
                       //first match returned				   
		               placeItem.setLabel(items[index]);
                       wikiName = items[index]; //first match returned
                       lastCount = index + 1; //next search starts after this index
                       lat = itemLat[index];
                       lon = itemLong[index];
                       break;
                   }
                }

		// Neighbours are entries strictly within 400 units of the match on both axes; the last
		// test compares the entry string with the form label by reference, not with equals.
		if(index < itemCount) //match found
		{
            for(index=0; index< itemCount; index++){
			  if((itemLong[index] < (lon + 400)) && (itemLong[index] > (lon - 400)) && (itemLat[index] < (lat + 400)) && (itemLat[index] > (lat - 400)) && (items[index] != placeItem.getLabel()))
			  {
			    // Only the nextItem assignment depends on count == 0; the lines below run for
			    // every neighbour.
			    if(count ==0) //first matching neighbour
			    	nextItem = items[index];
					returnString += items[index];
					// Offsets are divided by 16 with Java's truncation toward zero, e.g. a
					// longitude difference of -50 gives -3 and prints " W:3"; the 400-unit box
					// keeps each printed offset at most 24.
					int deltaX= (itemLong[index] - lon)/16 ;
					int deltaY= (itemLat[index] - lat)/16;
				    if(deltaX >= 0) 
					  returnString += " E:" + String.valueOf(deltaX);
					else returnString += " W:" + String.valueOf(deltaX * -1);				    
                    if(deltaY >= 0) 
                      returnString += " N:" + String.valueOf(deltaY) + "\n";
				    else returnString += " S:" + String.valueOf(deltaY * -1) + "\n";						
			        count++;
                 }                
            }
			placeItem.setText(returnString); 
            }
            } 
            else if (command == wikiCommand) {
                // Any exception from encoding or platformRequest is dropped, and the form is shown
                // again either way.
                try
                {
                platformRequest("http://www.routes.example/mobilewiki.aspx?name="+urlEncode(wikiName));
                }
                catch(Exception e)
                {
                    
                }
                getDisplay().setCurrent(get_LocationForm());
            } 
            else if (command == goDownCommand) {
                // Same search and neighbour listing as "Next Match", but the keyword becomes the
                // stored nextItem and the scan restarts from index 0, so lastCount afterwards
                // points just past that neighbour's first match.
                getDisplay().setCurrent(get_LocationForm());
		        keywordField.setString(nextItem); //set to next match
                returnString = "\n"; //reset
                for(index=0; index< itemCount; index++){
                   if(items[index].indexOf(keywordField.getString()) <0){
                   
                   } 
                   else {
                       //first match returned				   
		               placeItem.setLabel(items[index]);
                       wikiName = items[index]; //first match returned
                       lastCount = index + 1; //next search starts after this index
                       lat = itemLat[index];
                       lon = itemLong[index];
                       break;
                   }
                }

		if(index < itemCount) //match found
		{
            for(index=0; index< itemCount; index++){
			  if((itemLong[index] < (lon + 400)) && (itemLong[index] > (lon - 400)) && (itemLat[index] < (lat + 400)) && (itemLat[index] > (lat - 400)) && (items[index] != placeItem.getLabel()))
			  {
			    if(count ==0) //first matching neighbour
			    	nextItem = items[index];
					returnString += items[index];
					int deltaX= (itemLong[index] - lon)/16 ;
					int deltaY= (itemLat[index] - lat)/16;
				    if(deltaX >= 0) 
					  returnString += " E:" + String.valueOf(deltaX);
					else returnString += " W:" + String.valueOf(deltaX * -1);				    
                    if(deltaY >= 0) 
                      returnString += " N:" + String.valueOf(deltaY) + "\n";
				    else returnString += " S:" + String.valueOf(deltaY * -1) + "\n";						
			        count++;                    
                 }                
            }
			placeItem.setText(returnString); 
            }                  
            }
            else if (command == resetCommand) {
                // Restarting at 0 makes the next "Next Match" scan the whole loaded list again.
                lastCount = 0; //new search
                getDisplay().setCurrent(get_LocationForm());
            }
        } else if (displayable == regionList) {
            if (command == List.SELECT_COMMAND) {
                // Case numbers follow the order of the names in get_regionList; each case stores
                // the resource path before showing the wait screen, because the load task reads
                // region when it runs.
                switch (get_regionList().getSelectedIndex()) {
                     case 0:
                         region = "/southwest.dat";
                         getDisplay().setCurrent(get_waitScreen());
                         break;
                     case 1:
                         region = "/southeast.dat";
                         getDisplay().setCurrent(get_waitScreen());
                         break;
                     case 2:
                         region = "/wales.dat";
                         getDisplay().setCurrent(get_waitScreen());
                         break;
                     case 3:
                         region = "/north.dat";
                         getDisplay().setCurrent(get_waitScreen());
                         break;
                     case 4:
                         region = "/ireland.dat";
                         getDisplay().setCurrent(get_waitScreen());
                         break;
                     case 5:
                         region = "/midlands.dat";
                         getDisplay().setCurrent(get_waitScreen());
                         break;
                     case 6:
                         region = "/scotland.dat";
                         getDisplay().setCurrent(get_waitScreen());
                         break;
                }
            }
        } else if (displayable == waitScreen) {
            // A failed load exits the application; a successful one moves on to the location form.
            if (command == WaitScreen.FAILURE_COMMAND) {
                exitMIDlet();
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                getDisplay().setCurrent(get_LocationForm());
            }
        }
    }
    
    /**
     * Percent-encodes the UTF-8 bytes of text, keeping only letters, digits and "-_.~"; for
     * example a space becomes "%20" and "é" (bytes C3 A9) becomes "%C3%A9".
     */
    private String urlEncode(String text) throws UnsupportedEncodingException {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255 so the hex lookups below index
            // within 0..15.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0) {
                encoded.append((char) b);
            } else {
                encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return encoded.toString();
    }
    
    public Display getDisplay () {
        return Display.getDisplay(this);
    }
    
    /**
     * Clears the screen, runs destroyApp's cleanup, then tells the platform the MIDlet has ended.
     */
    public void exitMIDlet() {
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }
    
    /**
     * Built once on first use; setting this as listener is what routes the form's five commands
     * into commandAction.
     */
    public Form get_LocationForm() {
        if (LocationForm == null) {
            LocationForm = new Form("Location Info", new Item[] { get_keywordField(), get_placeItem() });
            LocationForm.addCommand(get_nextMatchCommand());
            LocationForm.addCommand(get_exitCommand());
            LocationForm.addCommand(get_wikiCommand());
            LocationForm.addCommand(get_goDownCommand());
            LocationForm.addCommand(get_resetCommand());
            LocationForm.setCommandListener(this);
        }
        return LocationForm;
    }
    
    public TextField get_keywordField() {
        if (keywordField == null) {
            // Accepts at most 120 characters; the value is used directly as the search substring.
            keywordField = new TextField("Enter location keyword:", "", 120, TextField.INITIAL_CAPS_WORD);
        }
        return keywordField;
    }
    
    public Command get_wikiCommand() {
        if (wikiCommand == null) {
            wikiCommand = new Command("Get Wiki", "Retrieve Wiki Page", Command.ITEM, 1);
        }
        return wikiCommand;
    }
    
    public Command get_nextMatchCommand() {
        if (nextMatchCommand == null) {
            nextMatchCommand = new Command("Ok", "Next Match", Command.OK, 1);
        }
        return nextMatchCommand;
    }
    
    public Command get_exitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }
    
    public StringItem get_placeItem() {
        if (placeItem == null) {
            placeItem = new StringItem("-", "");
        }
        return placeItem;
    }
    
    public List get_regionList() {
        if (regionList == null) {
            // IMPLICIT list, so choosing a row delivers List.SELECT_COMMAND to commandAction
            // without a separate OK command.
            regionList = new List("Select Region", List.IMPLICIT, new String[] {
                "SW England",
                "SE England",
                "Wales",
                "North England",
                "Ireland",
                "Midlands",
                "Scotland"
            }, new Image[] {
                null,
                null,
                null,
                null,
                null,
                null,
                null
            });
            regionList.setCommandListener(this);
            regionList.setSelectedFlags(new boolean[] {
                false,
                false,
                false,
                false,
                false,
                false,
                false
            });
        }
        return regionList;
    }
    
    public Command get_okCommand2() {
        if (okCommand2 == null) {
            okCommand2 = new Command("Ok", Command.OK, 1);
        }
        return okCommand2;
    }
    
    /**
     * Created once with the load task attached, and its success and failure commands arrive at
     * commandAction through this listener.
     */
    public WaitScreen get_waitScreen() {
        if (waitScreen == null) {
            waitScreen = new WaitScreen(getDisplay());
            waitScreen.setCommandListener(this);
            waitScreen.setTitle("Loading");
            waitScreen.setTask(get_loadTask());
        }
        return waitScreen;
    }
    
    public SimpleCancellableTask get_loadTask() {
        if (loadTask == null) {
            loadTask = new SimpleCancellableTask();
            loadTask.setExecutable(new Executable() {
                // Parses records of the form latitude;longitude;name; with each field accumulated
                // in items[count] until a ';' arrives. The two flags track which field is being
                // read: neither set means latitude, indicatorLat means longitude, indicatorLong
                // means name.
                public void execute() throws Exception {
                    int count = 0;
                    int iterator = 0;
                    items[0] = "";
                    boolean indicatorLat = false;
                    boolean indicatorLong = false;
                    is = this.getClass().getResourceAsStream(region);
                    
                    try {
                        int ch;
                        // The loop stops on -1 at end of stream and also on a zero byte; a missing
                        // resource gives a null stream, and the resulting NullPointerException is
                        // not caught here and leaves execute.
                        while ((ch = is.read()) > 0) //until EOF
                        {
                            // A non-numeric latitude or longitude field makes Integer.parseInt
                            // throw NumberFormatException, which also leaves execute.
                            if(ch == ';') //check if field done
                            {
                                if(indicatorLat) //latitude has been read, this field is longitude
                                {
                                    itemLong[count] = Integer.parseInt(items[count]); //set value for longitude
                                    indicatorLong = true; //next field is the name
                                    indicatorLat = false; //no longer latitude hence false
                                    
                                }
                                else if(indicatorLong) //longitude has been read, this field is the name and ends the entry
                                {
                                    indicatorLong = false;
                                    // The finished name stays in items[count] and count moves on,
                                    // so the clearing below empties the new slot rather than the
                                    // name.
                                    count++;
                                    iterator++;
                                    // Progress text is refreshed every 100 entries and shows
                                    // count/100, which reaches about 100 at the 10000-entry cap.
                                    if(iterator >=100)
                                    {
                                        waitScreen.setText("..." + String.valueOf(count/100) +"%...");
                                        iterator = 0;
                                    }
                                }
                                else //this field is latitude
                                {
                                    itemLat[count] = Integer.parseInt(items[count]); //set value for latitude
                                    indicatorLat = true; //flag for next longitude
                                }
                                // Clearing after a numeric field lets the same slot collect the
                                // next field; the slot ends up holding only the name.
                                items[count] = "";
                            }
                            else {
                                // Each byte becomes one char, so a multi-byte UTF-8 character in a
                                // name is stored as several separate chars.
                                items[count] = items[count] + (char)ch;
                            }
                            // Checked after every byte, so loading stops once count reaches 10001,
                            // well inside the 20000-slot arrays.
                            if(count > 10000) //not more than x entries allowed
                                break;
                        }
                        is.close();
                    }
                    catch (IOException ex) {
                        // On a read error items[0] is overwritten, but itemCount below still takes
                        // however many entries were completed.
                        items[0]="NONE";
                    }
                    itemCount = count; //total entries in file
                }
            });
        }
        return loadTask;
    }
    
    public Command get_okCommand3() {
        if (okCommand3 == null) {
            okCommand3 = new Command("Command", Command.OK, 1);
        }
        return okCommand3;
    }
    
    public Command get_goDownCommand() {
        if (goDownCommand == null) {
            goDownCommand = new Command("Go Down", "Next Neighbour", Command.ITEM, 1);
        }
        return goDownCommand;
    }
    
    public Command get_okCommand4() {
        if (okCommand4 == null) {
            okCommand4 = new Command("Command", Command.OK, 1);
        }
        return okCommand4;
    }
    public Command get_resetCommand() {
        if (resetCommand == null) {
            resetCommand = new Command("Reset", "Reset List", Command.ITEM, 1);
        }
        return resetCommand;
    }
    
    /**
     * Every start shows the region list, so a new region can be picked and loaded after the MIDlet
     * resumes.
     */
    public void startApp() {
        initialize();
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
}
