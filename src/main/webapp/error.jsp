<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Download</title></head>
<body>
<p>${requestScope.message}</p>
</body>
</html>
