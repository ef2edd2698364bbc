import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebFile {

    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"']*)[\"']",
            Pattern.CASE_INSENSITIVE);

    /**
     * Reads the listing page that the web server returns for a directory and gives, in page
     * order, the names of the files it links to, each as it resolves under that directory. Links
     * that lead elsewhere (the parent, sub-directories, sort links with a query) are skipped. The
     * URL may lack the trailing slash, since the server's redirect to the directory is followed.
     * A failure to read the page is printed and leaves the names read so far.
     */
    public static Vector<String> list(URL url) {
        Vector<String> names = new Vector<String>();
        try {
            URLConnection connection = url.openConnection();
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // After a redirect getURL is the directory itself; links resolve under it.
            String dir = connection.getURL().toExternalForm();
            if (!dir.endsWith("/"))
                dir += "/";
            URL base = new URL(dir);
            Matcher matcher = HREF.matcher(page);
            while (matcher.find()) {
                String link = new URL(base, matcher.group(1)).toExternalForm();
                if (!link.startsWith(dir))
                    continue;
                String name = link.substring(dir.length());
                if (name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('?') < 0
                        && name.indexOf('#') < 0)
                    names.add(name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return names;
    }
}
