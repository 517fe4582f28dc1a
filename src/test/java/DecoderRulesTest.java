import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.Test;

/** The rules of SSA_Compressor that the live picture rests on, on a 16 x 16 frame. */
public class DecoderRulesTest {
    /** The finest level's D coefficient of 2x2 block 21 (rows 4-5, columns 10-11 of the plane). */
    private static final int BLOCK = 21;

    /**
     * Y: the coarsest A gives grey 100 everywhere, then a run of zeros up to the finest D of the
     * block, 40, and zeros to the end of the plane; Cb and Cr: 128 everywhere.
     */
    private static int[] frame() {
        // 6400 is the coarsest A of 16 x 16 pixels of 100: 25600 / 4. The run of 191 + 21 zeros
        // skips 3 + 12 + 48 coarser values and the finest B and C (64 each), so 40 lands at D of
        // block 21. Then 63 - 21 zeros end the 64 D values. 2048 is 8 x 8 pixels of 128: 8192 / 4.
        char[] rle = {0x4000, 6400, (char) (0x4000 | (191 + BLOCK)), 40, (char) (0x4000 | (63 - BLOCK)),
                2048, 0x4000 | 63, 2048, 0x4000 | 63};
        return CameraServer.frameWords(16, 16, 1, rle, rle.length);
    }

    private static int decode(int[] payload, int[] rgb) {
        SSA_VideoClient client = new SSA_VideoClient();
        client.deb = new SSA_DebugFrame("Debug frame", client, false);
        byte[] packet = CameraServer.packet(payload);
        try {
            // The first 16 bytes are the packet header; the decoder reads only the payload.
            return new SSA_Compressor(client).decompressImageColor(new int[16384], rgb,
                    new DataInputStream(new ByteArrayInputStream(packet, 16, packet.length - 16)), packet.length - 16, 1);
        } finally {
            client.deb.dispose();
        }
    }

    @Test
    public void zeroRunsPutTheValueAfterThemInItsBlock() {
        int[] rgb = new int[256];
        assertEquals(1, decode(frame(), rgb));
        int[] expected = new int[256];
        for (int i = 0; i < 256; i++) {
            // The finest D of 40 moves each of the block's four pixels by 40 / 4 = 10, up on one
            // diagonal and down on the other.
            int row = 15 - i / 16, column = i % 16; // the plane's rows are bottom-up
            int grey = 100;
            if (row / 2 == BLOCK / 8 && column / 2 == BLOCK % 8)
                grey = (row + column) % 2 == 0 ? 110 : 90;
            expected[i] = 0xff000000 | grey * 0x010101;
        }
        assertArrayEquals(expected, rgb);
    }

    @Test
    public void blockWithWrongMagicEndMarkerOrTableSumIsRefused() {
        // Word 0 is the codec id, word 15 the end marker 0xAACCBBDD, word 9 the table sum; one
        // added to any of them must refuse the frame and leave rgb untouched.
        for (int word : new int[] {0, 15, 9}) {
            int[] payload = frame();
            payload[word]++;
            int[] rgb = new int[256];
            assertEquals("word " + word, 0, decode(payload, rgb));
            assertArrayEquals(new int[256], rgb);
        }
    }

    /** Mode 2, relative, grayscale: the frame's one block (number 0) holds only its coarsest Y value A. */
    @Test
    public void relativeGrayscaleFrameInMixedModeTakesItsLumaBlock() {
        char[] rle = {0x4000, 1, 0, 64 * 128, 0x4000 | 255}; // n = 1, block 0, A, its other 255 values 0
        int[] payload = CameraServer.frameWords(16, 16, 2, rle, rle.length);
        payload[12] = 2 | 4;
        payload[14] = 2;
        int[] rgb = new int[256];
        assertEquals(1, decode(payload, rgb));
        int[] expected = new int[256];
        Arrays.fill(expected, 0xff808080); // A / 64 = 128 on all 16 x 16 pixels of the block
        assertArrayEquals(expected, rgb);
    }
}
