/*
 * Decodes one compressed colour frame from a byte stream into an RGB pixel array. validImage reads
 * the header words and, for non-adaptive frames, a symbol table into srcBlock. A static tree
 * (built from that table and cached) or an adaptive Huffman tree then decodes 16-bit words into
 * bufRLE. decompressBufRLE expands the zero runs in those words into short coefficients. The
 * coefficients become one full-size plane and two quarter-size planes, either by an inverse
 * wavelet over whole planes or by rebuilding only listed blocks on top of a kept reference frame,
 * and SSA_Transform converts the planes to RGB. The bit-reader fields, the tree arrays and the
 * reference buffer persist across calls, so every frame must go through decompressImageColor,
 * which sets srcBlock, inStream and dataSize before anything reads.
 */
import java.io.DataInputStream;

public class SSA_Compressor
{
    private SSA_VideoClient videoClient;
    private SSA_Transform trans;
    public int widthImage, heightImage;
    /**
     * mult is the pixel count of the full-size plane and also the offset of the second plane; the
     * third plane starts at mult * 5 / 4.
     */
    public int mult;

    private int countRLE;
    /**
     * Holds the Huffman-decoded 16-bit words; validImage rejects any frame whose declared word
     * count, srcBlock[10], exceeds this length.
     */
    private char bufRLE[] = new char[1769472];

    /**
     * Table size and checksum of the table last used to build the tree; curHuffmanCRC is the
     * checksum of the table just read, and a mismatch forces a rebuild.
     */
    private int prevHuffmanCount;
    private long prevHuffmanCRC;
    private long curHuffmanCRC;

    private int genTable;
    private boolean First = false;

    /**
     * EOF and ESC are one and two past the largest 16-bit value, so they never collide with a data
     * word; ESC is followed by 16 raw bits in the stream.
     */
    private static final int EOF_SYMBOL    = 0x10000;
    private static final int ESC_SYMBOL    = 0x10001;

    /**
     * 65536 data values plus EOF and ESC; a full binary tree over that many leaves needs 2n - 1
     * nodes.
     */
    private static final int SYMBOL_COUNT  = 0x10002;
    private static final int NODE_COUNT    = (SYMBOL_COUNT * 2 - 1);
    private static final int ROOT_NODE     = 0;

    private static final int VALUE_TRUE    = 1;
    private static final int VALUE_FALSE   = 0;

    private static final int TI_MODEAUTONUM  = 0x0001;
    private static final int TI_RELATIVE     = 0x0002;
    private static final int TI_GRAYSCALE    = 0x0004;

    /**
     * The low 16 bits of the mode word srcBlock[14] (TC_MASK) choose how coefficients become
     * pixels; the TC_ADAPTIVE top bit selects adaptive Huffman decoding with no table.
     */
    private static final int TC_FAST     = 0x00000000;
    private static final int TC_SLOW     = 0x00000001;
    private static final int TC_MIX      = 0x00000002;
    private static final int TC_ADAPTIVE = 0x80000000;
    private static final int TC_MASK     = 0x0000FFFF;

    /**
     * Bit reader: curHuffmanValue is the current 32-bit word, read most significant bit first, and
     * maskHuffmanValue has one bit set at the next unread bit.
     */
    private int maskHuffmanValue;
    private int curHuffmanValue;

    /**
     * Tree nodes live in arrays whose index order keeps weights non-increasing. For an internal
     * node childArray holds the left child index, and the right child is that index plus one; for
     * a leaf it holds the symbol. leafArray maps a symbol to its leaf or -1.
     */
    private byte   isLeafArray[]    = new byte [NODE_COUNT];
    private int    childArray[]     = new int  [NODE_COUNT];
    private int    weightNodeArray[] = new int  [NODE_COUNT];
    private int    parentNodeArray[] = new int  [NODE_COUNT];
    private int    leafArray[]      = new int  [SYMBOL_COUNT];
    private int    nextFreeNode;

    private int[]  srcBlock;
    /**
     * idParentImageUnpack is the id of the frame held in parentWaveletUnpack; relative frames use
     * that buffer only when their required id matches it.
     */
    private long idParentImageUnpack, idImage, idNeedImage;
    private boolean enableParentImageUnpack;
    /**
     * All three plane buffers share one capacity, and validImage checks that 1.5 times the pixel
     * count fits it.
     */
    private short[] parentWaveletUnpack = new short[648 * 1024];
    private short[] bufImage = new short[648 * 1024];
    private short[] workArray = new short[648 * 1024];

    /**
     * dataSize counts the stream bytes still owed to this frame; curDataSize is the next free
     * index in srcBlock.
     */
    private int dataSize, curDataSize;
    private DataInputStream inStream;

    private boolean buildedHuffmanTree = false;
    private int recvValue;

    private long totalStartTime, totalEndTime;
    private long localStartTime, localEndTime;

    SSA_Compressor(SSA_VideoClient videoClient)
    {
        this.videoClient = videoClient;
        // genTable still holds its default 0 here; the first decode replaces this transform.
        trans = new SSA_Transform(videoClient, genTable);
        enableParentImageUnpack = false;
    }

