// Stand-in for the RSCRevived game client (PlayRSCRevived.jar), which can't be had here.
// stubs/site.sh builds it into the jar that the stand-in website serves. Like the game, it reads
// the server address from Cache/ip.txt and Cache/port.txt in its working folder (the launcher's
// cache folder) and stays open until its window is closed; it shows that address and connects nowhere.
import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class PlayRSCRevived {
   public static void main(String[] args) throws Exception {
      final String address = read("ip.txt") + ":" + read("port.txt");
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            JFrame frame = new JFrame("RSCRevived");
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.add(new JLabel("Stand-in client for server " + address, JLabel.CENTER), BorderLayout.CENTER);
            frame.setSize(360, 120);
            frame.setVisible(true);
         }
      });
   }

   private static String read(String name) throws Exception {
      return new String(Files.readAllBytes(new File("Cache", name).toPath()), "UTF-8").trim();
   }
}
