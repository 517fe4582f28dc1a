/**
 * Shared protocol constants used by client classes.
 */
public class SSA_General {
  /** Server port */
  public static final int SERVER_PORT = 21400;

  /** Decompression error */
  public static final int DECOMPRESS_ERROR = 0;

  /** Decompression OK! */
  public static final int DECOMPRESS_OK = 1;

  /** Another image is needed to build the new image */
  public static final int NEED_OTHER_IMAGE = 2;

  /** Magic number for application protocol */
  public static final int ID_SSA_VIDEOCODEC = 1634429270;

  /** Size of information header */
  public static final int SIZE_INFO_HEADER = 16;
}
