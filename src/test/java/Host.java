import static org.junit.jupiter.api.Assertions.assertEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Plays the host's part for the tests, as javaws does: creates the applet, hands it its code
 * base, its "imagefiles" parameter and getImage from the Toolkit, calls init and start, and shows
 * it in a 600x450 frame. What the display paints is read back as pixels.
 */
class Host implements AutoCloseable {

    static final int PREVIOUS = 0, PLAY = 1, PAUSE = 2, STOP = 3, FORWARD = 4;
    static final int BEST_FIT = 5, ZOOM_MORE = 6, ZOOM_LESS = 7;
    static final int WHITE = 0xFFFFFF;

    final JavaSee applet = onEventThread(JavaSee::new);
    final JFrame frame = onEventThread(JFrame::new);
    final ImageDisplay display;
    /** In the order the user sees them: the bottom toolbar, then the right one. */
    final List<AbstractButton> buttons = new ArrayList<AbstractButton>();

    Host(URL codeBase, String imagefiles) throws Exception {
        Object host = Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCodeBase": case "getDocumentBase": return codeBase;
                        case "getParameter": return "imagefiles".equals(args[0]) ? imagefiles : null;
                        case "getAppletContext": return proxy;
                        case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                        case "isActive": return true;
                        default: return null;
                    }
                });
        List<Component> all = new ArrayList<Component>();
        EventQueue.invokeAndWait(() -> {
            applet.setStub((AppletStub) host);
            applet.init();
            frame.add(applet);
            frame.setSize(600, 450);
            frame.setVisible(true);
            applet.start();
            components(frame, all);
        });
        display = (ImageDisplay) all.stream().filter(c -> c instanceof ImageDisplay).findFirst().get();
        all.stream().filter(c -> c instanceof AbstractButton).forEach(c -> buttons.add((AbstractButton) c));
    }

    private static void components(Container parent, List<Component> all) {
        for (Component c : parent.getComponents()) {
            all.add(c);
            if (c instanceof Container)
                components((Container) c, all);
        }
    }

    interface Call<T> {
        T call() throws Exception;
    }

    static <T> T onEventThread(Call<T> call) {
        List<T> result = new ArrayList<T>();
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    result.add(call.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result.get(0);
    }

    /** What the display paints now. */
    BufferedImage shot() {
        return shot(display);
    }

    static BufferedImage shot(ImageDisplay display) {
        return onEventThread(() -> {
            BufferedImage shot = new BufferedImage(display.getWidth(), display.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics g = shot.getGraphics();
            display.paint(g);
            g.dispose();
            return shot;
        });
    }

    /** Waits, five seconds at most, for the display to paint what the check accepts. */
    BufferedImage await(Predicate<BufferedImage> check) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        BufferedImage shot = shot();
        while (!check.test(shot) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shot = shot();
        }
        return shot;
    }

    /** Waits for the colour at the display's centre, and fails if it does not come. */
    void assertShown(Color colour) throws InterruptedException {
        assertEquals(rgb(colour), centre(await(s -> centre(s) == rgb(colour))));
    }

    static int centre(BufferedImage shot) {
        return rgb(shot, shot.getWidth() / 2, shot.getHeight() / 2);
    }

    /** The bounds of all that is not white. */
    static Rectangle painted(BufferedImage shot) {
        Rectangle bounds = null;
        for (int x = 0; x < shot.getWidth(); x++)
            for (int y = 0; y < shot.getHeight(); y++)
                if (rgb(shot, x, y) != WHITE) {
                    if (bounds == null)
                        bounds = new Rectangle(x, y, 1, 1);
                    else
                        bounds.add(new Rectangle(x, y, 1, 1));
                }
        return bounds;
    }

    /** The width of the text the display paints for a load status, in its font. */
    int textWidth(String text) {
        return display.getFontMetrics(new Font("Helvetica", Font.PLAIN, 14)).stringWidth(text);
    }

    static int rgb(BufferedImage shot, int x, int y) {
        return shot.getRGB(x, y) & 0xFFFFFF;
    }

    static int rgb(Color colour) {
        return colour.getRGB() & 0xFFFFFF;
    }

    void click(int button) {
        onEventThread(() -> {
            buttons.get(button).doClick();
            return null;
        });
    }

    void key(int button, int keyCode) {
        dispatch(new KeyEvent(buttons.get(button), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    void drag(int fromX, int fromY, int toX, int toY) {
        dispatch(new MouseEvent(display, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                MouseEvent.BUTTON1_DOWN_MASK, fromX, fromY, 1, false, MouseEvent.BUTTON1));
        dispatch(new MouseEvent(display, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                MouseEvent.BUTTON1_DOWN_MASK, toX, toY, 0, false, MouseEvent.NOBUTTON));
    }

    private void dispatch(AWTEvent event) {
        onEventThread(() -> {
            ((Component) event.getSource()).dispatchEvent(event);
            return null;
        });
    }

    /** Leaving the page: the host stops the applet and closes its window. */
    public void close() {
        onEventThread(() -> {
            applet.stop();
            applet.destroy();
            frame.dispose();
            return null;
        });
    }

    /** A picture of one colour. */
    static void picture(Path images, String name, int width, int height, Color colour) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        write(images, name, picture);
    }

    /**
     * A picture whose pixel (x, y) is coloured (x / 4, y / 4, 0), so a painted colour tells which
     * of its pixels the display shows there.
     */
    static void gradient(Path images, String name, int width, int height) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                picture.setRGB(x, y, new Color(x / 4, y / 4, 0).getRGB());
        write(images, name, picture);
    }

    private static void write(Path images, String name, BufferedImage picture) throws IOException {
        Files.createDirectories(images);
        ImageIO.write(picture, "png", images.resolve(name).toFile());
    }

    /**
     * A web server on the loopback that serves a folder: files as they are, and folders as a
     * listing page with sort links, a parent link and a link to each entry, folders with a
     * trailing slash. A folder asked for without its slash is redirected, as servers do.
     */
    static HttpServer serve(Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1));
            byte[] body;
            if (Files.isDirectory(file) && !path.endsWith("/")) {
                exchange.getResponseHeaders().set("Location", path + "/");
                exchange.sendResponseHeaders(301, -1);
                exchange.close();
                return;
            } else if (Files.isDirectory(file)) {
                StringBuilder page = new StringBuilder("<html><body><h1>Index of " + path + "</h1><pre>"
                        + "<a href=\"?C=N;O=D\">Name</a> <a href=\"?C=M;O=A\">Last modified</a>\n"
                        + "<a href=\"/\">Parent Directory</a>\n");
                try (Stream<Path> entries = Files.list(file)) {
                    entries.sorted().forEach(entry -> {
                        String name = entry.getFileName() + (Files.isDirectory(entry) ? "/" : "");
                        page.append("<a href=\"" + name + "\">" + name + "</a>\n");
                    });
                }
                body = page.append("</pre></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            } else if (Files.exists(file)) {
                body = Files.readAllBytes(file);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            send(exchange, body);
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static URL url(HttpServer server, String path) throws IOException {
        return new URL("http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path);
    }
}