    /**
     * For negative n it adds -2^31 to the low 31 bits, which yields n again, so the result always
     * equals n widened to long; for n = -1 it gives 0x7FFFFFFF - 2^31 = -1.
     */
    protected long convertIntToLong(int n)
    {
        if (n >= 0) return n;
        return (long)(n & 0x7FFFFFFF) + -2147483648L;
    }

    /**
     * Returns DECOMPRESS_OK after filling rgbImage, or DECOMPRESS_ERROR. dataSize is the number of
     * stream bytes belonging to this frame, and srcBlock must have room for the header plus any
     * table.
     */
    protected int decompressImageColor(int[] srcBlock, int[] rgbImage, DataInputStream inStream, int dataSize, int transMode)
    {
        int shiftsY[] = new int[4];
        int shiftsCbCr[] = new int[3];
        totalStartTime = System.currentTimeMillis();
        this.srcBlock = srcBlock;
        this.inStream = inStream;
        this.dataSize = dataSize;
        this.curDataSize = 0;
        // -1 (a read failure or an out-of-range size) disconnects the client and then falls
        // through to the error return; 1 (checksum), 2 (marker) and 3 (codec id) only return the
        // error.
        switch (validImage()) {
            case 0:
                break;
            case -1:
                videoClient.disconnect();
            case 1:
            case 2:
            case 3:
                return SSA_General.DECOMPRESS_ERROR;
        }

        // Width sits in the low 16 bits of srcBlock[7] and height in the high 16; for 0x01E00280
        // that is 640 by 480, so mult is 307200.
        widthImage = srcBlock[7] & 0x0000FFFF;
        heightImage = srcBlock[7] >>> 16;
        mult = widthImage * heightImage;
        int mode = srcBlock[14];
        // Combines srcBlock[4] shifted into the upper 32 bits with srcBlock[3] as returned by
        // convertIntToLong; idNeedImage is built the same way and names the reference frame.
        idImage = (convertIntToLong(srcBlock[4]) << 32) | convertIntToLong(srcBlock[3]);
        idNeedImage = (convertIntToLong(srcBlock[6]) << 32) | convertIntToLong(srcBlock[5]);
        // Bytes 1 to 3 of srcBlock[12] and byte 0 of srcBlock[13] give the four shifts for the
        // first plane, and bytes 1 to 3 of srcBlock[13] give the three for the smaller planes.
        // Byte 0 of srcBlock[12] is left for the TI flags. Index 0 applies to the finest level.
        shiftsY[0] = (srcBlock[12] >> 8) & 0x000000FF;
        shiftsY[1] = (srcBlock[12] >> 16) & 0x000000FF;
        shiftsY[2] = (srcBlock[12] >> 24) & 0x000000FF;
        shiftsY[3] = srcBlock[13] & 0x000000FF;
        shiftsCbCr[0] = (srcBlock[13] >> 8) & 0x000000FF;
        shiftsCbCr[1] = (srcBlock[13] >> 16) & 0x000000FF;
        shiftsCbCr[2] = (srcBlock[13] >> 24) & 0x000000FF;

        // Only on the first call is transMode picked from the grayscale flag and a new transform
        // built; later calls keep that transform and use the transMode argument as passed for the
        // plane checks below.
        if(First == false)
        {
            if((srcBlock[12] & TI_GRAYSCALE) != 0)
            transMode = TC_FAST;   // 0
        else
            transMode = TC_SLOW;   // 1
        trans = new SSA_Transform(videoClient, transMode);
        First = true;
    }

    localStartTime = System.currentTimeMillis();

    if ((mode & TC_ADAPTIVE) != 0)
            countRLE = decompressBufHuffmanAdaptive(srcBlock, bufRLE);
        else
            countRLE = decompressBufHuffman(srcBlock, bufRLE);
        // -1 means the stream failed in the middle of the frame, so the connection is dropped.
        if (countRLE == -1)
        {
            videoClient.disconnect();
            return SSA_General.DECOMPRESS_ERROR;
        }
        localEndTime = System.currentTimeMillis();
        // Both decoders return 0 when EOF arrives early or does not follow the last word, so a
        // malformed ending fails here unless srcBlock[10] is itself 0.
        if(srcBlock[10] != countRLE) return SSA_General.DECOMPRESS_ERROR;

        // In MIX mode parentWaveletUnpack holds reconstructed pixels, and relative frames rebuild
        // only the listed blocks in the pixel domain.
        if((mode & TC_MASK) == TC_MIX)
    {
            // The frame starts from the reference pixels when the kept frame is the one it names,
            // and from zeros otherwise; blocks not listed keep those values.
            if ((srcBlock[12] & TI_RELATIVE) != 0) {
                decompressBufRLE(bufRLE, workArray, countRLE);
                if( idParentImageUnpack == idNeedImage)
                    for (int i = 0; i < (mult * 3) >> 1;  i++)
                        bufImage[i] = parentWaveletUnpack[i];
                else
                    for (int i = 0; i < (mult * 3) >> 1;  i++)
                        bufImage[i] = 0;

                int n, pos;
                // workArray[0] is the block count n and workArray[1..n] are block indices;
                // coefficients start at n + 1, and each call returns where the next plane's data
                // begin.
                n = workArray[0];
                pos = n + 1;
                pos = extractImageFromCoeffs(n, widthImage, 4, pos, 0, shiftsY);
                // With transMode TC_FAST only the first plane is rebuilt; the other two keep the
                // copied or zeroed values.
                if (transMode != TC_FAST) {
                    pos = extractImageFromCoeffs(n, widthImage >> 1, 3, pos, mult, shiftsCbCr);
                    pos = extractImageFromCoeffs(n, widthImage >> 1, 3, pos, mult * 5 / 4, shiftsCbCr);
                }

                trans.transformYBRtoRGB(bufImage, rgbImage, widthImage, heightImage);
            } else {
                // In a key frame the inverse transform writes pixels into parentWaveletUnpack, so
                // later relative MIX frames can copy from it.
                decompressBufRLE(bufRLE, bufImage, countRLE);
                idParentImageUnpack = idImage;
                enableParentImageUnpack = true;
                trans.waveletTransformReverseFloat(bufImage, parentWaveletUnpack, 0, widthImage, heightImage, 4, shiftsY);

                if (transMode != TC_FAST) {

                    trans.waveletTransformReverseFloat(bufImage, parentWaveletUnpack, mult, widthImage >> 1, heightImage >> 1, 3, shiftsCbCr);
                    trans.waveletTransformReverseFloat(bufImage, parentWaveletUnpack, mult * 5 / 4, widthImage >> 1, heightImage >> 1, 3, shiftsCbCr);
                }
                trans.transformYBRtoRGB(parentWaveletUnpack, rgbImage, widthImage, heightImage);
            }
        } else {
            // Outside MIX mode parentWaveletUnpack holds coefficients, and relative frames patch a
            // copy of them before one full inverse transform.
            short[] srcArray;
            if ((srcBlock[12] & TI_RELATIVE) != 0)
            {
                int pos;
                decompressBufRLE(bufRLE, bufImage, countRLE);
                if( idParentImageUnpack == idNeedImage)
                    for (int i = 0; i < (mult * 3) >> 1;  i++)
                        this.workArray[i] = parentWaveletUnpack[i];
                else
                    for (int i = 0; i < (mult * 3) >> 1;  i++)
                        this.workArray[i] = 0;

                int n;
                // bufImage holds n, then n block indices, then for each plane n coarsest
                // coefficients followed by the detail data that setKoeffs reads. A block index
                // addresses the coarsest band directly because four levels on width w and three on
                // w / 2 both leave a band w / 16 wide.
                n = bufImage[0];
                pos = n + 1;
                // These three plane patches run whatever transMode is.
                for (int i = 0; i < n; i++)
                    this.workArray[bufImage[i + 1]] = bufImage[pos++];
                pos = setKoeffs(n, 4, 0, pos);
                for (int i = 0; i < n; i++)
                    this.workArray[mult + bufImage[i + 1]] = bufImage[pos++];

                pos = setKoeffs(n, 3, mult, pos);
                for (int i = 0; i < n; i++)
                    this.workArray[((mult * 5) >> 2) + bufImage[i + 1]] = bufImage[pos++];
                setKoeffs(n, 3, (mult * 5) >> 2, pos);

                // The coefficient list in bufImage is fully consumed before the inverse transform
                // below overwrites bufImage with its output.
                srcArray = workArray;
            } else {
                // A key frame's coefficients are expanded straight into the reference buffer.
                // Relative branches never write it back, so each relative frame builds on the last
                // key frame.
                srcArray = parentWaveletUnpack;
                decompressBufRLE(bufRLE, srcArray, countRLE);
                idParentImageUnpack = idImage;
                enableParentImageUnpack = true;
            }
            // TC_SLOW uses the float inverse and TC_FAST the integer one; for any other low-bits
            // value neither runs, and bufImage is converted as it stands.
            if((mode & TC_MASK) == TC_SLOW)
        {
            trans.waveletTransformReverseFloat(srcArray, bufImage, 0, widthImage, heightImage, 4, shiftsY);
            if (transMode != TC_FAST) {
                    trans.waveletTransformReverseFloat(srcArray, bufImage, mult, widthImage >> 1, heightImage >> 1, 3, shiftsCbCr);
                    trans.waveletTransformReverseFloat(srcArray, bufImage, mult * 5 / 4, widthImage >> 1, heightImage >> 1, 3, shiftsCbCr);
                }
            }
            if((mode & TC_MASK) == TC_FAST)
        {
            trans.waveletTransformReverse(srcArray, bufImage, 0, widthImage, heightImage, 4 , shiftsY);
                if (transMode != TC_FAST) {
                    trans.waveletTransformReverse(srcArray, bufImage, mult, widthImage >> 1, heightImage >> 1, 3, shiftsCbCr);
                    trans.waveletTransformReverse(srcArray, bufImage, mult * 5 / 4, widthImage >> 1, heightImage >> 1, 3, shiftsCbCr);
                }
            }

        trans.transformYBRtoRGB(bufImage, rgbImage, widthImage, heightImage);

    }

    totalEndTime = System.currentTimeMillis();

    // Logs the elapsed milliseconds with the message "Decompression time:".
    String str = Float.toString(totalEndTime - totalStartTime);
    videoClient.deb.msg("Время декомпрессии:" + str);

    return SSA_General.DECOMPRESS_OK;
}


