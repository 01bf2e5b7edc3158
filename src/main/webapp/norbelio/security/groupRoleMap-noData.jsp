<%@ page contentType="text/html; charset=UTF-8" %><div>No such group.</div>
