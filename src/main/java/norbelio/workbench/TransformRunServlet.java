package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

import norbelio.repository.RepositoryException;
import norbelio.transform.TransformBatchRun;

/**
 * Display a transform batch run, allowing its data files to be
 * downloaded and uploaded, and the run to be started.
 *
 */
public class TransformRunServlet extends HttpServlet
{
	private static final long serialVersionUID = 9164759747452289910L;

	private static final String CONTENT_JSP = "transformRun.jsp";
    private static final boolean SHOW_FILTER = false;

    /**
     * These names are both tab value keys and the multipart form field names that uploadDataFile
     * matches, so the upload form must use them exactly.
     */
    public static final String VARIABLE_BATCH_NAME = "batchName";
    public static final String VARIABLE_VERSION = "version";
    /**
     * The upload button request stores the upload type, step and file number in the tab. The later
     * multipart post reads them back, because its body carries only the batch name and version.
     */
    public static final String VARIABLE_UPLOAD_TYPE = "uploadType";
    public static final String VARIABLE_UPLOAD_STEP_NO = "uploadStepNo";
    public static final String VARIABLE_UPLOAD_FILE_NO = "uploadFileNo";
    public static final String VARIABLE_UPLOAD_MESSAGE = "uploadMessage";

    
	
    /**
     * If this is a regular post, just display the page.
     * If it is a multipart post, then it is a file upload, so perform
     * this upload. On completion, return the same data as requested from
     * the original page.
     */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
        // Uploads skip the tab lookup and the catch below. Anything thrown by uploadDataFile,
        // including a bad stored number, propagates out of doGet instead of reaching
        // handleException.
        boolean isMultipart = FileUpload.isMultipartContent(req);
        if (isMultipart) {
            // The servlet acted as the target of a multipart POST.
            // Upload the file and re-display the data screen.

            // Handle the file upload.
            FsaTab tab = uploadDataFile(req, res);
            
            // Display the page
            tab.jumpToContentPage(req, res, CONTENT_JSP, TransformListServlet.MAIN_MENU, TransformListServlet.subMenuList(), TransformListServlet.SUB_MENU_TRANSFORMS, SHOW_FILTER, false);
            
            // All done
            return;
        }
        
        // It was a regular post - not a file upload.
        
