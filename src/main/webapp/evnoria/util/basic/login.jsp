<%@page contentType="text/html; charset=UTF-8"%><html><head><title>Login</title></head><body>
<h2>Login required</h2>
<p>Please log in first.</p>
</body></html>
