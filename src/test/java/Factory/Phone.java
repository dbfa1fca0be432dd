package Factory;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.core.AckSender;

/** Starts FactoryMIDlet in the headless emulator, as the host does, and presses its keys. */
public class Phone {

    static final File RMS = new File(System.getProperty("user.home"), ".microemulator");

    /** What the program printed, the stand-ins' lights, vibrator and tones among it. */
    static final StringBuffer printed = new StringBuffer();

    static {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                printed.append((char) b);
                out.write(b);
            }
        }, true));
    }

    /**
     * Starts the MIDlet with the descriptor's text, as a new launch of the phone's VM would: the
     * ack not yet done and no round paused. fresh drops the RMS of earlier launches.
     */
    public static MIDlet launch(String jad, boolean fresh) throws Exception {
        if (fresh) {
            delete(RMS);
        }
        Field ackDone = AckSender.class.getDeclaredField("ackDone");
        ackDone.setAccessible(true);
        ackDone.set(null, Boolean.FALSE);
        GameCanvas.paused = false;
        printed.setLength(0);
        File file = File.createTempFile("Factory", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad);
        out.close();
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                "--propertiesjad", file.getPath(), "Factory.FactoryMIDlet" });
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The canvas that startApp shows; the display takes it on its own thread. */
    static GameCanvas canvas(MIDlet midlet) throws InterruptedException {
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null, 5000);
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to ms for the check to pass. */
    static boolean waitFor(Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    public static boolean waitForPhase(int phase, long ms) throws InterruptedException {
        return waitFor(() -> GameCanvas.phase == phase, ms);
    }

    /** Holds the key for three frames of the game loop, then lets it go. */
    static void press(GameCanvas canvas, int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(240);
        canvas.keyReleased(key);
    }

    interface Check {
        boolean ok();
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