    // Reads and checks the block header and the Huffman table; returns 0 when valid
    private int validImage()
    {
        if(!recvInt()) return -1;
        // The first header word must be the codec id; the remaining header words are read after
        // it.
        if(recvValue != SSA_General.ID_SSA_VIDEOCODEC) return 3;
        srcBlock[curDataSize++] = recvValue;
        for (int i = 1; i < SSA_General.SIZE_INFO_HEADER; i++)
        {
            if(!recvInt()) return -1;
            srcBlock[curDataSize++] = recvValue;
        }
        // Word 15 must equal a fixed marker value.
        if(srcBlock[15] != 0xAACCBBDD) return 2;
        // The declared word count must fit bufRLE, which the decode loops index directly.
        if(srcBlock[10] < 0 || srcBlock[10] > bufRLE.length) return -1;
        // The product is computed in long so that 65535 * 65535 cannot overflow before the 1.5x
        // plane size is checked against the buffers.
        long pixels = (long)(srcBlock[7] & 0x0000FFFF) * (long)(srcBlock[7] >>> 16);
        if((pixels * 3) >> 1 > bufImage.length) return -1;
        curHuffmanCRC = 0;
        // Adaptive frames carry no table, and their checksum stays 0.
        if((srcBlock[14] & TC_ADAPTIVE) != 0) return 0;
        int count = srcBlock[8];
        // Each table entry adds two nodes to the three initial ones, so at most (NODE_COUNT - 3) /
        // 2 = 65536 entries fit: 3 + 2 * 65536 = NODE_COUNT.
        if(count < 0 || count > srcBlock.length - SSA_General.SIZE_INFO_HEADER || count > (NODE_COUNT - 3) / 2) return -1;
        for (int i = 0; i < count; i++)
        {
            if(!recvInt()) return -1;
            srcBlock[curDataSize++] = recvValue;
            curHuffmanCRC += convertIntToLong(recvValue);
        }
        // Only the low 32 bits are compared, so the check is a wrapping 32-bit sum of the table
        // words; for example 0x0007000A + 0x00090003 = 0x0010000D.
        if((int)(curHuffmanCRC & 0xFFFFFFFF) != srcBlock[9]) return 1;
        return 0;
    }

