import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

// The rules that the launcher's jobs rest on: what it refuses, and where it falls back.
class LauncherRulesTest extends LauncherTestBase {
   @Test
   void clientWhoseSha256DoesNotMatchIsRefusedAndNothingIsInstalled() throws Exception {
      // Any well-formed 64-digit hash that differs from the jar's will do.
      write(manifestFile(), read(manifestFile()).replaceAll("\"sha256\": \"\\w+\"", "\"sha256\": \"" + "0".repeat(64) + "\""));
      open(home);
      launch();
      assertEquals("Launch failed: Desktop update SHA-256 did not match.", lastStatus());
      // Nothing is left behind, not even a partial download.
      assertEquals(0, cache.list().length);
   }

   @Test
   void gameDataFileWhoseMd5DoesNotMatchIsRefusedAndTheDataComesFromTheClientJar() throws Exception {
      // Changing the file after publish makes its md5 differ from the cache manifest. The 43594
      // read below is then the copy bundled in the jar.
      write(site("downloads/RSCRevived/Newest/cache/port.txt"), "1\n");
      open(home);
      launch();
      assertTrue(statuses.contains("Website game data unavailable. Checking bundled data..."));
      assertEquals("Opened RSCRevived client 1/10. Launcher stays open.", lastStatus());
      assertEquals("43594", read(new File(cache, "Cache/port.txt")));
      assertFalse(new File(cache, "Cache/port.txt.part").exists());
      assertFalse(new File(cache, "Cache/.rscrevived-website-cache-md5").exists());
      assertTrue(new File(cache, "Cache/.rscrevived-client-cache-sha256").isFile());
   }

   @Test
   void cacheManifestPathsOutsideTheCacheFolderAreRefused() throws Throwable {
      // Each manifest line is the md5, a space, then the path.
      String md5 = "0123456789abcdef0123456789abcdef ";
      // Absolute, parent, nested parent, backslash and drive-relative paths must all be refused.
      for (String path : List.of("/etc/passwd", "..", "../escape.txt", "video/../../escape.txt", "..\\escape.txt", "C:escape.txt")) {
         assertThrows(SecurityException.class, () -> call(null, "parseCacheManifest", md5 + path + "\n"), path);
      }
      assertEquals(1, ((List<?>)call(null, "parseCacheManifest", md5 + "video/Authentic_Landscape.orsc\n")).size());
   }

   @Test
   void onlyHttpsUrlsOfTheSiteAreAllowed() throws Throwable {
      for (String url : List.of("http://classic-game.example/PlayRSCRevived.jar", "https://evil.example/PlayRSCRevived.jar", "https://classic-game.example.evil.example/PlayRSCRevived.jar")) {
         assertThrows(SecurityException.class, () -> call(null, "validateApprovedUrl", url), url);
      }
      // An explicit port on the site's host is accepted, since no exception is thrown.
      call(null, "validateApprovedUrl", "https://www.classic-game.example:8443/downloads/PlayRSCRevived.jar");
   }

   @Test
   void manifestFallsBackFromNewestToPastToLegacy() throws Throwable {
      String manifest = read(manifestFile());
      Files.delete(manifestFile().toPath());
      File past = site("downloads/RSCRevived/Past/desktop.json");
      // Each copy gets its own versionCode, so the result shows which file was read.
      write(past, manifest.replace("\"versionCode\": 1", "\"versionCode\": 7"));
      write(site("updates/desktop.json"), manifest.replace("\"versionCode\": 1", "\"versionCode\": 8"));
      open(home);
      assertEquals("7", field(call(launcher, "fetchManifest"), "version"));
      Files.delete(past.toPath());
      assertEquals("8", field(call(launcher, "fetchManifest"), "version"));
   }
}