        // Get the tab in which this is running.
        FsaTab tab = FsaTab.getTabForServlet(req, res);
		if (tab == null) return;
        try {
        
            // See if the project has changed
            FsaTab.checkForChangeOfProject(req, res);

            // If the download button was pushed, send it to the client.
            String buttonPushed = UimHelper.getRequestValue(req, "download");
            // The value of the download button is the file type: "batchInput", "batchOutput",
            // "input" or "output".
            if (buttonPushed != null) {

               
                // Get the details of the file to be downloaded
                String type = UimHelper.getRequestValue(req, "download");
                String batchName = UimHelper.getRequestValue(req, "batchName");
                String version = UimHelper.getRequestValue(req, "version");
                String stepNoStr = UimHelper.getRequestValue(req, "stepNo");
                String fileNoStr = UimHelper.getRequestValue(req, "fileNo");
                String downloadFilename = UimHelper.getRequestValue(req, "filename");
                
                // Attempt to work out the filename.
                TransformBatchRun run = new TransformBatchRun(batchName, version);
                // stepNo is parsed only for the step types, so stepNo may be absent for the batch
                // types.
                int stepNo = 0;
                int fileNo = 0;
                // Any exception in this block is swallowed, including a non-numeric fileNo or a
                // type that leaves filename null. The page is then redisplayed below.
                try {
                    fileNo = Integer.parseInt(fileNoStr);
                    String filename = null;
                    if (type.equals("batchInput"))
                    {
                        filename = run.inputFilename(fileNo);
                    } else if (type.equals("batchOutput"))
                    {
                        filename = run.outputFilename(fileNo);
                    } else if (type.equals("input"))
                    {
                        stepNo = Integer.parseInt(stepNoStr);
                        // For a step, "input" downloads the step's "restart" data file.
                        filename = run.findStepDataFile(stepNo, "restart", fileNo);
                    }
                    else if (type.equals("output"))
                    {
                        stepNo = Integer.parseInt(stepNoStr);
                        filename = run.findStepDataFile(stepNo, "output", fileNo);
                    }
                    
                    // Setup the servlet to retrieve the file
                    res.setContentType("application/vnd.ms-excel");
                    res.setHeader("Content-Disposition","attachment; filename=" +  downloadFilename);

                    // Open the file
                    FileInputStream fileInput = new FileInputStream(filename);
                    ServletOutputStream servletOutput = res.getOutputStream();
                    // The file is copied in 4096-byte chunks. read returns -1 at end of file, and
                    // an empty file writes no bytes.
                    byte[] buffer = new byte[4096];
                    for (;;) {
                        int len = fileInput.read(buffer);
                        if (len < 0)
                            break;
                        servletOutput.write(buffer, 0, len);
                    }
                    fileInput.close();
                    servletOutput.close();
                    // The response body is the file itself, so the content page must not be
                    // rendered after it.
                    return;
                    
                } catch(Exception e) {
                    // A failed download falls through to redisplay the page.
                }
            }
            
            // If the upload button was pushed, remember which file is to be uploaded.
            else if (UimHelper.getRequestValue(req, "upload") != null) {
                
                // Get the parameters which identify the file to be uploaded
                String type = UimHelper.getRequestValue(req, "upload");
                String stepNoStr = UimHelper.getRequestValue(req, "stepNo");
                String fileNoStr = UimHelper.getRequestValue(req, "fileNo");

                // These values are stored unparsed. They are parsed only when the multipart upload
                // arrives, so a bad number fails at that point.
                tab.setValue(VARIABLE_UPLOAD_TYPE, type);
                tab.setValue(VARIABLE_UPLOAD_STEP_NO, stepNoStr);
                tab.setValue(VARIABLE_UPLOAD_FILE_NO, fileNoStr);
            }
            
            // If the run button was pushed,
            // run this batch transform.
            else if (UimHelper.getRequestValue(req, "run") != null) {
                
                // Run this transform.
                String batchName = tab.getString(VARIABLE_BATCH_NAME);
                String version = tab.getString(VARIABLE_VERSION);
                TransformBatchRun run = new TransformBatchRun(batchName, version);
                run.run();
            }
    		
            

            
    		// In all other cases, just display the next page.
            tab.jumpToContentPage(req, res, CONTENT_JSP, TransformListServlet.MAIN_MENU, TransformListServlet.subMenuList(), TransformListServlet.SUB_MENU_TRANSFORMS, SHOW_FILTER, false);
        
        } catch(Throwable t) {
            
            // Handle the exception
            FsaTab.handleException(req, res, t);
        }
	
	}
    
    
    /**
     * Parses the multipart post and writes the uploaded .xls data to the file chosen by the
     * earlier upload request. Items are read in order, and reading stops at the first file item
     * that is not loaded. Form fields after that item are never seen, and a missing batchName or
     * version then raises a ServletException. Returns the tab found by batch name and version.
     */
    private FsaTab uploadDataFile(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        FsaTab tab = null;  // Get the tab as we go
        File uploadedFile = null;           // Get the file
        byte[] data = null;                // File data loaded as byte array
        String errorMessage = null;         // Error message to display with screen
        try {

            DiskFileUpload upload = new DiskFileUpload();
            List items = upload.parseRequest(req);

            // From the multipart body, extract form items and the file item
            String batchName = null;
            String runVersion = null;
            FileItem item = null;
            for (Iterator iter = items.iterator(); iter.hasNext();) {
                item = (FileItem) iter.next();
                if (item.isFormField()) {
                    // Save the value for the form fields
                    String fieldName = item.getFieldName();
                    if (fieldName.equals(VARIABLE_BATCH_NAME))
                       batchName = item.getString();
                    else if (fieldName.equals(VARIABLE_VERSION))
                        runVersion = item.getString();
                } else {
                    // Handle the file upload
                    String filename = item.getName();
                    // An empty file name (no file chosen) reaches the break with no error and no
                    // data. The stored upload values are then cleared and nothing is written.
                    if (!filename.trim().equals("")) {
                        // getName keeps only the last path component, as split by the server's
                        // file separator.
                        uploadedFile = new File(filename);

                        // Keep just the filename (not the path)
                        filename = uploadedFile.getName();

                        // Make sure it's a '.xls' file.
                        if (!filename.endsWith(".xls")) {
                            errorMessage = "Data file cannot be loaded:\nMust be a '.xls' file";
                        } else {
                            // See if there is any data in this file.
                            long sizeInBytes = item.getSize();
                            if (sizeInBytes > 0) {
                                // Read the file data.
                                data = item.get();
                                // After a loaded file, reading continues with the next item. If
                                // several files load, the data of the last one is kept.
                                continue;
                            }
                            errorMessage = "Data file cannot be loaded:\nZero file length";
                        }
                    }

                    // Stop reading items at a file that wasn't loaded
                    break;
                }
            }
            
            // Make sure we have all the data we need.
            if (batchName == null || runVersion == null) {
                // This check runs before the tab lookup, so missing fields fail before any tab
                // value changes.
                throw new ServletException("<FORM> should contain batchName and runVersion");
            }
            
            // Get the tab
            tab = FsaTab.getTabForServlet(req, res, this.getClass().getName(), getLabel(batchName, runVersion));

            // On an error, save the error and redisplay the screen
            if (errorMessage != null) {
                // On an error the stored upload type, step and file are left in place, so another
                // upload can reuse them.
                tab.setValue(VARIABLE_UPLOAD_MESSAGE, errorMessage);
                return tab;
            }
            
            // Write the data to the run's data file
            if (data != null) {
                // Get the parameters which identify the file to be uploaded
                String uploadType = tab.getString(VARIABLE_UPLOAD_TYPE);
                String stepNoStr = tab.getString(VARIABLE_UPLOAD_STEP_NO);
                String fileNoStr = tab.getString(VARIABLE_UPLOAD_FILE_NO);
                
                // Work out where this file should be stored for this project
                TransformBatchRun run = new TransformBatchRun(batchName, runVersion);
                String newFilename = null;
                // Any type other than "batchInput" is written as the step's "retry" file, and then
                // stepNoStr must parse as a number.
                if (uploadType.equals("batchInput")) {
                    int fileNo = Integer.parseInt(fileNoStr);
                    newFilename = run.inputFilename(fileNo);
                } else {        
                    int stepNo = Integer.parseInt(stepNoStr);
                    int fileNo = Integer.parseInt(fileNoStr);
                    newFilename = run.stepDataFile(stepNo, "retry", fileNo);
                }
                File newFile = new File(newFilename);

                // Open the file for writing
                FileOutputStream fileOutput = new FileOutputStream(newFile);
                if (fileOutput == null) {
                    throw new ServletException("Could not open/create '" + newFile.getPath() + "'");
                }
                fileOutput.write(data);
                fileOutput.close();                                   
            }

            // Display the next page
            tab.removeValue(VARIABLE_UPLOAD_TYPE);
            tab.removeValue(VARIABLE_UPLOAD_STEP_NO);
            tab.removeValue(VARIABLE_UPLOAD_FILE_NO);
            tab.removeValue(VARIABLE_UPLOAD_MESSAGE);
            

        } catch(FileUploadException e) {

            // Handle the exception
            throw new ServletException("Error: Could not upload file\n" + e.toString());
        
        } catch(RepositoryException e) {

            // Handle the exception
            throw new ServletException("Error: Could not upload file\n" + e.toString());
        
        }
        return tab;
    }
	
    /**
     * Create a new tab for this page.
     *
     * @param req
     * @param res
     * @param batchName
     * @param version
     * @throws ServletException
     * @throws IOException
     */
    protected static void newTab(HttpServletRequest req, HttpServletResponse res, String batchName, String version) throws ServletException, IOException
    {        
        // If this tab already exists, just bring it to the top, otherwise
        // create a new one.
        String label = getLabel(batchName, version);
        FsaTab tab = FsaTab.getTabForServlet(req, res, TransformRunServlet.class.getName(), label);
        if (tab == null) {
            // Create a new tab (but don't display it)
            tab = new FsaTab(req, res, TransformRunServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility2.gif");
        }

        // Display the details of this page.
        if (FsaTab.checkSignedin(req, res, tab.getId())) return;
        // If checkSignedin ends the request, the batch name and version are never stored.
        tab.setValue(VARIABLE_BATCH_NAME, batchName);
        tab.setValue(VARIABLE_VERSION, version);
        tab.jumpToContentPage(req, res, CONTENT_JSP, TransformListServlet.MAIN_MENU, TransformListServlet.subMenuList(), TransformListServlet.SUB_MENU_TRANSFORMS, SHOW_FILTER, true);
    }

    /**
     * Example: ("sales", "3") gives "Data [sales-3]".
     */
    private static String getLabel(String transform, String version)
    {
        String label = "Data ";
        label += "[" + transform + "-" + version + "]";
        return label;
    }
    
	/**
	 * This servlet has no private processing to do, so we treat the POST request
	 * identical to the GET request.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}
	
}
