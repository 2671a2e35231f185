package jp.ne.obbelor.googleplay_nizikano2d;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Utility class for determining the type of an image file.
 * 
 * This class checks the types of JPEG, BMP, GIF, PNG, PICT, TIFF, MOC and MTN data.
 * 
 */
public class ImageType {

	// Format strings
	public static final String JPEG = "jpg";
	public static final String BMP = "bmp";
	public static final String GIF = "gif";
	public static final String PNG = "png";
	public static final String TIFF = "tif";
	public static final String PICT = "pic";
	public static final String MOC = "moc";
	public static final String MTN = "mtn";
	public static final String UNKNOWN = "UNKNOWN";

	// JPEG signature
	private static final long JPEG_SIG = 0xffd8000000000000L; // Generic
																// signature
	// PNG signature
	private static final long PNG_SIG = 0x89504e470d0a1a0aL;
	// BMP signature
	private static final long BMP_SIG = 0x424d000000000000L;
	// GIF signatures
	private static final long GIF_SIG = 0x4749460000000000L; // Signature only
	// TIFF signatures
	private static final long TIFF_LE_SIG = 0x4949000000000000L; // Little-endian
																	// (II)
	private static final long TIFF_BE_SIG = 0x4d4d000000000000L; // Big-endian
																	// (MM)
	// PICT signature
	private static final long PICT_SIG = 0x5049430000000000L; // Signature only
	
	// Original signature
	private static final long MOC_SIG = 0x6d6f630a81088109L;

	// Mask to clear varying part of the JPEG signature
	private static final long JPEG_SIG_MASK = ~0x0027FFFFFFFFFFFFL;

	// Original mask
	private static final long MOC_MASK = 0x6d6f630a81088109L;

	/**
	 * Enumeration of supported image formats.
	 * 
	 */
	public enum Format {

		JPEG(ImageType.JPEG),
		BMP(ImageType.BMP),
		GIF(ImageType.GIF),
		PNG(ImageType.PNG),
		TIFF(ImageType.TIFF),
		PICT(ImageType.PICT),
		MOC(ImageType.MOC),
		MTN(ImageType.MTN),
		UNKNOWN(ImageType.UNKNOWN);

		public final String name;

		private Format(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * Gets the type of file referenced by a given File.
	 * 
	 * @param f
	 *            a File
	 * @return one of the supported types in ImageType.Format
	 * @throws IOException
	 *             if any problem is encountered when attempting to open the
	 *             file
	 */
	public static Format getFormat(File f) throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(f));
			return getFormat(in);
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * Gets the type of data contained in the InputStream <code>in</code>. The
	 * signature that you get from calling checking the type should be 8 bytes
	 * long.
	 * 
	 * @param in
	 *            an InputStream
	 * @return one of the supported types in ImageType.Format
	 * @throws IOException
	 *             if any problem is encountered when attempting to read the
	 *             stream
	 */
	public static Format getFormat(InputStream in) throws IOException {
		// The stream must support mark/reset. Reading 8 bytes and resetting leaves its position
		// unchanged for the caller.
		in.mark(8);
		byte[] bytes = new byte[8];
		// A short read gives UNKNOWN even if more bytes would follow.
		int l = in.read(bytes, 0, 8);
		in.reset();
		return (l != 8) ? Format.UNKNOWN : getFormat(bytes);
	}