    /**
     * Returns srcBlock[10] when exactly that many words are followed by EOF, 0 for an early or
     * missing EOF, and -1 on a read failure.
     */
    private int decompressBufHuffman(int[] srcBlock, char[] bufRLE)
    {
        int count = srcBlock[8];
        int countRLE = srcBlock[10];
        // The tree is rebuilt only when the table differs from the last one used; static decoding
        // never changes the tree, so a cached tree stays valid.
        if(count != prevHuffmanCount || prevHuffmanCRC != curHuffmanCRC || buildedHuffmanTree == false)
        {
            prevHuffmanCount = count;
            prevHuffmanCRC = curHuffmanCRC;
            buildHuffmanTree();
        }
        // Primes the bit reader with the first word so the mask points at its top bit.
        maskHuffmanValue = 0x80000000;
        if (!recvInt()) return -1;
        curHuffmanValue = recvValue;
        int val;
        int sizeRLE = countRLE;
        int i;
        for (i = 0; i < countRLE; i++)
        {
            val = decodeHuffmanSymbol ();
            if (val == -1) return -1;
            else if(val == EOF_SYMBOL)
            {
                sizeRLE = 0;
                break;
            }
            else
            {
                bufRLE[i] = (char)(val & 0xFFFF);
            }
        }
        if (sizeRLE == 0 || decodeHuffmanSymbol() == EOF_SYMBOL) return sizeRLE;
        else return 0;
    }

    private void buildHuffmanTree()
    {
        int i, symbol, count;
        initHuffmanTree ();
        // The high 16 bits of each entry are the symbol and the low 16 its weight; 0x0007000A adds
        // symbol 7 and raises its weight 10 times. A weight of 0 leaves the leaf in place with
        // weight 0.
        for (i = 0; i < prevHuffmanCount; i++)
        {
            symbol = srcBlock[SSA_General.SIZE_INFO_HEADER+i] >>> 16;
            count = srcBlock[SSA_General.SIZE_INFO_HEADER+i] & 0xFFFF;
            addNewHuffmanNode(symbol);
            while (count-- > 0)
            {
                updateHuffmanModel(symbol);
            }
        }
        buildedHuffmanTree = true;
    }

