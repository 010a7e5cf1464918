/*
 * Each test launches the MIDlet in a fresh headless emulator, then acts as the user would by
 * calling its commandAction with its own commands and reading back the location form's fields.
 * Screens change on other threads, so the helpers poll the display until the expected kind of
 * screen is current.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Drives the MIDlet in MicroEmulator's headless host through its own commands; expected values come from the region data files. */
public class RouteFinderMidletTest {
    /**
     * Replaced before every test by the MIDlet that the emulator has just started.
     */
    private RouteFinderMidlet midlet;

    @Before
    public void start() {
        Headless.main(new String[] {"--usesystemclassloader", "hello.RouteFinderMidlet"});
        // The cast relies on the bridge holding the RouteFinderMidlet that Headless.main launched.
        midlet = (RouteFinderMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Waits up to 200 sleeps of 25 ms, about five seconds, for a screen of the given type. If none
     * appears, it returns whatever is current, so the caller's cast or assertion fails instead.
     */
    private Displayable current(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 200 && !type.isInstance(midlet.getDisplay().getCurrent()); i++) {
            Thread.sleep(25);
        }
        return midlet.getDisplay().getCurrent();
    }

    /**
     * Selects the region at the given index, 0 to 6, and fires SELECT_COMMAND as the list itself
     * would. It then waits for a Form so that the region's places are loaded before any search.
     */
    private Form choose(int region) throws InterruptedException {
        midlet.get_regionList().setSelectedIndex(region, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.get_regionList());
        current(Form.class);
        return midlet.get_LocationForm();
    }

    /**
     * Always names the location form as the source, whatever screen is showing.
     */
    private void press(Command command) {
        midlet.commandAction(command, midlet.get_LocationForm());
    }

    private void search(String keyword) {
        midlet.get_keywordField().setString(keyword);
        press(midlet.get_nextMatchCommand());
    }

    @Test
    public void startShowsTheSevenRegions() throws Exception {
        List list = (List) current(List.class);
        assertEquals("Select Region", list.getTitle());
        assertEquals(7, list.size());
        assertEquals("Scotland", list.getString(6));
    }

    @Test
    public void choosingARegionLoadsItsPlacesIntoLocationInfo() throws Exception {
        Form form = choose(6);
        assertSame(form, midlet.getDisplay().getCurrent());
        assertEquals("Location Info", form.getTitle());
        search("Stirling");
        assertEquals("Stirling", midlet.get_placeItem().getLabel());
    }

    @Test
    public void okShowsTheMatchWithItsNeighboursThenTheNextMatch() throws Exception {
        choose(0);
        // "We" first matches Weston-super-Mare. Its text lists one neighbour per line, each with
        // two direction and distance offsets.
        search("We");
        assertEquals("Weston-super-Mare", midlet.get_placeItem().getLabel());
        assertEquals("\nBristol E:24 N:6\nWells E:20 S:8\nTaunton W:8 S:20\nBridgwater W:1 S:13\n",
                midlet.get_placeItem().getText());
        press(midlet.get_nextMatchCommand());
        assertEquals("Wells", midlet.get_placeItem().getLabel());
        String wells = midlet.get_placeItem().getText();
        // A keyword with no match leaves the last shown place and its text unchanged.
        search("Nowhere");
        assertEquals("Wells", midlet.get_placeItem().getLabel());
        assertEquals(wells, midlet.get_placeItem().getText());
    }

    @Test
    public void goDownStepsToTheFirstNeighbour() throws Exception {
        choose(0);
        search("Weston");
        press(midlet.get_goDownCommand());
        assertEquals("Bristol", midlet.get_keywordField().getString());
        assertEquals("Bristol", midlet.get_placeItem().getLabel());
        assertEquals("\nBath E:14 S:4\nWeston-super-Mare W:24 S:6\nWells W:3 S:15\n", midlet.get_placeItem().getText());
    }

    @Test
    public void resetSearchesFromTheFirstPlace() throws Exception {
        choose(0);
        // "B" matches Bristol first, then Bath. After a reset, the next search starts again from
        // the first place.
        search("B");
        assertEquals("Bristol", midlet.get_placeItem().getLabel());
        press(midlet.get_nextMatchCommand());
        assertEquals("Bath", midlet.get_placeItem().getLabel());
        press(midlet.get_resetCommand());
        press(midlet.get_nextMatchCommand());
        assertEquals("Bristol", midlet.get_placeItem().getLabel());
    }

    @Test
    public void getWikiAsksThePhoneToOpenThePlacesPage() throws Exception {
        final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        // The test expects the request to open a page to surface as message text from the headless
        // host, so it collects every message text.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        choose(6);
        search("St Andrews");
        press(midlet.get_wikiCommand());
        String request = requests.poll(5, TimeUnit.SECONDS);
        // The space in the place name must arrive encoded as %20.
        assertTrue(request, request.endsWith("http://www.routes.example/mobilewiki.aspx?name=St%20Andrews"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        choose(0);
        press(midlet.get_exitCommand());
        // Once the MIDlet exits, the bridge no longer holds it as the current MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
