/**
 * Rebuilds image data from wavelet subbands and converts the result from YCbCr to packed RGB
 * pixels. waveletTransformReverse undoes a multi-level integer 2x2 butterfly, reading linearly
 * packed subbands and refining a strided grid in dst level by level. waveletTransformReverseFloat
 * undoes a four-tap filter pair per row and then per column, keeping each intermediate level in
 * floatData and copying one line at a time into inBuf before reverseFilter overwrites that line.
 * Because those helpers share floatData and inBuf, calls on one instance must not overlap.
 * transformYBRtoRGB reads the colour tables, which are only filled when the constructor gets
 * genTable > 0; otherwise they stay zero and every pixel becomes grey (r = g = b = luma).
 */
public class SSA_Transform{

	private SSA_VideoClient videoClient;
	
	// table for CrToRed conversion
	private int[] tableCrToRed   = new int[256];

	// table for CrToGreen conversion
	private int[] tableCrToGreen = new int[256];

	// table for CbToGreen conversion
	private int[] tableCbToGreen = new int[256];

	// table for CbToBlue conversion
	private int[] tableCbToBlue  = new int[256];

	// data buffer for floating point values
	private float [] floatData;
	
	// wavelet filter coefficients
	private float [] filterLow;
	/**
	 * The constructor fills this with the low-pass taps reversed and given alternating signs,
	 * hi[n] = (-1)^n * low[3-n], so the two filters form a mirror pair.
	 */
	private float [] filterHi;
	
	// buffers to hold the data of low and high pass wavelet filtering
	private float [] inBuf;
	/**
	 * inBuf holds one row or column for a filter pass, so 1280 caps the longest line any level can
	 * filter; outBuf is written only by reverseFilterLine.
	 */
	private float [] outBuf;
	
	/**
	 * 设置videoClient指针，初始化过滤器系数和YUV转换表格
	 * @param vc  指针
	 * @param genTable 是否构建YUV转RGB的表
	 */
	SSA_Transform(SSA_VideoClient vc,int genTable)
	{
		// The float reconstruction stores rows at stride width with no offset, so width*height
		// must fit in this buffer.
		floatData = new float[442368];
		filterLow = new float[4];
		filterHi = new float[4];
		inBuf     = new float[1280];
		outBuf    = new float[1280];
		videoClient = vc;
		// The tables are only built when asked; transformYBRtoRGB reads them unconditionally.
		if(genTable>0) initTables();

		// filtering coefficients
		filterLow[0] =  0.4829629F;
		filterLow[1] =  0.8365163F;
		filterLow[2] =  0.22414386F;
		filterLow[3] = -0.12940952F;

		filterHi[0] = -0.12940952F;
		filterHi[1] = -0.22414386F;
		filterHi[2] =  0.8365163F;
		filterHi[3] = -0.4829629F;
	}
	