    private int decodeHuffmanSymbol()
    {
        int curNode;
        curNode = ROOT_NODE;
        while (isLeafArray[curNode] == 0)
        {
            // A 1 bit goes to the right child at childArray + 1, and a 0 bit to the left.
            if ((curHuffmanValue & maskHuffmanValue) != 0)
                curNode = childArray[curNode] + 1;
            else
                curNode = childArray[curNode];
            maskHuffmanValue >>>= 1;
            // When the word runs out mid-walk, the next word is loaded and the walk finishes in
            // the inner loop. The load happens even when the leaf was reached on the last bit, so
            // the mask is never 0 on exit, and readCodeFromStream relies on that.
            if (maskHuffmanValue == 0)
            {
                maskHuffmanValue = 0x80000000;
                if (!recvInt()) return -1;
                curHuffmanValue = recvValue;
                while(isLeafArray[curNode] == 0)
                {
                    if ((curHuffmanValue & maskHuffmanValue) != 0)
                        curNode = childArray[curNode] + 1;
                    else
                        curNode = childArray[curNode];
                    maskHuffmanValue >>>= 1;
                }
                break;
            }
        }
        int symbol;
        symbol = childArray[curNode];
        if (symbol == ESC_SYMBOL)
        {
            // After ESC the symbol is the next 16 raw bits; in static mode the tree is not updated
            // for it.
            symbol = readCodeFromStream ();
            if (symbol == -1) return -1;
        }
        return symbol;
    }

    private void initHuffmanTree()
    {
        int i;
        for (i = 0; i < SYMBOL_COUNT; i++)
        {
            leafArray[i] = -1;
        }
        // The starting tree is a root of weight 2 with EOF at node 1 and ESC at node 2, each of
        // weight 1.
        childArray[ROOT_NODE] = 1;
        isLeafArray[ROOT_NODE] = VALUE_FALSE;
        weightNodeArray[ROOT_NODE] = 2;
        parentNodeArray[ROOT_NODE] = -1;
        childArray[1] = EOF_SYMBOL;
        isLeafArray[1] = VALUE_TRUE;
        weightNodeArray[1] = 1;
        parentNodeArray[1] = ROOT_NODE;
        leafArray[EOF_SYMBOL] = 1;
        childArray[2] = ESC_SYMBOL;
        isLeafArray[2] = VALUE_TRUE;
        weightNodeArray[2] = 1;
        parentNodeArray[2] = ROOT_NODE;
        leafArray[ESC_SYMBOL] = 2;
        nextFreeNode = 3;
    }

    private void addNewHuffmanNode(int symbol)
    {
        int curNode, newNode, zeroWeightNode;
        // Splits the last node, which has the lowest weight, into an internal node. Its old leaf
        // moves to newNode with the same weight, and the new symbol goes to zeroWeightNode with
        // weight 0. After init, adding symbol 7 makes node 2 the parent of node 3 (ESC, weight 1)
        // and node 4 (symbol 7, weight 0). Weights above are not raised, so the caller must follow
        // with updateHuffmanModel.
        curNode = nextFreeNode - 1;
        newNode = nextFreeNode;
        zeroWeightNode = nextFreeNode + 1;
        nextFreeNode += 2;
        weightNodeArray[newNode] = weightNodeArray[curNode];
        parentNodeArray[newNode] = curNode;
        isLeafArray[newNode] = VALUE_TRUE;
        childArray[newNode] = childArray[curNode];
        leafArray[childArray[curNode]] = newNode;
        childArray[curNode] = newNode;
        isLeafArray[curNode] = VALUE_FALSE;
        weightNodeArray[zeroWeightNode] = 0;
        parentNodeArray[zeroWeightNode] = curNode;
        childArray[zeroWeightNode] = symbol;
        isLeafArray[zeroWeightNode] = VALUE_TRUE;
        leafArray[symbol] = zeroWeightNode;
    }

    private void updateHuffmanModel(int symbol)
    {
        int curNode, newNode;
        int tmp;
        // Climbs from the symbol's leaf to the root, raising each node's weight by one. First it
        // swaps the node with the lowest-index node of its old weight, which keeps weights
        // non-increasing by index. With weights [2, 1, 1], updating ESC at node 2 moves it to node
        // 1 with weight 2, EOF moves to node 2, and the root becomes 3.
        curNode = leafArray[symbol];
        while (curNode != -1)
        {
            weightNodeArray[curNode] += 1;
            // The scan stops above index 0, so the root is never swapped.
            for (newNode = curNode; newNode > 0; newNode--)
            {
                if (!(weightNodeArray[newNode - 1] < weightNodeArray[curNode]))
                    break;
            }
            // Slots keep their own parent pointers while their contents move, so the moved
            // children's parent pointers or the leafArray entries are redirected to the new slots.
            if (curNode != newNode)
            {
                tmp = curNode;
                curNode = newNode;
                newNode = tmp;
                if (isLeafArray[curNode] != 0)
                    leafArray[childArray[curNode]] = newNode;
                else
                {
                    parentNodeArray[childArray[curNode]] = newNode;
                    parentNodeArray[childArray[curNode] + 1] = newNode;
                }
                if (isLeafArray[newNode] != 0)
                    leafArray[childArray[newNode]] = curNode;
                else
                {
                    parentNodeArray[childArray[newNode]] = curNode;
                    parentNodeArray[childArray[newNode] + 1] = curNode;
                }
                tmp = weightNodeArray[curNode];
                weightNodeArray[curNode] = weightNodeArray[newNode];
                weightNodeArray[newNode] = tmp;
                tmp = childArray[curNode];
                childArray[curNode] = childArray[newNode];
                childArray[newNode] = tmp;
                tmp = isLeafArray[curNode];
                isLeafArray[curNode] = isLeafArray[newNode];
                isLeafArray[newNode] = (byte)tmp;
            }
            // Continues from the parent of the slot that now holds the raised node; the root's
            // parent, -1, ends the loop.
            curNode = parentNodeArray[curNode];
        }
    }

