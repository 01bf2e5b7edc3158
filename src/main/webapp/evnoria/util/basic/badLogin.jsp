<%@page contentType="text/html; charset=UTF-8"%><html><head><title>Login failed</title></head><body>
<h2>Login failed</h2>
<p>The user name or password is not correct.</p>
</body></html>
