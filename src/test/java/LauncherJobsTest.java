/*
 * Drives the launcher window end to end, with one test per job: news feed fallback, first install,
 * cached and offline launches, updates, forced re-download, the ten-client limit, link buttons,
 * and the self-test run as a separate java process. Most tests open a fresh window with the base
 * class's open, which waits for the feed to settle. They then launch through click or launch and
 * check the recorded statuses, the files written under the cache folder, and the child processes.
 * Before each test the base class republishes version 1 on a wiped site folder, so every test
 * starts from the same published client.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

// One test for each job of the launcher, through its window (or its --self-test) against the stand-ins.
class LauncherJobsTest extends LauncherTestBase {
   /**
    * The %d is the number of clients this window has opened. For example, the third launch in one
    * window expects "client 3/10", and the /10 matches the limit checked in
    * eleventhClientIsRefused.
    */
   static final String OPENED = "Opened RSCRevived client %d/10. Launcher stays open.";

   @Test
   void windowShowsTheBundledNewsThenTheLiveFeedOrKeepsTheBundledNews() throws Exception {
      open(home);
      // shownAtStart was captured right after the window was built, so it is expected to hold the
      // bundled news rather than the feed.
      assertTrue(shownAtStart.contains("COMBAT AND WILDERNESS"));
      waitForStatus("Live launcher news loaded.");
      List<String> shown = texts();
      assertTrue(shown.contains("STAND-IN SITE ONLINE"));
      assertTrue(shown.contains("Stand-in website feed: live news from the local test site."));
      assertTrue(shown.contains("This news comes from the stand-in website, not from the launcher's bundled text."));
      assertFalse(shown.contains("COMBAT AND WILDERNESS"));

      // Deleting the feed file makes the site answer 404 for it. The second window must then fall
      // back to the bundled news, and open's cleared statuses keep the first window's messages out
      // of the check.
      Files.delete(site("updates/launcher_content.json").toPath());
      open(home);
      waitForStatus("Using bundled launcher news. Website feed unavailable:");
      shown = texts();
      assertTrue(shown.contains("COMBAT AND WILDERNESS"));
      assertFalse(shown.contains("STAND-IN SITE ONLINE"));
   }

   @Test
   void firstLaunchDownloadsVerifiesAndInstallsTheClientWithItsDataAndStartsIt() throws Exception {
      open(home);
      launch();
      // click cleared statuses before this launch, so lastStatus is the final message of this
      // launch alone.
      assertEquals(String.format(OPENED, 1), lastStatus());
      assertEquals("OPEN ANOTHER CLIENT", launchButton.getText());
      assertTrue(statuses.contains("Verifying secure download..."));
      // The installed jar must match the served jar byte for byte.
      assertArrayEquals(Files.readAllBytes(site("downloads/PlayRSCRevived.jar").toPath()), Files.readAllBytes(new File(cache, "PlayRSCRevived.jar").toPath()));
      assertEquals("1", read(new File(cache, "PlayRSCRevived.version")));
      // The hash stored beside the jar must appear in the manifest written exactly as "sha256":
      // "<hex>", with one space after the colon.
      assertTrue(read(manifestFile()).contains("\"sha256\": \"" + read(new File(cache, "PlayRSCRevived.sha256")) + "\""));
      assertTrue(new File(cache, "Cache/.rscrevived-website-cache-md5").isFile());
      // Data files under the site's Newest/cache folder must land under Cache in the launcher
      // folder with the same content.
      assertEquals(read(site("downloads/RSCRevived/Newest/cache/video/Authentic_Landscape.orsc")), read(new File(cache, "Cache/video/Authentic_Landscape.orsc")));
      // Counts child processes whose command line names the client jar.
      assertEquals(1L, clientsRunning());
   }

   @Test
   void cachedClientOpensWithoutDownloadAndWhenTheWebsiteIsUnreachable() throws Exception {
      open(home);
      launch();
      File jar = new File(cache, "PlayRSCRevived.jar");
      // The jar's modification time is kept to prove the second launch did not rewrite it.
      long installed = jar.lastModified();
      launch();
      assertTrue(statuses.contains("Newest edition ready. Opening cached client."));
      assertFalse(statuses.stream().anyMatch(s -> s.startsWith("Downloading")));
      assertEquals(installed, jar.lastModified());
      assertEquals(String.format(OPENED, 2), lastStatus());

      // This kills the shared server; the next test's freshSite restarts it because the process is
      // no longer alive.
      stopSite();
      launch();
      assertTrue(statuses.contains("Website update check unavailable. Opening cached client."));
      assertEquals(String.format(OPENED, 3), lastStatus());

      // A different home has no cache folder, so with the site down the launch must fail and the
      // button must return to its idle text.
      open(new File(home, "no-cache"));
      launch();
      assertTrue(lastStatus().startsWith("Launch failed: Website update check failed and no cached client exists:"), lastStatus());
      assertEquals("LAUNCH NOW", launchButton.getText());
   }

   @Test
   void newerPublishedVersionShowsTheUpdateNoticeThenIsInstalled() throws Exception {
      open(home);
      launch();
      // Publishing version 2 after installing 1 makes the next launch see a newer version. The
      // notice dialog is closed between the click and awaitIdle.
      publish(2);
      click(launchButton);
      assertTrue(closeDialog().contains("Current: 1\nNewest: 2"));
      awaitIdle();
      assertEquals(String.format(OPENED, 2), lastStatus());
      assertEquals("2", read(new File(cache, "PlayRSCRevived.version")));
      assertArrayEquals(Files.readAllBytes(site("downloads/PlayRSCRevived.jar").toPath()), Files.readAllBytes(new File(cache, "PlayRSCRevived.jar").toPath()));
   }

   @Test
   void forceFreshDownloadClearsTheCacheAndDownloadsAgain() throws Exception {
      open(home);
      launch();
      AbstractButton forceFresh = button("Force fresh client download");
      click(forceFresh);
      launch();
      // The cache must be cleared before the new install, and the option must untick itself after
      // one use.
      assertTrue(statuses.indexOf("Local launcher cache cleared.") >= 0);
      assertTrue(statuses.indexOf("Newest edition installed.") > statuses.indexOf("Local launcher cache cleared."));
      assertEquals(String.format(OPENED, 2), lastStatus());
      assertFalse(forceFresh.isSelected());
   }

   @Test
   void eleventhClientIsRefused() throws Exception {
      open(home);
      // Each of the ten launches must report its own count, from 1 to 10.
      for (int i = 1; i <= 10; ++i) {
         launch();
         assertEquals(String.format(OPENED, i), lastStatus());
      }
      launch();
      assertEquals("Launch failed: The launcher already has 10 clients open. Close one before opening another.", lastStatus());
      // No client is closed during the test, so the count stays at ten after the refusal.
      assertEquals(10L, clientsRunning());
   }

   @Test
   void linkButtonsOpenTheLiveFeedsUrls() throws Exception {
      open(home);
      waitForStatus("Live launcher news loaded.");
      Map<String, String> links = new LinkedHashMap<>();
      links.put("Website", "https://www.classic-game.example/");
      links.put("Discord", "https://discord.gg/example-live");
      links.put("Forums", "https://www.classic-game.example/forum.php?live=1");
      links.put("News", "https://www.classic-game.example/news.php?live=1");
      links.put("Support", "https://www.classic-game.example/support.php?live=1");
      links.put("Store", "https://www.classic-game.example/subscription.php?live=1");
      links.put("READ FULL UPDATE", "https://www.classic-game.example/news.php?live=1");
      for (Map.Entry<String, String> link : links.entrySet()) {
         // invokeLater lets the test thread go on to closeDialog while the click shows its dialog
         // on the event thread.
         SwingUtilities.invokeLater(button(link.getKey())::doClick);
         assertEquals("Open this link in your browser:\n" + link.getValue(), closeDialog(), link.getKey());
      }
   }

   @Test
   void selfTestChecksTheManifestAgainstThePublicClient() throws Exception {
      // The original manifest text is kept so a copy with only the size changed can be written
      // later.
      String manifest = read(manifestFile());
      assertEquals("0 LAUNCHER_SELF_TEST_OK version=1 size=" + site("downloads/PlayRSCRevived.jar").length(), selfTest());
      write(manifestFile(), "{\"versionCode\": 1}");
      assertEquals("1 LAUNCHER_SELF_TEST_FAILED: Desktop manifest is incomplete.", selfTest());
      // Only the fileSize number is replaced, with 1, so the self-test must fail on the size check
      // alone.
      write(manifestFile(), manifest.replaceAll("\"fileSize\": \\d+", "\"fileSize\": 1"));
      assertEquals("1 LAUNCHER_SELF_TEST_FAILED: Manifest size does not match the public client.", selfTest());
   }

   // Runs the self-test as users do, in its own java process: "<exit code> <what it printed>".
   static String selfTest() throws Exception {
      // Reuses the running JVM's java executable, or falls back to java on the PATH.
      String java = ProcessHandle.current().info().command().orElse("java");
      // launcher.args is passed as a java @argfile, the same file freshSite turns into system
      // properties. Standard error is merged into the output.
      Process process = new ProcessBuilder(java, "@" + new File(SITE, "launcher.args").getPath(), "-cp", "target/classes", "RSCRevivedLauncher", "--self-test").redirectErrorStream(true).start();
      // All output is read before waitFor, and the result has the form "<exit code> <output>".
      String output = new String(process.getInputStream().readAllBytes()).trim();
      return process.waitFor() + " " + output;
   }
}
