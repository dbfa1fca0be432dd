package Factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class GameTest {

    static String jad() throws Exception {
        return new String(Files.readAllBytes(new File("Factory.jad").toPath()), "UTF-8");
    }

    @Test
    public void launchLoadsTheImagesAndReachesTheMenu() throws Exception {
        MIDlet midlet = Phone.launch(jad(), true);
        GameScreen2 canvas = Phone.canvas(midlet);
        assertNotNull(canvas);
        assertTrue(Phone.waitForPhase(10, 5000));
        for (int i = 0; i < 18; i++) {
            assertNotNull("image " + i, GameScreen.images[i]);
        }
    }
}