    private int readCodeFromStream()
    {
        int shift;
        int value, tmp;
        // Reads 16 raw bits starting at the mask bit. If the mask bit is at position 15 or higher,
        // the bits are all in this word: from 0x80000000 the mask becomes 0x8000 and value = cur
        // >>> 16, while from 0x8000 the mask becomes 0, value = cur & 0xFFFF, and the next word is
        // loaded.
        if ((maskHuffmanValue & 0x7FFF) == 0)
        {
            shift = 0;
            maskHuffmanValue >>>= 16;
            tmp = maskHuffmanValue;
            while (tmp !=0)
            {
                tmp >>>= 1;
                shift++;
            }
            value = (curHuffmanValue >>> shift) & 0xFFFF;
            if (maskHuffmanValue == 0)
            {
                maskHuffmanValue = 0x80000000;
                if (!recvInt()) return -1;
                curHuffmanValue = recvValue;
            }
        }
        else
        {
            // Otherwise shift is the number of bits r left in this word, and the value joins them
            // with the top 16 - r bits of the next word. With the mask at 0x10, r = 5, so the
            // value is the low 5 bits shifted up 11, ORed with next >>> 21, and the new mask is
            // bit 20.
            shift = 0;
            tmp = maskHuffmanValue;
            while (tmp != 0)
            {
                tmp >>>= 1;
                shift++;
            }
            if (!recvInt()) return -1;
            value = ((curHuffmanValue << (16 - shift)) | (recvValue >>> (shift + 16))) & 0xFFFF;
            curHuffmanValue = recvValue;
            maskHuffmanValue = 1 << (shift + 15);
        }
        return value;
    }

    /**
     * Each run word has a zero count in its low 14 bits; the words after it whose top two bits are
     * 00 or 11 are literals. The next word with top bits 01 starts a new run, and one with 10 ends
     * the data. [0x4003, 0x0005, 0xFFFE, 0x8002] gives 0, 0, 0, 5, -2, 0, 0. Returns the number of
     * shorts written.
     */
    private int decompressBufRLE(char[] srcArray, short[] needArray, int sizeCompressed)
    {
        int i = 0, j = 0;
        int len = 0, val, cls;
        while (i < sizeCompressed && i < srcArray.length)
        {
            val = srcArray[i];
            len = val & 0x3FFF;
            cls = val & 0xC000;
            // The end word's low 14 bits are already in len here, and the loop after the main loop
            // writes them as trailing zeros.
            if (cls == 0x8000)
                break;
            i++;
            while (len-- > 0 && j < needArray.length)
                needArray[j++] = 0;
            do
            {
                if (i >= sizeCompressed || i >= srcArray.length)
                    break;
                val = srcArray[i];
                cls = val & 0xC000;
                // Casting to short makes class-00 literals 0 to 16383 and class-11 literals -16384
                // to -1.
                if (cls != 0x8000 && cls != 0x4000 && j < needArray.length)
                    needArray[j++] = (short)val;
                else
                    break;
                i++;
            } while (true);
        }
        while (len-- > 0 && j < needArray.length)
            needArray[j++] = 0;
        return j;
    }

    private int setKoeffs(int n, int level, int startPos, int pos)
    {
        int i, j, k, X, Y;
        int width, height, position;
        // Levels are stored one after another: at level i a band is (w >> 4 << i) wide, and its
        // three detail bands sit at X, 2X and 3X past startPos. Each block owns a square of side 1
        // << i in each band, with the three band values interleaved in the stream.
        width = widthImage >> 4;
        height = heightImage >> 4;
        int power_cube = 1;
        for (i = 0; i < level; i++)
        {
            Y = width << i;
            X = (height << i) * Y;
            for (j = 1; j < n + 1; j++)
            {
                // With a coarsest width of 4, at level 1 (Y = 8, side 2) block 5 is in row 1 and
                // column 1, so position = 2 * (8 + 1) = 18, which is row 2 and column 2 of the
                // band.
                int I = bufImage[j] / width;
                position = power_cube * (I * Y + (bufImage[j] - width * I)) + startPos;
                for (k = 0; k < power_cube; k++)
                {
                    for (int m = 0; m < power_cube; m++)
                    {
                        workArray[X + position] = bufImage[pos++];
                        workArray[2*X + position] = bufImage[pos++];
                        workArray[3*X + position] = bufImage[pos++];
                        position += 1;
                    }
                    // Moves back to the square's left edge and down one band row.
                    position = position - power_cube + Y;
                }
            }
            power_cube <<= 1;
        }
        return pos;
    }


