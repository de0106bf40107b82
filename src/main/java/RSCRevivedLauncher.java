/*
 * Runs a desktop launcher window that keeps a game client jar and its data files current in a
 * per-user cache, shows news, and starts clients as separate Java processes. The constructor
 * builds the Swing window from bundled content, then a background thread swaps in live content.
 * Pressing launch starts a worker thread that runs ensureNewestClient, then launchClient, which
 * extracts or downloads data files and starts the jar. Worker threads report progress only through
 * status, which posts to the event thread, and the list of started processes is guarded by the
 * launcher's own lock. Running with --self-test skips the window and only checks that the
 * published manifest matches the served client size.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * The launcher frame: it holds the cache file locations, the widgets that worker threads update
 * through status, and the list of client processes it has started.
 */
public final class RSCRevivedLauncher extends JFrame {
   /**
    * Sent as the version part of the User-Agent header on every request made by open.
    */
   private static final String LAUNCHER_VERSION = "5.0.4";
   /**
    * Text shown in the version panel of the hero area; it plays no part in update checks.
    */
   private static final String DISPLAY_VERSION = "v1.01";
   /**
    * The three manifest addresses are tried in this order by fetchManifest, and each can be
    * replaced at startup with the matching system property.
    */
   private static final String MANIFEST_URL = System.getProperty("rscrevived.desktopManifest", "https://classic-game.example/downloads/RSCRevived/Newest/desktop.json");
   private static final String PAST_MANIFEST_URL = System.getProperty("rscrevived.pastDesktopManifest", "https://classic-game.example/downloads/RSCRevived/Past/desktop.json");
   private static final String LEGACY_MANIFEST_URL = System.getProperty("rscrevived.legacyDesktopManifest", "https://classic-game.example/updates/desktop.json");
   private static final String CONTENT_URL = System.getProperty("rscrevived.launcherContent", "https://classic-game.example/updates/launcher_content.json");
   /**
    * Base addresses for the game data files, tried in array order by updateClientDataFromWebsite;
    * each passes through normalizeBaseUrl so it ends with a slash before file names are appended.
    */
   private static final String[] CACHE_BASE_URLS = new String[]{
      normalizeBaseUrl(System.getProperty("rscrevived.cacheBaseUrl", "https://classic-game.example/downloads/RSCRevived/Newest/cache/")),
      normalizeBaseUrl(System.getProperty("rscrevived.pastCacheBaseUrl", "https://classic-game.example/downloads/RSCRevived/Past/cache/")),
      normalizeBaseUrl(System.getProperty("rscrevived.legacyCacheBaseUrl", "https://classic-game.example/downloads/rscrevived_cache_43594/"))
   };
   /**
    * Resolved under the user's home directory in the constructor, so every user gets a separate
    * cache.
    */
   private static final String CACHE_DIR_NAME = ".rscrevived" + File.separator + "launcher";
   private static final String GAME_JAR_NAME = "PlayRSCRevived.jar";
   /**
    * Name of the file, inside the client data folder, that records the SHA-256 of the last data
    * manifest that was fully applied.
    */
   private static final String CACHE_MARKER_NAME = ".rscrevived-website-cache-md5";
   private static final int CONNECT_TIMEOUT_MS = 10000;
   private static final int READ_TIMEOUT_MS = 30000;
   /**
    * Upper bound checked by checkClientLimit and shown as the denominator in the "client N/10"
    * status text.
    */
   private static final int MAX_OPEN_CLIENTS = 10;
   /**
    * Root of the launcher cache; the client jar, its version and hash files, partial downloads,
    * and the data folder all live here.
    */
   private final File cacheDir;
   private final File gameJar;
   /**
    * Holds the manifest version of the installed jar, compared with the newest manifest version to
    * decide whether to download.
    */
   private final File versionFile;
   /**
    * Holds the expected SHA-256 of the installed jar, taken from the manifest at install time.
    */
   private final File hashFile;
   /**
    * Processes started by this launcher; read and changed only inside synchronized methods, so the
    * download thread and the event thread see a consistent list.
    */
   private final List launchedClients;
   private final JLabel statusLabel;
   private final JProgressBar progress;
   private final JButton launchButton;
   private final JCheckBox forceFreshDownload;
   private final JPanel newsList;
   private final JTextArea taglineText;
   private final JTextArea messageText;
   /**
    * The three images stay null when the resource is missing or unreadable, and each painter draws
    * a fallback in that case.
    */
   private BufferedImage background;
   private BufferedImage wordmark;
   private BufferedImage icon;
   /**
    * Starts as the bundled defaults and is replaced on the event thread once the live feed is
    * parsed; button clicks read it to resolve link targets.
    */
   private LauncherContent content;

