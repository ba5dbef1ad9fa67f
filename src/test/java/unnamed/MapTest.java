package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.landspurg.mapMain;

public class MapTest {
    @Test
    public void startShowsTheMapAndAsksForItsTiles() throws Exception {
        mapMain m = Emu.start();
        Emu.waitFor(() -> Emu.current() == m.mainScreen);
        Emu.waitFor(() -> Emu.requested("mt.google.com/mt?v=w2.11&x=0&y=0&zoom=16"));
        Emu.waitFor(() -> BufferImage.countLoaded() == 0);
    }
}
