<%@ page contentType="text/html; charset=UTF-8" %><div>There is no user record for this login.</div>
