package com.evnoria.util;

import com.evnoria.data.XData;
import com.evnoria.xpc.DDXpcMethod;
import com.evnoria.xpc.XdbEntityType;
import com.evnoria.xpc.XpcConfig;
import com.evnoria.xpc.XpcObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet displays a list of all the available entities.
 * It generates a JSP-safe XML document, then forwards the browser
 * to the JSP page for formatting.
 */
public class EntityListServlet extends HttpServlet {

    private static final long serialVersionUID = -7843719231555619408L;

    /**
     * This method handles HTTP get requests. It simply passes them
     * to the doPost method.
     *
     * @param req The servlet request provided by the servlet container.
     * @param res The servlet response provided by the servlet container.
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(
            HttpServletRequest req,
            HttpServletResponse res)
            throws ServletException, IOException {
        doPost(req, res);
    }

    /**
     * This method handles HTTP post requests.
     *
     * @param req The servlet request provided by the servlet container.
     * @param res The servlet response provided by the servlet container.
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(
            HttpServletRequest req,
            HttpServletResponse res)
            throws ServletException, IOException {
        // The writer is obtained before the try block so that the catch can write its error report
        // into the same response.
        PrintWriter out = res.getWriter();
        try {

            // Create an XData object with the details of the entities.
            Enumeration<XpcObject> enumx = XpcConfig.getXpcObjectTypes();
            // The document is built by string concatenation, and every value is passed through
            // XData.xmlFmt before it is placed between tags.
            String xml = "<select>\n";
            while (enumx.hasMoreElements()) {
                // Each object type becomes one entity element. XdbEntityType objects add the
                // database fields; other types carry only a type and a description.
                XpcObject et = enumx.nextElement();

                // The start of a <entity> tag
                if (et instanceof XdbEntityType) {
                    // An XdbEntityType
                    XdbEntityType xet = (XdbEntityType) et;
                    String type = xet.getType();
                    String description = xet.getDescription();
                    // Boolean flags are written as "Y" or "N" rather than true or false.
                    boolean fastInsert = xet.getFastInsert();
                    boolean generatedKey = xet.getGeneratedKey();
                    boolean index1Mandatory = xet.getIndex1Mandatory();
                    String index1Xpath = xet.getIndex1Xpath();
                    boolean index2Mandatory = xet.getIndex2Mandatory();
                    String index2Xpath = xet.getIndex2Xpath();
                    boolean index3Mandatory = xet.getIndex3Mandatory();
                    String index3Xpath = xet.getIndex3Xpath();
                    boolean index4Mandatory = xet.getIndex4Mandatory();
                    String index4Xpath = xet.getIndex4Xpath();
                    boolean index5Mandatory = xet.getIndex5Mandatory();
                    String index5Xpath = xet.getIndex5Xpath();
                    boolean index6Mandatory = xet.getIndex6Mandatory();
                    String index6Xpath = xet.getIndex6Xpath();
                    String tableName = xet.getTableName();
                    // The entity element is left open here so that the method elements added below
                    // are nested inside it. The element order is the order the JSP sees.
                    xml += " <entity>\n"
                            + "  <isXdbEntity>Y</isXdbEntity>\n"
                            + "  <type>" + XData.xmlFmt(type) + "</type>\n"
                            + "  <description>" + XData.xmlFmt(description) + "</description>\n"
                            + "  <fastInsert>" + XData.xmlFmt(fastInsert ? "Y" : "N") + "</fastInsert>\n"
                            + "  <generatedKey>" + XData.xmlFmt(generatedKey ? "Y" : "N") + "</generatedKey>\n"
                            + "  <index1Mandatory>" + XData.xmlFmt(index1Mandatory ? "Y" : "N") + "</index1Mandatory>\n"
                            + "  <index1Xpath>" + XData.xmlFmt(index1Xpath) + "</index1Xpath>\n"
                            + "  <index2Mandatory>" + XData.xmlFmt(index2Mandatory ? "Y" : "N") + "</index2Mandatory>\n"
                            + "  <index2Xpath>" + XData.xmlFmt(index2Xpath) + "</index2Xpath>\n"
                            + "  <index3Mandatory>" + XData.xmlFmt(index3Mandatory ? "Y" : "N") + "</index3Mandatory>\n"
                            + "  <index3Xpath>" + XData.xmlFmt(index3Xpath) + "</index3Xpath>\n"
                            + "  <index4Mandatory>" + XData.xmlFmt(index4Mandatory ? "Y" : "N") + "</index4Mandatory>\n"
                            + "  <index4Xpath>" + XData.xmlFmt(index4Xpath) + "</index4Xpath>\n"
                            + "  <index5Mandatory>" + XData.xmlFmt(index5Mandatory ? "Y" : "N") + "</index5Mandatory>\n"
                            + "  <index5Xpath>" + XData.xmlFmt(index5Xpath) + "</index5Xpath>\n"
                            + "  <index6Mandatory>" + XData.xmlFmt(index6Mandatory ? "Y" : "N") + "</index6Mandatory>\n"
                            + "  <index6Xpath>" + XData.xmlFmt(index6Xpath) + "</index6Xpath>\n"
                            + "  <tableName>" + XData.xmlFmt(tableName) + "</tableName>\n";

                } else {
                    // The start of a <entity> tag
                    String type = et.getType();
                    String description = et.getDescription();
                    // Other types write the same isXdbEntity, type and description elements, with
                    // isXdbEntity set to N, so the JSP can tell the two kinds apart.
                    xml += " <entity>\n"
                            + "  <isXdbEntity>N</isXdbEntity>\n"
                            + "  <type>" + XData.xmlFmt(type) + "</type>\n"
                            + "  <description>" + XData.xmlFmt(description) + "</description>\n";
                }

                // Now add a <method> for each method.
                for (DDXpcMethod method : et.methods()) {
                    // Each method becomes a method element holding its name and its plug-in class
                    // name.
                    String key = method.getName();
                    String value = method.getPluginClass();
                    xml += "    <method>\n"
                            + "     <name>" + XData.xmlFmt(key) + "</name>\n"
                            + "     <class>" + XData.xmlFmt(value) + "</class>\n"
                            + "    </method>\n";
                }


                // End the <entity> tag
                xml += " </entity>\n";
            }
            // With no object types, the result is an empty select element.
            xml +=
                    "</select>";

            // Convert this into an XData object
            XData data = new XData(xml);

            // Store this XData object in the session, then browse to the JSP page.
            HttpSession session = req.getSession(true);
            // The JSP reads the list from the session under this attribute name, so the two names
            // must match.
            session.setAttribute("com.evnoria.util.entityList", data);
            String nextPage = "/evnoria/entityList.jsp";
            // The forward is inside the try, so a failure while forwarding is also reported as
            // plain text by the catch.
            this.getServletContext().getRequestDispatcher(nextPage).forward(req, res);
        } catch (Exception e) {
            // Any exception, whether from building the XML, parsing it or forwarding, is written
            // to the response as plain text with its stack trace.
            res.setContentType("text/plain");
            out.println("Error:");
            out.println(e.toString());
            e.printStackTrace(out);
        }
    }

}
