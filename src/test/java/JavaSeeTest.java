/*
 * Each test writes pictures into a fresh folder and starts the viewer through Host, which plays
 * the applet's host. It then drives the viewer with button clicks, key presses or drags, and reads
 * the display back as pixels. Single-colour pictures let the colour at the display's centre tell
 * which picture is shown. Gradient pictures let one pixel tell which part of a picture is painted.
 * The slideshow tests sleep a fixed time after the play click and compare that against the
 * expected 2-second step.
 */
import static java.awt.Color.BLUE;
import static java.awt.Color.GREEN;
import static java.awt.Color.RED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The viewer's jobs, each through JavaSee as its host starts it, and the rules they rest on. */
class JavaSeeTest {

    /**
     * JUnit gives each test its own empty folder. The test uses it as the applet's code base and
     * puts the pictures in its "images" folder.
     */
    @TempDir
    Path dir;

    private Host open(String imagefiles) throws Exception {
        return new Host(dir.toUri().toURL(), imagefiles);
    }

    /** A 1000x800 gradient picture, larger than the display, once it is shown. */
    private Host openLarge() throws Exception {
        // At 1000x800 the picture is larger than the display in both directions, so it starts out
        // panned to its top-left corner.
        Host.gradient(dir.resolve("images"), "large.png", 1000, 800);
        Host host = open("large.png");
        // The gradient's pixel (0, 0) is black, so a black display corner means the picture has
        // been painted.
        host.await(s -> Host.rgb(s, 0, 0) == 0);
        return host;
    }

    private void pictures(Color... colours) throws Exception {
        // The colours become a.png, b.png and so on, in argument order, each 100x80. For example,
        // RED, GREEN and BLUE give a.png red, b.png green and c.png blue.
        for (int i = 0; i < colours.length; i++)
            Host.picture(dir.resolve("images"), (char) ('a' + i) + ".png", 100, 80, colours[i]);
    }

    private static void assertCentred(BufferedImage shot, int width, int height) {
        Rectangle painted = Host.painted(shot);
        // Each check allows one pixel, so an odd leftover splits either way. For example, a
        // display 501 wide and a picture 100 wide accept x of 200 or 201.
        assertEquals(width, painted.width, 1);
        assertEquals(height, painted.height, 1);
        assertEquals((shot.getWidth() - painted.width) / 2.0, painted.x, 1);
        assertEquals((shot.getHeight() - painted.height) / 2.0, painted.y, 1);
    }

    /** The gradient picture's pixel that the display shows at (x, y), to within 4. */
    private static void assertPicturePixel(BufferedImage shot, int x, int y, int pictureX, int pictureY) {
        // The gradient stores x / 4, so picture pixels 100 to 103 all have red 25. The check
        // therefore pins the position only to within 4.
        assertEquals(Host.rgb(new Color(pictureX / 4, pictureY / 4, 0)), Host.rgb(shot, x, y));
    }

    private static void assertText(Host host, String text) throws InterruptedException {
        int width = host.textWidth(text);
        // painted gives null while the display is all white, so the null check comes before
        // reading the width.
        BufferedImage shot = host.await(s -> Host.painted(s) != null && Math.abs(Host.painted(s).width - width) <= 3);
        assertEquals(width, Host.painted(shot).width, 3, "painted text of the width of \"" + text + "\"");
    }

