/*
 * Tests drive Updater the way an applet host would: codebase() starts a fresh ApplianceServer and
 * fills params with two downloads and one after-CGI, then start() hands the applet a proxy host,
 * puts it in a visible Frame and calls init() then start(). Results arrive after start() returns,
 * so each test polls with waitFor() or waitForEnd() before checking label texts, files, the server
 * log and pages shown. tearDown removes the security manager, disposes every window and stops the
 * server so nothing carries over to the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Updater as the applet host does (stub, context, frame, start()) against the server stand-in.
 */
public class UpdaterTest {

    /**
     * Gives each test its own destination folder for the downloads, removed after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Replaced on every codebase() call; tearDown stops whichever one is current.
     */
    private ApplianceServer server;
    /**
     * Read live by the proxy on each getParameter call, so a test can change entries after
     * codebase() and before start().
     */
    private final Map<String, String> params = new HashMap<String, String>();
    /**
     * Collects the URLs passed to showDocument; synchronized because the applet may call it from a
     * thread other than the test's.
     */
    private final List<URL> shown = Collections.synchronizedList(new ArrayList<URL>());
    /** Texts the progress label of the last applet started has shown. */
    private final List<String> progress = Collections.synchronizedList(new ArrayList<String>());

    /** Starts a fresh server stand-in, sets the parameters for its two update files; returns the codebase. */
    private String codebase(boolean dialupFails) throws Exception {
        // Tests that run the updater twice call codebase() twice, so the previous server is
        // stopped first.
        if (server != null)
            server.server.stop(0);
        // Port 0 lets the system choose a free port, which the next line reads back for the URLs.
        server = new ApplianceServer(0, dialupFails);
        String base = "http://localhost:" + server.server.getAddress().getPort() + "/";
        params.put("NUMDNLOAD", "2");
        for (int i = 0; i < 2; i++) {
            File source = new File("stubs/www/update-" + (i + 1) + ".txt");
            params.put("DNLOADURL_" + i, base + source.getName());
            params.put("DNLOADDST_" + i, dir.getRoot() + "/" + source.getName());
            // The expected length is the stub file's real size, so a progress text "n / n" means
            // the whole file arrived.
            params.put("DNLOADLEN_" + i, "" + source.length());
            params.put("DNLOADMSG_" + i, "Downloading " + i);
        }
        params.put("NUMAFTERCGI", "1");
        params.put("AFTERCGI_0", "install.cgi");
        params.put("AFTERMSG_0", "Installing");
        params.put("CGIOKSTRING", "Installed");
        params.put("CGIERRSTRING", "Not installed");
        return base;
    }