	/**
	 * Gets the type of data contained in the first 8 bytes in the byte array
	 * <code>bytes</code>. If fewer than 8 bytes are given, the format is
	 * UNKNOWN.
	 * 
	 * @param bytes
	 *            an array of bytes
	 * @return one of the supported types in ImageType.Format
	 */
	public static Format getFormat(byte[] bytes) {

		// The signature checks use only the first 8 bytes. The MTN parse below uses the whole
		// array.
		if (bytes.length < 8)
			return Format.UNKNOWN;

		// Make a long out of the data
		long signatureBytes = (((long) bytes[0]) << 56)
				| ((bytes[1] & 0xFFL) << 48) | ((bytes[2] & 0xFFL) << 40)
				| ((bytes[3] & 0xFFL) << 32) | ((bytes[4] & 0xFFL) << 24)
				| ((bytes[5] & 0xFFL) << 16) | ((bytes[6] & 0xFFL) << 8)
				| (bytes[7] & 0xFFL);

		// Check the signatures
		if ((JPEG_SIG_MASK & signatureBytes) == JPEG_SIG) {
			return Format.JPEG;
		} else if ((MOC_MASK & signatureBytes) == MOC_SIG) {
			return Format.MOC;
		} else if ((PNG_SIG & signatureBytes) == PNG_SIG) {
			return Format.PNG;
		} else if ((GIF_SIG & signatureBytes) == GIF_SIG) {
			return Format.GIF;
		} else if ((TIFF_LE_SIG & signatureBytes) == TIFF_LE_SIG) {
			return Format.TIFF;
		} else if ((TIFF_BE_SIG & signatureBytes) == TIFF_BE_SIG) {
			return Format.TIFF;
		} else if ((BMP_SIG & signatureBytes) == BMP_SIG) {
			return Format.BMP;
		} else if ((PICT_SIG & signatureBytes) == PICT_SIG) {
			return Format.PICT;
		} else {
			
			// Not a fixed signature: the data is parsed as an MTN container
			// "headLen#count#name,size#...", followed by the file bodies.
			HashMap<String,String> mtn_map = null;
			JSONObject mtn_json = null;
			
			try {
				// One char a byte, so that the header's byte sizes are offsets in content.
				String content = new String(bytes, StandardCharsets.ISO_8859_1);
				
				int nStart = 0;
				int nLeng = 0;
				int nHeadSize = 0;
				int nHeadNum = 0;
				int nAllSize = 0;
				int loop = 0;
				int nErrflg = 0;
				
				String strTmp1 = "";
				String strTmp2 = "";
				String[] strSpl;
				
				String mtn_base = "";
				
				// ヘッダサイズ取得
				nStart = nHeadSize;
				// indexOf returns -1 when '#' is missing, so this 0 test passes. The resulting
				// substring error falls to the catch.
				nHeadSize = content.indexOf("#",nStart);
				if (nHeadSize == 0) {
					return Format.UNKNOWN;
				}
				
				strTmp1 = content.substring(nStart, nHeadSize);
				nStart = nHeadSize + 1;
				// Example: "12#..." with '#' at index 2 gives a data start of 12+2+1 = 15.
				nHeadSize = Integer.parseInt(strTmp1) + nHeadSize + 1;
		
				// ファイル数取得
				nLeng = nStart;
				nStart = content.indexOf("#",nLeng);
				if (nStart == 0) {
					return Format.UNKNOWN;
				}
				
				strTmp1 = content.substring(nLeng, nStart);
				nHeadNum = Integer.parseInt(strTmp1);
				if(nHeadNum == 0) {
					return Format.UNKNOWN;
				}
				nStart++;
				
				nAllSize = 0;
				mtn_map = new HashMap<String,String>();
				
				// ベースファイルのサイズ取得
				nLeng = nStart;
				nStart = content.indexOf("#",nLeng);
				if (nStart != 0) {
					strTmp1 = content.substring(nLeng, nStart);
					// A reference comparison; an empty field then fails on strSpl[1] and is
					// caught.
					if (strTmp1 != ""){
						nStart++;
						
						strSpl = strTmp1.split(",");
						nLeng = nHeadSize + nAllSize;
						// The first entry is the base file. Its body is read from the data start,
						// and later bodies follow in order.
						mtn_base = new String(bytes, nLeng, Integer.parseInt(strSpl[1]), StandardCharsets.UTF_8);
						nAllSize += Integer.parseInt(strSpl[1]); 
					}
					else {
						return Format.UNKNOWN;
					}
				}
				else {
					return Format.UNKNOWN;
				}	
				
				// 差分ファイルの情報を取得
				nErrflg = 0;
				loop = 1;
				
				// Each remaining entry maps its name to its body, offset by the sizes consumed so
				// far.
				while (loop < nHeadNum) {
					nLeng = nStart;
					nStart = content.indexOf("#",nLeng);
					
					if (nStart == 0) {
						nErrflg = 1;
						break;
					}
					
					strTmp1 = content.substring(nLeng, nStart);
					nStart++;
					
					strSpl = strTmp1.split(",");
					nLeng = nHeadSize + nAllSize;
					strTmp2 = content.substring(nLeng, nLeng + Integer.parseInt(strSpl[1]));
					mtn_map.put(strSpl[0], strTmp2);
					
					nAllSize += Integer.parseInt(strSpl[1]);
					loop = loop + 1;
				}
					
				if (nErrflg == 0) {
					// 必須項目が無ければ例外となりUNKNOWNを返す
					mtn_json = new JSONObject(mtn_base); 
					mtn_json.getJSONObject("emotion");
					mtn_json.getJSONObject("motion");
					
					return Format.MTN;
				} else {
					return Format.UNKNOWN;
				}
			} catch (Exception e) {
				return Format.UNKNOWN;
			}
		}
	}

}
