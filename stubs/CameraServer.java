/*
 * Stand-in for the camera's web server. The real server drives a camera device and can't be had
 * here, so this one serves the applet's stream from picture files instead of a camera:
 *   GET /transponder.cgi?<name>  "OK" and then frames without end for the camera it was started
 *                                with (the next picture in turn, about five a second), one other
 *                                line for any other name
 *   GET /web701.exe?<number>     prints the camera position that the number packs, replies "OK"
 *   GET /<file>                  the file from web/ or target/ (JNLP, jar, ball.gif), else 404
 * Frames are coded the way SSA_Compressor decodes them: integer wavelet (mode 0), colour, not
 * relative, static Huffman with an empty table, so that every symbol is escaped.
 *
 * Run from the repository's root:
 *   java -cp target/classes stubs/CameraServer.java <camera name> <picture file>...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class CameraServer {
    private static final int FRAME_DELAY_MS = 200;
    private static final int MAX_WIDTH = 768;
    private static final int MAX_HEIGHT = 576;

    private final String cameraName;
    private final List<BufferedImage> pictures;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The last number asked of web701.exe, null before the first. */
    public volatile String lastPosition;

    public CameraServer(String cameraName, List<BufferedImage> pictures) throws IOException {
        this.cameraName = cameraName;
        this.pictures = pictures;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SSA_General.SERVER_PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: CameraServer <camera name> <picture file>...");
            System.exit(2);
        }
        List<BufferedImage> pictures = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            BufferedImage picture = ImageIO.read(new File(args[i]));
            if (picture == null)
                throw new IOException("not a picture: " + args[i]);
            pictures.add(picture);
        }
        new CameraServer(args[0], pictures);
        System.out.println("Camera server for " + args[0] + " on http://localhost:" + SSA_General.SERVER_PORT + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if (path.equals("/transponder.cgi"))
                stream(exchange, query);
            else if (path.equals("/web701.exe"))
                position(exchange, query);
            else
                file(exchange, new File(path).getName());
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange, String name) throws IOException {
        if (!cameraName.equals(name)) {
            reply(exchange, 200, ("Camera " + name + " is not served here\n").getBytes("US-ASCII"));
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write("OK\n".getBytes("US-ASCII"));
        long id = 1;
        try {
            while (true) {
                out.write(packet(encodePicture(pictures.get((int) ((id - 1) % pictures.size())), id)));
                out.flush();
                id++;
                Thread.sleep(FRAME_DELAY_MS);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private void position(HttpExchange exchange, String number) throws IOException {
        lastPosition = number;
        long packed = Long.parseLong(number);
        System.out.println("Camera position: horizontal " + packed / 1000000 + ", vertical " + packed / 1000 % 1000
                + ", zoom " + packed % 1000);
        reply(exchange, 200, "OK\n".getBytes("US-ASCII"));
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        for (String folder : new String[] {"web", "target"}) {
            File file = new File(folder, name);
            if (!name.isEmpty() && file.isFile()) {
                if (name.endsWith(".jnlp"))
                    exchange.getResponseHeaders().set("Content-Type", "application/x-java-jnlp-file");
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        reply(exchange, 404, "Not found\n".getBytes("US-ASCII"));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The packet header (16 bytes, bit 3 of word 3 set) and the payload words, little-endian. */
    static byte[] packet(int[] payload) {
        int[] header = {8, 8 + payload.length * 4, 0, 8};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 + payload.length * 4);
        for (int[] words : new int[][] {header, payload})
            for (int word : words)
                for (int i = 0; i < 4; i++)
                    bytes.write(word >>> (8 * i));
        return bytes.toByteArray();
    }

    /**
     * Codes a picture as one frame's payload. Its blue goes where the decoder expects red and its
     * red where it expects blue, since the client shows the decoder's red in the blue byte.
     */
    static int[] encodePicture(BufferedImage picture, long id) {
        int width = Math.min(picture.getWidth(), MAX_WIDTH) & ~15;
        int height = Math.min(picture.getHeight(), MAX_HEIGHT) & ~15;
        int mult = width * height;
        int[] planes = new int[mult * 3 / 2];
        int[] cb = new int[mult / 4];
        int[] cr = new int[mult / 4];
        for (int y = 0; y < height; y++) {
            // rows bottom-up: the decoder turns the picture upside down
            int row = (height - 1 - y) * width;
            int chromaRow = (height - 1 - y) / 2 * (width / 2);
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                double red = rgb & 0xFF; // the picture's blue, where the decoder expects red
                double green = (rgb >> 8) & 0xFF;
                double blue = (rgb >> 16) & 0xFF; // the picture's red
                double luma = 0.299 * red + 0.587 * green + 0.114 * blue;
                planes[row + x] = (int) Math.round(luma);
                cb[chromaRow + x / 2] += (int) Math.round((blue - luma) / 1.772 + 128);
                cr[chromaRow + x / 2] += (int) Math.round((red - luma) / 1.402 + 128);
            }
        }
        for (int i = 0; i < mult / 4; i++) {
            planes[mult + i] = (cb[i] + 2) >> 2;
            planes[mult * 5 / 4 + i] = (cr[i] + 2) >> 2;
        }
        waveletForward(planes, 0, width, height, 4);
        waveletForward(planes, mult, width / 2, height / 2, 3);
        waveletForward(planes, mult * 5 / 4, width / 2, height / 2, 3);
        char[] rle = new char[planes.length * 2];
        int count = 0;
        for (int i = 0; i < planes.length;) {
            int zeros = 0;
            while (i < planes.length && planes[i] == 0 && zeros < 0x3FFF) {
                zeros++;
                i++;
            }
            rle[count++] = (char) (0x4000 | zeros);
            while (i < planes.length && planes[i] != 0)
                rle[count++] = (char) Math.max(-16384, Math.min(16383, planes[i++]));
        }
        return frameWords(width, height, id, rle, count);
    }

    /**
     * Forward integer wavelet of one plane in place: each level turns the 2x2 blocks a b / c d of
     * the last level's sums into A = a+b+c+d, B = a+b-c-d, C = a-b+c-d, D = a-b-c+d. The plane
     * then holds the coarsest A, B, C, D (divided by 4, for its shift 2) and each finer level's
     * B, C, D, coarse to fine, every block row by row.
     */
    private static void waveletForward(int[] plane, int offset, int width, int height, int levels) {
        int[] low = new int[width * height];
        System.arraycopy(plane, offset, low, 0, low.length);
        int[][] details = new int[levels][];
        int w = width, h = height;
        for (int level = 0; level < levels; level++) {
            w >>= 1;
            h >>= 1;
            int n = w * h;
            int[] next = new int[n * 4];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int a = low[2 * y * 2 * w + 2 * x], b = low[2 * y * 2 * w + 2 * x + 1];
                    int c = low[(2 * y + 1) * 2 * w + 2 * x], d = low[(2 * y + 1) * 2 * w + 2 * x + 1];
                    next[y * w + x] = a + b + c + d;
                    next[n + y * w + x] = a + b - c - d;
                    next[2 * n + y * w + x] = a - b + c - d;
                    next[3 * n + y * w + x] = a - b - c + d;
                }
            }
            details[level] = next;
            low = next;
        }
        int pos = offset;
        int[] coarsest = details[levels - 1];
        for (int value : coarsest)
            plane[pos++] = Math.floorDiv(value + 2, 4);
        for (int level = levels - 2; level >= 0; level--) {
            int n = details[level].length / 4;
            System.arraycopy(details[level], n, plane, pos, 3 * n);
            pos += 3 * n;
        }
    }

    /**
     * The payload of one frame from its RLE symbols: the 16-word block header, no Huffman table,
     * then every symbol as ESC (bit 1) and its 16 bits, then EOF (bit 0), MSB first. The decoder
     * reads one word at the start and a new one whenever all 32 bits of the last are used, so
     * 1 + bits / 32 words are sent.
     */
    static int[] frameWords(int width, int height, long id, char[] rle, int count) {
        long bits = count * 17L + 1;
        int[] words = new int[16 + 1 + (int) (bits / 32)];
        words[0] = SSA_General.ID_SSA_VIDEOCODEC;
        words[3] = (int) id;
        words[4] = (int) (id >>> 32);
        words[7] = width | height << 16;
        words[10] = count;
        words[13] = 2 | 2 << 24; // shift 2 at the coarsest level of Y and of CbCr, 0 elsewhere
        words[15] = 0xAACCBBDD;
        long bit = 0;
        for (int i = 0; i < count; i++) {
            int code = 1 << 16 | rle[i];
            for (int b = 16; b >= 0; b--, bit++)
                if ((code >> b & 1) != 0)
                    words[16 + (int) (bit / 32)] |= 0x80000000 >>> (bit % 32);
        }
        return words;
    }
}
