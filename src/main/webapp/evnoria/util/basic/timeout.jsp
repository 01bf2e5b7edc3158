<%@page contentType="text/html; charset=UTF-8"%><html><head><title>Session timed out</title></head><body>
<h2>Your session has timed out</h2>
</body></html>