    @Test
    void opensOnTheFirstNamedPictureCentred() throws Exception {
        pictures(RED, GREEN, BLUE);
        // Leading, trailing and repeated spaces and a tab around the names still open a.png first.
        try (Host host = open(" a.png\tb.png  c.png ")) {
            host.assertShown(RED);
            assertCentred(host.shot(), 100, 80);
            // The host's getImage caches by URL, so this is the neighbour the applet prepares.
            Image next = Toolkit.getDefaultToolkit().getImage(new URL(dir.toUri().toURL(), "images/b.png"));
            long end = System.currentTimeMillis() + 5000;
            // checkImage with a null observer only reports status and starts no load. So ALLBITS
            // appears only if the applet itself has loaded b.png.
            while ((host.display.checkImage(next, null) & ImageObserver.ALLBITS) == 0 && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertTrue((host.display.checkImage(next, null) & ImageObserver.ALLBITS) != 0, "the neighbour is prepared");
        }
    }

    @Test
    void stepsByButtonsAndKeys() throws Exception {
        pictures(RED, GREEN, BLUE);
        try (Host host = open("a.png b.png c.png")) {
            host.assertShown(RED);
            host.click(Host.FORWARD);
            host.click(Host.FORWARD);
            host.assertShown(BLUE);
            host.click(Host.PREVIOUS);
            host.assertShown(GREEN);
            host.click(Host.PREVIOUS);
            host.assertShown(RED);
            // Keys are sent to PLAY and then STOP, so Page Down and Page Up step whichever button
            // receives them.
            host.key(Host.PLAY, KeyEvent.VK_PAGE_DOWN);
            host.assertShown(GREEN);
            host.key(Host.STOP, KeyEvent.VK_PAGE_UP);
            host.assertShown(RED);
        }
    }

    @Test
    void stepsStayAtTheFirstAndLastPicture() throws Exception {
        pictures(RED, GREEN, BLUE);
        try (Host host = open("a.png b.png c.png")) {
            host.assertShown(RED);
            host.click(Host.PREVIOUS);
            // Stepping back from the first picture does nothing, by button or by key. The display
            // is read at once and must still be red.
            host.key(Host.PREVIOUS, KeyEvent.VK_PAGE_UP);
            assertEquals(Host.rgb(RED), Host.centre(host.shot()));
            host.click(Host.FORWARD);
            host.click(Host.FORWARD);
            host.assertShown(BLUE);
            host.click(Host.FORWARD);
            // The same holds at the last picture, for a step forward.
            host.key(Host.FORWARD, KeyEvent.VK_PAGE_DOWN);
            assertEquals(Host.rgb(BLUE), Host.centre(host.shot()));
        }
    }

    @Test
    void slideshowWrapsFromLastToFirstUntilPaused() throws Exception {
        pictures(RED, GREEN);
        try (Host host = open("a.png b.png")) {
            host.assertShown(RED);
            host.key(Host.PLAY, KeyEvent.VK_PAGE_DOWN);
            host.assertShown(GREEN);
            // Paused and played again within a wait, it still steps only 2 s after the last play.
            long played = System.currentTimeMillis();
            host.click(Host.PLAY);
            Thread.sleep(1000);
            host.click(Host.PAUSE);
            host.click(Host.PLAY);
            // With steps 2 s after the last play, which was about 1 s after the first, the next
            // step is due near 3 s. At 2.5 s the display must therefore still be green.
            Thread.sleep(Math.max(0, played + 2500 - System.currentTimeMillis()));
            assertEquals(Host.rgb(GREEN), Host.centre(host.shot()));
            // The step from the last picture, green, wraps to the first, red.
            host.assertShown(RED);
            host.click(Host.PAUSE);
            // Once paused, 2.5 s passes with no step.
            Thread.sleep(2500);
            assertEquals(Host.rgb(RED), Host.centre(host.shot()));
        }
    }

    @Test
    void slideshowEndsOnStopLeavingAndButtonStepsButNotOnKeySteps() throws Exception {
        pictures(RED, GREEN);
        // The four viewers start together and each ends or keeps its slideshow in a different way.
        try (Host stopped = open("a.png b.png"); Host left = open("a.png b.png");
                Host stepped = open("a.png b.png"); Host keyed = open("a.png b.png")) {
            for (Host host : new Host[] {stopped, left, stepped, keyed}) {
                host.assertShown(RED);
                host.click(Host.PLAY);
            }
            long played = System.currentTimeMillis();
            stopped.click(Host.STOP);
            left.applet.stop();
            stepped.click(Host.FORWARD);
            keyed.key(Host.PLAY, KeyEvent.VK_PAGE_DOWN);
            assertEquals(Host.rgb(GREEN), Host.centre(stepped.shot()));
            // The running slideshow wraps from the last picture back to the first.
            keyed.assertShown(RED);
            // This waits until 2.6 s after play, beyond the 2 s step. Only the key-stepped viewer
            // may have moved on by then.
            Thread.sleep(Math.max(0, played + 2600 - System.currentTimeMillis()));
            assertEquals(Host.rgb(RED), Host.centre(stopped.shot()));
            assertEquals(Host.rgb(RED), Host.centre(left.shot()));
            assertEquals(Host.rgb(GREEN), Host.centre(stepped.shot()));
        }
    }

    @Test
    void bestFitShrinksALargePictureAndLocksTheZoom() throws Exception {
        try (Host host = openLarge()) {
            host.click(Host.BEST_FIT);
            BufferedImage shot = host.shot();
            // For a display 580x400 the scale is min(0.58, 0.5) = 0.5, which gives a 500x400
            // picture.
            double scale = Math.min(shot.getWidth() / 1000.0, shot.getHeight() / 800.0);
            assertCentred(shot, (int) (1000 * scale), (int) (800 * scale));
            assertFalse(host.buttons.get(Host.ZOOM_MORE).isEnabled());
            assertFalse(host.buttons.get(Host.ZOOM_LESS).isEnabled());
            // A second click leaves best fit. The zoom buttons come back, and the picture is shown
            // at full size from its top-left corner.
            host.click(Host.BEST_FIT);
            assertTrue(host.buttons.get(Host.ZOOM_MORE).isEnabled());
            assertTrue(host.buttons.get(Host.ZOOM_LESS).isEnabled());
            shot = host.shot();
            assertPicturePixel(shot, 0, 0, 0, 0);
            assertPicturePixel(shot, shot.getWidth() - 1, shot.getHeight() - 1, shot.getWidth() - 1, shot.getHeight() - 1);
        }
    }

    @Test
    void bestFitNeverEnlargesIgnoresZoomAndGivesTheEarlierZoomBack() throws Exception {
        pictures(RED);
        try (Host host = open("a.png")) {
            host.assertShown(RED);
            host.click(Host.ZOOM_MORE);
            host.click(Host.BEST_FIT);
            // Best fit shows the 100x80 picture at its own size, not the doubled 200x160.
            assertCentred(host.shot(), 100, 80);
            host.click(Host.ZOOM_LESS);
            // ZOOM_LESS during best fit has no effect, so leaving best fit restores the 200x160
            // zoom.
            host.click(Host.BEST_FIT);
            assertCentred(host.shot(), 200, 160);
        }
    }

    @Test
    void zoomDoublesAndRestoresCentred() throws Exception {
        pictures(RED);
        try (Host host = open("a.png")) {
            host.assertShown(RED);
            host.click(Host.ZOOM_MORE);
            assertCentred(host.shot(), 200, 160);
            host.click(Host.ZOOM_LESS);
            assertCentred(host.shot(), 100, 80);
        }
    }

    @Test
    void zoomClampsOnTheZoomedSizeAndCentresWhereItFits() throws Exception {
        Host.gradient(dir.resolve("images"), "wide.png", 300, 150);
        try (Host host = open("wide.png")) {
            // At 300 wide the picture fits the display, so its painted width is exactly 300.
            host.await(s -> Host.painted(s).width == 300);
            host.click(Host.ZOOM_MORE);
            BufferedImage shot = host.shot();
            // Doubled to 600x300, the picture is wider than the display but fits its height. It
            // fills the width and is centred vertically.
            int top = (shot.getHeight() - 300) / 2;
            assertEquals(new Rectangle(0, top, shot.getWidth(), 300), Host.painted(shot));
            // The rightmost column shows picture x (width - 1) / 2, since the view starts at the
            // left edge at zoom 2.
            assertPicturePixel(shot, shot.getWidth() - 1, top, (shot.getWidth() - 1) / 2, 0);
            // Dragging 800 left pans past the right edge, and the pan clamps there. The
            // bottom-right pixel then shows the picture's last pixel, (299, 149).
            host.drag(400, 200, -400, 200);
            shot = host.shot();
            assertPicturePixel(shot, shot.getWidth() - 1, top + 299, 299, 149);
        }
    }

    @Test
    void dragMovesALargePictureWithThePointer() throws Exception {
        try (Host host = openLarge()) {
            // The pointer moves by (-100, -50), so the display's corner shows picture pixel (100,
            // 50).
            host.drag(300, 200, 200, 150);
            assertPicturePixel(host.shot(), 0, 0, 100, 50);
        }
    }

    @Test
    void panStaysClampedToThePictureEdges() throws Exception {
        try (Host host = openLarge()) {
            // Dragging right and down from the top-left corner cannot pan beyond it.
            host.drag(100, 100, 400, 300);
            assertPicturePixel(host.shot(), 0, 0, 0, 0);
            // A far drag the other way clamps at the bottom-right corner.
            host.drag(400, 300, -2000, -2000);
            BufferedImage shot = host.shot();
            assertPicturePixel(shot, shot.getWidth() - 1, shot.getHeight() - 1, 999, 799);
        }
    }

    @Test
    void showsLoadingUntilASlowPictureCompletes() throws Exception {
        pictures(RED);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = Host.serve(dir);
        // This context matches the picture's path more closely than "/", so the server uses it
        // instead of the folder handler. It holds the reply until the latch is released.
        server.createContext("/images/a.png", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            Host.send(exchange, Files.readAllBytes(dir.resolve("images/a.png")));
        });
        JFrame frame = Host.onEventThread(JFrame::new);
        try (Host host = new Host(Host.url(server, "/"), "a.png")) {
            assertText(host, "Loading...");
            // So does a display shown before the applet hands it a picture.
            ImageDisplay early = Host.onEventThread(() -> {
                ImageDisplay display = new ImageDisplay();
                frame.add(display);
                frame.setSize(300, 200);
                frame.setVisible(true);
                return display;
            });
            // The early display paints text as wide as "Loading...", within 3 pixels.
            assertEquals(host.textWidth("Loading..."), Host.painted(Host.shot(early)).width, 3);
            // Once the picture is sent, the viewer replaces the text with the picture.
            release.countDown();
            host.assertShown(RED);
        } finally {
            // The latch is released here as well, so the held handler ends even when an assertion
            // fails before the release.
            release.countDown();
            server.stop(0);
            frame.dispose();
        }
    }

    @Test
    void missingOrBrokenPictureShowsImageError() throws Exception {
        Files.createDirectories(dir.resolve("images"));
        // The file exists but its bytes are not an image, unlike missing.png, which does not exist
        // at all.
        Files.write(dir.resolve("images/broken.png"), "not a picture".getBytes(StandardCharsets.UTF_8));
        try (Host host = open("missing.png broken.png")) {
            assertText(host, "Image error.");
            // Stepping forward from the missing picture to the broken one shows the same error
            // text.
            host.click(Host.FORWARD);
            assertText(host, "Image error.");
        }
    }
}
