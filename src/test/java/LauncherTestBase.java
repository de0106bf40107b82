/*
 * Shared harness for the launcher tests. It keeps one HTTPS site process (stubs/site.sh) alive
 * across tests and republishes client version 1 before every test. It opens the launcher window in
 * this JVM and records every text its status label takes. Tests drive the window on the event
 * dispatch thread through onEdt and click, poll for results with waitFor, and find components by
 * walking the window's component tree. After each test all windows are disposed and every child
 * process except the server is killed, so clients started by one test are not counted in the next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

// Runs the launcher's window in this JVM against the stand-in website (stubs/site.sh, served from
// target/test-site; the pom points the JVM's hosts file there), and ends every process that it starts.
abstract class LauncherTestBase {
   static final File SITE = new File("target/test-site");
   /**
    * port and server are static, so all tests in the JVM share them.
    */
   static int port;
   static Process server;
   @TempDir
   File home;
   File cache;
   RSCRevivedLauncher launcher;
   AbstractButton launchButton;
   List<String> shownAtStart;
   /**
    * The label listener adds from the event thread while the test thread streams and reads the
    * list, so a copy-on-write list is used.
    */
   final List<String> statuses = new CopyOnWriteArrayList<>();

   @BeforeEach
   void freshSite() throws Exception {
      if (port == 0) {
         // Binding port 0 and closing the socket yields a free port. It is kept for the whole run,
         // so a server restarted after stopSite uses the same port.
         try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
         }
      }
      // Removing the served folder undoes a test's deletions and manifest edits, and publish(1)
      // rebuilds it.
      new ProcessBuilder("rm", "-rf", new File(SITE, "www").getPath()).start().waitFor();
      publish(1);
      // The launcher's settings, as its start line passes them (read before the launcher class loads).
      for (String line : Files.readAllLines(new File(SITE, "launcher.args").toPath())) {
         // Each line is taken as -Dname=value, possibly quoted. The quotes are stripped, the first
         // two characters are dropped, and the text is split at the first '='. For example,
         // "-Dkey=a=b" sets key to "a=b".
         String option = line.replace("\"", "").substring(2);
         System.setProperty(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
      }
      // The server is started only when missing or dead, for example after stopSite in the
      // cached-client test.
      if (server == null || !server.isAlive()) {
         server = siteCommand("serve").start();
         server.getOutputStream().close();
         byte[] line = new byte[200];
         // Blocks until the server prints. Because stderr is merged, a start failure's message
         // goes into the fail text.
         int read = server.getInputStream().read(line);
         if (read <= 0 || !new String(line, 0, read).startsWith("Stand-in website serving")) {
            fail("stand-in website did not start: " + (read <= 0 ? "" : new String(line, 0, read)));
         }
      }
   }

   @AfterEach
   void closeEverything() throws Exception {
      onEdt(() -> {
         for (Window window : Window.getWindows()) {
            window.dispose();
         }
         return null;
      });
      // Kills launched clients and any other leftover children, but keeps the shared server.
      ProcessHandle.current().descendants().filter(p -> server == null || p.pid() != server.pid()).forEach(ProcessHandle::destroyForcibly);
   }

   @AfterAll
   static void stopSite() throws Exception {
      if (server != null) {
         // The field stays non-null after this, but freshSite restarts the server because isAlive
         // is false.
         server.destroy();
         server.waitFor();
      }
   }

   static void publish(int version) throws Exception {
      Process process = siteCommand("publish", String.valueOf(version)).start();
      // The whole output is read before waitFor, and publishing fails the test unless the script
      // confirms the version.
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      process.waitFor();
      if (!output.contains("Published stand-in client version " + version)) {
         fail(output);
      }
   }

   // stubs/site.sh with this test run's folder and port.
   static ProcessBuilder siteCommand(String... args) {
      ProcessBuilder builder = new ProcessBuilder("bash", "stubs/site.sh").redirectErrorStream(true);
      builder.command().addAll(List.of(args));
      // The script takes its folder and port from these environment variables.
      builder.environment().put("STUB_SITE_DIR", SITE.getPath());
      builder.environment().put("STUB_SITE_PORT", String.valueOf(port));
      return builder;
   }

   static File site(String path) {
      return new File(SITE, "www/" + path);
   }

   static File manifestFile() {
      return site("downloads/RSCRevived/Newest/desktop.json");
   }

   static String read(File file) throws Exception {
      // The text is trimmed, so a trailing newline does not break exact comparisons such as "1".
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
   }

   static void write(File file, String text) throws Exception {
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), text);
   }

   // Opens a launcher window whose user.home is the given folder, recording every status that it shows.
   void open(File userHome) throws Exception {
      // user.home is set before the launcher is built, so its cache resolves under this folder.
      // cache mirrors the folder the launcher is expected to use there.
      System.setProperty("user.home", userHome.getPath());
      this.cache = new File(userHome, ".rscrevived/launcher");
      this.statuses.clear();
      onEdt(() -> {
         this.launcher = new RSCRevivedLauncher();
         this.launcher.setVisible(true);
         // The status label is found by its initial text, so the lookup runs in the same
         // event-thread task as construction, before any status can change. The listener records
         // each change of the text property.
         JLabel status = (JLabel)find(c -> c instanceof JLabel && "Launcher ready.".equals(((JLabel)c).getText()));
         status.addPropertyChangeListener("text", e -> this.statuses.add((String)e.getNewValue()));
         this.launchButton = button("LAUNCH NOW");
         this.shownAtStart = texts();
         return null;
      });
      // The feed loads on its own thread; its status would otherwise land in the middle of a launch.
      waitFor("the feed to load or fail", () -> this.statuses.stream().anyMatch(s -> s.startsWith("Live launcher news loaded.") || s.startsWith("Using bundled launcher news.")));
   }

   // Clicks LAUNCH NOW and waits until the launcher has finished with it.
   void launch() throws Exception {
      click(this.launchButton);
      awaitIdle();
   }

   void awaitIdle() {
      // A launch counts as over when the button is enabled again, which relies on the launcher
      // disabling it while a launch runs.
      waitFor("the launch to end", () -> this.launchButton.isEnabled());
   }

   void click(AbstractButton button) throws Exception {
      // Clearing first means lastStatus and the contains checks see only this click's messages.
      this.statuses.clear();
      // invokeAndWait returns once the click handler has finished on the event thread.
      SwingUtilities.invokeAndWait(button::doClick);
   }

   String lastStatus() {
      return this.statuses.isEmpty() ? "" : this.statuses.get(this.statuses.size() - 1);
   }

   void waitForStatus(String prefix) {
      waitFor("a status starting " + prefix, () -> this.statuses.stream().anyMatch(s -> s.startsWith(prefix)));
   }

   // Texts of the labels, text areas and buttons in the launcher window.
   List<String> texts() throws Exception {
      return onEdt(() -> {
         List<String> texts = new ArrayList<>();
         for (Component component : components(c -> c instanceof JLabel || c instanceof JTextComponent || c instanceof AbstractButton)) {
            texts.add(component instanceof JLabel ? ((JLabel)component).getText() : component instanceof JTextComponent ? ((JTextComponent)component).getText() : ((AbstractButton)component).getText());
         }
         return texts;
      });
   }

   AbstractButton button(String text) {
      // Matches the exact text or an HTML text containing it in bold. For example, a button
      // reading "<html><b>Website</b>..." matches "Website".
      return (AbstractButton)find(c -> c instanceof AbstractButton && (text.equals(((AbstractButton)c).getText()) || ((AbstractButton)c).getText().contains("<b>" + text + "</b>")));
   }

   private Component find(Predicate<Component> test) {
      List<Component> found = components(test);
      // Exactly one match is required, so zero or duplicate matches fail the test.
      assertEquals(1, found.size(), "components found");
      return found.get(0);
   }

   private List<Component> components(Predicate<Component> test) {
      List<Component> found = new ArrayList<>();
      // The walk is depth-first with an explicit stack starting at the launcher frame. Results are
      // not in on-screen order, so callers only use contains checks.
      List<Component> open = new ArrayList<>(List.of(this.launcher));
      while (!open.isEmpty()) {
         Component component = open.remove(open.size() - 1);
         if (test.test(component)) {
            found.add(component);
         }
         if (component instanceof Container) {
            open.addAll(List.of(((Container)component).getComponents()));
         }
      }
      return found;
   }

   // Waits for the launcher's message dialog, closes it and returns its message.
   String closeDialog() throws Exception {
      waitFor("a dialog", () -> openDialog() != null);
      return onEdt(() -> {
         JDialog dialog = openDialog();
         // This relies on the JOptionPane being the first child of the dialog's content pane.
         JOptionPane pane = (JOptionPane)dialog.getContentPane().getComponent(0);
         dialog.dispose();
         return String.valueOf(pane.getMessage());
      });
   }

   private static JDialog openDialog() {
      for (Window window : Window.getWindows()) {
         // Returns the first showing dialog, or null while none is open.
         if (window instanceof JDialog && window.isShowing()) {
            return (JDialog)window;
         }
      }
      return null;
   }

   static long clientsRunning() {
      // A process whose command line is unavailable is given "" and so is not counted.
      return ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("PlayRSCRevived.jar")).count();
   }

   static void waitFor(String what, BooleanSupplier condition) {
      // Polls every 50 ms for up to 60 seconds, then fails the test naming what it waited for.
      long end = System.currentTimeMillis() + 60000L;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            throw new IllegalStateException(e);
         }
      }
   }

   static <T> T onEdt(Callable<T> task) throws Exception {
      // Runs directly when already on the event thread, because invokeAndWait cannot be called
      // from it.
      if (SwingUtilities.isEventDispatchThread()) {
         return task.call();
      }
      // The one-element array carries the result out of the Runnable.
      Object[] result = new Object[1];
      SwingUtilities.invokeAndWait(() -> {
         try {
            result[0] = task.call();
         } catch (Exception e) {
            // A checked exception is wrapped here, and invokeAndWait then rethrows it inside an
            // InvocationTargetException.
            throw new IllegalStateException(e);
         }
      });
      @SuppressWarnings("unchecked")
      T value = (T)result[0];
      return value;
   }

   // Calls one of the launcher's private methods (target null for a static one).
   static Object call(Object target, String name, Object... args) throws Throwable {
      // Picks the first declared method with that name and argument count. Overloads with equal
      // counts are not told apart.
      for (Method method : RSCRevivedLauncher.class.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            try {
               return method.invoke(target, args);
            } catch (InvocationTargetException e) {
               // The wrapper is unwrapped so the test sees the launcher's own exception.
               throw e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   static Object field(Object target, String name) throws Exception {
      // Looks only at fields declared by the target's runtime class, not at its superclasses.
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }
}
