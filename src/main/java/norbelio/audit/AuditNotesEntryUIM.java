package norbelio.audit;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.AuditTransactionTracking;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;

/**
 * Screen to input audit notes for a database change.
 *
 *
 */
public class AuditNotesEntryUIM extends AjaxUIM {

    private static final long serialVersionUID = 1L;
    // Boilerplate to declare a logger
    static Logger logger = LoggerFactory.getLogger(AuditNotesEntryUIM.class);

    // Declare the Register of reusable objects
    private static UimRegister register = new UimRegister();

    @Override
    public UimRegister getRegisteredItems() {
        // The register is static, so all instances share the same panels.
        return register;
    }
    // Panel for confirming the changes
    private static final RPanel P_confirmChanges = register.panel("confirmChanges");

    /**
     * Constructor.
     *
     * @throws UiModuleException
     */
    public AuditNotesEntryUIM() throws UiModuleException {
    }

    /**
     * Initialise the page, adding variables to the uh and setting the name of the
     * page definition.
     *
     * @param uh
     * @return
     * @throws EvnoriaException
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {

        // Setting this variable disables the links on the top of the page, for this page only.
        uh.setValue("disablePageHistoryLinks", "Y");

        // Create a JavaScript function to be executed after the page has been loaded.
        StringBuffer initFunction = new StringBuffer();

        // The function name must match the <name> inside <initFunction> below.
        initFunction.append("function initialisePage()\n");
        initFunction.append("{\n");
        initFunction.append(" appSetCallbacks(0);\n");
        initFunction.append("}\n");

        // Register the page definition
        String xml = "<multiPartScreen>\n"
                + "  <section>\n"
                + "    <mode>confirmChanges</mode>\n"
                + "    <initialMode>confirmChanges</initialMode>\n"
                + "  </section>\n"
                + "  <initFunction>\n"
                + "    <name>initialisePage</name>\n"
                + "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n"
                + "  </initFunction>\n"
                + "</multiPartScreen>\n";
        // The mode "confirmChanges" must match the panel registered as P_confirmChanges and the
        // key built below.
        uh.setXml("pageDefinition", new XData(xml));


        XmlSectionDefinition fd;
        fd = new XmlSectionDefinition();
        // The key is made from section index 0 and the mode name, so it reads
        // "section0_confirmChanges_fieldDefinition". An empty definition is supplied.
        uh.setXml("section0_" + "confirmChanges" + "_fieldDefinition", fd.getDefinition());


        // Success
        return (true);
    }

    /**
     * Handle the initial call to the module for this transaction
     * @param uh
     * @return
     * @throws ServletException
     * @throws IOException
     * @throws EvnoriaException
     */
    @Override
    public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {

        // Extract some variables
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();

        return forwardToPage(req, res, "page");
    }

    /**
     * Handle any subsequent call to the module (ie other than the first).
     * This could be based on requests from the current page, or perhaps returning after
     * displaying another page.
     *
     * @param uh
     * @param sectionNo
     * @param loadingInitialData
     * @return
     * @throws ServletException
     * @throws IOException
     * @throws EvnoriaException
     */
    @Override
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {

        // Extract some variables
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();

        // The save button is checked before the section dispatch, so a save is handled from any
        // section. Only the parameter's presence matters, not its value.
        String saveButton = uh.getRequestParameter("saveAuditTrail");
        if (saveButton != null) {
            String reasonForChange = uh.getRequestValue("reasonForChange");
            if (reasonForChange == null) {
                // A missing reason is recorded as "Unknown" so that the buffered changes are still
                // written.
                reasonForChange = "Unknown";
            }

            // xmlFmt escapes the user text so it cannot change the XML structure.
            XData inputData = new XData("<input>"
                    + "<reasonForChange>" + XData.xmlFmt(reasonForChange) + "</reasonForChange>"
                    + "</input>");
            // The buffered audit changes are written with the reason, then control returns to the
            // calling page.
            AuditTransactionTracking.flushAuditBuffer(req, res, inputData);
            return jumpBack(req, res);
        }

        // Section 0 requests must carry an op parameter; without it the equals call below throws.
        String operation = req.getParameter("op");

        switch (sectionNo) {
            case 0:
                if (operation.equals("acknowledgeChanges")) {
                    return uh.forwardToPanel(0, P_confirmChanges);
                }
                break;

        } // switch sectionNo

        // Any other section, or any op other than acknowledgeChanges, ends here with an exception.
        throw new ServletException("Unknown operation '" + operation + "'");
    }// handler

    /**
     * Label for the page.
     *
     * @param req
     * @param res
     * @param uh
     * @return
     * @throws EvnoriaException
     */
    @Override
    public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
        // The label is looked up by its English text with the class name, through AltLang.
        AltLang lang = new AltLang(req, res, "phinza");
        return lang.getString("Acknowledge Update Changes", null, getClass().getName());
    }

    /**
     * Short label for the page.
     *
     * @param req
     * @param res
     * @param uh
     * @return
     * @throws EvnoriaException
     */
    @Override
    public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
        // The short label is the same as the full label.
        return getLabel(req, res, uh);
    }
}
