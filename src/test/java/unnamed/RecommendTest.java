/*
 * Checks the recommend command. With Id 77 in the settings, OK on the form is expected to print an
 * SMS to the typed number that names the sender and carries an r.php?f=77 link, while Cancel
 * prints nothing. System.out is swapped for a buffer so the sent text can be read, and restored in
 * finally.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import net.landspurg.mapMain;

public class RecommendTest {
    @Test
    public void smsCarriesTheNumberAndTheUsersId() throws Exception {
        mapMain m = Emu.start();
        Emu.home();
        m.settings.putInt("Id", 77);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            m.commandAction(m.recommendCommand, m.mainScreen);
            RecommendForm form = Emu.shown(RecommendForm.class);
            form.toWhomField.setString("5550100");
            form.byField.setString("Ann");
            form.commandAction(form.okCommand, form);
            Emu.waitFor(() -> seen.toString().contains("SMS to 5550100: Your friend Ann love this"));
            assertTrue(seen.toString().contains("r.php?f=77\n"));
            Emu.waitFor(() -> Emu.current() == m.mainScreen);
            // Cancel sends nothing
            m.commandAction(m.recommendCommand, m.mainScreen);
            RecommendForm second = Emu.shown(RecommendForm.class);
            second.toWhomField.setString("5550111");
            second.commandAction(second.cancelCommand, second);
            Emu.waitFor(() -> Emu.current() == m.mainScreen);
            // The half-second pause lets a late send show up before checking that 5550111 never
            // appeared.
            Thread.sleep(500);
            assertFalse(seen.toString().contains("5550111"));
        } finally {
            System.setOut(out);
        }
    }
}