    private boolean recvInt()
    {
        int value;
        if(dataSize < 4)
        {
            value = 0;
            for (int i = 0; i < 4; i++)
            {
                try {
                    value |= inStream.readUnsignedByte() << (8 * i);
                    dataSize--;
                    if(dataSize == 0) break;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        else
        {
            try {
                dataSize -= 4;
                value = inStream.readUnsignedByte() | (inStream.readUnsignedByte() << 8) | (inStream.readUnsignedByte() << 16) | (inStream.readUnsignedByte() << 24);
            } catch (Exception e) {
                return false;
            }

        }
        recvValue = value;
        return true;
    }

    private int decompressBufHuffmanAdaptive(int[] srcBlock, char[] bufRLE)
    {
        prevHuffmanCount = 0;
        int countRLE = srcBlock[10];
        initHuffmanTree ();
        maskHuffmanValue = 0x80000000;
        if (!recvInt()) return -1;
        curHuffmanValue = recvValue;
        int val;
        int sizeRLE = countRLE;
        int i;
        for(i = 0; i < countRLE; i++)
        {
            val = decodeHuffmanAdaptiveSymbol();
            if(val == -1) return -1;
            else
            if(val == EOF_SYMBOL)
            {
                sizeRLE = 0;
                break;
            }
            else
            {
                bufRLE[i] = (char)val;
                updateHuffmanModel(val);
            }
        }
        if (sizeRLE == 0 || decodeHuffmanAdaptiveSymbol() == EOF_SYMBOL) return sizeRLE;
        else
            return 0;
    }

    private int decodeHuffmanAdaptiveSymbol()
    {
        int curNode;
        curNode = ROOT_NODE;
        while(isLeafArray[curNode] == 0)
        {
            if((curHuffmanValue & maskHuffmanValue) != 0)
                curNode = childArray[curNode] + 1;
            else
                curNode = childArray[curNode];
            maskHuffmanValue >>>= 1;
            if(maskHuffmanValue == 0)
            {
                maskHuffmanValue = 0x80000000;
                if (!recvInt()) return -1;
                curHuffmanValue = recvValue;
                while(isLeafArray[curNode] == 0)
                {
                    if ((curHuffmanValue & maskHuffmanValue) != 0)
                        curNode = childArray[curNode] + 1;
                    else
                        curNode = childArray[curNode];
                    maskHuffmanValue >>>= 1;
                }
                break;
            }
        }
        int symbol;
        symbol = childArray[curNode];
        if (symbol == ESC_SYMBOL)
        {
            symbol = readCodeFromStream ();
            if (symbol == -1) return -1;
            if (nextFreeNode + 2 > NODE_COUNT) return -1;
            updateHuffmanModel (ESC_SYMBOL);
            addNewHuffmanNode(symbol);
        }
        return symbol;
    }


    /**
     * Rebuilds each listed block of halfStep by halfStep pixels straight from its coefficients
     * using inverse 2x2 Haar-like steps in a 16 by 16 scratch grid. The grid's row stride is
     * halfStep, and the finished pixels are copied into bufImage.
     */
    private int extractImageFromCoeffs(int n, int width, int level, int pos, int startPos, int[] shifts)
    {
        int count[] = new int[256];
        int firstPos = pos;
        int position, sshift;
        int value00, value01, value10, value11, shift;
        int sum0, sum1, sum2, sum3;
        int i, j, k, l, cur;
        int Y;
        int halfStep = 1 << level;
        int L, K;
        // Stream offsets per plane: n coarsest values, then 3n, 12n, 48n and, for level 4, 192n
        // detail values, so a block uses 256 words at level 4 and 64 at level 3.
        L = pos + n;
        K = pos + 4 * n;
        int K2 = pos + 16 * n;
        int K3 = pos + 64 * n;
        for (i = 0; i < n; i++)
        {
            // The first stage shifts by two less and never divides, which stands in for the divide
            // by 4 that later stages apply.
            sshift = shifts[level - 1] - 2;
            value00 = workArray[pos++];
            value01 = workArray[L++];
            value10 = workArray[L++];
            value11 = workArray[L++];
            count[0] = value00 + value01 + value10 + value11;
            count[1] = value00 + value01 - value10 - value11;
            count[2] = value00 - value01 + value10 - value11;
            count[3] = value00 - value01 - value10 + value11;
            for (j = 0; j < 4; j++)
            {
                count[j] = count[j] < 0 ? -((-count[j]) << sshift) : count[j] << sshift;
            }
            // The four results go to the corners of the block's quadrants; at level 4 they land at
            // (0,0), (0,8), (8,0) and (8,8), since the half side is 8 and STP = 128.
            int power_halfStep = (1 << level - 1);
            int STP = power_halfStep * halfStep;
            count[STP + power_halfStep] = count[3];
            count[STP] = count[2];
            count[power_halfStep] = count[1];
            int step = 2;
            // Each middle stage halves the spacing, expands every value into four using three new
            // detail values, and doubles the number of values per side.
            if (level != 2)
                for (k = 1; k < level - 1; k++)
                {
                    sshift = shifts[level - k - 1];
                    power_halfStep >>>= 1;
                    STP = power_halfStep * halfStep;
                    for (l = 0; l < step; l++)
                    {
                        position = l * STP << 1;
                        for (j = 0; j < step; j++)
                        {
                            cur = count[position];
                            switch (k)
                            {
                                case 1:
                                    value01 = workArray[K++];
                                    value10 = workArray[K++];
                                    value11 = workArray[K++];
                                    break;
                                case 2:
                                    value01 = workArray[K2++];
                                    value10 = workArray[K2++];
                                    value11 = workArray[K2++];
                                    break;
                                default:
                                    break;
                            }
                            value01 = value01 < 0 ? -(-value01 << sshift) : value01 << sshift;
                            value10 = value10 < 0 ? -(-value10 << sshift) : value10 << sshift;
                            value11 = value11 < 0 ? -(-value11 << sshift) : value11 << sshift;
                            sum0 = cur + value01 + value10 + value11;
                            sum1 = cur + value01 - value10 - value11;
                            sum2 = cur - value01 + value10 - value11;
                            sum3 = cur - value01 - value10 + value11;
                            // A sign-symmetric shift divides by 4 rounding toward zero, so -7
                            // becomes -1 rather than -2.
                            count[position] = sum0 < 0 ? -(-sum0 >> 2) : sum0 >> 2;
                            count[position + power_halfStep] = sum1 < 0 ? -(-sum1 >> 2) : sum1 >> 2;
                            count[position + STP] = sum2 < 0 ? -(-sum2 >> 2) : sum2 >> 2;
                            count[position + STP + power_halfStep] = sum3 < 0 ? -(-sum3 >> 2) : sum3 >> 2;
                            position += power_halfStep << 1;
                        }
                    }
                    step <<= 1;
                }
            // The last stage works at spacing 1, uses the finest shift and clamps each pixel to
            // 0..255.
            shift = shifts[0];
            for (j = 0; j < step; j++)
            {
                Y = j * halfStep << 1;
                for (k = 0; k < step; k++)
                {
                    cur = count[Y];
                    // Level 4 reads its finest details from the fourth section and level 3 from
                    // the third, matching the offsets set above.
                    if (level == 4) { value01 = workArray[K3++]; value10 = workArray[K3++]; value11 = workArray[K3++]; }
                    else { value01 = workArray[K2++]; value10 = workArray[K2++]; value11 = workArray[K2++]; }
                    value01 = value01 < 0 ? -(-value01 << shift) : value01 << shift;
                    value10 = value10 < 0 ? -(-value10 << shift) : value10 << shift;
                    value11 = value11 < 0 ? -(-value11 << shift) : value11 << shift;
                    sum0 = cur + value01 + value10 + value11;
                    sum1 = cur + value01 - value10 - value11;
                    sum2 = cur - value01 + value10 - value11;
                    sum3 = cur - value01 - value10 + value11;
                    value00 = (sum0 < 0) ? 0 : (sum0 >> 2);
                    value00 = (value00 > 255) ? 255 : value00;
                    value01 = (sum1 < 0) ? 0 : (sum1 >> 2);
                    value01 = (value01 > 255) ? 255 : value01;
                    value10 = (sum2 < 0) ? 0 : (sum2 >> 2);
                    value10 = (value10 > 255) ? 255 : value10;
                    value11 = (sum3 < 0) ? 0 : (sum3 >> 2);
                    value11 = (value11 > 255) ? 255 : value11;
                    count[Y] = value00;
                    count[Y + 1] = value01;
                    count[Y + halfStep] = value10;
                    count[Y + halfStep + 1] = value11;
                    Y += 2;
                }
            }
            // For width 64 at level 4 there are 4 blocks per row, so block 5 is placed at row 16
            // and column 16.
            int blocksPerRow = width >> level;
            int block = workArray[i + 1];
            int top = block / blocksPerRow;
            int left = (block - blocksPerRow * top) * halfStep;
            top *= halfStep;
            position = 0;
            for (j = top; j < halfStep + top; j++)
                for (k = left; k < halfStep + left; k++)
                    bufImage[startPos + j * width + k] = (short)count[position++];
        }
        // The returned position skips every section this plane used; for other levels only the
        // coarsest values have been consumed.
        if (level == 4)
            return firstPos + 256 * n;
        if (level == 3)
            return firstPos + 64 * n;
        return pos;
    }
}
