/*
 * STAND-IN SERVER (not part of the app). One HTTPS server on 127.0.0.1:443 that answers, on this
 * machine, the outside addresses the app names; stubs/hosts points their host names here and
 * target/stub.p12 (made by the build with keytool) holds its self-signed certificate.
 *   pages.example        /mushaf-madani-cdn/main/{dark,light}/p<1..604>.png  a placeholder page PNG
 *   everyayah.com        /data/<reciter>/<sss><aaa>.mp3   silent MPEG audio for each real surah/ayah
 *   radio-worker.example /radio/quran                     302 to the stream address
 *   stream.radiojar.com  /<id>                            302 to n0e.radiojar.com/<id>
 *   n0?.radiojar.com     /<id>                            silent MPEG audio (a short live burst)
 *   archive.org          /download/azaan-of-world-mosques_202608/<file>   silent MPEG audio of
 *                        the size that the app's adhan catalogue lists for that file
 *   updates.example      /firahabquran/version.json, /firahabquran/firahab.apk   the release in
 *                        stubs/update/version.properties and an apk zipped from that folder
 * Anything else is 404. Tests switch parts of it (stream down, update version or no version file,
 * one corrupt apk).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIn {
    private static HttpsServer server;
    /** When false, every radio address answers 404 (a stream that is down). */
    public static volatile boolean radioUp = true;
    /** When above 0, the version file offers this version code instead of the folder's. */
    public static volatile int updateVersion = 0;
    /** Number of coming apk downloads to spoil (one byte flipped). */
    public static volatile int corruptApks = 0;
    public static volatile int requests = 0;

    private static int[] ayahCounts;
    private static byte[] apk;

    private StandIn() {}

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        System.setProperty("java.awt.headless", "true");
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pw = "stubstub".toCharArray();
            try (InputStream in = new FileInputStream("target/stub.p12")) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.createContext("/", StandIn::handle);
            server.start();
        } catch (Exception e) { throw new IllegalStateException("stand-in server did not start", e); }
    }

    private static void handle(HttpExchange x) {
        requests++;
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            Matcher m;
            if (host.equals("pages.example")
                    && (m = Pattern.compile("/mushaf-madani-cdn/main/(dark|light)/p(\\d+)\\.png").matcher(path)).matches()
                    && inRange(m.group(2), 1, 604)) {
                send(x, 200, "image/png", page(m.group(1).equals("dark"), Integer.parseInt(m.group(2))));
            } else if (host.equals("everyayah.com")
                    && (m = Pattern.compile("/data/[^/]+/(\\d{3})(\\d{3})\\.mp3").matcher(path)).matches()
                    && inRange(m.group(1), 1, 114)
                    && inRange(m.group(2), 1, ayahCounts()[Integer.parseInt(m.group(1)) - 1])) {
                // Every listed ayah, under any reciter path, gets the same 8 silent frames, about
                // 0.21 s (8 × 1152 samples at 44.1 kHz), while the real site serves that reciter's
                // recitation.
                send(x, 200, "audio/mpeg", silence(8));
            } else if (radioUp && host.equals("radio-worker.example") && path.equals("/radio/quran")) {
                redirect(x, "https://stream.radiojar.com/8s5u5tpdtwzuv");
            } else if (radioUp && host.equals("stream.radiojar.com") && path.length() > 1) {
                redirect(x, "https://n0e.radiojar.com" + path + "?rj-ttl=5");
            } else if (radioUp && host.matches("n0[e2-5]\\.radiojar\\.com") && path.length() > 1) {
                send(x, 200, "audio/mpeg", silence(40));
            } else if (host.equals("archive.org") && path.startsWith("/download/azaan-of-world-mosques_202608/")
                    && adhanSize(x.getRequestURI().getRawPath()) > 0) {
                // The body has the catalogue's byte count but is silence cut to that length, so
                // its last frame can be partial, unlike the real recording.
                byte[] b = silence((int) (adhanSize(x.getRequestURI().getRawPath()) / FRAME) + 1);
                send(x, 200, "audio/mpeg", java.util.Arrays.copyOf(b, (int) adhanSize(x.getRequestURI().getRawPath())));
            } else if (host.equals("updates.example") && path.equals("/firahabquran/version.json") && updateVersion >= 0) {
                send(x, 200, "application/json", versionFile().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("updates.example") && path.equals("/firahabquran/firahab.apk")) {
                byte[] b = apk().clone();
                if (corruptApks > 0) { corruptApks--; b[b.length / 2] ^= 0x5A; }
                send(x, 200, "application/vnd.android.package-archive", b);
            } else {
                send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            try { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        } finally { x.close(); }
    }

    private static boolean inRange(String n, int lo, int hi) { int v = Integer.parseInt(n); return v >= lo && v <= hi; }

    private static void redirect(HttpExchange x, String to) throws Exception {
        x.getResponseHeaders().set("Location", to);
        x.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    /** A page-sized placeholder: the theme's paper, a frame and the page number, stored unpacked. */
    static byte[] page(boolean dark, int n) throws Exception {
        BufferedImage img = new BufferedImage(150, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(dark ? new Color(0x14100E) : new Color(0xFBF3E2));
        g.fillRect(0, 0, 150, 220);
        g.setColor(new Color(0xC9A24A));
        g.drawRect(6, 6, 137, 207);
        g.setColor(dark ? new Color(0xE9DFC9) : new Color(0x2A2018));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        g.drawString(String.valueOf(n), 75 - g.getFontMetrics().stringWidth(String.valueOf(n)) / 2, 122);
        g.dispose();
        ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(1f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream s = new MemoryCacheImageOutputStream(out)) {
            w.setOutput(s);
            w.write(null, new IIOImage(img, null, null), p);
        }
        w.dispose();
        return out.toByteArray();
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz frames with empty side info: silence. */
    static final int FRAME = 417;
    static byte[] silence(int frames) {
        byte[] b = new byte[frames * FRAME];
        for (int i = 0; i < frames; i++) {
            int o = i * FRAME;
            b[o] = (byte) 0xFF; b[o + 1] = (byte) 0xFB; b[o + 2] = (byte) 0x90; b[o + 3] = (byte) 0x64;
        }
        return b;
    }

    private static synchronized int[] ayahCounts() throws Exception {
        if (ayahCounts == null) {
            JSONArray s = new JSONObject(new String(Files.readAllBytes(new File("target/assets/quran_index.json").toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("surahs");
            int[] c = new int[s.length()];
            for (int i = 0; i < c.length; i++) c[i] = s.getJSONObject(i).getInt("ayahs");
            ayahCounts = c;
        }
        return ayahCounts;
    }

    /** The listed size of the catalogue recording at this raw path, or 0 when none is listed. */
    private static long adhanSize(String rawPath) throws Exception {
        String name = URLDecoder.decode(rawPath.substring(rawPath.lastIndexOf('/') + 1).replace("+", "%2B"), "UTF-8");
        for (com.cytatro.firahabquran.AdhanData.Item i : com.cytatro.firahabquran.AdhanData.ALL) {
            String u = URLDecoder.decode(i.url.substring(i.url.lastIndexOf('/') + 1).replace("+", "%2B"), "UTF-8");
            if (u.equals(name)) return i.size;
        }
        return 0;
    }

    private static Properties release() throws Exception {
        Properties p = new Properties();
        try (java.io.Reader r = new java.io.InputStreamReader(new FileInputStream("stubs/update/version.properties"), StandardCharsets.UTF_8)) { p.load(r); }
        return p;
    }

    private static String versionFile() throws Exception {
        Properties p = release();
        byte[] a = apk();
        StringBuilder hex = new StringBuilder();
        for (byte d : MessageDigest.getInstance("SHA-256").digest(a)) hex.append(String.format("%02x", d));
        return new JSONObject()
                .put("versionCode", updateVersion > 0 ? updateVersion : Integer.parseInt(p.getProperty("versionCode")))
                .put("versionName", p.getProperty("versionName"))
                .put("notes", p.getProperty("notes", ""))
                .put("apk", "https://updates.example/firahabquran/firahab.apk")
                .put("size", a.length)
                .put("sha256", hex.toString()).toString();
    }

    /** The folder's files zipped, with a stored 2 MiB body so the download is apk-sized. */
    private static synchronized byte[] apk() throws Exception {
        if (apk == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                File[] files = new File("stubs/update").listFiles();
                java.util.Arrays.sort(files);
                for (File f : files) { z.putNextEntry(new ZipEntry(f.getName())); z.write(Files.readAllBytes(f.toPath())); z.closeEntry(); }
                byte[] body = new byte[2 << 20];
                new java.util.Random(release().getProperty("versionName").hashCode()).nextBytes(body);
                ZipEntry e = new ZipEntry("classes.dex");
                e.setMethod(ZipEntry.STORED); e.setSize(body.length);
                CRC32 crc = new CRC32(); crc.update(body); e.setCrc(crc.getValue());
                z.putNextEntry(e); z.write(body); z.closeEntry();
            }
            apk = out.toByteArray();
        }
        return apk;
    }
}
