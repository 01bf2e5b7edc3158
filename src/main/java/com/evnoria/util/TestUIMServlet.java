package com.evnoria.util;

import com.evnoria.data.XData;
import com.evnoria.ui.UiModule;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is used during development of a module, as it
 * calls the module with the given inputs and displays the results
 */
public class TestUIMServlet extends HttpServlet {

    private static final long serialVersionUID = -3451604173029157098L;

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

            // moduleClass names the module class to test, inputType becomes the input name, and
            // xml is the module's input document.
            String moduleClass = req.getParameter("moduleClass");
            String inputType = req.getParameter("inputType");
            String xml = req.getParameter("xml");

            // Call the parent module, which will call the module to be tested.
            UiModule module = new TestUIMParentModule(moduleClass);
            // Any exception raised while building the input or running the module is written back
            // as plain text with its stack trace.
            module.enterModule(this, req, res, inputType, new XData(xml), "/evnoria/testUIM.html");

        } catch (Exception e) {
            res.setContentType("text/plain");
            out.println("Error:");
            out.println(e.toString());
            e.printStackTrace(out);
        }
    }

}
