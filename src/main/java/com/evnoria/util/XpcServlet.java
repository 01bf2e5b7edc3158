/*
 * Reads an XML request from the "xml" parameter, logs in as a fixed admin user type and runs it
 * through Xpc.op. The result's root type picks the reply: a short not-found marker, an HTML page
 * showing the escaped error XML, or the result XML. Before the result XML is sent, encode walks
 * its DOM and translate rewrites every non-ASCII char in text nodes as a numeric character
 * reference. replaceStr then turns "&amp;#" back into "&#", so the references reach the browser as
 * real entities rather than escaped text.
 */
package com.evnoria.util;

import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XpcServlet extends HttpServlet {

    private static final long serialVersionUID = -8167414043656787535L;

    public void doGet(
            HttpServletRequest req,
            HttpServletResponse res)
            throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPost(
            HttpServletRequest req,
            HttpServletResponse res)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        try {
            // Process the request from the input form
            String xml = UimHelper.getRequestValue(req, "xml");
            XData input = new XData(xml);
            // Every request runs under the same fixed user type and credentials, whoever sent it.
            XpcSecurity securityDetails = XpcLogin.login(
                    "norbelio.admin",
                    "administrator",
                    "administrator");

            // Make the Xpc call.
            securityDetails.setSessionTimeZoneFromRequestParameter(req);
            Xpc xpc = new Xpc(securityDetails);
            XData output = xpc.op(input);

            // Display the output of the operation. Before sending it to the user's
            // browser, we translate all non-ASCII characters to XML entities.
            if (output.getRootType().equals("notfound")) {
                out.println("<B>NOT FOUND</B>");
            } else if (output.getRootType().equals("error")) {
                res.setContentType("text/html");
                out.println("<HTML>");
                out.println("<H1>Error</H1>");
                out.println("<PRE>" + XData.xmlFmt(output.getXml()) + "</PRE>");
                out.println("</HTML>");
            } else {
                res.setContentType("text/xml");
                Node rootNode = output.getRootElement();
                encode(rootNode);
                // Serializing text that holds "&#233;" escapes its ampersand to "&amp;#233;"; this
                // replacement restores "&#233;".
                out.println(replaceStr(output.getXml(), "&amp;#", "&#"));
            }
        } catch (Exception e) {
            res.setContentType("text/plain");
            out.println("Error:");
            out.println(e.toString());
            e.printStackTrace(out);
        }
    }

    /**
     * Recurses depth-first through element children and rewrites only text nodes; comments, CDATA
     * and other node types are left as they are.
     */
    public void encode(Node parentNode) {
        NodeList grandChildren = parentNode.getChildNodes();
        for (int i = 0; i < grandChildren.getLength(); i++) {
            Node node = grandChildren.item(i);
            if (node.getNodeType() == node.TEXT_NODE) {
                // A text node.
                String s = node.getNodeValue();
                if (s != null) {
                    String s2 = translate(s);
                    node.setNodeValue(s2);
                }
            } else if (node.getNodeType() == node.ELEMENT_NODE) {
                // An element node. Encode its children.
                encode(node);
            }
        }
    }

    /**
     * Chars below 128 are copied as they are; any other char c becomes "&#" plus its int value and
     * ";", so 'é' (233) becomes "&#233;".
     */
    public String translate(String s) {
        StringBuffer buffer = new StringBuffer();
        for (int cnt = 0; cnt < s.length(); cnt++) {
            char c = s.charAt(cnt);
            if (c < 128)
                buffer.append(c);
            else {
                buffer.append("&#");
                buffer.append((int) c);
                buffer.append(";");
            }
        }

        return buffer.toString();
    }


    /**
     * This method replaces all occurances of a string, s1, in the
     * string src by the string s2.
     */
    public String replaceStr(String src, String s1, String s2) {
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        int end = 0;
        // Searching resumes just past each match, so matches never overlap and s2 is never scanned
        // again. For example, "a&amp;#1;" with s1 "&amp;#" and s2 "&#" gives "a&#1;".
        for (end = src.indexOf(s1, start); end >= 0; end = src.indexOf(s1, start)) {
            buffer.append(src.substring(start, end));
            buffer.append(s2);
            start = end + s1.length();
        }
        // Appends the tail after the last match, or the whole of src when there was no match.
        buffer.append(src.substring(start));
        return buffer.toString();
    }
}
