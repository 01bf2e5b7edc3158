/*
 * Runs a single UiModule, named by class, as the child of this connector so it can be tried on its
 * own. appEnterModule loads the class named in moduleToTest, checks that it is a UiModule, creates
 * it and enters it with this object as its parent. When that child exits, appExitChildModule
 * writes the exit name and the child's output as an XML response. getApplicationUrls supplies the
 * utility login and error pages.
 */
package com.evnoria.util;

import com.evnoria.data.XData;
import com.evnoria.ui.ConnectorModule;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestUIMParentModule extends ConnectorModule {

    private static final long serialVersionUID = -3124650074699308075L;

    /**
     * Fully qualified class name set by the constructor and read by both entry and exit. The class
     * it names needs an accessible no-argument constructor.
     */
    String moduleToTest;

    public TestUIMParentModule(String moduleToTest) throws UiModuleException {
        this.moduleToTest = moduleToTest;
    }


    /**
     * An entry point to a module (called by another module).
     * Instantiates the module being tested and enters it.
     *
     * @param fromServlet The servlet calling this module.
     * @param req         The servlet request provided by the servlet container
     * @param res         The servlet response provided by the servlet container
     */
    @Override
    public void appEnterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputName, XData inputXml)
            throws ServletException, IOException, UiModuleException {

        // Get an instance of the class we're testing.
        try {
            // Passing false loads the class without initializing it, so the type check below can
            // reject a class before any of its static or constructor code runs.
            Class<?> cls = Class.forName(moduleToTest, false, TestUIMParentModule.class.getClassLoader());
            if (!UiModule.class.isAssignableFrom(cls))
                throw new ServletException("Class '" + moduleToTest + "' is not a UiModule");
            Object object = cls.newInstance();
            UiModule module = (UiModule) object;
            // Passing this as the parent is what routes the child's exit back to
            // appExitChildModule.
            module.enterModule(fromServlet, req, res, inputName, inputXml, this);

        } catch (ClassNotFoundException e) {
            // Each reflection failure becomes a ServletException that carries the class name and
            // the cause's text.
            throw new ServletException("Class '" + moduleToTest + "' could not be found: " + e);
        } catch (InstantiationException e) {
            throw new ServletException("Class '" + moduleToTest + "' could not be instantiated: " + e);
        } catch (IllegalAccessException e) {
            throw new ServletException("Class '" + moduleToTest + "' access exception: " + e);
        }

    }


    @Override
    public void appExitChildModule(
            HttpServlet servlet,
            HttpServletRequest req,
            HttpServletResponse res,
            UiModule childModule,
            String childExit,
            XData childOutput)
            throws UiModuleException, ServletException, IOException {
        // The writer is taken before the try so the catch can write its error report to the same
        // response.
        PrintWriter out = res.getWriter();
        try {
            res.setContentType("text/xml");
            out.println("<ExitFromModule>\n");
            out.println("<module>" + XData.xmlFmt(moduleToTest) + "</module>\n");
            out.println("<exit>" + XData.xmlFmt(childExit) + "</exit>\n");
            out.println("<output>\n");
            // The child's XML goes in unescaped, so it nests as elements under output, while the
            // module name and exit name are escaped with xmlFmt.
            out.println(childOutput.getXml());
            out.println("</output>\n");
            out.println("</ExitFromModule>\n");
        } catch (Exception e) {
            res.setContentType("text/plain");
            out.println("Error:");
            out.println(e.toString());
            e.printStackTrace(out);
        }
    }

    @Override
    public UiModuleApplicationUrls getApplicationUrls() {
        // A new URL set is made on each call.
        return new EvnoriaUtilUrls();
    }

}
