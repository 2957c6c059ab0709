<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Install on your PlayBook</title></head>
<body>
<h1>Install on your PlayBook</h1>
<p>Enter your tablet's login; development mode must be on.</p>
<form method="post" action="${requestScope.postTo.replace('&', '&amp;').replace('"', '&quot;').replace('<', '&lt;')}">
  <label>Username <input type="text" name="username"></label><br>
  <label>Password <input type="password" name="passwd"></label><br>
  <input type="hidden" name="appid" value="${param.appid.replace('&', '&amp;').replace('"', '&quot;').replace('<', '&lt;')}">
  <input type="submit" value="Install">
</form>
</body>
</html>
