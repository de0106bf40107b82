// Stand-in for the RSCRevived website (https://classic-game.example), which can't be had here.
// A small HTTPS file server on 127.0.0.1 that serves one folder, as prepared by stubs/site.sh.
// Usage: java stubs/StubWebsite.java <folder> <port> <PKCS12 keystore> <password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubWebsite {
   public static void main(String[] args) throws Exception {
      final File root = new File(args[0]).getCanonicalFile();
      char[] password = args[3].toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      FileInputStream input = new FileInputStream(args[2]);
      try {
         keyStore.load(input, password);
      } finally {
         input.close();
      }

      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[1])), 16);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange exchange) {
            try {
               // The path alone names the file: the launcher's ?t=... query is not part of it.
               File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
               boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
               if (!inside || !file.isFile()) {
                  exchange.sendResponseHeaders(404, -1L);
               } else {
                  exchange.sendResponseHeaders(200, file.length());
                  OutputStream output = exchange.getResponseBody();
                  try {
                     Files.copy(file.toPath(), output);
                  } finally {
                     output.close();
                  }
               }
            } catch (Exception e) {
               System.err.println("stand-in website: " + e);
            } finally {
               exchange.close();
            }
         }
      });
      server.start();
      System.out.println("Stand-in website serving " + root + " at https://classic-game.example:" + args[1] + "/");
   }
}
