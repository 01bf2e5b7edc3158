package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
* M_Action: Jump
* ---------------------------------
* Jumps to a specified module.
*/
public class M_Action_jump extends WfAction {

	/**
	 * Make sure this module is registered.
	 */
	public M_Action_jump(WfDefinition workflowDefinition, WfNode parent){
		super(workflowDefinition, parent);
	}


    /**
     * Perform this action, and return status.
     *
     * When an option has been selected, the module must
     * return TRUE, and then call
     * uim.jumpForwardToMenuOption() or uim.jumpBack() or
     * uim.jumpForward(), or
     * uim.jumpToModule().
     *
     *
     * @param uh
     * @param workflow
     * @param step		The step performing this action.
     * @param control	The control whose destination is used if the action defines none.
     * @param actionType
     * @param value
     * @return TRUE if an option has been selected and further processing of this action should not occur,
     * FALSE to ignore the status returned by the action (eg to perform this action again).
     * @throws ServletException
     * @throws EvnoriaException
     * @throws IOException
     */
    public boolean performAction(
                UimHelper uh, WfInstance workflow, WfStep step, WfControl control,
                String actionType, String value)
            throws EvnoriaException, ServletException, IOException
    {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        ServletUiModule module = (ServletUiModule)uh.getUim();
        uh.getLang();

        // The input is built once and passed to whichever destination is chosen below.
        XData input = createInputForAction(req, res, module, workflow, step, value);

        // If the option wanted is specified, jump to it
        String menuOption = getValue("menuOption");
        if (!menuOption.equals("")) {
            // Each successful jump returns true at once so no later destination is tried.
            module.jumpForwardToMenuOption(req, res, uh, menuOption, input, null);
            return true;
        }

        // No (or empty) <menuOption> specified
        // See if the options for where to jump to are specified...
        String uim = getValue("uim");
        if (!uim.equals("")) {
            // Jump to the UIM specified
            module.jumpForwardToModule(req, res, uh, uim, input, null);
            return true;
        }

        // See if the control specified any destinations
        menuOption = control.getMenuOption();
        if (!menuOption.equals("")) {
            module.jumpForwardToMenuOption(req, res, uh, menuOption, input, null);
            return true;
        }
        uim = control.getUim();
        if (!uim.equals("")) {
            // Jump to the UIM specified
            module.jumpForwardToModule(req, res, uh, uim, input, null);
            return true;
        }

        // We've exhausted all possibilities for the destination of a <jump>
        // action.
        // See if a link file has been specified.
        String linkFile = getValue("linkFile");
        // The action's <linkFile> takes priority over the control's.
        if (linkFile.equals("")) {
            // If not, see if the control specified a link file
            linkFile = control.getLinkFile();
        }
        if (!linkFile.equals("")) {
            // if the linkfile is defined -> render the linkfile and return TRUE

            res.setContentType("application/octet-stream");
            // The link file name goes into the header unquoted and also selects the file under
            // local-data/documents.
            res.setHeader("Content-Disposition", "attachment; filename=" + linkFile);
            try
            {
                String filePath = TtConfig.cfgFilename("local-data"+System.getProperty("file.separator")+"documents",linkFile);
                File uFile = new File(filePath);
                FileInputStream fis = new FileInputStream(uFile);
                PrintWriter pw = res.getWriter();
                int c = -1;
                // Copies the file one byte at a time, casting each byte to a char through the
                // response writer, so bytes above 127 map to chars 128 to 255 before the writer's
                // encoding is applied.
                while((c=fis.read())!=-1){
                    pw.print((char)c);
                }
                fis.close();
                pw.flush();
                pw = null;
            }
            catch(Exception e)
            {
                throw new IOException("Cannot read link file " + linkFile, e);
            }

            // Returns true once the file has been sent; a failure to open or read it is thrown
            // as an IOException.
            return true;
        }


        // We've failed to understand what the <action> is asking for. Give up.
        throw new WfException("Step " + step.getInternalName() + " uses action <editDocument>"
                + " but does not define <menuOption> or <uim> for the action or the control.'");
    }

}