   /**
    * Only an exact first argument of --self-test selects the check mode; any other arguments open
    * the window.
    */
   public static void main(String[] args) {
      // A failing self-test prints a tagged line and exits with status 1, while a passing one
      // returns normally, so scripts can rely on the exit code.
      if (args != null && args.length > 0 && "--self-test".equals(args[0])) {
         try {
            runSelfTest();
         } catch (Throwable e) {
            System.err.println("LAUNCHER_SELF_TEST_FAILED: " + safe(e));
            System.exit(1);
         }

      } else {
         try {
            // A look-and-feel failure is ignored, leaving the default Swing look in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
         } catch (Throwable e) {
         }

         // The frame is created on the event dispatch thread, as Swing requires for building and
         // showing components.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               (new RSCRevivedLauncher()).setVisible(true);
            }
         });
      }
   }

   /**
    * Fetches the newest manifest and checks that it names a version, a download address and a
    * positive size, then compares the size with the server's Content-Length.
    */
   private static void runSelfTest() throws Exception {
      String manifest = httpGet(MANIFEST_URL + "?t=" + System.currentTimeMillis());
      // A missing or non-numeric versionCode gives 0, which becomes the text "0" and fails the
      // completeness check below.
      String versionCode = String.valueOf(longField(manifest, "versionCode", 0L));
      // Download address keys are tried in the same order as parseManifest uses: downloadUrl, then
      // jarUrl, then url.
      String downloadUrl = stringField(manifest, "downloadUrl", "");
      if (downloadUrl.length() == 0) {
         downloadUrl = stringField(manifest, "jarUrl", "");
      }

      if (downloadUrl.length() == 0) {
         downloadUrl = stringField(manifest, "url", "");
      }

      // fileSize wins over size; with neither present the size is 0 and the manifest counts as
      // incomplete.
      long size = longField(manifest, "fileSize", longField(manifest, "size", 0L));
      if (!"0".equals(versionCode) && downloadUrl.length() != 0 && size > 0L) {
         // Appends a timestamp parameter with "&" if the address already has a query, otherwise
         // "?", so caches do not answer; open validates the address and throws on a non-2xx
         // status.
         HttpURLConnection connection = open(downloadUrl + (downloadUrl.indexOf('?') >= 0 ? "&" : "?") + "launcherSelfTest=" + System.currentTimeMillis());
         long remoteSize = connection.getContentLengthLong();
         connection.disconnect();
         // A server that sends no Content-Length reports -1, which passes this check; only a
         // known, different length fails.
         if (remoteSize > 0L && remoteSize != size) {
            throw new IllegalStateException("Manifest size does not match the public client.");
         } else {
            System.out.println("LAUNCHER_SELF_TEST_OK version=" + versionCode + " size=" + size);
         }
      } else {
         throw new IllegalStateException("Desktop manifest is incomplete.");
      }
   }

   /**
    * Order matters: images load first so the icon can be set, content holds defaults before the
    * text blocks and link buttons read it, and the live fetch starts only after the window is
    * built.
    */
   public RSCRevivedLauncher() {
      super("RSCRevived Launcher");
      // For example a home of /home/ana gives /home/ana/.rscrevived/launcher on Linux.
      this.cacheDir = new File(System.getProperty("user.home"), CACHE_DIR_NAME);
      this.gameJar = new File(this.cacheDir, GAME_JAR_NAME);
      this.versionFile = new File(this.cacheDir, "PlayRSCRevived.version");
      this.hashFile = new File(this.cacheDir, "PlayRSCRevived.sha256");
      this.launchedClients = new ArrayList();
      // Buttons built in buildRoot capture URLs from this default content; LauncherContent.linkUrl
      // later maps them to the live values.
      this.content = LauncherContent.defaults();
      this.loadImages();
      if (this.icon != null) {
         this.setIconImage(this.icon);
      }

      this.statusLabel = label("Launcher ready.", 12, new Color(218, 231, 255), Font.BOLD);
      this.progress = new JProgressBar(0, 100);
      this.progress.setStringPainted(true);
      this.progress.setString("Ready");
      this.progress.setForeground(new Color(72, 211, 142));
      this.progress.setBackground(new Color(12, 21, 35));
      this.progress.setBorder(BorderFactory.createLineBorder(new Color(93, 126, 170, 120)));
      this.launchButton = new BigLaunchButton("LAUNCH NOW");
      this.launchButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            RSCRevivedLauncher.this.launchAsync();
         }
      });
      this.forceFreshDownload = new JCheckBox("Force fresh client download");
      this.forceFreshDownload.setOpaque(false);
      this.forceFreshDownload.setForeground(new Color(192, 207, 232));
      this.forceFreshDownload.setFont(new Font("Arial", Font.BOLD, 12));
      this.forceFreshDownload.setAlignmentX(Component.LEFT_ALIGNMENT);
      this.newsList = new NewsListPanel();
      this.newsList.setOpaque(false);
      this.newsList.setLayout(new BoxLayout(this.newsList, BoxLayout.Y_AXIS));
      this.taglineText = textBlock(this.content.tagline, 14, new Color(244, 211, 122));
      this.messageText = textBlock(this.content.message, 14, new Color(224, 235, 252));
      this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      this.setMinimumSize(new Dimension(1080, 660));
      this.setSize(1240, 740);
      this.setLocationRelativeTo(null);
      // The window opens maximized; the size set above becomes the restored size.
      this.setExtendedState(JFrame.MAXIMIZED_BOTH);
      this.setContentPane(this.buildRoot());
      // Fills the news list from the default content so the panel is never empty while the live
      // feed loads.
      this.refreshContent();
      this.loadLiveContentAsync();
   }

   /**
    * Lays out the window as a background panel around one glass shell: hero on top, launch and
    * news columns side by side, status footer at the bottom.
    */
   private JComponent buildRoot() {
      BackgroundPanel root = new BackgroundPanel();
      root.setLayout(new BorderLayout());
      root.setBorder(new EmptyBorder(16, 18, 16, 18));
      JPanel shell = glassPanel(new BorderLayout(16, 16), 22, true);
      shell.setBorder(new EmptyBorder(18, 20, 16, 20));
      root.add(shell, BorderLayout.CENTER);
      shell.add(this.buildHero(), BorderLayout.NORTH);
      // One row with two equal columns and a 16-pixel gap, so both columns always get the same
      // width.
      JPanel columns = new JPanel(new GridLayout(1, 2, 16, 0));
      columns.setOpaque(false);
      columns.add(this.buildLaunchColumn());
      columns.add(this.buildNewsColumn());
      shell.add(columns, BorderLayout.CENTER);
      shell.add(this.buildFooter(), BorderLayout.SOUTH);
      return root;
   }

   private JComponent buildHero() {
      JPanel hero = new JPanel(new BorderLayout(18, 0));
      hero.setOpaque(false);
      LogoPanel logo = new LogoPanel();
      logo.setPreferredSize(new Dimension(500, 132));
      hero.add(logo, BorderLayout.CENTER);
      JPanel versionPanel = glassPanel(new GridLayout(3, 1, 0, 4), 14, false);
      versionPanel.setBorder(new EmptyBorder(14, 16, 14, 16));
      versionPanel.setPreferredSize(new Dimension(230, 132));
      versionPanel.add(label("DESKTOP LAUNCHER", 12, new Color(125, 199, 255), Font.BOLD));
      JLabel versionLabel = label(DISPLAY_VERSION, 18, Color.WHITE, Font.BOLD);
      versionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      versionPanel.add(versionLabel);
      versionPanel.add(textBlock("Auto-updates the game client", 12, new Color(185, 200, 225)));
      hero.add(versionPanel, BorderLayout.EAST);
      return hero;
   }

   /**
    * Builds the left column: title, launch button and fresh-download checkbox on top, the painted
    * dashboard in the middle, and three link buttons at the bottom.
    */
   private JComponent buildLaunchColumn() {
      JPanel column = glassPanel(new BorderLayout(14, 14), 18, false);
      column.setBorder(new EmptyBorder(18, 18, 18, 18));
      JPanel header = new JPanel();
      header.setOpaque(false);
      header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
      header.add(kicker("PLAY"));
      header.add(label("Enter Game", 32, Color.WHITE, Font.BOLD));
      header.add(Box.createVerticalStrut(8));
      header.add(textBlock("The launcher checks the website, verifies the newest desktop client, and opens the game from your local RSCRevived cache.", 14, new Color(202, 216, 239)));
      header.add(Box.createVerticalStrut(18));
      header.add(this.launchButton);
      header.add(Box.createVerticalStrut(10));
      header.add(this.forceFreshDownload);
      column.add(header, BorderLayout.NORTH);
      column.add(this.buildLaunchDashboard(), BorderLayout.CENTER);
      JPanel links = new JPanel(new GridLayout(1, 3, 8, 0));
      links.setOpaque(false);
      // These buttons keep the default URLs from this moment; clicks resolve them against whatever
      // content is current.
      links.add(new SmallButton("Website", this.content.websiteUrl));
      links.add(new SmallButton("Discord", this.content.discordUrl));
      links.add(new SmallButton("Forums", this.content.forumUrl));
      column.add(links, BorderLayout.SOUTH);
      return column;
   }

   /**
    * Builds the right column: heading, tagline and message text, a button for the full news page,
    * and the scrollable list of news cards.
    */
   private JComponent buildNewsColumn() {
      JPanel column = glassPanel(new BorderLayout(14, 14), 18, false);
      column.setBorder(new EmptyBorder(18, 18, 18, 18));
      JPanel header = new JPanel(new BorderLayout(10, 8));
      header.setOpaque(false);
      JPanel headerText = new JPanel();
      headerText.setOpaque(false);
      headerText.setLayout(new BoxLayout(headerText, BoxLayout.Y_AXIS));
      headerText.add(kicker("LIVE NEWS"));
      headerText.add(label("Updates", 28, Color.WHITE, Font.BOLD));
      headerText.add(Box.createVerticalStrut(5));
      headerText.add(this.taglineText);
      headerText.add(Box.createVerticalStrut(10));
      headerText.add(this.messageText);
      header.add(headerText, BorderLayout.CENTER);
      JPanel buttonHolder = new JPanel(new BorderLayout());
      buttonHolder.setOpaque(false);
      buttonHolder.setBorder(new EmptyBorder(18, 2, 0, 0));
      buttonHolder.add(new WebsiteButton("READ FULL UPDATE", this.content.newsUrl), BorderLayout.NORTH);
      header.add(buttonHolder, BorderLayout.EAST);
      column.add(header, BorderLayout.NORTH);
      // The news list implements Scrollable to follow the viewport width, so cards wrap their text
      // instead of scrolling sideways.
      JScrollPane scrollPane = new JScrollPane(this.newsList);
      scrollPane.setOpaque(false);
      scrollPane.getViewport().setOpaque(false);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      // Matches the 18-pixel unit increment that the news panel itself reports.
      scrollPane.getVerticalScrollBar().setUnitIncrement(18);
      column.add(scrollPane, BorderLayout.CENTER);
      return column;
   }

   private JComponent buildLaunchDashboard() {
      JPanel holder = new JPanel(new BorderLayout());
      holder.setOpaque(false);
      holder.setBorder(new EmptyBorder(18, 0, 18, 0));
      LaunchDashboardPanel dashboard = new LaunchDashboardPanel();
      holder.add(dashboard, BorderLayout.CENTER);
      return holder;
   }

   private JComponent buildFooter() {
      JPanel footer = new JPanel(new BorderLayout(12, 0));
      footer.setOpaque(false);
      JPanel statusPanel = glassPanel(new BorderLayout(10, 8), 14, false);
      statusPanel.setBorder(new EmptyBorder(10, 12, 10, 12));
      statusPanel.add(this.statusLabel, BorderLayout.NORTH);
      statusPanel.add(this.progress, BorderLayout.CENTER);
      footer.add(statusPanel, BorderLayout.CENTER);
      JPanel links = new JPanel(new GridLayout(1, 3, 8, 0));
      links.setOpaque(false);
      links.add(new SmallButton("News", this.content.newsUrl));
      links.add(new SmallButton("Support", this.content.supportUrl));
      links.add(new SmallButton("Store", this.content.storeUrl));
      footer.add(links, BorderLayout.EAST);
      return footer;
   }

   /**
    * Copies the current content into the tagline, message and news list; it must run on the event
    * thread because it changes live components.
    */
   private void refreshContent() {
      this.taglineText.setText(this.content.tagline);
      this.messageText.setText(this.content.message);
      // Removing all cards first means repeated calls rebuild the list rather than append
      // duplicates.
      this.newsList.removeAll();

      for(int i = 0; i < this.content.news.size(); ++i) {
         NewsItem item = (NewsItem)this.content.news.get(i);
         this.newsList.add(this.newsCard(item.title, item.date, item.body));
         // A 10-pixel spacer goes between cards but not after the last one; with four items the
         // list holds four cards and three spacers.
         if (i + 1 < this.content.news.size()) {
            this.newsList.add(Box.createVerticalStrut(10));
         }
      }

      // revalidate lays the rebuilt list out again and repaint redraws it, since removeAll and add
      // do not do both by themselves.
      this.newsList.revalidate();
      this.newsList.repaint();
   }

   private JComponent newsCard(String title, String date, String body) {
      JPanel card = glassPanel(new BorderLayout(10, 8), 14, false);
      card.setBorder(new EmptyBorder(13, 14, 13, 14));
      JPanel header = new JPanel(new BorderLayout(8, 0));
      header.setOpaque(false);
      header.add(label(title, 16, Color.WHITE, Font.BOLD), BorderLayout.CENTER);
      header.add(label(date, 11, new Color(244, 211, 122), Font.BOLD), BorderLayout.EAST);
      card.add(header, BorderLayout.NORTH);
      card.add(textBlock(body, 13, new Color(198, 213, 236)), BorderLayout.CENTER);
      return card;
   }

   /**
    * Builds a two-line HTML button that opens the given URL; title and subtitle are escaped so
    * markup characters in them show as text.
    */
   private JComponent linkCard(String title, String subtitle, final String url) {
      LinkCardButton button = new LinkCardButton("<html><span style='color:#ffffff;'><b>" + escapeHtml(title) + "</b></span><br><span style='font-size:10px;color:#c7d5eb;'>" + escapeHtml(subtitle) + "</span></html>");
      button.setHorizontalAlignment(SwingConstants.LEFT);
      button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      button.setBorder(new EmptyBorder(12, 14, 12, 14));
      button.setFocusPainted(false);
      button.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            RSCRevivedLauncher.this.openUrl(url);
         }
      });
      return button;
   }

   /**
    * Downloads and parses the live content on a daemon thread so a slow or failing server never
    * blocks the window or keeps the JVM alive at exit.
    */
   private void loadLiveContentAsync() {
      Thread thread = new Thread(new Runnable() {
         public void run() {
            try {
               // A timestamp query parameter makes each request distinct so intermediary caches do
               // not return an old feed.
               final LauncherContent liveContent = LauncherContent.fromJson(RSCRevivedLauncher.httpGet(RSCRevivedLauncher.CONTENT_URL + "?t=" + System.currentTimeMillis()));
               // The new content is installed on the event thread, because refreshContent changes
               // Swing components.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     RSCRevivedLauncher.this.content = liveContent;
                     RSCRevivedLauncher.this.refreshContent();
                     RSCRevivedLauncher.this.status("Live launcher news loaded.", 0);
                  }
               });
            } catch (Throwable e) {
               // Any failure, including a parse error, leaves the bundled content in place and
               // only reports it in the status line.
               RSCRevivedLauncher.this.status("Using bundled launcher news. Website feed unavailable: " + RSCRevivedLauncher.safe(e), 0);
            }

         }
      }, "RSCRevived-launcher-news");
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * Runs the whole update-and-start sequence on a daemon thread so downloads and hashing never
    * freeze the window.
    */
   private void launchAsync() {
      // Disabling the button first keeps a second click from starting a parallel download into the
      // same files; it is enabled again only at the end of the worker.
      this.launchButton.setEnabled(false);
      Thread thread = new Thread(new Runnable() {
         public void run() {
            try {
               // Checking the limit before any download avoids fetching a client that could not be
               // opened anyway.
               RSCRevivedLauncher.this.checkClientLimit();
               // The checkbox is read from the worker thread; clearing the cache here forces
               // ensureNewestClient to download because no jar or version file remains.
               if (RSCRevivedLauncher.this.forceFreshDownload.isSelected()) {
                  RSCRevivedLauncher.this.clearClientCache();
               }

               File jar = RSCRevivedLauncher.this.ensureNewestClient();
               RSCRevivedLauncher.this.launchClient(jar);
            } catch (Throwable e) {
               RSCRevivedLauncher.this.status("Launch failed: " + RSCRevivedLauncher.safe(e), 0);
            }

            // Runs whether the launch succeeded or failed, so the button is always enabled again
            // and the checkbox cleared.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  RSCRevivedLauncher.this.forceFreshDownload.setSelected(false);
                  // With at least one started client still alive the label invites opening
                  // another; otherwise it returns to the first-launch text.
                  RSCRevivedLauncher.this.launchButton.setText(RSCRevivedLauncher.this.activeClientCount() > 0 ? "OPEN ANOTHER CLIENT" : "LAUNCH NOW");
                  RSCRevivedLauncher.this.launchButton.setEnabled(true);
               }
            });
         }
      }, "RSCRevived-launcher-download");
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * Returns a jar ready to start, downloading the newest one when the cached jar's recorded
    * version or hash differs from the manifest. If no manifest can be fetched, an existing cached
    * jar is used as is; with no cached jar the launch fails.
    */
   private File ensureNewestClient() throws Exception {
      // The cache folder must exist before any part file or marker can be written into it.
      if (!this.cacheDir.exists() && !this.cacheDir.mkdirs()) {
         throw new IllegalStateException("Unable to create launcher cache: " + this.cacheDir);
      } else {
         ManifestData manifest = null;

         try {
            manifest = this.fetchManifest();
         } catch (Throwable e) {
            // A non-empty cached jar is enough to play offline; an empty file counts as missing.
            if (this.gameJar.isFile() && this.gameJar.length() > 0L) {
               this.status("Website update check unavailable. Opening cached client.", 100);
               return this.gameJar;
            }

            throw new IllegalStateException("Website update check failed and no cached client exists: " + safe(e));
         }

         // readFile returns the trimmed first line, or an empty string when the file is absent, so
         // a fresh cache never matches.
         String cachedVersion = readFile(this.versionFile).trim();
         String cachedHash = readFile(this.hashFile).trim();
         // An empty manifest version never counts as a match, which always leads to a download.
         boolean versionMatches = manifest.version.length() > 0 && manifest.version.equals(cachedVersion);
         // When the manifest gives no SHA-256 the stored hash is ignored and only the version
         // decides.
         boolean hashMatches = manifest.sha256.length() == 0 || manifest.sha256.equalsIgnoreCase(cachedHash);
         if (this.gameJar.isFile() && this.gameJar.length() > 0L && versionMatches && hashMatches) {
            this.status("Newest edition ready. Opening cached client.", 100);
            return this.gameJar;
         } else {
            // The update notice is shown only when replacing an existing jar; a first install
            // downloads without a dialog.
            if (this.gameJar.isFile() && this.gameJar.length() > 0L) {
               this.showClientUpdateNotice(manifest, cachedVersion);
            }

            // Downloading into a separate part file keeps the current jar usable until the new one
            // is fully written and verified.
            File partFile = new File(this.cacheDir, "PlayRSCRevived.jar.part");
            deleteQuietly(partFile);
            this.status("Downloading newest edition...", 5);
            this.download(manifest.url, partFile, manifest.size);
            // The hash check runs only when the manifest has one, and a mismatch deletes the part
            // file so it cannot be installed later.
            if (manifest.sha256.length() > 0) {
               this.status("Verifying secure download...", 88);
               String downloadedHash = sha256(partFile);
               if (!manifest.sha256.equalsIgnoreCase(downloadedHash)) {
                  deleteQuietly(partFile);
                  throw new SecurityException("Desktop update SHA-256 did not match.");
               }
            }

            // A second size check on the finished file; a manifest size of 0 skips it.
            if (manifest.size > 0L && partFile.length() != manifest.size) {
               deleteQuietly(partFile);
               throw new IllegalStateException("Desktop update size mismatch.");
            } else {
               // The previous jar is renamed to a timestamped name rather than deleted, which also
               // works when a running client still holds it open on systems that allow renaming;
               // if renaming fails it is deleted.
               File oldJar = new File(this.cacheDir, "PlayRSCRevived.old." + System.currentTimeMillis() + ".jar");
               if (this.gameJar.exists() && !this.gameJar.renameTo(oldJar)) {
                  deleteQuietly(this.gameJar);
               }

               // renameTo can fail, for example across file systems or when the target is locked,
               // so the bytes are copied instead and the part file removed.
               if (!partFile.renameTo(this.gameJar)) {
                  copyFile(partFile, this.gameJar);
                  deleteQuietly(partFile);
               }

               // The markers are written only after the jar is in place, so an interruption before
               // this point keeps the older version text and the next launch downloads again.
               writeFile(this.versionFile, manifest.version);
               writeFile(this.hashFile, manifest.sha256);
               this.status("Newest edition installed.", 100);
               return this.gameJar;
            }
         }
      }
   }

   /**
    * Shows an information dialog naming the cached and newest versions; it waits until the user
    * closes it, so the download starts only afterwards.
    */
   private void showClientUpdateNotice(ManifestData manifest, String cachedVersion) {
      final String current = cachedVersion != null && cachedVersion.trim().length() != 0 ? cachedVersion.trim() : "unknown";
      final String title = manifest.required ? "Required Client Update" : "Client Update";
      final String message = (manifest.required ? "A required RSCRevived client update is ready." : "A newer RSCRevived client is ready.") + "\n\nCurrent: " + current + "\nNewest: " + manifest.version + "\n\nThe launcher will install it before opening the game.";

      try {
         // The dialog must be shown on the event thread; from the worker thread invokeAndWait both
         // moves it there and blocks until it is dismissed.
         if (SwingUtilities.isEventDispatchThread()) {
            JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
         } else {
            // Errors from the dialog, including interruption of the waiting thread, are swallowed
            // so the update goes ahead anyway.
            SwingUtilities.invokeAndWait(new Runnable() {
               public void run() {
                  JOptionPane.showMessageDialog(RSCRevivedLauncher.this, message, title, JOptionPane.INFORMATION_MESSAGE);
               }
            });
         }
      } catch (Throwable e) {
      }

   }

   /**
    * Tries the newest, then the past, then the legacy manifest; any exception, including a
    * rejected download address in parseManifest, moves on to the next, and only the last one's
    * exception reaches the caller.
    */
   private ManifestData fetchManifest() throws Exception {
      try {
         return this.parseManifest(httpGet(MANIFEST_URL + "?t=" + System.currentTimeMillis()), MANIFEST_URL);
      } catch (Exception e) {
         try {
            return this.parseManifest(httpGet(PAST_MANIFEST_URL + "?t=" + System.currentTimeMillis()), PAST_MANIFEST_URL);
         } catch (Exception e2) {
            return this.parseManifest(httpGet(LEGACY_MANIFEST_URL + "?t=" + System.currentTimeMillis()), LEGACY_MANIFEST_URL);
         }
      }
   }

   /**
    * Builds a ManifestData from loose JSON text using the regex field readers; missing keys fall
    * back to defaults, and the result always has a non-empty version and address.
    */
   private ManifestData parseManifest(String json, String sourceUrl) throws Exception {
      ManifestData manifest = new ManifestData();
      long versionCode = longField(json, "versionCode", 0L);
      String versionName = stringField(json, "versionName", "");
      // A positive numeric versionCode wins; for example versionCode 42 with versionName "1.2"
      // gives the version "42", while versionCode 0 gives "1.2".
      manifest.version = versionCode > 0L ? String.valueOf(versionCode) : versionName;
      // Address keys are tried in order downloadUrl, jarUrl, url, with a built-in address as the
      // last resort.
      manifest.url = stringField(json, "downloadUrl", "");
      if (manifest.url.length() == 0) {
         manifest.url = stringField(json, "jarUrl", "");
      }

      if (manifest.url.length() == 0) {
         manifest.url = stringField(json, "url", "");
      }

      if (manifest.url.length() == 0) {
         manifest.url = "https://classic-game.example/downloads/PlayRSCRevived.jar";
      }

      manifest.sha256 = stringField(json, "sha256", "");
      // fileSize is preferred and size is used only when fileSize is absent; both missing gives 0,
      // which turns off the size checks.
      manifest.size = longField(json, "fileSize", longField(json, "size", 0L));
      // required is read first and mandatory only as its fallback; the flag only changes the
      // wording of the update notice.
      manifest.required = booleanField(json, "required", booleanField(json, "mandatory", false));
      // The chosen address must pass the host and protocol check here, which makes fetchManifest
      // fall back to the next manifest when it fails.
      validateApprovedUrl(manifest.url);
      // With neither version field present the current time is used, so the version text is never
      // empty.
      if (manifest.version.length() == 0) {
         manifest.version = String.valueOf(System.currentTimeMillis());
      }

      return manifest;
   }

   /**
    * Prepares the data folder, then tries each Java executable in turn until one starts the jar as
    * a separate process, which is then recorded in the client list.
    */
   private void launchClient(File jar) throws Exception {
      // Data must be in place before the game starts, because the client runs with the jar's
      // folder as its working directory.
      this.ensureClientDataExtracted(jar);
      this.status("Opening RSCRevived...", 100);
      // The limit is checked again because clients may have been opened or closed while the data
      // was being prepared.
      this.checkClientLimit();
      IOException lastError = null;
      // Candidates come in preference order, so the first Java that starts wins.
      List candidates = javaLaunchCandidates();

      for(int i = 0; i < candidates.size(); ++i) {
         String java = (String)candidates.get(i);

         try {
            // The system properties tell the client it was started by the launcher and should not
            // update itself.
            ProcessBuilder builder = new ProcessBuilder(new String[]{java, "-Drscrevived.launcher=true", "-Drscrevived.disableSelfUpdater=true", "-jar", jar.getAbsolutePath()});
            // The jar's folder becomes the working directory, which places the Cache folder
            // created beside it under the client's current directory.
            builder.directory(jar.getParentFile());
            int clientNumber = this.registerClient(builder.start());
            this.status("Opened RSCRevived client " + clientNumber + "/" + MAX_OPEN_CLIENTS + ". Launcher stays open.", 100);
            return;
         } catch (IOException e) {
            lastError = e;
            this.status("Java failed: " + java + " - trying another Java...", 0);
         }
      }

      throw new IOException("Unable to start Java. Tried: " + candidates, lastError);
   }

   /**
    * Makes sure the Cache folder beside the jar has the game data, preferring the per-file
    * download from the website and otherwise unpacking the Cache/ entries bundled in the jar.
    * Unpacking is skipped when the required files exist and the marker holds the jar's current
    * SHA-256.
    */
   private void ensureClientDataExtracted(File jar) throws Exception {
      if (jar != null && jar.isFile()) {
         File baseDir = jar.getParentFile();
         File dataDir = new File(baseDir, "Cache");
         if (!dataDir.exists() && !dataDir.mkdirs()) {
            throw new IOException("Unable to create client data folder: " + dataDir);
         } else {
            try {
               // The website path returns true or throws; a successful run still falls through to
               // unpacking if the three required files are not all present.
               if (this.updateClientDataFromWebsite(dataDir) && hasRequiredClientData(dataDir)) {
                  this.status("Game ready.", 96);
                  return;
               }
            } catch (Throwable e) {
               this.status("Website game data unavailable. Checking bundled data...", 92);
            }

            // Fall back to the data bundled inside the client jar.
            File markerFile = new File(dataDir, ".rscrevived-client-cache-sha256");
            // Hashing the jar keys the marker to this exact jar, so a new jar triggers unpacking
            // once and later launches skip it.
            String jarHash = sha256(jar);
            // readFile trims the marker line and writeFile appended a newline, so the stored hash
            // compares equal to the fresh one.
            if (hasRequiredClientData(dataDir) && jarHash.equalsIgnoreCase(readFile(markerFile))) {
               return;
            } else {
               this.status("Preparing game...", 92);
               ZipFile zip = new ZipFile(jar);
               Throwable zipError = null;

               try {
                  Enumeration entries = zip.entries();

                  while(entries.hasMoreElements()) {
                     ZipEntry entry = (ZipEntry)entries.nextElement();
                     String name = entry.getName();
                     // Only entries below Cache/ are unpacked, and the bare Cache/ folder entry
                     // itself is skipped since the folder already exists.
                     if (name.startsWith("Cache/") && name.length() > "Cache/".length()) {
                        // Entry names use forward slashes, so they are turned into local
                        // separators before being resolved against the jar's folder.
                        File target = new File(baseDir, name.replace('/', File.separatorChar));
                        // An entry that resolves outside the jar's folder, such as one containing
                        // "../", stops the whole unpack with an error.
                        if (!isSafeChild(baseDir, target)) {
                           throw new SecurityException("Unsafe client data entry: " + name);
                        }

                        if (entry.isDirectory()) {
                           if (!target.exists() && !target.mkdirs()) {
                              throw new IOException("Unable to create client data folder: " + target);
                           }
                        } else {
                           File parent = target.getParentFile();
                           if (parent != null && !parent.exists() && !parent.mkdirs()) {
                              throw new IOException("Unable to create client data folder: " + parent);
                           }

                           InputStream input = zip.getInputStream(entry);
                           Throwable inputError = null;

                           try {
                              copyStream(input, target);
                           } catch (Throwable e) {
                              inputError = e;
                              throw e;
                           } finally {
                              if (input != null) {
                                 if (inputError != null) {
                                    try {
                                       input.close();
                                    } catch (Throwable e) {
                                       inputError.addSuppressed(e);
                                    }
                                 } else {
                                    input.close();
                                 }
                              }

                           }
                        }
                     }
                  }
               } catch (Throwable e) {
                  zipError = e;
                  throw e;
               } finally {
                  if (zip != null) {
                     if (zipError != null) {
                        try {
                           zip.close();
                        } catch (Throwable e) {
                           zipError.addSuppressed(e);
                        }
                     } else {
                        zip.close();
                     }
                  }

               }

               // The marker is written only after every entry was copied, so an unpack that fails
               // midway runs again on the next launch.
               writeFile(markerFile, jarHash);
               this.status("Game ready.", 96);
            }
         }
      } else {
         throw new IOException("Game client jar is missing.");
      }
   }

   /**
    * Tries each cache base address in array order and returns on the first that completes; an
    * exception from one address moves to the next.
    */
   private boolean updateClientDataFromWebsite(File dataDir) throws Exception {
      this.status("Checking game data...", 90);
      Exception lastError = null;

      for(int i = 0; i < CACHE_BASE_URLS.length; ++i) {
         try {
            return this.updateClientDataFromWebsite(dataDir, CACHE_BASE_URLS[i]);
         } catch (Exception e) {
            lastError = e;
         }
      }

      // The last failure is rethrown; the generic message is used only when there were no base
      // addresses to try.
      throw lastError == null ? new IOException("No cache release is available.") : lastError;
   }

   /**
    * Brings every file listed in the address's MD5.SUM up to date, downloading only files that are
    * missing or whose MD5 differs, then records the manifest's SHA-256 in the marker file.
    */
   private boolean updateClientDataFromWebsite(File dataDir, String baseUrl) throws Exception {
      // The manifest text comes back with every line ending turned into a single newline by
      // httpGet, which is the text later hashed for the marker.
      String manifestText = httpGet(baseUrl + "MD5.SUM?t=" + System.currentTimeMillis());
      List entries = parseCacheManifest(manifestText);
      if (entries.isEmpty()) {
         throw new IOException("Website cache manifest was empty.");
      } else {
         for(int i = 0; i < entries.size(); ++i) {
            CacheEntry entry = (CacheEntry)entries.get(i);
            File target = new File(dataDir, entry.path.replace('/', File.separatorChar));
            if (!isSafeChild(dataDir, target)) {
               throw new SecurityException("Unsafe website cache entry: " + entry.path);
            }

            // An existing file with a matching MD5 is left alone, so a second run over an
            // up-to-date folder downloads nothing.
            if (!target.isFile() || !entry.md5.equalsIgnoreCase(md5(target))) {
               File parent = target.getParentFile();
               if (parent != null && !parent.exists() && !parent.mkdirs()) {
                  throw new IOException("Unable to create client data folder: " + parent);
               }

               // The part file sits in the same folder as its target so the rename below stays
               // within one directory.
               File partFile = new File(parent == null ? dataDir : parent, target.getName() + ".part");
               deleteQuietly(partFile);
               String fileUrl = baseUrl + encodeCachePath(entry.path) + "?t=" + System.currentTimeMillis();
               this.downloadCacheFile(fileUrl, partFile, i + 1, entries.size());
               String downloadedMd5 = md5(partFile);
               if (!entry.md5.equalsIgnoreCase(downloadedMd5)) {
                  deleteQuietly(partFile);
                  throw new SecurityException("Website cache MD5 did not match: " + entry.path);
               }

               // The old file is removed first because renameTo may refuse to overwrite an
               // existing target on some platforms.
               if (target.exists() && !target.delete()) {
                  throw new IOException("Unable to replace client data file: " + target);
               }

               if (!partFile.renameTo(target)) {
                  copyFile(partFile, target);
                  deleteQuietly(partFile);
               }
            }
         }

         // Reached only when every entry matched or was replaced; a failure midway leaves the
         // files already updated in place and writes no marker.
         writeFile(new File(dataDir, CACHE_MARKER_NAME), sha256Text(manifestText));
         return true;
      }
   }

   /**
    * True only when the two connection text files and the landscape file all exist as regular
    * files; their contents are not checked.
    */
   private static boolean hasRequiredClientData(File dataDir) {
      return (new File(dataDir, "ip.txt")).isFile() && (new File(dataDir, "port.txt")).isFile() && (new File(dataDir, "video" + File.separator + "Authentic_Landscape.orsc")).isFile();
   }

   // Parses "<md5> <relative path>" lines, rejecting absolute or traversing paths.
   private static List parseCacheManifest(String text) throws Exception {
      // A null manifest gives an empty list, which the caller treats as an error.
      ArrayList entries = new ArrayList();
      if (text == null) {
         return entries;
      } else {
         String[] lines = text.split("\\r?\\n");

         for(int i = 0; i < lines.length; ++i) {
            String line = "";
            if (lines[i] != null) {
               line = lines[i].trim();
            }

            if (line.length() != 0) {
               // Splitting on the first run of whitespace keeps spaces inside the path; for
               // example "<32 hex digits>  video/a b.orsc" gives the path "video/a b.orsc".
               String[] parts = line.split("\\s+", 2);
               // Lines that do not start with exactly 32 hex digits followed by a path are skipped
               // without an error.
               if (parts.length == 2 && parts[0].matches("[0-9a-fA-F]{32}")) {
                  String path = parts[1].trim().replace('\\', '/');
                  // Any unsafe path rejects the whole manifest rather than only its line; a colon
                  // is refused so drive-letter paths such as C:x cannot be used.
                  if (path.length() == 0 || path.startsWith("/") || path.indexOf(':') >= 0 || path.equals("..") || path.startsWith("../") || path.contains("/../")) {
                     throw new SecurityException("Unsafe website cache path: " + path);
                  }

                  // Hashes are stored in lower case, although the comparisons later ignore case
                  // anyway.
                  entries.add(new CacheEntry(path, parts[0].toLowerCase(Locale.US)));
               }
            }
         }

         return entries;
      }
   }

   /**
    * Streams one data file into the target, forces it to disk, and then reports progress within
    * the 90 to 95 percent band.
    */
   private void downloadCacheFile(String url, File target, int index, int total) throws Exception {
      HttpURLConnection connection = open(url);
      InputStream input = new BufferedInputStream(connection.getInputStream());
      FileOutputStream output = new FileOutputStream(target);

      try {
         byte[] buffer = new byte[65536];

         int read;
         while((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }

         output.getFD().sync();
      } finally {
         try {
            input.close();
         } finally {
            output.close();
            connection.disconnect();
         }
      }

      // The band holds five steps; for example file 3 of 10 gives 90 + 15/10 = 91, and file 10 of
      // 10 gives 95. Math.max guards against a zero index or total.
      int percent = 90 + (int)Math.min(5L, Math.max(1, index) * 5L / Math.max(1, total));
      this.status("Updating game data... " + index + "/" + total, percent);
   }

   /**
    * Throws when the number of still-running clients has reached the limit; closed clients are
    * pruned first so they do not count.
    */
   private synchronized void checkClientLimit() {
      this.pruneClosedClients();
      if (this.launchedClients.size() >= MAX_OPEN_CLIENTS) {
         throw new IllegalStateException("The launcher already has " + MAX_OPEN_CLIENTS + " clients open. Close one before opening another.");
      }
   }

   /**
    * Adds a started process and returns the new count, used as its display number; with three
    * running, the new one is reported as 4/10.
    */
   private synchronized int registerClient(Process process) {
      this.pruneClosedClients();
      this.launchedClients.add(process);
      return this.launchedClients.size();
   }

   /**
    * Used by the worker thread's final step to choose the launch button's label.
    */
   private synchronized int activeClientCount() {
      this.pruneClosedClients();
      return this.launchedClients.size();
   }

   /**
    * Not synchronized itself; every caller is a synchronized method, which keeps the list change
    * under the launcher's lock.
    */
   private void pruneClosedClients() {
      // Walking from the end means removing an element does not shift the ones still to be
      // checked.
      for(int i = this.launchedClients.size() - 1; i >= 0; --i) {
         Process process = (Process)this.launchedClients.get(i);
         if (process == null || !process.isAlive()) {
            this.launchedClients.remove(i);
         }
      }

   }

   /**
    * Removes the jar, its part file and both marker files so the next ensureNewestClient must
    * download; the Cache data folder and renamed old jars are kept.
    */
   private void clearClientCache() {
      deleteQuietly(new File(this.cacheDir, "PlayRSCRevived.jar.part"));
      deleteQuietly(this.gameJar);
      deleteQuietly(this.versionFile);
      deleteQuietly(this.hashFile);
      this.status("Local launcher cache cleared.", 0);
   }

   /**
    * Streams the client download into the target and reports progress between 5 and 85 percent,
    * then fails and deletes the file if the byte count differs from a known expected size.
    */
   private void download(String url, File target, long expectedSize) throws Exception {
      HttpURLConnection connection = open(url);
      long downloaded = 0L;
      // The manifest size is preferred; otherwise Content-Length is used, and when that is unknown
      // (-1) no percentage is reported during the download.
      long totalSize = expectedSize > 0L ? expectedSize : connection.getContentLengthLong();
      InputStream input = new BufferedInputStream(connection.getInputStream());
      FileOutputStream output = new FileOutputStream(target);

      try {
         byte[] buffer = new byte[65536];

         int read;
         while((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            downloaded += read;
            if (totalSize > 0L) {
               // Maps the download onto 5 to 85 percent; for example 500,000 of 1,000,000 bytes
               // gives 5 + 40 = 45.
               int percent = 5 + (int)Math.min(80L, downloaded * 80L / totalSize);
               this.status("Downloading newest edition... " + Math.min(100, percent) + "%", percent);
            }
         }

         // sync forces the bytes to disk before the stream closes, so the later hash and rename
         // see the complete file.
         output.getFD().sync();
      } finally {
         try {
            input.close();
         } finally {
            output.close();
            connection.disconnect();
         }

      }

      // The count compares bytes actually read, which catches a connection that ended early
      // without an error.
      if (expectedSize > 0L && downloaded != expectedSize) {
         deleteQuietly(target);
         throw new IllegalStateException("Download size did not match website manifest.");
      }
   }

   /**
    * Can be called from any thread: the update is posted to the event thread, and posts run in
    * order so the last message stays visible.
    */
   private void status(final String message, final int percent) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            RSCRevivedLauncher.this.statusLabel.setText(message);
            RSCRevivedLauncher.this.progress.setValue(Math.max(0, Math.min(100, percent)));
            // Values of 0 or less show the word Ready instead of a percentage, although the bar
            // itself is clamped to 0 to 100.
            RSCRevivedLauncher.this.progress.setString(percent > 0 ? percent + "%" : "Ready");
         }
      });
   }

   /**
    * A blank or null URL opens the site's home page; when the desktop cannot browse, nothing
    * happens, and any failure shows the URL in a dialog for manual copying.
    */
   private void openUrl(String url) {
      try {
         if (url == null || url.trim().length() == 0) {
            url = "https://classic-game.example";
         }

         if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().browse(new URI(url));
         }
      } catch (Throwable e) {
         JOptionPane.showMessageDialog(this, "Open this link in your browser:\n" + url, "RSCRevived", JOptionPane.INFORMATION_MESSAGE);
      }

   }

   private void loadImages() {
      this.background = this.loadImage("assets/rscrevived_loaded.jpg");
      this.wordmark = this.loadImage("assets/rscrevived_wordmark.png");
      this.icon = this.loadImage("assets/rscrevived_icon.png");
   }

   /**
    * Reads a classpath image and returns null when the resource is missing or any read or close
    * error occurs.
    */
   private BufferedImage loadImage(String resource) {
      try {
         InputStream input = RSCRevivedLauncher.class.getClassLoader().getResourceAsStream(resource);
         Throwable readError = null;

         BufferedImage image;
         try {
            // ImageIO.read also returns null for data it cannot decode, which callers treat like a
            // missing image.
            image = input == null ? null : ImageIO.read(input);
         } catch (Throwable e) {
            readError = e;
            throw e;
         } finally {
            if (input != null) {
               if (readError != null) {
                  try {
                     input.close();
                  } catch (Throwable e) {
                     readError.addSuppressed(e);
                  }
               } else {
                  input.close();
               }
            }

         }

         return image;
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Opens a GET connection with timeouts and no-cache headers after checking the address, and
    * returns it only for a 2xx status.
    */
   private static HttpURLConnection open(String url) throws Exception {
      // The check runs before any network traffic, so a rejected address never connects.
      validateApprovedUrl(url);
      HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache, no-store");
      connection.setRequestProperty("Pragma", "no-cache");
      connection.setRequestProperty("User-Agent", "RSCRevived-Launcher/" + LAUNCHER_VERSION);
      // getResponseCode sends the request, so timeouts and HTTP errors surface here rather than
      // when the body is read.
      int responseCode = connection.getResponseCode();
      if (responseCode >= 200 && responseCode < 300) {
         return connection;
      } else {
         throw new IllegalStateException("HTTP " + responseCode);
      }
   }

   /**
    * Reads the whole response as UTF-8 text, closing the reader and disconnecting even when
    * reading fails.
    */
   private static String httpGet(String url) throws Exception {
      HttpURLConnection connection = open(url);
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

      String result;
      try {
         StringBuilder builder = new StringBuilder();

         String line;
         // readLine drops line endings and each line gets a single newline, so CRLF responses come
         // back with LF endings and always end with a newline when not empty.
         while((line = reader.readLine()) != null) {
            builder.append(line).append('\n');
         }

         result = builder.toString();
      } finally {
         try {
            reader.close();
         } finally {
            connection.disconnect();
         }
      }

      return result;
   }

   // Only HTTPS requests to the project host are permitted.
   private static void validateApprovedUrl(String url) throws Exception {
      // A malformed address throws MalformedURLException, which the callers treat like any other
      // failure.
      URL parsed = new URL(url);
      // The host is lower-cased so a mixed-case host name compares equal to the allowed names.
      String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.US);
      // Both the bare host and its www form are allowed, and only over the https protocol; any
      // other port or path on those hosts passes.
      if (!"https".equalsIgnoreCase(parsed.getProtocol()) || !"classic-game.example".equals(host) && !"www.classic-game.example".equals(host)) {
         throw new SecurityException("Only classic-game.example HTTPS downloads are allowed.");
      }
   }

   /**
    * Returns Java executables in preference order: the running JVM, JAVA_HOME, then on Windows
    * each folder under Program Files\Java, and finally the bare command names looked up on PATH.
    */
   private static List javaLaunchCandidates() {
      // A linked set keeps insertion order and drops duplicates, for example when JAVA_HOME points
      // at the running JVM.
      LinkedHashSet candidates = new LinkedHashSet();
      addJavaHomeCandidates(candidates, System.getProperty("java.home"));
      addJavaHomeCandidates(candidates, System.getenv("JAVA_HOME"));
      // On Windows javaw.exe is listed before java.exe, so a client normally starts without a
      // console window.
      if (isWindows()) {
         addJavaInstallCandidates(candidates, System.getenv("ProgramFiles"));
         addJavaInstallCandidates(candidates, System.getenv("ProgramFiles(x86)"));
         candidates.add("javaw.exe");
         candidates.add("java.exe");
      } else {
         candidates.add("java");
      }

      return new ArrayList(candidates);
   }

   /**
    * Adds the windowed and console executables from a Java home's bin folder, but only those that
    * exist as files; blank homes are ignored.
    */
   private static void addJavaHomeCandidates(Set candidates, String javaHome) {
      if (javaHome != null && javaHome.trim().length() != 0) {
         File binDir = new File(javaHome.trim(), "bin");
         // Outside Windows both names are "java", and the set keeps just one entry for it.
         File windowedJava = new File(binDir, isWindows() ? "javaw.exe" : "java");
         File consoleJava = new File(binDir, isWindows() ? "java.exe" : "java");
         if (windowedJava.isFile()) {
            candidates.add(windowedJava.getAbsolutePath());
         }

         if (consoleJava.isFile()) {
            candidates.add(consoleJava.getAbsolutePath());
         }

      }
   }

   /**
    * Treats each subfolder of the Program Files Java folder as a Java home; a missing or
    * unreadable folder yields null from listFiles and adds nothing.
    */
   private static void addJavaInstallCandidates(Set candidates, String programFiles) {
      if (programFiles != null && programFiles.trim().length() != 0) {
         File[] installs = (new File(programFiles, "Java")).listFiles();
         if (installs != null) {
            for(int i = 0; i < installs.length; ++i) {
               if (installs[i].isDirectory()) {
                  addJavaHomeCandidates(candidates, installs[i].getAbsolutePath());
               }
            }

         }
      }
   }

   /**
    * Any os.name containing "win" in any case counts as Windows.
    */
   private static boolean isWindows() {
      return System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win");
   }

   /**
    * Copies a file byte for byte, replacing the target's content, and forces the result to disk
    * before closing.
    */
   private static void copyFile(File source, File target) throws Exception {
      FileInputStream input = new FileInputStream(source);
      FileOutputStream output = new FileOutputStream(target);

      try {
         byte[] buffer = new byte[65536];

         int read;
         while((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }

         output.getFD().sync();
      } finally {
         try {
            input.close();
         } finally {
            output.close();
         }

      }

   }

   /**
    * Writes the whole stream into the target, truncating any existing file; the caller still owns
    * and closes the input stream.
    */
   private static void copyStream(InputStream input, File target) throws Exception {
      FileOutputStream output = new FileOutputStream(target, false);
      Throwable writeError = null;

      try {
         byte[] buffer = new byte[65536];

         int read;
         while((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }

         output.getFD().sync();
      } catch (Throwable e) {
         writeError = e;
         throw e;
      } finally {
         if (output != null) {
            if (writeError != null) {
               try {
                  output.close();
               } catch (Throwable e) {
                  writeError.addSuppressed(e);
               }
            } else {
               output.close();
            }
         }

      }

   }

   // Guards against path traversal out of the parent directory.
   private static boolean isSafeChild(File parent, File child) throws IOException {
      // Canonical paths resolve "..", "." and symbolic links, so the comparison is made on real
      // locations.
      String parentPath = parent.getCanonicalPath();
      String childPath = child.getCanonicalPath();
      // The appended separator keeps a sibling with a shared prefix out; for example
      // /home/a/Cache2 is not a child of /home/a/Cache.
      return childPath.equals(parentPath) || childPath.startsWith(parentPath + File.separator);
   }

   /**
    * Hashes the file in 64 KB chunks and returns the digest as 64 lower-case hex digits.
    */
   private static String sha256(File file) throws Exception {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      FileInputStream input = new FileInputStream(file);
      Throwable readError = null;

      try {
         byte[] buffer = new byte[65536];

         int read;
         while((read = input.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
         }
      } catch (Throwable e) {
         readError = e;
         throw e;
      } finally {
         if (input != null) {
            if (readError != null) {
               try {
                  input.close();
               } catch (Throwable e) {
                  readError.addSuppressed(e);
               }
            } else {
               input.close();
            }
         }

      }

      StringBuilder builder = new StringBuilder(64);
      byte[] hash = digest.digest();

      for(int i = 0; i < hash.length; ++i) {
         // Masking with 255 turns a signed byte into 0 to 255, so the byte -1 prints as "ff"
         // rather than a negative number.
         builder.append(String.format(Locale.US, "%02x", hash[i] & 255));
      }

      return builder.toString();
   }

   /**
    * Hashes the UTF-8 bytes of the text, treating null as empty, and returns lower-case hex.
    */
   private static String sha256Text(String text) throws Exception {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      String value = text == null ? "" : text;
      digest.update(value.getBytes("UTF-8"));
      return hex(digest.digest());
   }

   /**
    * Hashes the file in 64 KB chunks and returns 32 lower-case hex digits, the form used in the
    * cache manifest.
    */
   private static String md5(File file) throws Exception {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      FileInputStream input = new FileInputStream(file);
      Throwable readError = null;

      try {
         byte[] buffer = new byte[65536];

         int read;
         while((read = input.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
         }
      } catch (Throwable e) {
         readError = e;
         throw e;
      } finally {
         if (input != null) {
            if (readError != null) {
               try {
                  input.close();
               } catch (Throwable e) {
                  readError.addSuppressed(e);
               }
            } else {
               input.close();
            }
         }

      }

      return hex(digest.digest());
   }

   /**
    * Each byte becomes exactly two lower-case hex digits, so the output is twice as long as the
    * input.
    */
   private static String hex(byte[] bytes) {
      StringBuilder builder = new StringBuilder(bytes.length * 2);

      for(int i = 0; i < bytes.length; ++i) {
         builder.append(String.format(Locale.US, "%02x", bytes[i] & 255));
      }

      return builder.toString();
   }

   /**
    * A blank or missing address falls back to the built-in legacy cache address, and a trailing
    * slash is added so file names can be appended directly.
    */
   private static String normalizeBaseUrl(String url) {
      String value = url != null && url.trim().length() != 0 ? url.trim() : "https://classic-game.example/downloads/rscrevived_cache_43594/";
      return value.endsWith("/") ? value : value + "/";
   }

   /**
    * Percent-encodes each path segment on its own so the slashes between segments survive; for
    * example "video/My File.orsc" becomes "video/My%20File.orsc".
    */
   private static String encodeCachePath(String path) throws Exception {
      String[] segments = path.replace('\\', '/').split("/");
      StringBuilder builder = new StringBuilder();

      for(int i = 0; i < segments.length; ++i) {
         if (i > 0) {
            builder.append('/');
         }

         // URLEncoder uses form encoding, where a space becomes "+", so that is replaced with %20;
         // a literal plus was already encoded as %2B and is not affected.
         builder.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
      }

      return builder.toString();
   }

   /**
    * Returns only the first line, trimmed, or an empty string when the file is missing, unreadable
    * or empty; callers treat the empty string as no stored value.
    */
   private static String readFile(File file) {
      if (file != null && file.isFile()) {
         try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            Throwable readError = null;

            String result;
            try {
               String line = reader.readLine();
               result = line == null ? "" : line.trim();
            } catch (Throwable e) {
               readError = e;
               throw e;
            } finally {
               if (reader != null) {
                  if (readError != null) {
                     try {
                        reader.close();
                     } catch (Throwable e) {
                        readError.addSuppressed(e);
                     }
                  } else {
                     reader.close();
                  }
               }

            }

            return result;
         } catch (Throwable e) {
            return "";
         }
      } else {
         return "";
      }
   }

   /**
    * Replaces the file with the text plus a newline, creating parent folders when needed, and
    * forces it to disk before closing.
    */
   private static void writeFile(File file, String text) throws Exception {
      if (file.getParentFile() != null && !file.getParentFile().exists()) {
         file.getParentFile().mkdirs();
      }

      FileOutputStream output = new FileOutputStream(file, false);
      Throwable writeError = null;

      try {
         String value = text == null ? "" : text;
         output.write(value.getBytes("UTF-8"));
         // The trailing newline is harmless on read because readFile trims the line it returns.
         output.write('\n');
         output.getFD().sync();
      } catch (Throwable e) {
         writeError = e;
         throw e;
      } finally {
         if (output != null) {
            if (writeError != null) {
               try {
                  output.close();
               } catch (Throwable e) {
                  writeError.addSuppressed(e);
               }
            } else {
               output.close();
            }
         }

      }

   }

   /**
    * Deletes when the file exists and ignores both the result and any exception, so callers can
    * use it on paths that may not exist.
    */
   private static void deleteQuietly(File file) {
      try {
         if (file != null && file.exists()) {
            file.delete();
         }
      } catch (Throwable e) {
      }

   }

   // Minimal regex-based JSON field lookups.
   private static long longField(String json, String key, long fallback) {
      // Matches the first "key": followed by digits anywhere in the text; a negative number or a
      // quoted number does not match and gives the fallback.
      Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*(\\d+)").matcher(json);
      if (!matcher.find()) {
         return fallback;
      } else {
         try {
            // A digit run too long for a long makes parseLong throw, which also gives the
            // fallback.
            return Long.parseLong(matcher.group(1));
         } catch (Throwable e) {
            return fallback;
         }
      }
   }

   /**
    * Finds the first quoted string value for the key anywhere in the text, even inside nested
    * objects, and returns it unescaped and trimmed.
    */
   private static String stringField(String json, String key, String fallback) {
      // The value pattern accepts any escaped character or any character except a quote, so an
      // escaped quote inside the value does not end the match.
      Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"").matcher(json);
      return matcher.find() ? unescape(matcher.group(1)).trim() : fallback;
   }

   /**
    * Matches true or false in any case; the case-insensitive flag also lets the key itself match
    * in any case.
    */
   private static boolean booleanField(String json, String key, boolean fallback) {
      Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE).matcher(json);
      return matcher.find() ? Boolean.parseBoolean(matcher.group(1)) : fallback;
   }

   /**
    * Collects news objects whose keys appear exactly in the order title, body, date with string
    * values; objects in another order or with extra keys are skipped.
    */
   private static List newsItems(String json) {
      ArrayList items = new ArrayList();
      // Because each object must close right after the date value, an item carrying a fourth field
      // is not matched at all.
      Matcher matcher = Pattern.compile("\\{\\s*\\\"title\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"\\s*,\\s*\\\"body\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"\\s*,\\s*\\\"date\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"\\s*\\}").matcher(json);

      while(matcher.find()) {
         items.add(new NewsItem(unescape(matcher.group(1)), unescape(matcher.group(2)), unescape(matcher.group(3))));
      }

      return items;
   }

   /**
    * Replaces the common JSON escape sequences one kind after another; a null input gives an empty
    * string.
    */
   private static String unescape(String text) {
      if (text == null) {
         return "";
      } else {
         text = text.replace("\\/", "/");
         text = text.replace("\\\"", "\"");
         text = text.replace("\\\\", "\\");
         text = text.replace("\\n", "\n");
         text = text.replace("\\r", "\r");
         text = text.replace("\\t", "\t");
         return text;
      }
   }

   /**
    * Escapes the characters that matter in Swing HTML labels, with the ampersand first so the
    * entities added afterwards are not escaped again.
    */
   private static String escapeHtml(String text) {
      if (text == null) {
         return "";
      } else {
         text = text.replace("&", "&amp;");
         text = text.replace("<", "&lt;");
         text = text.replace(">", "&gt;");
         text = text.replace("\"", "&quot;");
         return text;
      }
   }

   /**
    * Prefers the exception's trimmed message and falls back to its toString when the message is
    * null or blank.
    */
   private static String safe(Throwable error) {
      String message = error == null ? "" : error.getMessage();
      return message != null && message.trim().length() != 0 ? message.trim() : String.valueOf(error);
   }

   private static JLabel kicker(String text) {
      JLabel label = label(text, 11, new Color(125, 199, 255), Font.BOLD);
      label.setBorder(new EmptyBorder(0, 0, 6, 0));
      return label;
   }

   /**
    * Creates a left-aligned Arial label, the alignment making it line up with the other items in
    * vertical box layouts.
    */
   private static JLabel label(String text, int size, Color color, int style) {
      JLabel label = new JLabel(text);
      label.setForeground(color);
      label.setFont(new Font("Arial", style, size));
      label.setAlignmentX(Component.LEFT_ALIGNMENT);
      return label;
   }

   /**
    * Creates a read-only, non-focusable, word-wrapping text area with a transparent background,
    * used as a multi-line label.
    */
   private static JTextArea textBlock(String text, int size, Color color) {
      JTextArea area = new JTextArea(text);
      area.setOpaque(false);
      area.setEditable(false);
      area.setFocusable(false);
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
      area.setForeground(color);
      area.setFont(new Font("Arial", Font.BOLD, size));
      area.setBorder(BorderFactory.createEmptyBorder());
      area.setAlignmentX(Component.LEFT_ALIGNMENT);
      // The height cap keeps box layouts from stretching the text area to fill the remaining
      // vertical space.
      area.setMaximumSize(new Dimension(10000, 86));
      return area;
   }

   /**
    * Builds GridBagConstraints with only the grid cell and weights set; every other field keeps
    * its default.
    */
   private static GridBagConstraints gbc(int gridx, int gridy, double weightx, double weighty) {
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = gridx;
      constraints.gridy = gridy;
      constraints.weightx = weightx;
      constraints.weighty = weighty;
      return constraints;
   }

   /**
    * Wraps a GlassPanel with the given layout; radius sets the corner rounding and strong the
    * opacity.
    */
   private static JPanel glassPanel(LayoutManager layout, int radius, boolean strong) {
      GlassPanel panel = new GlassPanel(radius, strong);
      panel.setLayout(layout);
      return panel;
   }

   /**
    * Paints the whole window background: the background image scaled to cover the panel, dark
    * gradients on top, and a grid of faint lines.
    */
   private final class BackgroundPanel extends JPanel {
      BackgroundPanel() {
         this.setOpaque(true);
      }

      /**
       * Painting uses a copy of the graphics context so hints and paints set here do not leak into
       * child components.
       */
      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D)graphics.create();
         g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         int width = this.getWidth();
         int height = this.getHeight();
         if (RSCRevivedLauncher.this.background != null) {
            // The larger of the two ratios makes the image cover the panel and crop the overflow;
            // a 1920x1080 image in a 1240x740 panel scales by about 0.685 to about 1316 wide,
            // drawn at x = -38 so it stays centred.
            double scale = Math.max((double)width / RSCRevivedLauncher.this.background.getWidth(), (double)height / RSCRevivedLauncher.this.background.getHeight());
            int scaledWidth = (int)Math.ceil(RSCRevivedLauncher.this.background.getWidth() * scale);
            int scaledHeight = (int)Math.ceil(RSCRevivedLauncher.this.background.getHeight() * scale);
            g.drawImage(RSCRevivedLauncher.this.background, (width - scaledWidth) / 2, (height - scaledHeight) / 2, scaledWidth, scaledHeight, null);
         } else {
            g.setColor(new Color(5, 9, 16));
            g.fillRect(0, 0, width, height);
         }

         // A nearly opaque gradient darkens the image so text in the glass panels stays readable.
         g.setPaint(new GradientPaint(0.0F, 0.0F, new Color(3, 8, 15, 230), width, height, new Color(17, 4, 9, 226)));
         g.fillRect(0, 0, width, height);
         g.setPaint(new GradientPaint(0.0F, 0.0F, new Color(72, 211, 142, 32), width, 0.0F, new Color(125, 199, 255, 8)));
         g.fillRect(0, 0, width, Math.max(120, height / 5));
         g.setColor(new Color(244, 211, 122, 22));

         // Starting at minus the height makes the diagonals, each spanning one height
         // horizontally, also cover the lower-left corner.
         for(int x = -height; x < width + height; x += 38) {
            g.drawLine(x, height, x + height, 0);
         }

         g.setColor(new Color(125, 199, 255, 18));
         g.setStroke(new BasicStroke(1.0F));

         for(int y = 28; y < height; y += 38) {
            g.drawLine(0, y, width, y);
         }

         g.setColor(new Color(72, 211, 142, 70));
         g.drawLine(0, 37, width, 37);
         g.setColor(new Color(125, 199, 255, 48));
         g.drawLine(0, height - 2, width, height - 2);
         g.dispose();
      }
   }

   /**
    * A transparent panel that paints its own rounded translucent fill, a faint outline and a top
    * highlight before its children draw.
    */
   private static final class GlassPanel extends JPanel {
      private final int radius;
      private final boolean strong;

      GlassPanel(int radius, boolean strong) {
         this.radius = radius;
         this.strong = strong;
         this.setOpaque(false);
      }

      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D)graphics.create();
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         // Strong panels are more opaque, 210 instead of 164 out of 255.
         int alpha = this.strong ? 210 : 164;
         g.setColor(new Color(5, 11, 20, alpha));
         g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), this.radius, this.radius);
         g.setColor(new Color(255, 255, 255, this.strong ? 34 : 24));
         g.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, this.radius, this.radius);
         g.setColor(this.strong ? new Color(125, 199, 255, 36) : new Color(72, 211, 142, 24));
         g.drawLine(this.radius / 2, 1, Math.max(this.radius / 2, this.getWidth() - this.radius / 2), 1);
         g.dispose();
         // The panel is not opaque, so the super call paints no background over the custom fill.
         super.paintComponent(graphics);
      }
   }

   /**
    * A purely painted status card with a heading, four text chips and, when tall enough, a
    * check-verify-open diagram; it shows fixed text and holds no state.
    */
   private static final class LaunchDashboardPanel extends JPanel {
      LaunchDashboardPanel() {
         this.setOpaque(false);
         this.setPreferredSize(new Dimension(420, 250));
         this.setMinimumSize(new Dimension(240, 130));
      }

      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D)graphics.create();
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         int width = this.getWidth();
         int height = this.getHeight();
         int radius = 16;
         g.setPaint(new GradientPaint(0.0F, 0.0F, new Color(7, 18, 30, 202), width, height, new Color(8, 31, 37, 178)));
         g.fillRoundRect(0, 0, width - 1, height - 1, radius, radius);
         g.setColor(new Color(125, 199, 255, 55));
         g.drawRoundRect(0, 0, width - 1, height - 1, radius, radius);
         g.setColor(new Color(125, 199, 255, 18));

         for(int x = 12; x < width; x += 28) {
            g.drawLine(x, 10, x + Math.max(26, height / 3), height - 10);
         }

         g.setColor(new Color(72, 211, 142, 42));
         g.drawLine(18, Math.max(44, height / 2), width - 18, Math.max(44, height / 2));
         g.setColor(new Color(244, 211, 122, 35));
         g.drawLine(18, height - 22, width - 18, height - 22);
         g.setFont(new Font("Arial", Font.BOLD, 12));
         g.setColor(new Color(125, 199, 255));
         g.drawString("LAUNCH SYSTEM", 18, 25);
         g.setFont(new Font("Arial", Font.BOLD, 19));
         g.setColor(Color.WHITE);
         g.drawString("RSCREVIVED READY", 18, 50);
         // Short panels move the chip row up from 72 to 66 pixels.
         int chipY = height < 185 ? 66 : 72;
         int gap = 8;
         // Four chips share the width after an 18-pixel margin on each side and three 8-pixel
         // gaps; at width 420 that gives (420 - 36 - 24) / 4 = 90, never less than 80.
         int chipWidth = Math.max(80, (width - 36 - gap * 3) / 4);
         // Chip height is clamped to 48..70; at height 250 the room is 250 - 72 - 44 = 134, so 70
         // is used, and at height 150 it is 40, so 48 is used.
         int chipHeight = Math.max(48, Math.min(70, height - chipY - 44));
         this.drawChip(g, 18, chipY, chipWidth, chipHeight, "LATEST", "Newest build");
         this.drawChip(g, 18 + (chipWidth + gap), chipY, chipWidth, chipHeight, "VERIFY", "Secure file");
         this.drawChip(g, 18 + (chipWidth + gap) * 2, chipY, chipWidth, chipHeight, "HUB", "News + Discord");
         this.drawChip(g, 18 + (chipWidth + gap) * 3, chipY, chipWidth, chipHeight, "CACHE", "Account safe");
         // The diagram needs room below the chips, so it is drawn only when the panel is at least
         // 178 pixels tall.
         if (height >= 178) {
            int lineY = height - 45;
            int startX = 34;
            int endX = width - 34;
            g.setStroke(new BasicStroke(2.0F));
            g.setColor(new Color(72, 211, 142, 105));
            g.drawLine(startX, lineY, endX, lineY);
            this.drawNode(g, startX, lineY, "CHECK");
            this.drawNode(g, width / 2, lineY, "VERIFY");
            this.drawNode(g, endX, lineY, "OPEN");
         }

         g.dispose();
      }

      /**
       * Draws one rounded chip with a gradient fill, outline and top highlight, its title near the
       * top and subtitle near the bottom, each cut to fit inside 10-pixel margins.
       */
      private void drawChip(Graphics2D g, int x, int y, int width, int height, String title, String subtitle) {
         g.setPaint(new GradientPaint(x, y, new Color(11, 31, 50, 210), x + width, y + height, new Color(10, 45, 45, 185)));
         g.fillRoundRect(x, y, width, height, 12, 12);
         g.setColor(new Color(255, 255, 255, 35));
         g.drawRoundRect(x, y, width - 1, height - 1, 12, 12);
         g.setColor(new Color(244, 211, 122, 70));
         g.drawLine(x + 9, y + 1, x + width - 9, y + 1);
         g.setFont(new Font("Arial", Font.BOLD, 11));
         g.setColor(new Color(125, 199, 255));
         this.drawFit(g, title, x + 10, y + 19, width - 20);
         g.setFont(new Font("Arial", Font.BOLD, 10));
         g.setColor(new Color(214, 229, 250));
         this.drawFit(g, subtitle, x + 10, y + height - 13, width - 20);
      }

      /**
       * Draws a filled dot with a ring and centres the label 23 pixels below it.
       */
      private void drawNode(Graphics2D g, int x, int y, String label) {
         g.setColor(new Color(72, 211, 142));
         g.fillOval(x - 5, y - 5, 10, 10);
         g.setColor(new Color(255, 255, 255, 90));
         g.drawOval(x - 8, y - 8, 16, 16);
         g.setFont(new Font("Arial", Font.BOLD, 10));
         g.setColor(new Color(214, 229, 250));
         FontMetrics metrics = g.getFontMetrics();
         int textWidth = metrics.stringWidth(label);
         // Subtracting half the measured width centres the text under the node in the current
         // font.
         g.drawString(label, x - textWidth / 2, y + 23);
      }

      // Draws the text, truncating with an ellipsis when it exceeds maxWidth.
      private void drawFit(Graphics2D g, String text, int x, int y, int maxWidth) {
         String shown = text;
         FontMetrics metrics = g.getFontMetrics();
         if (metrics.stringWidth(text) <= maxWidth) {
            g.drawString(text, x, y);
         } else {
            String ellipsis = "...";
            int ellipsisWidth = metrics.stringWidth(ellipsis);

            int length;
            // Shortens the prefix one character at a time until it plus the ellipsis fits; for
            // example "News + Discord" might become "News + Dis..." in a narrow chip.
            for(length = text.length(); length > 0 && metrics.stringWidth(text.substring(0, length)) + ellipsisWidth > maxWidth; --length) {
            }

            // When even one character with the ellipsis is too wide, only the ellipsis is drawn.
            if (length > 0) {
               shown = text.substring(0, length);
            } else {
               shown = "";
            }

            shown = shown + ellipsis;
            g.drawString(shown, x, y);
         }
      }
   }

   /**
    * Column for the news cards that scrolls only vertically inside its scroll pane.
    */
   private static final class NewsListPanel extends JPanel implements Scrollable {
      public Dimension getPreferredScrollableViewportSize() {
         return this.getPreferredSize();
      }

      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
         return 18;
      }

      /**
       * A page scroll moves by the visible height less 24 pixels, keeping a little overlap; for a
       * 400-pixel view that is 376, and never less than 64.
       */
      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
         return Math.max(64, visibleRect.height - 24);
      }

      /**
       * Following the viewport width makes the cards narrow with the window so their text wraps.
       */
      public boolean getScrollableTracksViewportWidth() {
         return true;
      }

      public boolean getScrollableTracksViewportHeight() {
         return false;
      }
   }

   /**
    * The main launch button, drawn as a rounded gold-to-green gradient, with its label painted on
    * top by the standard button code.
    */
   private final class BigLaunchButton extends JButton {
      BigLaunchButton(String text) {
         super(text);
         this.setPreferredSize(new Dimension(340, 60));
         this.setMinimumSize(new Dimension(310, 60));
         this.setMaximumSize(new Dimension(10000, 60));
         this.setAlignmentX(Component.LEFT_ALIGNMENT);
         this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         this.setFocusPainted(false);
         this.setOpaque(false);
         this.setContentAreaFilled(false);
         this.setBorderPainted(false);
         this.setBorder(new EmptyBorder(14, 18, 14, 18));
         this.setForeground(new Color(19, 8, 3));
         this.setFont(new Font("Arial", Font.BOLD, 15));
      }

      /**
       * The gradient is drawn first and the superclass then paints the label over it.
       */
      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D)graphics.create();
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g.setPaint(new GradientPaint(0.0F, 0.0F, new Color(255, 220, 103), this.getWidth(), this.getHeight(), new Color(72, 211, 142)));
         g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 18, 18);
         g.setColor(new Color(255, 255, 255, 95));
         g.drawRoundRect(1, 1, this.getWidth() - 3, this.getHeight() - 3, 18, 18);
         g.dispose();
         super.paintComponent(graphics);
      }

      /**
       * Always reporting no content fill keeps the look-and-feel from painting its own background
       * over the gradient.
       */
      public boolean isContentAreaFilled() {
         return false;
      }
   }

   /**
    * Button used by linkCard, with a rounded dark fill that brightens on mouse-over.
    */
   private final class LinkCardButton extends JButton {
      LinkCardButton(String text) {
         super(text);
         this.setOpaque(false);
         this.setContentAreaFilled(false);
         this.setBorderPainted(false);
         this.setRolloverEnabled(true);
      }

      /**
       * The rollover state comes from the button model, which tracks the mouse because rollover
       * was enabled in the constructor.
       */
      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D)graphics.create();
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         boolean rollover = this.getModel().isRollover();
         g.setColor(rollover ? new Color(24, 50, 78, 218) : new Color(12, 24, 39, 205));
         g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 14, 14);
         g.setColor(rollover ? new Color(125, 199, 255, 120) : new Color(255, 255, 255, 38));
         g.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 14, 14);
         g.dispose();
         super.paintComponent(graphics);
      }
   }

   /**
    * Paints a black rounded frame with the wordmark image scaled to fit and centred, or large
    * plain text when the image is missing.
    */
   private final class LogoPanel extends JPanel {
      LogoPanel() {
         this.setOpaque(false);
      }

      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D)graphics.create();
         g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
         int width = this.getWidth();
         int height = this.getHeight();
         g.setColor(new Color(0, 0, 0, 248));
         g.fillRoundRect(0, 0, width, height, 28, 28);
         g.setPaint(new GradientPaint(0.0F, 0.0F, Color.BLACK, width, 0.0F, new Color(5, 8, 12)));
         g.fillRoundRect(16, 12, width - 32, height - 24, 22, 22);
         g.setColor(new Color(255, 255, 255, 20));
         g.drawRoundRect(0, 0, width - 1, height - 1, 28, 28);
         if (RSCRevivedLauncher.this.wordmark != null) {
            // The smaller ratio fits the whole wordmark within the frame, leaving 56 pixels of
            // width and 18 of height as margins, without stretching either side.
            double scale = Math.min((double)(width - 56) / RSCRevivedLauncher.this.wordmark.getWidth(), (double)(height - 18) / RSCRevivedLauncher.this.wordmark.getHeight());
            int scaledWidth = (int)(RSCRevivedLauncher.this.wordmark.getWidth() * scale);
            int scaledHeight = (int)(RSCRevivedLauncher.this.wordmark.getHeight() * scale);
            g.drawImage(RSCRevivedLauncher.this.wordmark.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH), (width - scaledWidth) / 2, (height - scaledHeight) / 2, null);
         } else {
            g.setColor(Color.WHITE);
            g.setFont(new Font("Arial", Font.BOLD, 52));
            g.drawString("RSCRevived", 36, 88);
         }

         g.dispose();
      }
   }

   /**
    * Compact link button that keeps the URL it was created with and resolves it against the
    * current content at click time.
    */
   private final class SmallButton extends JButton {
      private final String url;

      SmallButton(String text, String url) {
         super(text);
         this.url = url;
         this.setPreferredSize(new Dimension(110, 44));
         this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         this.setFocusPainted(false);
         this.setOpaque(false);
         this.setContentAreaFilled(false);
         this.setBorderPainted(false);
         this.setBorder(new EmptyBorder(10, 12, 10, 12));
         this.setForeground(Color.WHITE);
         this.setFont(new Font("Arial", Font.BOLD, 12));
         // Resolving at click time lets a button built from defaults open the live URL after new
         // content arrives.
         this.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               RSCRevivedLauncher.this.openUrl(RSCRevivedLauncher.this.content.linkUrl(SmallButton.this.url));
            }
         });
      }

      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D)graphics.create();
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         boolean rollover = this.getModel().isRollover();
         g.setColor(rollover ? new Color(34, 76, 116, 230) : new Color(13, 27, 44, 220));
         g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 12, 12);
         g.setColor(rollover ? new Color(244, 211, 122, 140) : new Color(125, 199, 255, 80));
         g.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 12, 12);
         g.dispose();
         super.paintComponent(graphics);
      }
   }

   /**
    * Site links, tagline, message and news list shown by the launcher, filled either from built-in
    * defaults or from the live feed.
    */
   private static final class LauncherContent {
      String websiteUrl;
      String forumUrl;
      String newsUrl;
      String storeUrl;
      String supportUrl;
      String discordUrl;
      String tagline;
      String message;
      List news;

      /**
       * Builds the bundled content; it also serves as the base for fromJson and as the lookup
       * table in linkUrl.
       */
      static LauncherContent defaults() {
         LauncherContent content = new LauncherContent();
         content.websiteUrl = "https://classic-game.example";
         content.forumUrl = "https://classic-game.example/forum.php";
         content.newsUrl = "https://classic-game.example/news.php";
         content.storeUrl = "https://classic-game.example/subscription.php";
         content.supportUrl = "https://classic-game.example/support.php";
         content.discordUrl = "https://discord.gg/example";
         content.tagline = "Server made for the players, by the players.";
         content.message = "Live combat polish, account tools, map updates, and client fixes are shipping continuously. Download once; the launcher keeps the newest build ready.";
         content.news = new ArrayList();
         content.news.add(new NewsItem("COMBAT AND WILDERNESS", "PK, dueling, NPC interactions, death handling, and wilderness feedback are being tuned for smoother, fairer gameplay.", "Testing now"));
         content.news.add(new NewsItem("CLIENT POLISH", "Android and desktop work continues across chat input, message history, menus, stat panels, world map assets, and update delivery.", "In progress"));
         content.news.add(new NewsItem("ACCOUNT TOOLS", "Character services, support credits, confirmations, and stat calculations are being cleaned up with safer player-facing feedback.", "In progress"));
         content.news.add(new NewsItem("HELP TEST", "Please report bugs in Discord with your character name, time, location, and what you clicked so we can sharpen the release.", "Community"));
         return content;
      }

      /**
       * Starts from the defaults, so any key missing from the feed keeps its bundled value.
       */
      static LauncherContent fromJson(String json) {
         LauncherContent content = defaults();
         content.websiteUrl = RSCRevivedLauncher.stringField(json, "websiteUrl", content.websiteUrl);
         content.forumUrl = RSCRevivedLauncher.stringField(json, "forumUrl", content.forumUrl);
         content.newsUrl = RSCRevivedLauncher.stringField(json, "newsUrl", content.newsUrl);
         content.storeUrl = RSCRevivedLauncher.stringField(json, "storeUrl", content.storeUrl);
         content.supportUrl = RSCRevivedLauncher.stringField(json, "supportUrl", content.supportUrl);
         content.discordUrl = RSCRevivedLauncher.stringField(json, "discordUrl", content.discordUrl);
         content.tagline = RSCRevivedLauncher.stringField(json, "tagline", content.tagline);
         content.message = RSCRevivedLauncher.stringField(json, "message", content.message);
         List items = RSCRevivedLauncher.newsItems(json);
         // News is replaced only when at least one item parsed, so a feed without matching items
         // keeps the bundled news.
         if (!items.isEmpty()) {
            content.news = items;
         }

         return content;
      }

      // The buttons hold the bundled URLs they were built with; this gives this content's URL for the same link.
      String linkUrl(String bundledUrl) {
         // The six positions in the two arrays pair each bundled URL with the same link in this
         // content; for example the bundled forum URL maps to this content's forumUrl.
         LauncherContent bundled = defaults();
         String[] bundledUrls = new String[]{bundled.websiteUrl, bundled.forumUrl, bundled.newsUrl, bundled.storeUrl, bundled.supportUrl, bundled.discordUrl};
         String[] urls = new String[]{this.websiteUrl, this.forumUrl, this.newsUrl, this.storeUrl, this.supportUrl, this.discordUrl};

         // The first equal bundled URL wins; a URL not in the table is returned unchanged.
         for(int i = 0; i < bundledUrls.length; ++i) {
            if (bundledUrls[i].equals(bundledUrl)) {
               return urls[i];
            }
         }

         return bundledUrl;
      }
   }

   /**
    * One news entry; note the constructor takes title, body, date in the same order newsItems
    * reads them from the feed.
    */
   private static final class NewsItem {
      final String title;
      final String body;
      final String date;

      NewsItem(String title, String body, String date) {
         this.title = title;
         this.body = body;
         this.date = date;
      }
   }

   /**
    * One line of the cache manifest: a relative path checked by parseCacheManifest and its
    * lower-case MD5.
    */
   private static final class CacheEntry {
      final String path;
      final String md5;

      CacheEntry(String path, String md5) {
         this.path = path;
         this.md5 = md5;
      }
   }

   /**
    * Parsed client manifest; parseManifest replaces the empty version and address defaults, and a
    * size of 0 means the size is unknown.
    */
   private static final class ManifestData {
      String version = "";
      String url = "";
      String sha256 = "";
      long size = 0L;
      boolean required = false;
   }

   /**
    * Two-line HTML button with a blue-green gradient that opens its URL, resolved against the
    * current content, when clicked.
    */
   private final class WebsiteButton extends JButton {
      private final String url;

      WebsiteButton(String text, String url) {
         super("<html><center><span style='color:#ffffff;'><b>" + RSCRevivedLauncher.escapeHtml(text) + "</b></span><br><span style='font-size:10px;color:#dce8ff;'>Open website</span></center></html>");
         this.url = url;
         this.setPreferredSize(new Dimension(188, 62));
         this.setMinimumSize(new Dimension(176, 62));
         this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         this.setFocusPainted(false);
         this.setOpaque(false);
         this.setContentAreaFilled(false);
         this.setBorderPainted(false);
         this.setBorder(new EmptyBorder(8, 12, 8, 12));
         this.setForeground(Color.WHITE);
         this.setFont(new Font("Arial", Font.BOLD, 12));
         // Like SmallButton, the stored URL is mapped through linkUrl when clicked so live content
         // takes effect.
         this.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               RSCRevivedLauncher.this.openUrl(RSCRevivedLauncher.this.content.linkUrl(WebsiteButton.this.url));
            }
         });
      }

      protected void paintComponent(Graphics graphics) {
         Graphics2D g = (Graphics2D)graphics.create();
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         boolean rollover = this.getModel().isRollover();
         g.setPaint(new GradientPaint(0.0F, 0.0F, rollover ? new Color(48, 111, 168) : new Color(30, 70, 113), this.getWidth(), this.getHeight(), rollover ? new Color(88, 181, 146) : new Color(45, 132, 114)));
         g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 14, 14);
         g.setColor(new Color(255, 255, 255, 85));
         g.drawRoundRect(1, 1, this.getWidth() - 3, this.getHeight() - 3, 14, 14);
         g.dispose();
         super.paintComponent(graphics);
      }
   }
}
