/*
 * Checks which JAD files let the MIDlet keep running. Two copies must hand control back to a new
 * emulator launcher, while the paid copy must stay the current MIDlet and reach its main menu with
 * blockedLicense false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class LicenceTest {

    /** Starts a copy and waits until the emulator has gone back to a new launcher. */
    private void assertEndsAtOnce(String jad) throws Exception {
        // The MIDlet that was current before the start is kept, so an old launcher left over from
        // an earlier test cannot satisfy the wait.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Game.start(jad);
        Game.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
                && MIDletBridge.getCurrentMIDlet() != before);
    }

    @Test
    public void shippedCopyWithoutMediaPriceEnds() throws Exception {
        assertEndsAtOnce("src/main/jad/DDR.jad");
    }

    @Test
    public void copyOfAnotherVendorEnds() throws Exception {
        assertEndsAtOnce("src/test/resources/vendor.jad");
    }

    @Test
    public void paidCopyRuns() throws Exception {
        Game.startAtMenu();
        assertSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(Boolean.FALSE, Game.get("blockedLicense"));
    }
}
