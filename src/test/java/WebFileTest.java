import static java.awt.Color.GREEN;
import static java.awt.Color.RED;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The viewer opened on the listing of its images folder, and the rules of that listing. */
class WebFileTest {

    @TempDir
    Path dir;

    @Test
    void opensOnTheFirstPictureOfTheImagesFolder() throws Exception {
        Host.picture(dir.resolve("images"), "a.png", 100, 80, RED);
        Host.picture(dir.resolve("images"), "b.png", 100, 80, GREEN);
        HttpServer server = Host.serve(dir);
        try (Host host = new Host(Host.url(server, "/"), null)) {
            host.assertShown(RED);
            host.click(Host.FORWARD);
            host.assertShown(GREEN);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void listsOnlyTheFolderFilesInPageOrder() throws Exception {
        Path images = dir.resolve("images");
        Files.createDirectories(images.resolve("sub"));
        Files.write(images.resolve("b.png"), new byte[1]);
        Files.write(images.resolve("a.png"), new byte[1]);
        Files.write(images.resolve("sub/c.png"), new byte[1]);
        HttpServer server = Host.serve(dir);
        try {
            // The page also links to its sort links, the parent folder and sub/.
            assertEquals(List.of("a.png", "b.png"), WebFile.list(Host.url(server, "/images")));
            // A failure is printed inside list, which then gives no names.
            assertEquals(List.of(), WebFile.list(Host.url(server, "/none")));
        } finally {
            server.stop(0);
        }
    }
}