    /** Starts the applet on its host and returns once start() has returned. */
    private Updater start(String base) throws Exception {
        URL codebase = new URL(base);
        // One proxy implements both interfaces, so getAppletContext can return the proxy itself
        // and showDocument calls land in shown.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCodeBase": case "getDocumentBase": return codebase;
                        case "getParameter": return params.get(args[0]);
                        case "getAppletContext": return proxy;
                        case "isActive": return true;
                        case "showDocument": shown.add((URL) args[0]); return null;
                        default: return null;
                    }
                });
        Updater updater = new Updater();
        updater.setStub((AppletStub) host);
        // Cleared before each run so a second start() in the same test sees only its own texts.
        progress.clear();
        // Listening for text changes records every intermediate text, not just the label's final
        // one.
        updater.progress_label.addPropertyChangeListener("text", e -> progress.add((String) e.getNewValue()));
        Frame frame = new Frame("Updater");
        frame.add(updater);
        frame.setSize(500, 150);
        frame.setVisible(true);
        updater.init();
        updater.start();
        return updater;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 300 tries, about 30 seconds; the final check lets a late
        // success pass and fails a timeout with "timed out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The worker's last step asks for the web server restart. */
    private void waitForEnd() throws InterruptedException {
        // Matches the exact line, with its newline, that apache-restart.cgi adds to the log.
        waitFor(() -> server.log.contains("web server restart asked for\n"));
    }

    /**
     * Depth-first search that checks each component before its children and returns the first
     * match, or null when there is none.
     */
    private static <T extends Component> T find(Container in, Class<T> type) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            T inner = c instanceof Container ? find((Container) c, type) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    @After
    public void tearDown() {
        // Undoes the security manager of the permission test so later tests can read user.dir
        // again.
        System.setSecurityManager(null);
        for (Window w : Window.getWindows())
            w.dispose();
        if (server != null)
            server.server.stop(0);
    }

    @Test
    public void screenTakesLangstrStringsAndColours() throws Exception {
        String base = codebase(false);
        params.put("LANGSTR", "it");
        params.put("BGCOLOR", "#FF8000");
        params.put("FGCOLOR", "#0000FF");
        Updater updater = start(base);
        // The Italian texts come from the server's language table for "it", fetched through
        // getlang.cgi.
        assertEquals("Interrompi", updater.button.getText());
        assertEquals(new Color(0xFF8000), updater.getBackground());
        assertEquals(new Color(0x0000FF), updater.state_label.getForeground());
        waitForEnd();
        assertEquals("Aggiornamento completato", updater.progress_label.getText());
    }

    @Test
    public void downloadsLandWithTheirProgress() throws Exception {
        start(codebase(false));
        waitForEnd();
        for (int i = 1; i <= 2; i++) {
            File source = new File("stubs/www/update-" + i + ".txt");
            assertArrayEquals(Files.readAllBytes(source.toPath()),
                    Files.readAllBytes(new File(dir.getRoot(), source.getName()).toPath()));
            assertTrue(progress.contains(source.length() + " / " + source.length()));
        }
    }

    @Test
    public void afterCgiReportsUpdateOkThenErrorForAnIncompleteDownload() throws Exception {
        Updater updater = start(codebase(false));
        waitForEnd();
        assertTrue(progress.contains("Installed"));
        assertEquals("Update completed", updater.progress_label.getText());

        // A fresh server has an empty downloads map, so install.cgi judges only this second run;
        // the missing file gives a 404, its entry stays -1 and the answer is ERROR.
        String base = codebase(false);
        params.put("DNLOADURL_1", base + "missing.txt");
        params.put("DNLOADDST_1", dir.getRoot() + "/missing.txt");
        params.put("DNLOADLEN_1", "0");
        updater = start(base);
        waitForEnd();
        assertTrue(progress.contains("Not installed"));
        assertEquals("Update failed", updater.progress_label.getText());
    }

    @Test
    public void dialupGoesUpAndDownAndAFailedLineStopsTheDownloads() throws Exception {
        // Set before codebase(), which leaves other keys in params, so both runs of this test dial
        // up.
        params.put("DIALUP", "1");
        Updater updater = start(codebase(false));
        waitForEnd();
        assertTrue(progress.contains("Connected"));
        assertEquals("modem: dial-up connected\n", server.log.get(0));
        assertTrue(server.log.contains("modem: hung up\n"));
        assertEquals("Update completed", updater.progress_label.getText());

        // Removed so the later exists() check proves the failed line kept the first download from
        // starting again.
        new File(dir.getRoot(), "update-1.txt").delete();
        updater = start(codebase(true));
        waitForEnd();
        assertTrue(progress.contains("Connection failed"));
        assertTrue(server.log.contains("modem: hung up\n"));
        assertFalse(new File(dir.getRoot(), "update-1.txt").exists());
        assertEquals("Update failed", updater.progress_label.getText());
    }

    @Test
    public void logWindowShowsTheServerLogAndCloses() throws Exception {
        Updater updater = start(codebase(false));
        waitForEnd();
        assertTrue(updater.logWindowStuff.isVisible());
        // Two downloads and the install check, the lines before the restart.
        assertEquals(String.join("", server.log.subList(0, 3)), updater.logWindowTA.getText());
        find(updater.logWindowStuff.getContentPane(), JButton.class).doClick();
        assertFalse(updater.logWindowStuff.isVisible());
    }

    @Test
    public void abortStopsWhatRemains() throws Exception {
        String base = codebase(false);
        // A declared length far above the file's real size keeps the label at "x / 1000000" long
        // enough to press the button during the first download.
        params.put("DNLOADLEN_0", "1000000");
        Updater updater = start(base);
        waitFor(() -> updater.progress_label.getText().endsWith(" / 1000000"));
        updater.button.doClick();
        waitForEnd();
        assertEquals("Update failed", updater.progress_label.getText());
        // The second download never started, and no log window was created.
        assertFalse(new File(dir.getRoot(), "update-2.txt").exists());
        assertNull(updater.logWindowStuff);
    }

    @Test
    public void withoutFileAccessThePermissionWarningShowsAndCloses() throws Exception {
        String base = codebase(false);
        // Only a user.dir read is refused; every other permission check passes because
        // checkPermission throws for nothing else.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
                if (p.equals(new PropertyPermission("user.dir", "read")))
                    throw new SecurityException("no file access");
            }
        });
        Updater[] updater = new Updater[1];
        // start() runs on its own thread so the test can find and close the warning while it waits
        // for start() to return.
        Thread host = new Thread(() -> {
            try {
                updater[0] = start(base);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        host.start();
        JDialog[] warning = new JDialog[1];
        // Scans all windows for the visible JDialog titled "Warning" and keeps it for the checks
        // below.
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getTitle().equals("Warning"))
                    warning[0] = (JDialog) w;
            return warning[0] != null;
        });
        assertEquals("The updater needs access to the local file system: restart it and choose Run.",
                find(warning[0].getContentPane(), JLabel.class).getText());
        find(warning[0].getContentPane(), JButton.class).doClick();
        // Bounded join so a start() that never returns fails the test instead of hanging it.
        host.join(10000);
        assertFalse(warning[0].isVisible());
        // A null button shows the applet built no update screen after the warning.
        assertNull(updater[0].button);
        // Closing the warning asks the host to show closew.html exactly once.
        assertEquals(List.of(new URL(base + "closew.html")), shown);
    }
}
