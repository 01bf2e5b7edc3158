package norbelio.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Image Utility functions
 * 
 */
public class ImageUtils {
	
	static Logger logger = LoggerFactory.getLogger(ImageUtils.class);
	
	private final static String PICS_DIRECTORY = "local-data";
	
	/**
	 * Upload a picture and return file name.
	 * @param pictureArr
	 * @param subDirName
	 * @param inputName
	 * @return path
	 * @throws Exception
	 */
	public static String uploadPicture(byte [] pictureArr, String subDirName, String inputName) throws Exception {
		String imageFileName = "";
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		TProject topLayer = currentProject.getTopLayer();
		// A null or empty subDirName writes straight into local-data; otherwise the file goes into
		// local-data/<subDirName>.
		if(subDirName==null||subDirName.equals("")) {
			imageFileName = topLayer.configFilename(PICS_DIRECTORY, inputName, true);
		} else {
			imageFileName = topLayer.configFilename(PICS_DIRECTORY 
						+ System.getProperty("file.separator") + subDirName, inputName, true);
		}		
		logger.debug(imageFileName);
		FileOutputStream fo = new FileOutputStream(imageFileName);
		fo.write(pictureArr);
		fo.close();
		
		// Return the true file name that was saved
		if(subDirName==null||subDirName.equals("")) {
			return inputName;
		} else {
			// Always joins with '/', unlike the platform separator used for the saved path; e.g.
			// subDirName "logos" and inputName "a.png" give "logos/a.png".
			return subDirName + "/" + inputName;
		}
	}
	
	/**
	 * Get high priority location for pics folder
	 */
	public static String getLocationsFullPath(String filename) throws Exception {
		
		return TtConfig.cfgFilenameForWriting(PICS_DIRECTORY 
				+ System.getProperty("file.separator") + "location-pics", filename);
	}
	
	/**
	 * Get the path of a file relative to the pics folder
	 */
	public static String getLocationsRelativePath(String filename) throws Exception {
		// Uses the platform separator, so on Windows this differs from the '/' form that
		// uploadPicture returns.
		return "location-pics" + System.getProperty("file.separator") + filename;
	}
	
	/**
	 * Read a picture relative to the pics folder.
	 */
	public static byte [] getPicture(String relativePath) throws Exception {

		try {
			String imageFileName = "";
			imageFileName = TtConfig.cfgFilename(PICS_DIRECTORY, relativePath);

			logger.debug(imageFileName);
			File finput = new File(imageFileName);	
			return getBytesFromFile(finput);
		} catch(Exception e) {
			// Any failure, including a missing file, surfaces as a plain Exception whose message
			// is the cause's text.
			throw new Exception( e.toString() );
		}
	}

	/**
	 * Read a picture from a full path.
	 */
	public static byte [] getPictureFromFullPath(String filepath) throws Exception {

		try {
			String imageFileName = filepath;
			logger.debug(imageFileName);
			File finput = new File(imageFileName);	
			return getBytesFromFile(finput);
		} catch(Exception e) {
			throw new Exception( e.toString() );
		}
	}
	
	/**
	 * Returns the contents of the file in a byte array.
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // Loops because read may return fewer bytes than asked; it stops when the array is full or
        // at end of stream (-1).
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Close the input stream
        is.close();

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        return bytes;
    }

	/**
	 * Maps an upload content type to a file extension, including the x-png and pjpeg types;
	 * unknown types give an empty string.
	 */
	public static String getExtension(String contentType) {
		Hashtable  <String, String> ht = new Hashtable <String, String> ();
		ht.put("image/x-png", ".png");
		ht.put("image/png", 	".png");
		ht.put("image/gif", 	".gif");
		ht.put("image/bmp", 	".bmp");
		ht.put("image/pjpeg", ".jpg");
		ht.put("image/jpeg",  ".jpg");
		ht.put("image/tiff", 	".tiff");
		String ext = ht.get(contentType);
		if (ext != null) 		
			return ext;
		return "";
	}

	/**
	 * Reverse lookup, in which .png and .jpg map to x-png and pjpeg; unknown extensions give an
	 * empty string.
	 */
	public static String getContentType(String extension) {
		Hashtable  <String, String> ht = new Hashtable <String, String> ();
		ht.put(".png", 	"image/x-png");
		ht.put(".gif", 	"image/gif");
		ht.put(".bmp", 	"image/bmp");
		ht.put(".jpg", 	"image/pjpeg");
		ht.put(".tiff",	"image/tiff");
		String contentType = ht.get(extension);
		if (contentType != null) 		
			return contentType;
		return "";
	}

	//	#############################################################################################
	//	Handles an image upload
	//
	public static Vector<String> doImageUpload(HttpServletRequest req, HttpServletResponse res, String subDirName, String inputName) throws ServletException {

		// The reply is always four strings: saved relative path, message, file type and size in
		// bytes. Rejections carry an empty path and size "0".
		Vector <String> vMsg = new Vector <String> ();
		try {
			DiskFileUpload upload = new DiskFileUpload();

			List  items = upload.parseRequest(req);

			Iterator iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();

				if (item.isFormField()) {
					continue;
				}
					
				// Only the first file part is examined. A zero-size or non-image part ends the
				// loop with the not-an-image reply.
				long szSizeInBytes = item.getSize();	// size = 0 if not uploaded
				if (szSizeInBytes > 0) {

					String contentType = item.getContentType();	// gets the content-type (ex: image/gif)
					int ndx = contentType.indexOf("/");
					String szFileType = contentType.substring(0, ndx);
					
					logger.debug("FileUpload: contentType [" + contentType + "]   size=" + szSizeInBytes);
					logger.debug("FileType is [" + szFileType + "]");

					if (szFileType.equals("image")  ) {
						byte[] data = item.get();

						// An unlisted image subtype gets no extension, so the file is saved under
						// inputName alone.
						String extension = getExtension(contentType);
						String relativePath = uploadPicture(data, subDirName, inputName + extension);
						
						vMsg.add(relativePath);
						vMsg.add("Your image has been uploaded.");
						vMsg.add(szFileType);
						vMsg.add("" + szSizeInBytes);
						return vMsg;
					} 
				}

				// Only the first uploaded file is considered
				vMsg.add("");
				vMsg.add("Sorry, The file you tried to load is not an image.");
				vMsg.add("");
				vMsg.add("0");
				return vMsg;
			}
			vMsg.add("");
			vMsg.add("Sorry. No image has been found.");
			vMsg.add("");
			vMsg.add("0");
			return vMsg;

		} catch (Exception e) {
			// Parse and write errors reach the caller only as a ServletException.
			throw new ServletException(e);
		}
	}
}
