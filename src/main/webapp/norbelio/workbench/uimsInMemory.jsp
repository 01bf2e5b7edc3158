<%-- Workbench content: the UI module instances held in this session (their class, id, input type and input). --%>
<%@page import="norbelio.workbench.FsaTab,com.evnoria.ui.UimDataStoredInSession,java.util.*"%><%@include file="/norbelio/workbench/h.jspf"%><%
FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
String base = "/ttsvr/servlet/" + tab.getUim() + "?tabId=" + tab.getId();
TreeMap<String, UimDataStoredInSession> found = new TreeMap<String, UimDataStoredInSession>();
for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();) {
	Object value = session.getAttribute(e.nextElement());
	if (value instanceof UimDataStoredInSession) {
		UimDataStoredInSession data = (UimDataStoredInSession) value;
		found.put(data.getUimClass() + "#" + (1000000000L + data.getUimid()), data);
	}
}
%><h3><%=h(tab.getString("label"))%></h3>
<table border="1" id="uimsInMemory"><tr><th>UI module</th><th>Id</th><th>Input type</th><th>Input</th></tr><%
for (UimDataStoredInSession data : found.values()) {
%><tr><td><%=h(data.getUimClass())%></td><td><%=data.getUimid()%></td><td><%=h(data.getInputType())%></td><td><pre><%=h(data.getInput() == null ? "" : data.getInput().getXml())%></pre></td></tr><%
}
%></table>
<p><%=found.size()%> module instance(s) in this session.</p>
<a href="<%=base%>&closeTab=1">Close tab</a>
