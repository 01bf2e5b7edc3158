/*
 * Static helpers for attachment pages: choosing an icon path from a MIME type or file extension,
 * cutting a stored file name back to its shown name, and taking the last segment of a client path.
 * The icon table is loaded into a map once, when the class loads.
 */
package norbelio.attachments;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentsUtil
{
    static Logger logger = LoggerFactory.getLogger(AttachmentsUtil.class);

    private static final String UNKOWN_ICON = "unknown.png";
    /**
     * Keys are either full MIME types or dotted extensions, and both kinds share one map. When a
     * key repeats, the later row overwrites the earlier one.
     */
    private static final String MIME_ICON_MAP[][] = {
            {"image/pjpeg", "jpeg.png"},
            {"image/jpeg", "jpeg.png"},
            {"image/png", "png.png"},
            {"application/zip", "zip.png"},
            {"application/xml", "xml.png"},
            {"application/pdf", "pdf.png"},
            {"text/html", "html.png"},
            {"text/rtf", "rtf.png"},
            {"text/xml", "xml.png"},
            {".doc", "doc.png"},
            {".bmp", "bmp.png"},
            {".db", "db.png"},
            {".dll", "dll.png"},
            {".html", "html.png"},
            {".jpeg", "jpeg.png"},
            {".js", "jd.png"},
            {".mov", "mov.png"},
            {".mp3", "mp3.png"},
            {".pdf", "pdf.png"},
            {".php", "php.png"},
            {".png", "png.png"},
            {".rtf", "rtf.png"},
            {".sql", "sql.png"},
            {".txt", "txt.png"},
            {".csv", "txt.png"},
            {".xml", "xml.png"},
            {".gif", "gif.png"},
            {".mpg", "mpg.png"},
            {".psd", "psd.png"},
            {".qxd", "qxd.png"},
            {".tga", "tga.png"},
            {".tif", "tif.png"},
            {".wav", "wav.png"},
            {".wma", "wma.png"},
            {".wmv", "wmv.png"},
            {".jpg", "jpeg.png"},
            {".jpeg", "jpeg.png"},
            {".xls", "vnd.ms-excel.png"},
            {".ppt", "vnd.ms-powerpoint.png"},
            {".pps", "vnd.ms-powerpoint.png"},
            {".vsd", "vnd.ms-visio.png"},
            {".vss", "vnd.ms-visio.png"},
            {".vst", "vnd.ms-visio.png"},
            {".vbs", "vnd.ms-vbs.png"},
            {".zip", "zip.png"}
    };

    private static HashMap<String, String> mimeMap =
               new HashMap<String, String>(MIME_ICON_MAP.length);

    static {
        int length = MIME_ICON_MAP.length;
        for (int i=0; i < length; i++) {
            mimeMap.put(MIME_ICON_MAP[i][0], MIME_ICON_MAP[i][1]);
        }
    }

    /**
     * Tries the content type first, then the extension after the last dot as given, then that
     * extension in lower case, and finally unknown.png. For example, "Scan.JPG" with an unmatched
     * type gives "/ttsvr/images/mimetypes/jpeg.png".
     */
    public static  String jspGetMimeImage(String name, String contentType)
    {
        String imagePrefix = "/ttsvr/images/mimetypes/";
        String imageIcon = mimeMap.get(contentType);

        if(imageIcon == null)
        {
            int extPos= name.lastIndexOf(".");
            String ext = "";
            try
            {
                // With no dot, lastIndexOf gives -1 and substring throws. The catch leaves ext as
                // "", which has no entry in the map.
                ext = name.substring(extPos);
            } catch(IndexOutOfBoundsException ibe){}

            logger.debug("extracted ext=" + ext);

            imageIcon = mimeMap.get(ext);

            if(imageIcon == null)
            {
                imageIcon = mimeMap.get(ext.toLowerCase());

                if(imageIcon == null)
                {
                    imageIcon = UNKOWN_ICON;
                }
            }
        }
        return imagePrefix+imageIcon;
    }

    /**
     * Drops text up to the first underscore, then up to the next one if there is one.
     * "INV_bill.pdf" becomes "bill.pdf", and "A_B_c.pdf" becomes "c.pdf". A name with no
     * underscore, or with its first underscore at index 0, comes back unchanged.
     */
    public static String jspGetAttachmentOriginalName(String phinzaName)
    {
        int usPos = phinzaName.indexOf("_");

        if(usPos > 0)
        {
            String newString = phinzaName.substring(usPos+1);
            usPos = newString.indexOf("_");

            if(usPos > 0)
            {
                return newString.substring(usPos + 1);
            }
            else
            {
                return newString;
            }
        }
        else
        {
            return phinzaName;
        }
    }

    public static String getFileName( String fullPath)
    {
        // i stops just after the last '/' or '\\', or at 0. "C:\\scans\\bill.pdf" gives
        // "bill.pdf", "bill.pdf" is returned whole, and "dir/" or an empty string gives "".
        int len = fullPath.length();
        int i=0;
        // Walk back to the last path separator
        for (i=len ; i != 0;) {
            if( fullPath.charAt(i-1) == '/' || fullPath.charAt(i-1) == '\\' ) {
                break;
            }
            i--;
        }
        return fullPath.substring(i);
    }
}