	/**
	 * 构造YUV转RGB的TABLE
	 * private int[] tableCrToRed    
	 * private int[] tableCrToGreen  
	 * private int[] tableCbToGreen  
	 * private int[] tableCbToBlue   
	 */
	private void initTables()
	{		
		for(int i=0;i<256;i++)
		{
			// The casts truncate toward zero, e.g. i=0 gives (int)(-179.456) = -179 and i=255
			// gives (int)178.054 = 178, so the tables are slightly asymmetric around 128.
			tableCrToRed[i]     = (int) ((i - 128) * 1.402);
			tableCbToGreen[i]   = (int) ((i - 128) * 0.34414);
			tableCrToGreen[i]   = (int) ((i - 128) * 0.71414);
			tableCbToBlue[i]    = (int) ((i - 128) * 1.772);
		}
	}
	
/**
* 小波多级逆变换
* @param src     source data
* @param dst     destination data
* @param offset  start offset within source and destination data
* @param width   subband width
* @param height  subband height
* @param levels  decomposition level
* @param waveletBase  number of bits to shift left, separate for each wavelet level
* */
protected void waveletTransformReverse(short[] src, short[] dst, int offset, int width, int height,int levels,int waveletBase [])
{
    // Both sizes describe the coarsest level, and step is the spacing in dst between its samples.
    // With levels=3: sizes are width/8 by height/8 and step=4, so each 2x2 output lands 4 pixels
    // apart.
    int currSize = width>>levels;//每次的计算箱子大小如3，6，12
    int currSize2 = height>>levels;
    
    int step = 1<<(levels-1);//每次的计算间隔如1，2，4
    int i,j,k;

    // first extract the LL part, assume that the data is already in the buffer
    int indexOffsetDown = offset;
    // src is packed linearly: with n = currSize*currSize2, the coarse band is at [0,n) and the
    // three detail bands follow at n, 2n and 3n. At the next level n grows fourfold, so all
    // coarser data fits in its first n entries.
    int indexOffsetUp   = offset + ( currSize * currSize2 << 1 );
    int indexOffsetRightUp = indexOffsetUp + ( currSize * currSize2 );
    int indexInitOffset = offset + ( currSize * currSize2 );
    // The first level shifts all four inputs by two less and skips the divide by 4 used at later
    // levels, so its outputs come out on the same scale.
    int wBase = waveletBase[levels-1] - 2;
 
    for(i=0;i<currSize2;i++)
    {
        // Each input row fills two output rows spaced step apart, so row i starts at output row
        // 2*i*step.
        int index = offset + (i * (width * step)<<1);
        for(j=0;j<currSize;j++)
        {
            // copy across
            int A = src[indexOffsetDown++];
            int B = src[indexInitOffset++];
            int C = src[indexOffsetUp++];
            int D = src[indexOffsetRightUp++];
            int E = A+B+C+D;
            int F = A+B-C-D;//水平
            int G = A-B+C-D;//垂直
            int H = A-B-C+D;//rightup
            // The shift is applied to the magnitude and the sign is put back afterwards, so
            // negative values scale the same way as positive ones.
            if(E<0)dst[index] = (short) -((-E)<<wBase);
            else dst[index] = (short) ((E)<<wBase);
            if(F<0)dst[index+step] = (short) -((-F)<<wBase);
            else dst[index+step] = (short) ((F)<<wBase);
            if(G<0)dst[index+(width*step)] = (short) -((-G)<<wBase);
            else dst[index+(width*step)] = (short) ((G)<<wBase);
            if(H<0)dst[index+(width*step)+step] = (short) -((-H)<<wBase);
            else dst[index+(width*step)+step] = (short) ((H)<<wBase);
            index += (step<<1);
        }
    }
    // other levels
    for(k=1;k<levels;k++){
        currSize<<=1;
        currSize2<<=1;
        step >>= 1;
        int nxtStep = width * (step);
        indexOffsetDown = offset + ( currSize * currSize2 << 1 );
        indexOffsetUp   = offset + ( currSize * currSize2 ) + ( currSize * currSize2 << 1 );
        indexInitOffset = offset + ( currSize * currSize2 );
        // From here on A is read back from dst, where the previous level left it already scaled,
        // so only the three detail inputs B, C and D get shifted.
        wBase = waveletBase[levels-k-1];
 
        for(i=0;i<currSize2;i++){
            int index = offset + (i * nxtStep<<1);
           for(j=0;j<currSize;j++){
               int A = dst[index];
               int B = src[indexInitOffset++];
               int C = src[indexOffsetDown++];
               int D = src[indexOffsetUp++];
               if(B<0)B = -(-B<<wBase);
               else B = (B<<wBase);
               if(C<0)C = -(-C<<wBase);
               else C = (C<<wBase);
               if(D<0)D = -(-D<<wBase);
               else D = (D<<wBase);
               // sub filter
               int E = A+B+C+D;
               int F = A+B-C-D;
               int G = A-B+C-D;
               int H = A-B-C+D;
               // Dividing the magnitude and restoring the sign truncates toward zero: E=-7 gives
               // -(7>>>2) = -1, where a plain -7>>2 would give -2.
               if(E<0)E = -((-E)>>>2);
               else E = ((E)>>>2);
               if(F<0)F = -((-F)>>>2);
               else F = ((F)>>>2);
               if(G<0)G = -((-G)>>>2);
               else G = ((G)>>>2);
               if(H<0)H = -((-H)>>>2);
               else H = ((H)>>>2);
               // Each of the four outputs overwrites one cell of the current grid; index itself
               // held A and is read before it is overwritten.
               dst[index] = (short) E;
               dst[index+step] = (short) F;
               dst[index+nxtStep] = (short) G;
               dst[index+nxtStep+(step)] = (short) H;
               index += (step<<1);
           }
        }
    }
}

/**
* YCbCr转RGB，色度为2x2下采样，输出图像上下翻转
* @param src     Y, Cb, Cr planes
* @param dst     destination pixels
* @param width   image width
* @param height  image height
*/
protected void transformYBRtoRGB(short[] src, int[] dst, int width, int height)
{
    // Input planes: Y takes width*height entries, then Cb and Cr take a quarter of that each, one
    // chroma sample per 2x2 luma block.
    int cbOffset = width * height;
    int crOffset = cbOffset + (width * height >> 2);
    int chromaIndex = 0;
    int lumaIndex = 0;
    // start at the last line
    int outIndex = cbOffset - width;
    for(int y=0;y<height>>1;y++)
    {
        for(int x=0;x<width>>1;x++)
        {
            // Luma row 2y goes to outIndex and luma row 2y+1 to the row above it, which flips the
            // image vertically. Odd trailing rows and columns are not converted.
            int outIndex2 = outIndex - width;
            short cb = src[cbOffset + chromaIndex];
            short cr = src[crOffset + chromaIndex];
            // Chroma is clamped first because it is used as an index into the 256-entry tables;
            // luma is not clamped, only the final channels are.
            if(cb<0) cb = 0;
            else if(cb>255) cb = 255;
            if(cr<0) cr = 0;
            else if(cr>255) cr = 255;
            int red   = tableCrToRed[cr];
            int green = tableCbToGreen[cb] + tableCrToGreen[cr];
            int blue  = tableCbToBlue[cb];

            short lum = src[lumaIndex];
            int b = lum + blue;
            if(b<0) b = 0;
            else if(b>255) b = 255;
            int g = lum - green;
            if(g<0) g = 0;
            else if(g>255) g = 255;
            int r = lum + red;
            if(r<0) r = 0;
            else if(r>255) r = 255;
            // Red goes in the low byte, green in the next, blue in the next, and alpha is forced
            // to 0xff.
            dst[outIndex] = r | g << 8 | b << 16 | 0xff000000;

            lum = src[lumaIndex + 1];
            b = lum + blue;
            if(b<0) b = 0;
            else if(b>255) b = 255;
            g = lum - green;
            if(g<0) g = 0;
            else if(g>255) g = 255;
            r = lum + red;
            if(r<0) r = 0;
            else if(r>255) r = 255;
            dst[outIndex + 1] = r | g << 8 | b << 16 | 0xff000000;

            lum = src[lumaIndex + width];
            b = lum + blue;
            if(b<0) b = 0;
            else if(b>255) b = 255;
            g = lum - green;
            if(g<0) g = 0;
            else if(g>255) g = 255;
            r = lum + red;
            if(r<0) r = 0;
            else if(r>255) r = 255;
            dst[outIndex2] = r | g << 8 | b << 16 | 0xff000000;

            lum = src[lumaIndex + width + 1];
            b = lum + blue;
            if(b<0) b = 0;
            else if(b>255) b = 255;
            g = lum - green;
            if(g<0) g = 0;
            else if(g>255) g = 255;
            r = lum + red;
            if(r<0) r = 0;
            else if(r>255) r = 255;
            dst[outIndex2 + 1] = r | g << 8 | b << 16 | 0xff000000;

            chromaIndex++;
            lumaIndex += 2;
            outIndex2 += 2;
            outIndex += 2;
        }
        // The inner loop already used luma row 2y+1 through the +width reads, so one more row is
        // skipped here.
        lumaIndex += width;
        // After the inner loop outIndex has moved forward by width, so subtracting 3*width lands
        // two rows up. For example, with width=4 it goes from 12 to 16 and then to 4.
        outIndex -= width * 3;
    }
}

/**
* one dimensional reverse wavelet transform output
*/
private void reverseFilterOut(int cnt, int offIn, int offOut,int inc, short[] out)
{
    int i;
    int offLow  = offIn;
    // The cnt strided inputs hold cnt/2 low-pass values followed by cnt/2 high-pass values; cnt
    // must be even and at least 2.
    int offHigh = offIn + (cnt>>1) * inc;
    
    // The first output pair wraps around: it combines the last low/high pair (taps 2 and 3) with
    // the first pair (taps 0 and 1), giving periodic boundary handling.
    out[offOut] = (short)(floatData[offHigh - inc]*filterLow[2] + floatData[offIn + cnt*inc - inc]*filterHi[2] + floatData[offIn]*filterLow[0] + floatData[offHigh]*filterHi[0]  );
    offOut += inc;
    out[offOut] = (short)(floatData[offHigh - inc]*filterLow[3] + floatData[offIn + cnt*inc - inc]*filterHi[3] + floatData[offIn]*filterLow[1] + floatData[offHigh]*filterHi[1]  );
    
    offOut += inc;
    // next to the second last
    for(i=2;i<cnt; offLow+=inc, offHigh+=inc )
    {
        // The loop applies the same formulas to low/high pairs j and j+1 using double-precision
        // copies of the filter taps, writing two outputs per pair until cnt values are produced.
        // The short cast truncates toward zero.
        out[offOut] = (short) (floatData[offLow]*0.2241438680420134 + floatData[offHigh]*0.8365163037378077 + floatData[offLow + inc]*0.4829629131445341 - floatData[offHigh + inc]*0.1294095225512603  );
        offOut += inc;
        out[offOut] = (short) (- floatData[offLow]*0.1294095225512603 - floatData[offHigh]*0.4829629131445341 + floatData[offLow + inc]*0.8365163037378077 - floatData[offHigh + inc]*0.2241438680420134);
        offOut += inc;
        i+=2;
    }
}

/**
* one dimensional reverse wavelet transform, line buffer
*/
private void reverseFilterLine(int cnt)
{
    int i;
    int offLow  = 0;
    int offHigh = cnt>>1;
    
    // This has the same periodic boundary and pairing as reverseFilterOut, but uses unit stride
    // from inBuf into outBuf.
    outBuf[0] = inBuf[offHigh - 1]*filterLow[2] + inBuf[cnt - 1]*filterHi[2] + inBuf[0]*filterLow[0] + inBuf[offHigh]*filterHi[0];
    outBuf[1] = inBuf[offHigh - 1]*filterLow[3] + inBuf[cnt - 1]*filterHi[3] + inBuf[0]*filterLow[1] + inBuf[offHigh]*filterHi[1];

    // next to the second last
    for(i=2;i<cnt; offLow++, offHigh++ )
    {
        outBuf[i]   = (float) (inBuf[offLow]*0.2241438680420134 + inBuf[offHigh]*0.8365163037378077 + inBuf[offLow + 1]*0.4829629131445341 - inBuf[offHigh + 1]*0.1294095225512603);
        outBuf[i+1] = (float) (- inBuf[offLow]*0.1294095225512603 - inBuf[offHigh]*0.4829629131445341 + inBuf[offLow + 1]*0.8365163037378077 - inBuf[offHigh + 1]*0.2241438680420134);
        i+=2;
    }
}

/**
* one dimensional reverse wavelet transform, storing to float data
*/
private void reverseFilter(int cnt, int offOut, int inc)
{
    int i;
    int offLow  = 0;
    int offHigh = cnt>>1;
    
    // The result goes to floatData at stride inc, which lets one routine write either a row
    // (inc=1) or a column (inc=width).
    floatData[offOut] = inBuf[offHigh - 1]*filterLow[2] + inBuf[cnt - 1]*filterHi[2] + inBuf[0]*filterLow[0] + inBuf[offHigh]*filterHi[0];
    offOut += inc;
    floatData[offOut] = inBuf[offHigh - 1]*filterLow[3] + inBuf[cnt - 1]*filterHi[3] + inBuf[0]*filterLow[1] + inBuf[offHigh]*filterHi[1];
    
    offOut += inc;
    // next to the second last
    for(i=2;i<cnt; offLow++, offHigh++ )
    {
        floatData[offOut]   = (float) (inBuf[offLow]*0.2241438680420134 + inBuf[offHigh]*0.8365163037378077 + inBuf[offLow + 1]*0.4829629131445341 - inBuf[offHigh + 1]*0.1294095225512603);
        offOut += inc;
        floatData[offOut] = (float) (- inBuf[offLow]*0.1294095225512603 - inBuf[offHigh]*0.4829629131445341 + inBuf[offLow + 1]*0.8365163037378077 - inBuf[offHigh + 1]*0.2241438680420134);
        offOut += inc;
        i+=2;
    }
}
/** 
 * 浮点小波多级重建
 */
protected void waveletTransformReverseFloat(short[] src, short[] dst,
		int offset, int width, int height, int levels, int[] waveletBase) {
    // The coarsest pass covers width>>(levels-1) by height>>(levels-1). With width=16 and levels=3
    // the passes are 4, 8 and then 16 wide.
    int currSize = width>>(levels-1);//每次的计算箱子大小如3，6，12
    int currSize2 = height>>(levels-1);
   
    int halfSize = currSize>>1;
    int k, x, y;

    int wBase = waveletBase[levels-1];
 
    // horizontal
    for(y=0;y<currSize2;y++)
    {
        // Here src is a 2D grid with row stride width starting at offset, unlike the packed layout
        // of waveletTransformReverse.
        int index = y * width + offset;
        for(x=0;x<currSize;x++)
        {
        	// Only the top-left quadrant (the low-pass band) keeps its value; the three detail
        	// quadrants are shifted left by this level's base.
        	inBuf[x] = (((x<halfSize) && (y<(currSize2>>1)))?
        			(src[index]):((src[index]<<wBase)));
            index += 1;
        }
        // The row is copied into inBuf first because reverseFilter writes into floatData.
        reverseFilter(currSize, y*width, 1);
    }
    // vertical
    for(x=0;x<currSize;x++)
    {
        int index = x;
        for(y=0;y<currSize2;y++)
        {
        	// The column is gathered into inBuf so that reverseFilter can overwrite the same
        	// floatData column in place.
        	inBuf[y] = floatData[index];
            index += width;
        }
        reverseFilter(currSize2, x, width);
    }
    // other levels
    for(k=levels-1;k>0;k--)
    {
        currSize = width>>(k-1);
        currSize2 = height>>(k-1);
        halfSize = currSize>>1;
        wBase = waveletBase[k-1];
        // horizontal
        for(y=0;y<currSize2;y++)
        {
            int index = y * width;
            int index2 = index + offset;
            for(x=0;x<currSize;x++)
            {
            	// The low-pass quadrant now comes from floatData, where the previous level's
            	// result sits at the top left; the detail quadrants still come from src. Each row
            	// reads only its own floatData row before it is overwritten.
            	inBuf[x] = (((x<halfSize) && (y<(currSize2>>1)))?
            			(floatData[index]):(src[index2]<<wBase));
                index += 1;
                index2 += 1;
            }
            reverseFilter(currSize, y*width, 1);
        }
        // vertical
        if (k==1) {            // copy to the final destination buffer
            for(x=0;x<currSize;x++)
            {
                int index = x;
                int index2 = x + offset;
                // The last vertical pass reads floatData directly and writes shorts to dst at
                // offset, so no intermediate copy is needed.
                reverseFilterOut(currSize2, index, index2, width, dst);
            }
        }
        else {            // normal vertical
            for(x=0;x<currSize;x++)
            {
                int index = x;
                for(y=0;y<currSize2;y++)
                {
                	inBuf[y] = floatData[index];
                    index += width;
                }
                reverseFilter(currSize2,x,width);
            }
        }
    }
} 
}
